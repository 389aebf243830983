/*
 * Turns the remote config body into one AppFilter. Each top-level key except "pkg" is written to
 * preferences under its own name, and "pkg" becomes the filter's package list. The exact body "-1"
 * gives an empty Observable, and nothing is saved.
 */
package app.vpn.manager;

import com.sino.app.anyvpn.bean.AppFilter;

import app.common.AppPrefs;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 保存远程配置：每个键存为同名偏好，"pkg" 为应用黑名单。"-1" 表示加载失败，什么也不发出。
 */
public final class RemoteConfigMapper implements Function<String, Observable<AppFilter>> {

    public final VpnManager manager;

    public RemoteConfigMapper(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final Observable<AppFilter> apply(String content) throws Exception {
        if ("-1".equals(content)) {
            return Observable.empty();
        }
        // Invalid JSON throws here, before anything is saved, and RxJava passes the exception on
        // as an error.
        JSONObject json = new JSONObject(content);
        // The load time is stored in wall-clock milliseconds as a Long before the keys are
        // written, so a config key with the same name overwrites it.
        AppPrefs.putValue("app.vpn.loadcfg.time", System.currentTimeMillis());
        AppFilter filter = new AppFilter();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if ("pkg".equals(key)) {
                JSONArray pkg = json.getJSONArray(key);
                // Without a "pkg" key, filter.pkg stays null rather than empty.
                filter.pkg = new ArrayList<>();
                for (int i = 0; i < pkg.length(); i++) {
                    filter.pkg.add(pkg.getString(i));
                }
            } else {
                // Example: {"app.vpn.report.disable":true} stores a boolean that isReportDisabled
                // then reads as true. Doubles and nested values become strings. If a later key
                // fails, such as a "pkg" that is not an array, the keys before it are already
                // saved.
                AppPrefs.putValue(key, json.get(key));
            }
        }
        return Observable.just(filter);
    }
}
