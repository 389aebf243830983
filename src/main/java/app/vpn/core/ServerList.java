/*
 * Gson target that holds servers in order; ServerRepository treats the first one as current.
 */
package app.vpn.core;

import app.common.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class ServerList {

    public List<ServerInfo> servers = new ArrayList<>();
}
