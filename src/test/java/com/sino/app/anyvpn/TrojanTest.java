package com.sino.app.anyvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.app.fast.vpn.R;
import com.sino.app.anyvpn.ui.home.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.AppPrefs;
import app.lib.json.JsonUtils;
import app.manager.VpnRuntime;
import app.ui.main.StateCallback;
import app.vpn.TrojanVpnController;
import app.vpn.core.RemoteTrojanConfig;
import app.vpn.core.TrojanConfig;
import app.vpn.manager.CertSaver;
import app.vpn.manager.VpnManager;
import trojan.TrojanService;

@RunWith(RobolectricTestRunner.class)
public class TrojanTest {

    /**
     * Each test gets its own Robolectric application, while the singletons outlive it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnManager manager;
    private RemoteTrojanConfig remote;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Replaces the singleton manager and clears the server list, the runtime server manager,
        // the Trojan listeners and any loaded ad left over from an earlier test.
        manager = TestSupport.freshManager();
        // Stored before MainActivity is built below, so the activity's startup sees it.
        AppPrefs.putValue("app.vpn.protocol", 4);
        remote = JsonUtils.fromJson(new String(Files.readAllBytes(new File("stubs/data/troserverlist.json").toPath())), RemoteTrojanConfig.class);
        // Puts the converted config in the runtime, so the tests start with a Trojan server list
        // already in place.
        VpnRuntime.instance.serverManager = TrojanConfig.fromRemoteTrojanCfg(remote);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever activity setup posted to the main looper before any test step.
        ShadowLooper.idleMainLooper();
    }

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith(event + " "));
    }

    /**
     * Compares with contentEquals because getText returns a CharSequence, not a String.
     */
    private void tapAndWait(String state) throws Exception {
        main.findViewById(R.id.connect).performClick();
        TextView shown = main.findViewById(R.id.state);
        TestSupport.idleUntil(() -> state.contentEquals(shown.getText()));
    }

    @Test
    public void connectWritesTheConfigStartsTheTunnelAndDisconnectStopsIt() throws Exception {
        // The CA certificate file must already be written and non-empty by the end of setup.
        assertTrue(new File(AppPrefs.cacertPath()).length() > 0);
        // Saves "secret" as the password before the tap, so the written config carries it, as
        // checked below.
        new CertSaver(manager, remote, null).apply("secret");
        main.findViewById(R.id.connect).performClick();
        // A one-element array lets the lambda hand the captured startActivityForResult request out
        // to the test.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        TestSupport.idleUntil(() -> (asked[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // Answering RESULT_OK lets the app go on to start the tunnel service, awaited next.
        shadowOf(main).receiveResult(asked[0].intent, Activity.RESULT_OK, null);
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);

        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(AppPrefs.configPath()).toPath())));
        assertEquals("hk1.trojan.example", config.getString("remote_addr"));
        // Either port passes, so the test does not depend on which of the two is picked.
        assertTrue(Arrays.asList(443, 8443).contains(config.getInt("remote_port")));
        assertEquals("secret", config.getJSONArray("password").getString(0));
        assertEquals(2, shadowOf(app.getContentResolver()).getUpdateStatements().size());
        TestSupport.idleUntil(() -> logged("trojan_connect_success"));

        // Robolectric only records the started intent, so the service is created and started here.
        // Its onStartCommand reports 0 and then 1 once the config file loads.
        Robolectric.buildService(TrojanService.class, started[0]).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> manager.isConnected());
        // A second tap on the connected screen must bring the label back to Disconnected.
        tapAndWait("Disconnected");
    }

    @Test
    public void withoutASavedPasswordNoTunnelStartsAndTheScreenIsToldOfTheError() throws Exception {
        // With a null prepare result, no permission screen is shown, so the tap goes straight to
        // the connect attempt, which fails without a saved password.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connect).performClick();
        TestSupport.idleUntil(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(logged("trojan_connect_fail"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(manager.activeConnection.isAvailable());
    }

    @Test
    public void serviceCodesMapOntoStates() {
        List<Integer> seen = new ArrayList<>();
        // Index 2 is the Trojan slot, as StartupTest also checks.
        TrojanVpnController controller = (TrojanVpnController) manager.connections[2];
        // Set directly, so updates reach this recorder without a screen being bound.
        controller.stateListener = new StateCallback() {
            public Activity getActivity() {
                return null;
            }

            public void onError(int code) {
                seen.add(-1);
            }

            public void onStateChanged(int state) {
                seen.add(state);
            }
        };
        // There is one listener call per code, as the expected list shows. Code 5 falls outside
        // the connector's 0 to 4 codes and is the one expected to reach onError, recorded as -1.
        for (int code : new int[]{0, 0, 1, 2, 3, 5, 4}) {
            controller.updateState(code);
        }
        assertEquals(Arrays.asList(1, 2, 3, 0, 1, -1, 0), seen);
        // The error does not count as a state: the state before the final 0 is still 1.
        assertEquals(1, controller.getPreviousState());
        assertFalse(controller.isAvailable());
    }
}
