/*
 * Connects the active connection; connectWithType runs it on a new thread.
 */
package app.vpn.manager;

public final class ConnectTask implements Runnable {

    public final VpnManager manager;

    public ConnectTask(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.activeConnection.connect();
    }
}
