/*
 * Refreshes the app blacklist from the remote config once enough time has passed since the last
 * load. When a load is due, it runs the loader on an io thread, maps the result with
 * RemoteConfigMapper and passes each result to BlackListSaver. Errors go to ErrorLogger.
 */
package app.vpn.manager;

import app.common.AppPrefs;
import app.vpn.support.RemoteConfigLoader;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.observable.ObservableFromCallable;
import io.reactivex.internal.operators.observable.ObservableOnErrorReturn;
import io.reactivex.schedulers.Schedulers;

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
        long loadTime = AppPrefs.getValue("app.vpn.loadcfg.time", 0L).longValue();
        // With the default 480 minutes, a load stored at time T is due again once now reaches T +
        // 28,800,000 ms. A stored time of 0 or less always triggers a load.
        if (loadTime <= 0L || loadTime + AppPrefs.getValue("app.vpn.loadcfg.interval", 480).intValue() * 60 * 1000 <= System.currentTimeMillis()) {//默认每8小时加载1次
            Observable loader = new ObservableFromCallable<>(RemoteConfigLoader.INSTANCE).subscribeOn(Schedulers.io());
            // A loader failure becomes the string "-1", so RemoteConfigMapper receives that value
            // instead of an error.
            Function fallback = Functions.justFunction("-1");
            new ObservableOnErrorReturn<>(loader, fallback).flatMap(new RemoteConfigMapper(manager))
                    .subscribe(new BlackListSaver(manager), ErrorLogger.INSTANCE, Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }
    }
}
