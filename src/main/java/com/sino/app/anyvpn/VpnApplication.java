/*
 * Sets the process up in onCreate on the main thread. It runs the startup initializers to
 * completion, installs three VPN connections on VpnManager, initializes the manager, and runs the
 * config load task.
 */
package com.sino.app.anyvpn;

import android.app.Application;

import app.startup.CoreUtilsKt;
import app.startup.DefaultInitializer;
import app.startup.FallbackInitializer;
import app.startup.StartupTask;
import app.task.TaskExecutor;
import app.vpn.TrojanVpnController;
import app.vpn.connection.VpnConnection;
import app.vpn.engine.StandInVpnEngine;
import app.vpn.manager.ConfigLoadTask;
import app.vpn.manager.VpnManager;

import java.util.concurrent.Future;

/**
 * 应用入口：运行启动任务，装配 VPN 连接并加载远程配置
 */
public class VpnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoreUtilsKt.resetInitializers();
        CoreUtilsKt.initializers.add(new DefaultInitializer());
        CoreUtilsKt.initializers.add(new FallbackInitializer());
        // The task is submitted to the shared executor and waited on below, so onCreate blocks the
        // main thread until startup ends.
        Future<?> startup = TaskExecutor.SingletonHolder.instance.executor.submit(new StartupTask(this, CoreUtilsKt.initializers));
        try {
            // Every screen reads AppPrefs, so startup finishes before the first one opens.
            startup.get();
        } catch (Exception e) {
            // A startup failure, or an interrupt while waiting, stops the app with this exception
            // instead of letting it run without initialized state.
            throw new IllegalStateException("startup failed", e);
        }

        // Fixed layout read by VpnManager.connectionFor: 0 OpenVPN, 1 IKEv2, 2 Trojan.
        VpnManager manager = VpnManager.INSTANCE;
        manager.connections = new VpnConnection[]{new StandInVpnEngine(), new StandInVpnEngine(), new TrojanVpnController()};
        manager.init(this);
        // run is called directly rather than submitted, so it executes on the main thread before
        // onCreate returns.
        new ConfigLoadTask(manager).run();
    }
}
