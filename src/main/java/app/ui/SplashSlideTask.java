/*
 * Marks the holder as slid, then calls animateLogo with a duration of 300 and the logo's current
 * translationX.
 */
package app.ui;

import com.sino.app.anyvpn.ui.SplashActivity;

public final class SplashSlideTask implements Runnable {

    public final SplashActivity.Holder holder;

    public SplashSlideTask(SplashActivity.Holder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.slid = true;
        SplashActivity activity = holder.activity;
        activity.animateLogo(300L, activity.logo.getTranslationX());
    }
}
