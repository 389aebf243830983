/*
 * Request body for the server report. Gson serializes it as data.servers, and each entry carries
 * only a name and a host.
 */
package app.vpn.model;

import app.common.ServerInfo;

import java.util.List;

/**
 * 服务器列表上报请求
 */
public class ServerReportRequest {

    public final Data data;

    public ServerReportRequest(Data data) {
        this.data = data;
    }

    public static class Data {
        public List<ServerItem> servers;
    }

    public static class ServerItem {
        public String name;
        public String host;

        /**
         * Copies only the name and host; a null info throws NullPointerException.
         */
        public static ServerItem parse(ServerInfo info) {
            ServerItem item = new ServerItem();
            item.name = info.getName();
            item.host = info.getHost();
            return item;
        }
    }
}
