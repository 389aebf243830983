// Stand-in for the OpenVPN and IKEv2 engines (slots 0 and 1): no tunnel is opened; connect goes
// connecting then connected, disconnect goes idle, each change reported to the bound screen.
package app.vpn.engine;

import android.content.Context;
import android.content.Intent;

import app.ui.main.StateCallback;
import app.vpn.connection.VpnConnection;

public class StandInVpnEngine implements VpnConnection {

    private volatile int state;
    private volatile StateCallback stateListener;

    @Override
    public void init(Context context) {
    }

    @Override
    public void bind(StateCallback stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void unbind() {
        stateListener = null;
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
    public void connect() {
        setState(1);
        setState(2);
    }

    @Override
    public void disconnect() {
        setState(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void setState(int newState) {
        state = newState;
        StateCallback listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }
}
