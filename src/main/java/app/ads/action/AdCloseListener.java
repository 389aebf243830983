/*
 * Ad callback that finishes the given activity once the ad is closed. Clicks do nothing, so the
 * activity stays open until the ad is dismissed.
 */
package app.ads.action;

import android.app.Activity;

import app.ads.callback.AdListener;

/**
 * Closing the exit ad finishes the screen.
 */
public class AdCloseListener implements AdListener {

    public final Activity activity;

    public AdCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        activity.finish();
    }

    @Override
    public void onAdClicked() {
    }
}
