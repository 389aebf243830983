/*
 * Holds one FirebaseAnalytics tracker for the app, created on first access to Holder from the
 * application context that AppPrefs keeps.
 */
package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.AppPrefs;

/**
 * 统计事件
 */
public final class Analytics {

    public final FirebaseAnalytics tracker;

    public Analytics() {
        // Null when AppPrefs.init has not run before Holder is first touched, so callers must
        // check it.
        tracker = AppPrefs.appContext != null ? FirebaseAnalytics.getInstance(AppPrefs.appContext) : null;
    }

    public static class Holder {
        public static final Analytics INSTANCE = new Analytics();
    }
}
