/*
 * Saves the package list from an AppFilter as the app blacklist in the shared preference store,
 * replacing any earlier list and recording when it was updated. ConfigLoadTask uses it as the last
 * subscriber of the remote config chain.
 */
package app.vpn.manager;

import android.content.Context;

import com.sino.app.anyvpn.bean.AppFilter;

import app.vpn.prefs.Preferences;
import app.vpn.prefs.SharedPrefsStore;

import io.reactivex.functions.Consumer;

import java.util.HashSet;

public final class BlackListSaver implements Consumer<AppFilter> {

    public final VpnManager manager;

    public BlackListSaver(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void accept(AppFilter filter) {
        // A null filter or a null package list leaves the stored blacklist unchanged.
        if (filter != null && filter.pkg != null) {
            String key = "app_black_list";
            Context context = manager.appContext;
            // The old set is removed in its own apply, and a failure there is swallowed, so the
            // new set is still written below.
            try {
                ((SharedPrefsStore.EditorImpl) SharedPrefsStore.open(context, true).edit()).editor.remove(key).apply();
            } catch (Throwable unused) {
            }
            // Copying the packages into a HashSet gives putStringSet a set and drops duplicate
            // package names.
            HashSet packages = new HashSet<>(filter.pkg);
            try {
                Preferences.Editor edit = SharedPrefsStore.open(context, true).edit();
                ((SharedPrefsStore.EditorImpl) edit).editor.putStringSet(key, packages);
                ((SharedPrefsStore.EditorImpl) edit).editor.putLong("app_black_list_update_time", System.currentTimeMillis());
                ((SharedPrefsStore.EditorImpl) edit).editor.apply();
            } catch (Throwable unused) {
            }
        }
    }
}
