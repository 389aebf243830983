/*
 * Drives MainActivity and VpnManager through connecting, protocol choice, a daily traffic cap, a
 * session time limit and VIP time deduction. Each test starts from TestSupport.freshManager.
 * connectedEngine connects connections[0] and makes it the active connection without going through
 * the UI. Most checks seed AppPrefs keys directly and then call a single manager check, so these
 * keys are what the tests depend on.
 */
package com.sino.app.anyvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.app.fast.vpn.R;
import com.sino.app.anyvpn.ui.ConnectReportActivity;
import com.sino.app.anyvpn.ui.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.common.AppPrefs;
import app.common.ServerInfo;
import app.common.VpnSettings;
import app.lib.json.JsonUtils;
import app.vpn.connection.VpnConnection;
import app.vpn.manager.ConnectionWatchdog;
import app.vpn.manager.VipTimeTask;
import app.vpn.manager.VpnManager;
import app.vpn.ui.server.ServerPanel;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final long GIB = 1024 * 1024 * 1024L;
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnManager manager;

    @Before
    public void setUp() {
        manager = TestSupport.freshManager();
    }

    private static ServerInfo server(String json) {
        return JsonUtils.fromJson(json, ServerInfo.class);
    }

    private VpnConnection connectedEngine() {
        VpnConnection engine = manager.connections[0];
        engine.connect();
        manager.activeConnection = engine;
        return engine;
    }

    @Test
    public void connectAndDisconnectFromTheMainScreenAndNoConnectOffline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = main.findViewById(R.id.state);
        assertEquals("Disconnected", state.getText().toString());

        // Robolectric's clock moves only when the looper is advanced, so this reading equals the
        // start time that the connect stores.
        long clicked = SystemClock.elapsedRealtime();
        main.findViewById(R.id.connect).performClick();
        TestSupport.idleUntil(() -> "Connected".contentEquals(state.getText()));
        assertSame(manager.connections[0], manager.activeConnection);
        assertNotNull(manager.connectionCheckTask);
        assertEquals(clicked, (long) AppPrefs.getValue("app.vpn.start.time", 0L));
        // Reaching Connected opens the report screen, and the button now reads Disconnect.
        assertEquals(ConnectReportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Disconnect", ((TextView) main.findViewById(R.id.connect)).getText().toString());
        // Calling connectWithType with null while connected is expected to return without
        // throwing.
        manager.connectWithType(null);

        main.findViewById(R.id.connect).performClick();
        TestSupport.idleUntil(() -> "Disconnected".contentEquals(state.getText()));
        // Disconnecting clears the connection check task and leaves nothing queued on the check
        // executor.
        assertNull(manager.connectionCheckTask);
        assertTrue(manager.checkExecutor.getQueue().isEmpty());

        // With no active network, a click starts no connection check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.connect).performClick();
        assertNull(manager.connectionCheckTask);
    }

    @Test
    public void protocolChoiceIsStoredAndPicksTheConnection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 4 is stored once the looper runs and picks connections[2]; stored positions 0
        // to 2 pick connections[0] and 3 picks connections[1].
        main.protocol.setSelection(4);
        ShadowLooper.idleMainLooper();
        assertSame(manager.connections[2], manager.pickDefaultConnection());
        for (int[] pair : new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 1}}) {
            AppPrefs.putValue("app.vpn.protocol", pair[0]);
            assertSame(manager.connections[pair[1]], manager.pickDefaultConnection());
        }
        // A server that carries protocol 1 leads to connections[1].
        manager.attachServer(new ServerPanel(server("{\"protocol\":1}")));
        assertSame(manager.connections[1], manager.pickDefaultConnection());
    }

    @Test
    public void trafficCapIsHitThenRaisedPerHitAndResetOnANewDayAndTheWatchdogStopsOnTheMainThread() {
        // The first check passes and stores the current received-bytes total as today's baseline.
        assertTrue(manager.checkTrafficCap());
        long current = AppPrefs.getTotalRxBytes();
        assertEquals(current, (long) AppPrefs.getValue("app.today.rx.data", -1L));

        // Moving the baseline back 5 GiB means 5 GiB used today, which fails and counts one hit;
        // the next check then passes, and 200 MiB more fails again, so the raised cap lies between
        // 5 GiB and 5 GiB plus 200 MiB.
        AppPrefs.putValue("app.today.rx.data", current - 5 * GIB);
        assertFalse(manager.checkTrafficCap());
        assertEquals(1, manager.capExceededCount);
        assertTrue(manager.checkTrafficCap());
        AppPrefs.putValue("app.today.rx.data", current - 5 * GIB - 200 * 1024 * 1024L);
        assertFalse(manager.checkTrafficCap());

        VpnConnection engine = connectedEngine();
        // At 6 GiB the watchdog's stop takes effect only after the main looper runs, so the stop
        // is posted to the main thread rather than done inline.
        AppPrefs.putValue("app.today.rx.data", current - 6 * GIB);
        new ConnectionWatchdog(manager).run();
        assertTrue(engine.isConnected());
        ShadowLooper.idleMainLooper();
        assertFalse(engine.isConnected());

        // A first-used time one day back counts as a new day, so the hit count returns to 0 and
        // the baseline is reset to the current total.
        AppPrefs.putValue("app.first.used.time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        assertTrue(manager.checkTrafficCap());
        assertEquals(0, manager.capExceededCount);
        assertEquals(current, (long) AppPrefs.getValue("app.today.rx.data", -1L));
    }

    @Test
    public void timeLimitPassesWithinAndStopsPastItAndARebootResetsTheStart() {
        // The limit defaults to 180 minutes: a start exactly 180 minutes ago passes, and one
        // millisecond earlier fails; a stored limit of 200 lets it pass again.
        long now = SystemClock.elapsedRealtime();
        AppPrefs.putValue("app.vpn.start.time", now - TimeUnit.MINUTES.toMillis(180));
        assertTrue(manager.checkTimeLimit());
        AppPrefs.putValue("app.vpn.start.time", now - TimeUnit.MINUTES.toMillis(180) - 1);
        assertFalse(manager.checkTimeLimit());
        AppPrefs.putValue("app.vpn.limit.time", 200);
        assertTrue(manager.checkTimeLimit());

        // A start time in the future, as after a reboot resets elapsedRealtime, passes and is
        // reset to now.
        AppPrefs.putValue("app.vpn.start.time", now + 1000);
        assertTrue(manager.checkTimeLimit());
        assertEquals(now, (long) AppPrefs.getValue("app.vpn.start.time", 0L));
    }

    @Test
    public void vipTimeIsDeductedEveryMinuteClampedAtZeroWhereTheConnectionStops() {
        VpnConnection engine = connectedEngine();
        // Each run deducts 60 from the 90 stored: the first leaves 30 with the connection up, and
        // the second clamps at 0 instead of -30 and stops the connection.
        AppPrefs.saveValue(app, "vip.config", "vip_time", 90);
        new VipTimeTask(manager).run();
        assertEquals(30, VpnSettings.getVipTime());
        assertTrue(engine.isConnected());
        new VipTimeTask(manager).run();
        assertEquals(0, VpnSettings.getVipTime());
        assertFalse(engine.isConnected());

        // Only a VIP server queues a check, and cancelVipCheck with null still empties the queue.
        manager.scheduleVipCheck(server("{\"bVip\":false}"));
        assertTrue(manager.vipExecutor.getQueue().isEmpty());
        manager.scheduleVipCheck(server("{\"bVip\":true}"));
        assertEquals(1, manager.vipExecutor.getQueue().size());
        manager.cancelVipCheck(null);
        assertTrue(manager.vipExecutor.getQueue().isEmpty());
    }
}
