/*
 * Splash screen that records whether it is the first splash of the process and posts the startup
 * task to its root view. startNext starts a server refresh and posts the logo slide. For premium
 * users, or when no splash ad is available, it then launches the main screen after 300 ms;
 * otherwise it posts the ad delay task. The slide task and the ad task share one Holder.
 * animateLogo slides the logo into place, and onDestroy cancels that animation.
 */
package com.sino.app.anyvpn.ui;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.app.fast.vpn.R;

import app.ads.format.InterstitialAd;
import app.ads.manager.AdManager;
import app.common.VpnSettings;
import app.ui.AnimatorCancelTask;
import app.ui.EmptyCallback;
import app.ui.MainLaunchTask;
import app.ui.SplashAdDelayTask;
import app.ui.SplashSlideTask;
import app.ui.SplashStartupTask;
import app.vpn.manager.VpnManager;

/**
 * 启动页：检查网络，刷新服务器，滑入 logo，然后显示插屏广告或进入主界面
 */
public class SplashActivity extends AppCompatActivity {

    /** 0 until the first splash of this process has opened. */
    public static int status;

    public InterstitialAd adManager;
    public boolean coldStart;
    public View rootView;
    public View logo;
    public ValueAnimator logoAnimator;

    /**
     * Shared by SplashSlideTask and SplashAdDelayTask; slid starts false.
     */
    public static final class Holder {
        public final SplashActivity activity;
        public boolean slid;

        public Holder(SplashActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        rootView = findViewById(R.id.root);
        logo = findViewById(R.id.logo);
        // status is static, so it survives activity recreation for the life of the process, and
        // only the first splash after the process starts sees coldStart true.
        coldStart = status == 0;
        status = 1;
        // Posting runs the task later, after the current message finishes.
        rootView.post(new SplashStartupTask(this));
    }

    public void startNext() {
        VpnManager.INSTANCE.refreshServers(EmptyCallback.INSTANCE);
        Holder holder = new Holder(this);
        rootView.post(new SplashSlideTask(holder));
        adManager = AdManager.Holder.INSTANCE.getAd("AD_SPLASH");
        // getAd has already run by this point, even for premium users.
        if (VpnSettings.isPremium() || adManager == null) {
            rootView.postDelayed(new MainLaunchTask(this), 300);
        } else {
            rootView.post(new SplashAdDelayTask(holder));
        }
    }

    public void animateLogo(long duration, float fromX) {
        // Example: fromX 200 and duration 500 move the logo from 200 px right of its place back to
        // its place in half a second.
        logoAnimator = ValueAnimator.ofFloat(fromX, 0f);
        logoAnimator.setDuration(duration);
        logoAnimator.addUpdateListener(animation -> logo.setTranslationX((Float) animation.getAnimatedValue()));
        logoAnimator.start();
    }

    @Override
    protected void onDestroy() {
        if (logoAnimator != null) {
            // Cancelling stops the update listener from moving the logo after the activity is
            // gone.
            new AnimatorCancelTask(logoAnimator).run();
        }
        super.onDestroy();
    }
}
