/*
 * MirrorLoader fixed to parse the body of the first URL that answers as a ServerList.
 */
package app.vpn.core;

public final class ServerListLoader extends MirrorLoader<ServerList> {

    public ServerListLoader(String[] urls) {
        super(urls, ServerList.class);
    }
}
