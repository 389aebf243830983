package app.vpn.core;

import app.common.AppPrefs;
import app.lib.json.JsonUtils;

import java.util.concurrent.Callable;

/**
 * Fetches JSON from the first of the URLs that answers; fails with the last error when none does.
 */
public class MirrorLoader<T> implements Callable<T> {

    public final String[] urls;
    public final Class<T> type;

    public MirrorLoader(String[] urls, Class<T> type) {
        this.urls = urls;
        this.type = type;
    }

    @Override
    public T call() throws Exception {
        Exception last = null;
        for (String url : urls) {
            try {
                return JsonUtils.fromJson(AppPrefs.fetch(url, null), type);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }
}
