package com.sino.app.anyvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.ads.manager.AdManager;
import app.common.AppPrefs;
import app.manager.VpnRuntime;
import app.vpn.manager.ServerRepository;
import app.vpn.manager.VpnManager;
import backend.BackendServer;
import trojan.TrojanService;

public final class TestSupport {

    private static BackendServer backend;

    /** The backend stand-in, started once, all paths up, the app's URLs pointed at it. */
    public static BackendServer backend() throws IOException {
        if (backend == null) {
            backend = new BackendServer(0, new File("stubs/data"));
        }
        System.setProperty(AppPrefs.API_BASE_PROPERTY, backend.base());
        backend.down.clear();
        backend.reports.clear();
        return backend;
    }

    /** An installed app is signed; Robolectric's package has no signature until the host gives it one. */
    public static void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2")};
    }

    /** Runs the main looper until the condition holds; the app's network work runs on its own threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A new manager with this test's Application's connections: the singletons outlive each test's Application. */
    public static VpnManager freshManager() {
        VpnManager manager = new VpnManager();
        manager.connections = VpnManager.INSTANCE.connections;
        VpnManager.INSTANCE = manager;
        ServerRepository.INSTANCE.serverList = null;
        VpnRuntime.instance.serverManager = null;
        TrojanService.listeners.clear();
        AdManager.Holder.INSTANCE.getAd("any");
        manager.init(RuntimeEnvironment.getApplication());
        return manager;
    }
}
