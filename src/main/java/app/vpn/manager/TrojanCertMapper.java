package app.vpn.manager;

import app.vpn.core.AppPrefs;
import app.vpn.core.CertDownloader;
import app.vpn.core.RemoteTrojanConfig;
import app.vpn.core.TrojanConfig;
import app.vpn.model.TrojanCert;

/**
 * 本地证书版本过旧时重新下载Trojan证书
 */
public final class TrojanCertMapper implements f.b.o.f_2<RemoteTrojanConfig, f.b.e_2> {
    public final VpnManager manager;

    public TrojanCertMapper(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final f.b.e_2 apply(RemoteTrojanConfig config) {
        VpnManager manager = this.manager;
        TrojanCert cert = AppPrefs.loadTrojanCert(manager.appContext);

        TrojanConfig certLoader = TrojanConfig.fromRemoteTrojanCfg(config);
        if (!(cert != null && cert.getVersion() >= config.getCert_ver())) {
            String certUrl = config.getCert_url();
            CertDownloader downloader = new CertDownloader(certUrl);
            f.b.e_2 download = f.a.a.a.i.c_2.q(new f.b.p.e.c.e_2<>(downloader)).h(f.b.r.a_2.d);
            CertSaver saver = new CertSaver(manager, config, certLoader);
            // CertSaver stores the downloaded content and then emits the same config built above.
            return f.a.a.a.i.c_2.q(new f.b.p.e.c.j_2<>(download, saver));
        }
        return f.b.e_2.c(certLoader);
    }
}
