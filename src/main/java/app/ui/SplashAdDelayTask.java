/*
 * Reads the splash activity's ad and cold-start flag through the holder. For non-premium users it
 * posts an InterstitialAdTask on the root view, 100 ms later after a cold start and 300 ms later
 * otherwise. Premium users get no ad from this task.
 */
package app.ui;

import com.sino.app.anyvpn.ui.SplashActivity;

import app.ads.format.InterstitialAd;
import app.common.VpnSettings;

public final class SplashAdDelayTask implements Runnable {

    public final SplashActivity.Holder holder;

    public SplashAdDelayTask(SplashActivity.Holder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        SplashActivity activity = holder.activity;
        InterstitialAd adManager = activity.adManager;
        boolean coldStart = activity.coldStart;

        if (!VpnSettings.isPremium()) {
            long delay = coldStart ? 100 : 300;
            activity.rootView.postDelayed(new InterstitialAdTask(activity, adManager), delay);
        }
    }
}
