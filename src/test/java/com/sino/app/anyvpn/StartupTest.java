/*
 * Checks under Robolectric what application startup leaves behind: the stored context, an emptied
 * initializer list, live pool threads and the three VPN connection slots.
 */
package com.sino.app.anyvpn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppPrefs;
import app.startup.CoreUtilsKt;
import app.vpn.TrojanVpnController;
import app.vpn.manager.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void applicationStartRunsTheInitializersOnThePoolAndWiresTheConnections() {
        assertEquals(RuntimeEnvironment.getApplication(), AppPrefs.appContext);
        // The initializer list is expected to be empty once startup has run.
        assertTrue(CoreUtilsKt.initializers.isEmpty());
        // Passes if at least one live thread carries the pool's name prefix.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("ThreadHelperPool-")));
        assertEquals(3, VpnManager.INSTANCE.connections.length);
        // Slot 2 must hold the Trojan controller; TrojanTest reaches it by that index.
        assertTrue(VpnManager.INSTANCE.connections[2] instanceof TrojanVpnController);
    }
}
