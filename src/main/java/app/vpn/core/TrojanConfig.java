/*
 * Server pool built from a RemoteTrojanConfig that keeps only its servers; emptyData is one shared
 * pool with an empty list.
 */
package app.vpn.core;

import app.common.ServerManager;

/**
 * Trojan 服务器池
 */
public class TrojanConfig extends ServerManager {

    public static final TrojanConfig emptyData = new TrojanConfig();

    public static TrojanConfig fromRemoteTrojanCfg(RemoteTrojanConfig cfg) {
        TrojanConfig config = new TrojanConfig();
        // The list is shared with the remote config, not copied.
        config.servers = cfg.servers;
        return config;
    }
}
