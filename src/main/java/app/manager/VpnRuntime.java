package app.manager;

import app.common.ServerInfo;
import app.common.ServerManager;
import app.vpn.manager.ServerRepository;

/**
 * 运行时状态：Trojan 服务器池与当前服务器
 */
public final class VpnRuntime {

    public static final VpnRuntime instance = new VpnRuntime();

    /** The Trojan server pool; set by each server refresh. */
    public volatile ServerManager serverManager;

    public ServerInfo currentState() {
        return ServerRepository.INSTANCE.getCurrentServer();
    }
}
