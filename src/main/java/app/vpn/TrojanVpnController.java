/*
 * Runs a Trojan-protocol VPN connection behind the VpnConnection interface. If no service is bound
 * yet, connect binds to the Trojan service and records the request in connectPending under lock;
 * onServiceConnected later moves that request on to the VPN permission step. Once permission is
 * granted, onActivityResult picks a random server, writes a JSON config file, reads it back to
 * check it, and either starts TrojanService or reports an error. Service state codes come in
 * through onServiceStateChanged, and updateState maps them to the internal state reported to the
 * bound StateCallback.
 */
package app.vpn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import com.app.fast.vpn.R;

import app.analytics.Analytics;
import app.common.AppPrefs;
import app.common.ServerInfo;
import app.common.ServerManager;
import app.vpn.connection.VpnConnection;
import app.vpn.manager.VpnManager;
import app.manager.VpnRuntime;
import app.vpn.model.TrojanCert;
import app.ui.main.StateCallback;

import trojan.TrojanService;
import trojan.connector.TrojanConnector;
import trojan.ipc.TrojanInstance;

import io.github.trojan_gfw.igniter.TrojanConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrojanVpnController implements VpnConnection, TrojanConnector.ConnectorListener {

    /**
     * Bound service instance: null until onServiceConnected and again after unbind. It is volatile
     * so that a write on one thread is visible to the others.
     */
    public volatile TrojanInstance serviceManager;

    /**
     * Guards the serviceManager check together with connectPending, so a connect that races with
     * binding is neither lost nor run twice.
     */
    public final Object lock = new Object();

    public VpnConnection.VpnConnectionListener listener;
    public StateCallback stateListener;

    /**
     * True when connect came before the service was bound, and consumed by onServiceConnected;
     * bind clears it so that a plain bind does not start a connection.
     */
    public boolean connectPending;

    /**
     * Request code for the VpnService consent screen; onActivityResult ignores results with any
     * other code.
     */
    private static final int TROJAN_REQUEST_VPN_PERMISSION = 367;
    public TrojanConnector connector;
    public Context context;
    // 0 = disabled, 1 = connecting, 2 = connected
    public int state;
    /**
     * The state before the latest change, updated only when updateState sees a different value.
     */
    public int previousState;
    /**
     * Set on a failed attempt or on service code 4; isAvailable returns its negation.
     */
    public boolean stopped;

    public TrojanVpnController() {
        state = 0;
        previousState = 0;
    }

    @Override
    public boolean isAvailable() {
        return !stopped;
    }

    @Override
    public boolean isConnected() {
        return state == 2;
    }

    @Override
    public boolean isConnecting() {
        return state == 1;
    }

    @Override
    public void setListener(VpnConnection.VpnConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void init(Context context) {
        // Keeps the application context so the controller holds no activity.
        this.context = context.getApplicationContext();

        connector = new TrojanConnector(false);
        // Copies the bundled CA certificate to the file at AppPrefs.cacertPath in 1 KB chunks,
        // overwriting that file; copy errors are only logged.
        File trojanCacert = new File(AppPrefs.cacertPath());

        try (InputStream is = this.context.getResources()
                .openRawResource(R.raw.cacert);
             FileOutputStream os = new FileOutputStream(trojanCacert)) {
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getPreviousState() {
        return previousState;
    }

    @Override
    public void bind(StateCallback stateListener) {
        this.stateListener = stateListener;
        // Binds only when no service is held, and clears connectPending so this bind alone does
        // not start a connection.
        if (serviceManager == null) {
            connectPending = false;
            connector.bind(context, this);
        }
    }

    @Override
    public void unbind() {
        // The callback is cleared first so no later state report reaches a detached screen; errors
        // from unbinding are swallowed.
        stateListener = null;
        try {
            if (serviceManager != null) {
                serviceManager = null;
            }
            connector.unbind(context);
        } catch (Throwable ex) {

        }
    }

    @Override
    public void connect() {
        // The attempt event is logged only when the analytics tracker exists.
        Analytics analytics = Analytics.Holder.INSTANCE;
        if (analytics.tracker != null) {
            Bundle bundle = new Bundle();
            analytics.tracker.logEvent("trojan_connect", bundle);
        }

        // The check and the flag are set under the same lock as onServiceConnected, so a binding
        // that completes at the same moment either sees the flag or has already set the service.
        synchronized (lock) {
            if (serviceManager == null) {
                connectPending = true;
                connector.bind(context, this);
                return;
            }
            requestVpnPermission();
        }
    }


    @Override
    public void disconnect() {
        // Stops by sending a broadcast whose action comes from a string resource, limited to this
        // app's package, rather than by calling the service.
        Intent intent = new Intent(context.getString(R.string.stop_service));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TROJAN_REQUEST_VPN_PERMISSION) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Stays false unless every step below succeeds: API 23 or later, a context, a server
            // manager, a server, stored credentials and a config that reloads as a valid running
            // config.
            boolean hasConfig = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context ctx = context;
                if (ctx != null) {
                    //disable clash
                    ContentValues values = new ContentValues(1);
                    values.put("enable_clash", Boolean.FALSE);
                    ctx.getContentResolver().update(Uri.parse(AppPrefs.settingsUri), values, null, null);
                    //disable allow lan
                    values = new ContentValues(1);
                    values.put("allow_lan", Boolean.FALSE);
                    ctx.getContentResolver().update(Uri.parse(AppPrefs.settingsUri), values, null, null);

                    // A random server fills in the remark, host, SNI and port of the shared
                    // trojanConfig; the server also picks the port at random.
                    ServerManager serverManager = VpnRuntime.instance.serverManager;
                    if (serverManager != null) {
                        ServerInfo server = serverManager.randomServer();
                        if (server != null) {
                            AppPrefs.trojanConfig.remoteServerRemark = server.getAlias();
                            AppPrefs.trojanConfig.remoteAddr = server.getHost();
                            AppPrefs.trojanConfig.sni = server.getSni();

                            AppPrefs.trojanConfig.remotePort = server.randomPort();

                            // Stored credentials supply the password; IPv6 is forced off and
                            // certificate checking is forced on.
                            TrojanCert credentials = AppPrefs.loadTrojanCert(ctx);
                            if (credentials != null) {
                                AppPrefs.trojanConfig.password = credentials.getPwd();
                                AppPrefs.trojanConfig.enableIpv6 = false;
                                AppPrefs.trojanConfig.verifyCert = true;

                                TrojanConfig trojanConfig = AppPrefs.trojanConfig;
                                String path = AppPrefs.configPath();

                                // The JSON has a password array with one entry, an ssl block that
                                // lists ALPN h2 and then http/1.1, and a websocket block whose
                                // host equals the SNI.
                                String config = null;
                                try {
                                    config = new JSONObject()
                                            .put("local_addr", trojanConfig.localAddr)
                                            .put("local_port", trojanConfig.localPort)
                                            .put("remote_server_remark", trojanConfig.remoteServerRemark)
                                            .put("remote_addr", trojanConfig.remoteAddr)
                                            .put("remote_port", trojanConfig.remotePort)
                                            .put("password", new JSONArray().put(trojanConfig.password))
                                            .put("log_level", 2)
                                            .put("ssl", new JSONObject()
                                                    .put("verify", trojanConfig.verifyCert)
                                                    .put("cert", trojanConfig.caCertPath)
                                                    .put("cipher", trojanConfig.cipherList)
                                                    .put("cipher_tls13", trojanConfig.tls13CipherList)
                                                    .put("alpn", new JSONArray().put("h2").put("http/1.1"))
                                                    .put("sni", trojanConfig.sni))
                                            .put("enable_ipv6", trojanConfig.enableIpv6)
                                            .put("websocket", new JSONObject()
                                                    .put("enabled", true)
                                                    .put("path", "/vYg6ZRzfDa4KaEXgtH")
                                                    .put("host", trojanConfig.sni))
                                            .toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The config is written to configPath and read back from the same
                                // path, so its validity is judged on what actually reached the
                                // file.
                                try (FileOutputStream file = new FileOutputStream(new File(path))) {
                                    file.write(config.getBytes());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                TrojanConfig cfg = AppPrefs.loadTrojanConfig(AppPrefs.configPath());
                                if (cfg != null) {
                                    hasConfig = cfg.isValidRunningConfig();
                                }
                            }
                        }
                    }
                }
            }

            // stopped is cleared before the service starts, so isAvailable returns true during the
            // attempt.
            if (hasConfig) {
                stopped = false;

                Intent intent = new Intent(context, TrojanService.serviceClass);
                intent.putExtra("VPN_TYPE", "VPN_TYPE_TROJAN");
                context.startService(intent);

                Analytics analytics = Analytics.Holder.INSTANCE;
                if (analytics.tracker != null) {
                    Bundle bundle = new Bundle();
                    analytics.tracker.logEvent("trojan_connect_success", bundle);
                }
            } else {
                Analytics analytics = Analytics.Holder.INSTANCE;
                if (analytics.tracker != null) {
                    Bundle bundle = new Bundle();
                    analytics.tracker.logEvent("trojan_connect_fail", bundle);
                }

                // The error is reported and stopped is set only when a callback is bound; with
                // none bound, only the analytics event records the failure.
                StateCallback listener = this.stateListener;
                if (listener != null) {
                    stopped = true;
                    listener.onError(0);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(TrojanInstance service) {
        synchronized (lock) {
            serviceManager = service;
            // A connect() that arrived before the binding goes on now.
            if (connectPending) {
                connectPending = false;
                requestVpnPermission();
            }
        }
    }

    @Override
    public void onServiceStateChanged(int state) {
        updateState(state);
    }

    /**
     * Asks for VPN consent through the bound screen's activity. When prepare returns null, consent
     * already exists and the result handler runs directly with RESULT_OK. A missing consent needs
     * a bound stateListener.
     */
    public final void requestVpnPermission() {
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            stateListener.getActivity().startActivityForResult(intent, TROJAN_REQUEST_VPN_PERMISSION);
        } else {
            onActivityResult(TROJAN_REQUEST_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    /**
     * Maps service codes to internal state: 0 gives 1, 1 gives 2 and schedules the VIP check, 2
     * gives 3, -1 and 3 give 0 and cancel the VIP check, 4 gives 0 with stopped set and an error
     * reported, and any other code gives 1. For example, code 1 while state is 1 sets
     * previousState to 1 and state to 2, then calls onStateChanged(2).
     */
    public final void updateState(int state) {
        // stopped is reset on every report, and only code 4 sets it again.
        stopped = false;
        int newState = 0;

        if (state == 0) {
            if (listener != null) {
                VpnRuntime.instance.currentState();
            }
            newState = 1;
        } else if (state == 1) {
            if (listener != null) {
                ((VpnManager) listener).scheduleVipCheck(VpnRuntime.instance.currentState());
            }
            newState = 2;
        } else if (state == 2) {
            newState = 3;
        } else if (state == -1 || state == 3) {
            if (listener != null) {
                ((VpnManager) listener).cancelVipCheck(VpnRuntime.instance.currentState());
            }
        } else if (state == 4) {
            stopped = true;
            stateListener.onError(0);
        } else {
            newState = 1;
        }
        // Only real changes are reported; a repeated code leaves previousState as it was and sends
        // no callback.
        if (this.state != newState) {
            previousState = this.state;
            this.state = newState;
            stateListener.onStateChanged(newState);
        }
    }
}
