/*
 * Exercises the server refresh and the remote config load against the BackendServer from
 * TestSupport, which records reports and fails any path placed in its down set. refresh is the
 * shared driver: it starts one fetch and checks that a second start is refused while message 11324
 * is pending. It then waits until fetching ends and checks that the message has cleared. setUp
 * builds a fresh VpnManager for each test, and the API base system property is read at
 * construction and put back after each test.
 */
package com.sino.app.anyvpn;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.common.AppPrefs;
import app.common.ServerInfo;
import app.lib.json.JsonUtils;
import app.manager.VpnRuntime;
import app.ui.EmptyCallback;
import app.vpn.core.RemoteTrojanConfig;
import app.vpn.core.TrojanConfig;
import app.vpn.manager.CertSaver;
import app.vpn.manager.ConfigLoadTask;
import app.vpn.manager.ServerRepository;
import app.vpn.manager.VpnManager;
import app.vpn.prefs.SharedPrefsStore;
import app.vpn.ui.server.ServerPanel;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VpnManager manager;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        manager = TestSupport.freshManager();
        backend = TestSupport.backend();
    }

    /**
     * Read when the test object is built, before setUp, so tearDown restores the value from before
     * the test.
     */
    private final String apiBase = System.getProperty(AppPrefs.API_BASE_PROPERTY);

    @After
    public void tearDown() {
        System.setProperty(AppPrefs.API_BASE_PROPERTY, apiBase);
    }

    private void refresh() throws Exception {
        assertTrue(manager.refreshServers(EmptyCallback.INSTANCE));
        // A second start during a running fetch returns false even though it passes no callback.
        assertFalse(manager.refreshServers(null));
        assertTrue(manager.mainHandler.hasMessages(11324));
        TestSupport.idleUntil(() -> !manager.serverFetching);
        assertFalse(manager.mainHandler.hasMessages(11324));
    }

    @Test
    public void refreshStoresTheServersAndThePasswordAndReportsAtMostHourly() throws Exception {
        // An old server is attached first so that the fetch can be seen replacing it as the
        // current server.
        manager.attachServer(new ServerPanel(JsonUtils.fromJson("{\"name\":\"old\"}", ServerInfo.class)));
        refresh();
        assertEquals("United States", ServerRepository.INSTANCE.getCurrentServer().getName());
        assertEquals("United States", manager.currentServer.serverName);
        assertEquals("hk1.trojan.example", VpnRuntime.instance.serverManager.randomServer().getHost());
        assertEquals("trojan-secret-2", AppPrefs.loadTrojanCert(app).getPwd());
        assertEquals(2, AppPrefs.loadTrojanCert(app).getVersion());

        // The report is sent in the background, so the test waits for exactly one to arrive; it
        // lists all four fetched servers.
        TestSupport.idleUntil(() -> backend.reports.size() == 1);
        assertEquals(4, new JSONObject(backend.reports.get(0)).getJSONObject("data").getJSONArray("servers").length());
        // An immediate second fetchServerList leaves lastServerFetchTime unchanged, and with
        // app.vpn.report.disable set even a value of -1 is not overwritten.
        long sent = manager.lastServerFetchTime;
        VpnManager.fetchServerList(manager);
        assertEquals(sent, manager.lastServerFetchTime);
        AppPrefs.putValue("app.vpn.report.disable", true);
        manager.lastServerFetchTime = -1;
        VpnManager.fetchServerList(manager);
        assertEquals(-1, manager.lastServerFetchTime);
    }

    @Test
    public void refreshFallsBackOnFailuresKeepsACurrentPasswordAndIsRefusedWhileConnected() throws Exception {
        // Stores the password kept at cert version 2 before any refresh runs.
        new CertSaver(manager, JsonUtils.fromJson("{\"cert_ver\":2}", RemoteTrojanConfig.class), null).apply("kept");
        // With the trojan server list down, a current server still exists but the server manager
        // is the shared TrojanConfig.emptyData.
        backend.down.add("/troserverlist.php");
        refresh();
        assertNotNull(ServerRepository.INSTANCE.getCurrentServer());
        assertSame(TrojanConfig.emptyData, VpnRuntime.instance.serverManager);

        backend.down.clear();
        // Once the backend is back, the fetched version 2 equals the stored one, and the password
        // kept stays in place.
        refresh();
        assertEquals("kept", AppPrefs.loadTrojanCert(app).getPwd());

        // With the main list down and the cached list cleared, nothing is left to fall back on, so
        // no current server remains.
        backend.down.add("/serverlistV2.php");
        ServerRepository.INSTANCE.serverList = null;
        refresh();
        assertNull(ServerRepository.INSTANCE.getCurrentServer());
        // Once a connection is up, refreshServers is refused outright.
        manager.activeConnection = manager.connections[0];
        manager.activeConnection.connect();
        assertFalse(manager.refreshServers(null));
    }

    @Test
    public void remoteConfigIsStoredAndReplacesTheBlackListAndAFailedLoadStoresNothing() throws Exception {
        // Opens the SharedPrefsStore that holds the black list and its update time.
        SharedPreferences prefs = SharedPrefsStore.open(app, true).prefs;
        backend.down.add("/config.php");
        Thread.sleep(500); // the load that the app's start began is over; what it stored is undone
        // Zeroing the load time first shows that a failed load writes no new time.
        AppPrefs.putValue("app.vpn.loadcfg.time", 0L);
        new ConfigLoadTask(manager).run();
        Thread.sleep(500);
        assertEquals(0L, (long) AppPrefs.getValue("app.vpn.loadcfg.time", 0L));

        backend.down.clear();
        // Seeds an old black list and removes its update time; the time reappearing marks when the
        // successful load has written.
        prefs.edit().putStringSet("app_black_list", new HashSet<>(Arrays.asList("old"))).remove("app_black_list_update_time").commit();
        new ConfigLoadTask(manager).run();
        TestSupport.idleUntil(() -> prefs.contains("app_black_list_update_time"));
        // The fetched list replaces the seeded one completely, and the limit time becomes 120
        // where the default read here is 180.
        assertEquals(new HashSet<>(Arrays.asList("com.example.bank", "com.example.game")), prefs.getStringSet("app_black_list", null));
        assertEquals(120, (int) AppPrefs.getValue("app.vpn.limit.time", 180));
        assertTrue(AppPrefs.getValue("app.vpn.loadcfg.time", 0L) > 0);
    }
}
