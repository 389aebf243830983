/*
 * The JSON shape that loadTrojanCert decrypts and parses, keyed "pwd" and "version"; version is 0
 * when the key is missing.
 */
package app.vpn.model;

/**
 * 保存的 Trojan 密码及其版本
 */
public class TrojanCert {

    private String pwd;
    private int version;

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
