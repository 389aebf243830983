/*
 * Runnable from the splash screen that attaches a listener to the given interstitial and shows it,
 * so the main screen opens once the ad closes; a null ad makes it do nothing.
 */
package app.ui;

import com.sino.app.anyvpn.ui.SplashActivity;

import app.ads.format.InterstitialAd;

public final class InterstitialAdTask implements Runnable {

    public final SplashActivity activity;

    public final InterstitialAd adManager;

    public InterstitialAdTask(SplashActivity activity, InterstitialAd adManager) {
        this.activity = activity;
        this.adManager = adManager;
    }

    @Override
    public final void run() {
        if (adManager != null) {
            adManager.listener = new MainAdListener(activity);
            adManager.show(activity, null);
        }
    }
}
