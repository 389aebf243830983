package app.vpn.manager;

import app.vpn.core.AppPrefs;
import app.vpn.support.RemoteConfigLoader;

/**
 * 加载配置信息
 */
public final class ConfigLoadTask implements Runnable {

    public final VpnManager manager;

    public ConfigLoadTask(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        VpnManager manager = this.manager;
        long loadTime = AppPrefs.getValue("app.vpn.loadcfg.time", 0L).longValue();
        AppPrefs.getValue("app.vpn.loadcfg.time", 0L).longValue();
        // The interval is in minutes. The default of 480 gives 28,800,000 ms. A stored time of 0
        // or less means the configuration was never loaded, so it loads now.
        if (loadTime <= 0L || loadTime + AppPrefs.getValue("app.vpn.loadcfg.interval", 480).intValue() * 60 * 1000 <= System.currentTimeMillis()) {//默认每8小时加载1次
            f.b.e_2 loader = new f.b.p.e.c.e_2<>(RemoteConfigLoader.INSTANCE).d(f.b.r.a_2.c);
            f.b.p.b.a_2.e_2 fallback = new f.b.p.b.a_2.e_2<>("-1");
            new f.b.p.e.c.m<>(loader, fallback).b(new RemoteConfigMapper(manager))
                    .f(new RemoteConfigConsumer(manager), ErrorLogger.INSTANCE, f.b.p.b.a_2.b, f.b.p.b.a_2.c);
        }
    }
}
