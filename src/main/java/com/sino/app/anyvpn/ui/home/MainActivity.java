/*
 * Drives the home screen that controls the VPN. initViews sets up the shared VpnManager with the
 * stored current server and binds each of its connections to this activity as the StateCallback.
 * It then wires the protocol spinner, the connect button and the privacy link, and paints the
 * manager's current state. State changes and errors arrive through onStateChanged and onError,
 * which move to the UI thread before calling showState. onActivityResult forwards results to
 * VpnManager, and onDestroy unbinds the connections that initViews bound.
 */
package com.sino.app.anyvpn.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fast.vpn.R;
import com.sino.app.anyvpn.ui.ConnectReportActivity;
import com.sino.app.anyvpn.ui.PrivateActivity;

import app.common.AppPrefs;
import app.common.ServerInfo;
import app.common.VpnSettings;
import app.ui.BaseMvpActivity;
import app.ui.main.StateCallback;
import app.ui.mvp.MvpPresenter;
import app.ui.mvp.MvpView;
import app.vpn.connection.VpnConnection;
import app.vpn.manager.ServerRepository;
import app.vpn.manager.VpnManager;
import app.vpn.ui.server.ServerPanel;

/**
 * 主界面：当前服务器、连接状态、协议选择、连接与断开
 */
public class MainActivity extends BaseMvpActivity<MvpView, MvpPresenter<MvpView>> implements StateCallback {

    public TextView serverName;
    public TextView stateView;
    public Spinner protocol;
    public Button connectButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public void initViews() {
        VpnManager manager = VpnManager.INSTANCE;
        manager.init(this);
        ServerInfo server = ServerRepository.INSTANCE.getCurrentServer();
        // A null current server stays null instead of being wrapped in a ServerPanel, and
        // showState then shows the no_server text.
        manager.attachServer(server == null ? null : new ServerPanel(server));
        for (VpnConnection conn : manager.connections) {
            conn.bind(this);
        }

        serverName = findViewById(R.id.server_name);
        stateView = findViewById(R.id.state);
        protocol = findViewById(R.id.protocol);
        connectButton = findViewById(R.id.connect);

        // The spinner starts at the index VpnSettings.getProtocol(0) returns; the listener below
        // writes each new position under app.vpn.protocol, the key that MainScreenTest shows
        // pickDefaultConnection reads.
        protocol.setSelection(VpnSettings.getProtocol(0));
        protocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the raw spinner position; mapping it to a connection is left to the
                // manager, where position 4 picks connections[2] in MainScreenTest.
                AppPrefs.putValue("app.vpn.protocol", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        connectButton.setOnClickListener(v -> {
            // One button toggles: it connects when the manager reports idle and disconnects in
            // every other state.
            if (manager.isIdle()) {
                manager.connect();
            } else {
                manager.disconnect();
            }
        });
        findViewById(R.id.privacy).setOnClickListener(v -> startActivity(new Intent(this, PrivateActivity.class)));
        showState(manager.getState());
    }

    public void showState(int state) {
        ServerPanel server = VpnManager.INSTANCE.currentServer;
        serverName.setText(server != null ? server.serverName : getString(R.string.no_server));
        // The state value indexes straight into the states array, so every state the manager
        // reports must be a valid index there; in MainScreenTest, 0 reads Disconnected.
        stateView.setText(getResources().getStringArray(R.array.states)[state]);
        // Only state 0 labels the button Connect; any other state, including in-between ones,
        // shows Disconnect.
        connectButton.setText(state == 0 ? R.string.connect : R.string.disconnect);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onStateChanged(int state) {
        // runOnUiThread lets these callbacks update the views from whatever thread calls them.
        runOnUiThread(() -> {
            showState(state);
            // State 2 also opens the report screen, with EXIT_SHOW_ADS set so that the screen
            // offers its exit ad when back is pressed.
            if (state == 2) {
                startActivity(new Intent(this, ConnectReportActivity.class).putExtra("EXIT_SHOW_ADS", true));
            }
        });
    }

    @Override
    public void onError(int code) {
        runOnUiThread(() -> {
            // An error always repaints as state 0, whatever the manager's own state is, and then
            // shows the connect_failed toast.
            showState(0);
            Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the superclass, and VpnManager receives every request code unfiltered.
        VpnManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Undoes the bind loop in initViews before the superclass tears the activity down.
        for (VpnConnection conn : VpnManager.INSTANCE.connections) {
            conn.unbind();
        }
        super.onDestroy();
    }
}
