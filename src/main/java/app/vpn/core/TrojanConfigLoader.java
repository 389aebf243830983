/*
 * MirrorLoader fixed to parse the body of the first URL that answers as a RemoteTrojanConfig.
 */
package app.vpn.core;

public final class TrojanConfigLoader extends MirrorLoader<RemoteTrojanConfig> {

    public TrojanConfigLoader(String[] urls) {
        super(urls, RemoteTrojanConfig.class);
    }
}
