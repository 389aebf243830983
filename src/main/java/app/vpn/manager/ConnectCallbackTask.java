/*
 * Main-thread task that ends a server list refresh through clearServerUpdate. The stored callback
 * is not invoked here.
 */
package app.vpn.manager;

/**
 * 结束服务器列表刷新
 */
public final class ConnectCallbackTask implements Runnable {

    public final VpnManager manager;
    public final VpnManager.ConnectCallback callback;

    public ConnectCallbackTask(VpnManager manager, VpnManager.ConnectCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        manager.clearServerUpdate();
    }
}
