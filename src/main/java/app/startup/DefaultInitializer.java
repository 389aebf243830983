/*
 * Initializer that sets up AppPrefs with the given context and reports itself as not enabled.
 */
package app.startup;

import android.content.Context;

import app.common.AppPrefs;

// Default task
public class DefaultInitializer extends Initializer {
    @Override
    public void initialize(Context ctx) {
        AppPrefs.init(ctx);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
