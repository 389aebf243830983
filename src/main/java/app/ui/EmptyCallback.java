/*
 * Shared single instance of a ConnectCallback that declares no methods of its own.
 */
package app.ui;

import app.vpn.manager.VpnManager;

public final class EmptyCallback implements VpnManager.ConnectCallback {

    public static final EmptyCallback INSTANCE = new EmptyCallback();
}
