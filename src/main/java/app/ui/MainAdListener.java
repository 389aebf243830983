/*
 * Ad listener that opens MainActivity from the application context when an interstitial closes. It
 * ignores clicks and does not keep the activity passed to its constructor.
 */
package app.ui;

import com.sino.app.anyvpn.ui.SplashActivity;
import com.sino.app.anyvpn.ui.home.MainActivity;

import app.ads.callback.AdListener;
import app.common.AppPrefs;

public class MainAdListener implements AdListener {
    public MainAdListener(SplashActivity activity) {
    }

    @Override
    public void onAdClosed() {
        AppPrefs.navigateTo(AppPrefs.appContext, MainActivity.class);
    }

    @Override
    public void onAdClicked() {

    }
}
