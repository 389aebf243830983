/*
 * Covers SplashActivity's launch path: starting a server refresh, the sliding logo, the offline
 * toast, and when an interstitial ad is shown or skipped before MainActivity opens. setUp resets
 * the static SplashActivity.status, signs the package and pauses the Choreographer. start uses the
 * KeyHash: log as its signal that the startup task has run. Each test then advances the looper by
 * exact amounts and checks what has opened at each step.
 */
package com.sino.app.anyvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.sino.app.anyvpn.ui.SplashActivity;
import com.sino.app.anyvpn.ui.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.ads.manager.AdManager;
import app.common.AppPrefs;
import app.vpn.manager.ServerRepository;
import app.vpn.manager.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SplashActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.freshManager();
        TestSupport.signPackage();
        // status is static and survives between tests, and a second start within one test sees the
        // value the first left, which makes that start warm.
        SplashActivity.status = 0;
        ShadowChoreographer.setPaused(true);
    }

    private final String apiBase = System.getProperty(AppPrefs.API_BASE_PROPERTY);

    @After
    public void tearDown() {
        System.setProperty(AppPrefs.API_BASE_PROPERTY, apiBase);
    }

    /** Runs the looper until the startup task, posted once the window is attached, has run. */
    private SplashActivity start() {
        // Counts the existing KeyHash: entries first, because earlier starts in the same test have
        // already logged.
        int logged = ShadowLog.getLogsForTag("KeyHash:").size();
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        while (ShadowLog.getLogsForTag("KeyHash:").size() == logged) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        return splash;
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchRefreshesServersSlidesTheLogoOpensTheMainScreenAndStopsTheSlideWhenGone() throws Exception {
        // Right after startup the fetch is running, nothing has been started and the logo slides;
        // after 300 ms MainActivity is started, and destroying the screen stops the animator.
        SplashActivity splash = start();
        assertTrue(splash.coldStart);
        assertTrue(VpnManager.INSTANCE.serverFetching);
        assertNull(nextScreen());

        assertTrue(splash.logoAnimator.isRunning());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen());
        controller.destroy();
        assertFalse(splash.logoAnimator.isRunning());
        TestSupport.idleUntil(() -> ServerRepository.INSTANCE.getCurrentServer() != null);
    }

    @Test
    public void offlineShowsAToastAndClosesAfterThreeSeconds() {
        // Without a network the toast shows, no fetch starts, and the screen finishes at exactly
        // 3000 ms without opening another screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = start();
        assertEquals("Error: Please open network!", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnManager.INSTANCE.serverFetching);
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void aLoadedInterstitialShowsAfterTheColdStartDelayAndClosingItOpensTheMainScreen() {
        // On a cold start with ads loaded, the interstitial appears at 100 ms rather than 99, and
        // MainActivity opens only once the ad's close view is clicked.
        AdManager.Holder.INSTANCE.loadAds();
        start();
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(nextScreen());

        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        assertFalse(ad.isShowing());
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void aPremiumUserSkipsTheLoadedAdAndAWarmStartWaitsLonger() {
        // A premium user gets no dialog even with ads loaded and reaches MainActivity within 300
        // ms.
        AppPrefs.putValue("app.vpn.premium", true);
        AdManager.Holder.INSTANCE.loadAds();
        start();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextScreen());

        // The second start in the same test is warm, so the ad waits until 300 ms instead of 100.
        AppPrefs.putValue("app.vpn.premium", false);
        AdManager.Holder.INSTANCE.loadAds();
        SplashActivity warm = start();
        assertFalse(warm.coldStart);
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
