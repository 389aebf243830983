// Stand-in for the Trojan tunnel library's config holder: the fields TrojanVpnController fills, and b() = valid.
package io.github.trojan_gfw.igniter;

public class TrojanConfig {
    /** local address */
    public String l;
    /** local port */
    public int m;
    /** remote address */
    public String n;
    /** remote server remark */
    public String o;
    /** remote port */
    public int p;
    /** password */
    public String q;
    /** verify the certificate */
    public boolean r;
    /** certificate path */
    public String s;
    /** enable IPv6 */
    public boolean t;
    /** TLS 1.2 ciphers */
    public String u;
    /** TLS 1.3 ciphers */
    public String v;
    /** SNI */
    public String w;

    public boolean b() {
        return n != null && !n.isEmpty() && p > 0 && p < 65536 && q != null && !q.isEmpty();
    }
}
