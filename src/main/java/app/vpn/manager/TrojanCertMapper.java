/*
 * Turns a remote Trojan config into an observable of the local TrojanConfig. It downloads the
 * certificate first when the stored one is missing or older. The download runs on an io thread,
 * and CertSaver stores it and emits the same config; otherwise the config is emitted at once.
 * refreshServers uses this for its Trojan branch.
 */
package app.vpn.manager;

import app.common.AppPrefs;
import app.startup.CoreUtilsKt;
import app.vpn.core.CertDownloader;
import app.vpn.core.RemoteTrojanConfig;
import app.vpn.core.TrojanConfig;
import app.vpn.model.TrojanCert;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.observable.ObservableFromCallable;
import io.reactivex.internal.operators.observable.ObservableMap;
import io.reactivex.schedulers.Schedulers;

/**
 * 本地证书版本过旧时重新下载Trojan证书
 */
public final class TrojanCertMapper implements Function<RemoteTrojanConfig, Observable<TrojanConfig>> {
    public final VpnManager manager;

    public TrojanCertMapper(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final Observable<TrojanConfig> apply(RemoteTrojanConfig config) {
        TrojanCert cert = AppPrefs.loadTrojanCert(manager.appContext);

        TrojanConfig trojanConfig = TrojanConfig.fromRemoteTrojanCfg(config);
        // A stored certificate of version 3 skips the download when the remote version is 3 or 2.
        // A remote version of 4, or no stored certificate at all, triggers the download.
        if (!(cert != null && cert.getVersion() >= config.getCert_ver())) {
            String certUrl = config.getCert_url();
            CertDownloader downloader = new CertDownloader(certUrl);
            Observable<String> download = CoreUtilsKt.onAssembly(new ObservableFromCallable<>(downloader)).subscribeOn(Schedulers.io());
            CertSaver saver = new CertSaver(manager, config, trojanConfig);
            return CoreUtilsKt.onAssembly(new ObservableMap<>(download, saver));
        }
        return Observable.just(trojanConfig);
    }
}
