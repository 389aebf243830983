/*
 * Holds the latest refreshed server list in a volatile field. Each method reads the field into a
 * local once, so it works on one list even if a refresh replaces it in the meantime.
 */
package app.vpn.manager;

import app.common.ServerInfo;
import app.vpn.core.ServerList;

import java.util.ArrayList;

/**
 * 最近一次刷新得到的服务器列表；第一个为当前服务器
 */
public final class ServerRepository {

    public static final ServerRepository INSTANCE = new ServerRepository();

    public volatile ServerList serverList;

    public ServerInfo getCurrentServer() {
        ServerList list = serverList;
        return list == null || list.servers == null || list.servers.isEmpty() ? null : list.servers.get(0);
    }

    public ArrayList<ServerInfo> getServers(int max) {
        ArrayList<ServerInfo> result = new ArrayList<>();
        ServerList list = serverList;
        if (list != null && list.servers != null) {
            // Returns a new list of at most max entries: max 5 with 3 servers gives 3, max 0 gives
            // none, and a negative max throws.
            result.addAll(list.servers.subList(0, Math.min(max, list.servers.size())));
        }
        return result;
    }
}
