/*
 * Server entry filled by Gson from JSON. The private fields have no setters, so Gson sets them by
 * reflection, and keys missing from the JSON leave Java defaults.
 */
package app.common;

import java.util.List;
import java.util.Random;

/**
 * 服务器信息（JSON）
 */
public class ServerInfo {

    private String name;
    private boolean bVip;
    private String alias;
    private String host;
    private String sni;
    private List<Integer> ports;
    /** The ordinal of its VpnType. */
    private int protocol;

    public String getName() {
        return name;
    }

    public boolean isbVip() {
        return bVip;
    }

    public String getAlias() {
        return alias;
    }

    public String getHost() {
        return host;
    }

    public String getSni() {
        return sni;
    }

    public int getProtocol() {
        return protocol;
    }

    public int randomPort() {
        // Needs at least one port, because an empty list makes nextInt(0) throw. With ports [443,
        // 8443], nextInt(2) picks either port with equal chance.
        return ports.get(new Random().nextInt(ports.size()));
    }
}
