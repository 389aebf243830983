/*
 * Display model built from a ServerInfo, holding its name, which can be replaced later, and its
 * protocol wrapped in ProtocolInfo.
 */
package app.vpn.ui.server;

import com.sino.app.anyvpn.data.VpnType;

import app.common.ServerInfo;

/**
 * 主界面显示的服务器
 */
public class ServerPanel {

    public String serverName;
    public final ProtocolInfo protocolInfo;

    public ServerPanel(ServerInfo server) {
        serverName = server.getName();
        // The stored number indexes VpnType.values(), so 3 gives TROJAN; a number outside 0 to 3
        // throws ArrayIndexOutOfBoundsException.
        protocolInfo = new ProtocolInfo(VpnType.values()[server.getProtocol()]);
    }

    public void setServerName(String name) {
        serverName = name;
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public static class ProtocolInfo {
        public final VpnType protocol;

        public ProtocolInfo(VpnType protocol) {
            this.protocol = protocol;
        }
    }
}
