/*
 * Stores the downloaded Trojan certificate text, with the certificate version from the remote
 * config, and passes the prepared TrojanConfig through unchanged. TrojanCertMapper creates it and
 * maps the download result through it. The record is turned into JSON, encrypted by the native
 * helper, encoded to a string and committed synchronously under local_trojan_cert.
 */
package app.vpn.manager;

import android.content.Context;

import com.blinkt.openvpn.core.NativeUtils;

import app.lib.EncodeUtils;
import app.lib.json.JsonUtils;
import app.vpn.core.RemoteTrojanConfig;
import app.vpn.core.TrojanConfig;
import app.vpn.model.TrojanCert;
import app.vpn.prefs.Preferences;
import app.vpn.prefs.SharedPrefsStore;

import io.reactivex.functions.Function;

import java.nio.charset.StandardCharsets;

/**
 * 加密保存下载的Trojan证书
 */
public final class CertSaver implements Function<String, TrojanConfig> {

    public final VpnManager manager;
    public final RemoteTrojanConfig serverConfig;
    public final TrojanConfig trojanConfig;

    public CertSaver(VpnManager manager, RemoteTrojanConfig serverConfig, TrojanConfig trojanConfig) {
        this.manager = manager;
        this.serverConfig = serverConfig;
        this.trojanConfig = trojanConfig;
    }

    @Override
    public final TrojanConfig apply(String content) {
        TrojanCert certBean = new TrojanCert();
        certBean.setPwd(content);
        certBean.setVersion(serverConfig.getCert_ver());
        Context appContext = manager.appContext;
        // Any failure while serializing, encrypting or writing is swallowed, so the config is
        // returned even when nothing was saved.
        try {
            String json = JsonUtils.toJson(certBean);
            byte[] encodeBytes = NativeUtils.encryptData(json.getBytes(StandardCharsets.UTF_8));
            Preferences.Editor editor = SharedPrefsStore.open(appContext, true).edit();
            String encode = EncodeUtils.encode(encodeBytes);
            ((SharedPrefsStore.EditorImpl) editor).editor.putString("local_trojan_cert", encode).commit();
        } catch (Throwable unused) {
        }
        return trojanConfig;
    }
}
