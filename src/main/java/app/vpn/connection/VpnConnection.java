/*
 * Contract for one kind of VPN connection. init, connect, disconnect, onActivityResult and the two
 * state flags must be implemented; the other hooks have defaults, most of which do nothing. Unless
 * getState is overridden, the state comes from isConnected and isConnecting.
 */
package app.vpn.connection;

import android.content.Context;
import android.content.Intent;

import app.ui.main.StateCallback;
import app.vpn.ui.server.ServerPanel;

/**
 * 一种 VPN 连接。States: 0 idle, 1 connecting, 2 connected, 3 disconnecting.
 */
public interface VpnConnection {

    void init(Context context);

    default boolean isAvailable() {
        return true;
    }

    default boolean isIdle() {
        return !isConnected() && !isConnecting();
    }

    boolean isConnected();

    boolean isConnecting();

    default int getState() {
        // Connected wins when both flags are true. The default never returns 3, so only an
        // override can report disconnecting.
        return isConnected() ? 2 : isConnecting() ? 1 : 0;
    }

    default int getPreviousState() {
        return 0;
    }

    default void setListener(VpnConnectionListener listener) {
    }

    default void addListener(VpnConnectionListener listener) {
        // The default passes the listener to setListener, whose default is empty, so a connection
        // that keeps listeners must override setListener.
        VpnConnectionDefaults.addListener(this, listener);
    }

    default void attachServer(ServerPanel server) {
    }

    default void bind(StateCallback stateListener) {
    }

    default void unbind() {
    }

    void connect();

    void disconnect();

    default void pause() {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface VpnConnectionListener {
    }
}
