/*
 * Wraps the platform SharedPreferences named "app_prefs"; each caller picks private or
 * multi-process mode when opening it.
 */
package app.vpn.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file, shared by AppPrefs and the savers.
 */
public final class SharedPrefsStore implements Preferences {

    public final SharedPreferences prefs;

    public SharedPrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The suppression covers the deprecated MODE_MULTI_PROCESS. Each call creates a new wrapper,
     * but Android keeps one SharedPreferences per file name in a process.
     */
    @SuppressWarnings("deprecation")
    public static SharedPrefsStore open(Context ctx, boolean multiProcess) {
        return new SharedPrefsStore(ctx.getSharedPreferences("app_prefs",
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE));
    }

    @Override
    public Editor edit() {
        // Each call wraps a fresh platform editor. Changes take effect only when the holder calls
        // apply or commit on EditorImpl.editor.
        return new EditorImpl(prefs.edit());
    }

    public static final class EditorImpl implements Editor {

        public final SharedPreferences.Editor editor;

        public EditorImpl(SharedPreferences.Editor editor) {
            this.editor = editor;
        }
    }
}
