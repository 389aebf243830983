/*
 * Runnable that calls stopConnection(false) on its manager, on whichever thread runs it.
 */
package app.vpn.manager;

/**
 * 超出流量或时长限制时断开连接
 */
public final class LimitReachedTask implements Runnable {

    public final VpnManager manager;

    public LimitReachedTask(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.stopConnection(false);
    }
}
