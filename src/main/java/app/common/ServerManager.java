/*
 * Holds a list of servers that can be replaced and picks one at random with equal chance; a null
 * or empty list gives null.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Trojan 服务器池
 */
public class ServerManager {

    public List<ServerInfo> servers = new ArrayList<>();

    public ServerInfo randomServer() {
        if (servers == null || servers.isEmpty()) {
            return null;
        }
        return servers.get(new Random().nextInt(servers.size()));
    }
}
