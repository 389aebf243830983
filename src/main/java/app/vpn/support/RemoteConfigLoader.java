/*
 * Fetches the remote config with a blocking GET of API_BASE plus "config.php" and returns the raw
 * text; INSTANCE holds no state.
 */
package app.vpn.support;

import app.common.AppPrefs;

import java.util.concurrent.Callable;

/**
 * 拉取远程配置
 */
public final class RemoteConfigLoader implements Callable<String> {

    public static final RemoteConfigLoader INSTANCE = new RemoteConfigLoader();

    @Override
    public String call() throws Exception {
        return AppPrefs.fetch(AppPrefs.API_BASE + "config.php", null);
    }
}
