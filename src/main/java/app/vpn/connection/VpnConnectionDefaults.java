/*
 * Holds the default body of addListener, which hands the listener to the connection's setListener.
 */
package app.vpn.connection;

public final class VpnConnectionDefaults {

    public static void addListener(VpnConnection conn, VpnConnection.VpnConnectionListener listener) {
        conn.setListener(listener);
    }
}
