/*
 * Error consumer for the zipped refresh in refreshServers. Whatever the error, it ends the refresh
 * by posting ConnectCallbackTask to the main thread, and the error itself is never inspected.
 */
package app.vpn.manager;

import io.reactivex.functions.Consumer;

public final class ConfigErrorHandler implements Consumer<Throwable> {

    public final VpnManager manager;
    public final VpnManager.ConnectCallback callback;

    public ConfigErrorHandler(VpnManager manager, VpnManager.ConnectCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void accept(Throwable e) {
        this.manager.mainHandler.post(new ConnectCallbackTask(this.manager, this.callback));
    }
}
