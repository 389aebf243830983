/*
 * Stores a refresh result, putting the server list in ServerRepository and the Trojan pool in
 * VpnRuntime. It then posts VpnManager.updateServerInfo followed by fetchServerList to the
 * manager's mainHandler.
 */
package app.vpn.manager;

import androidx.core.util.Pair;

import app.manager.VpnRuntime;
import app.vpn.core.ServerList;
import app.vpn.core.TrojanConfig;

import io.reactivex.functions.Consumer;

/**
 * 保存刷新得到的服务器列表与 Trojan 服务器池，然后在主线程更新并上报
 */
public final class ServerRefreshHandler implements Consumer<Pair<ServerList, TrojanConfig>> {

    public final VpnManager manager;
    public final VpnManager.ConnectCallback callback;

    public ServerRefreshHandler(VpnManager manager, VpnManager.ConnectCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void accept(Pair<ServerList, TrojanConfig> result) {
        // Both fields are volatile and are set before the post, so the posted work reads the new
        // values.
        ServerRepository.INSTANCE.serverList = result.first;
        VpnRuntime.instance.serverManager = result.second;
        manager.mainHandler.post(() -> {
            VpnManager.updateServerInfo(manager);
            VpnManager.fetchServerList(manager);
        });
    }
}
