/*
 * Gson target for the remote Trojan config; keys missing from the JSON leave cert_ver at 0,
 * cert_url null and servers an empty list.
 */
package app.vpn.core;

import app.common.ServerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程 Trojan 配置：服务器与密码文件的版本和地址
 */
public class RemoteTrojanConfig {

    private int cert_ver;
    private String cert_url;
    public List<ServerInfo> servers = new ArrayList<>();

    public int getCert_ver() {
        return cert_ver;
    }

    public String getCert_url() {
        return cert_url;
    }
}
