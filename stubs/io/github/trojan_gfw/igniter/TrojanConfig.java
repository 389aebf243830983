// Stand-in for the Trojan tunnel library's config holder: the fields TrojanVpnController fills, and whether they make a runnable config.
package io.github.trojan_gfw.igniter;

public class TrojanConfig {
    public String localAddr;
    public int localPort;
    public String remoteAddr;
    public String remoteServerRemark;
    public int remotePort;
    public String password;
    public boolean verifyCert;
    public String caCertPath;
    public boolean enableIpv6;
    /** TLS 1.2 ciphers */
    public String cipherList;
    /** TLS 1.3 ciphers */
    public String tls13CipherList;
    public String sni;

    public boolean isValidRunningConfig() {
        return remoteAddr != null && !remoteAddr.isEmpty() && remotePort > 0 && remotePort < 65536 && password != null && !password.isEmpty();
    }
}
