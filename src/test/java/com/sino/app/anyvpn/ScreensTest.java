/*
 * Checks ConnectReportActivity's toolbar, loading dialog, rating flow and back-press ad, and the
 * privacy page opened from MainActivity. report builds the report screen with EXIT_SHOW_ADS chosen
 * by each test. rate calls the screen's own rating listener as a change made by the user. Each
 * test starts from a new manager through TestSupport.freshManager.
 */
package com.sino.app.anyvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;

import com.app.fast.vpn.R;
import com.sino.app.anyvpn.ui.ConnectReportActivity;
import com.sino.app.anyvpn.ui.PrivateActivity;
import com.sino.app.anyvpn.ui.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshManager();
    }

    private ConnectReportActivity report(boolean exitAds) {
        Intent intent = new Intent(app, ConnectReportActivity.class).putExtra("EXIT_SHOW_ADS", exitAds);
        return Robolectric.buildActivity(ConnectReportActivity.class, intent).setup().get();
    }

    private void rate(ConnectReportActivity report, float stars) {
        RatingBar bar = report.findViewById(R.id.rating_bar);
        // as a touch on the bar: the listener that the screen set, told the change came from the user
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    @Test
    public void toolbarShowsTheTitleAndItsUpArrowGoesBackAndLoadingDialogOpensAndCloses() {
        ConnectReportActivity report = report(false);
        Toolbar toolbar = report.findViewById(R.id.toolbar);
        assertEquals("Connection Report", toolbar.getTitle());
        // The up arrow is found as the toolbar's ImageButton child; if there are several, the loop
        // keeps the last one.
        ImageButton up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        // getLatestDialog returns the dialog that showLoading created, so the same object can be
        // checked after dismissLoading.
        report.showLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        report.dismissLoading();
        assertFalse(loading.isShowing());

        up.performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void privacyPolicyOpensFromTheMainScreenAndShowsThePageOnceLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.privacy).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), next.getComponent().getClassName());

        PrivateActivity page = Robolectric.buildActivity(PrivateActivity.class, next).setup().get();
        WebView web = page.webView;
        // The policy address is built through AppPrefs.apiUrl; while it loads, the progress dialog
        // shows and the WebView stays invisible.
        assertEquals(AppPrefs.apiUrl(PrivateActivity.POLICY_URL), shadowOf(web).getLastLoadedUrl());
        assertTrue(page.progressDialog.isShowing());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Links are handled in place: shouldOverrideUrlLoading returns true and loads the address
        // in the same WebView, and onPageFinished hides the dialog and reveals the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/terms"));
        assertEquals("https://example.org/terms", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.org/terms");
        assertFalse(page.progressDialog.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void aHighRatingLocksTheBarAndOpensTheStorePage() {
        // rate_view starts true, so a 5-star rating can be seen clearing it, marking the screen
        // rated, making the bar unclickable and opening the app's store page.
        AppPrefs.putFlag("rate_view", true);
        ConnectReportActivity report = report(true);
        rate(report, 5);
        assertTrue(report.rated);
        assertFalse(AppPrefs.getValue("rate_view", true));
        assertFalse(report.findViewById(R.id.rating_bar).isClickable());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.app.fast.vpn", store.getDataString());
    }

    @Test
    public void aLowRatingOpensAMailChooserOrSaysThereIsNoEmailApp() {
        // A 3-star rating opens a chooser wrapping a mailto intent whose text includes a Device
        // line.
        rate(report(true), 3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@feedback.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));

        // With checkActivities on, starting an activity that nothing can handle throws, and the
        // screen answers a 1-star rating with the no_email_app toast instead.
        shadowOf(app).checkActivities(true);
        rate(report(true), 1);
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsTheExitAdWhoseCloseEndsTheScreenOrLoadsAdsWhenThereIsNone() {
        // The first back press finishes at once without a dialog; on a second report screen an ad
        // dialog appears instead, and the screen finishes only when the second child of the ad's
        // layout is clicked.
        ConnectReportActivity report = report(true);
        report.onBackPressed();
        assertTrue(report.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        report = report(true);
        report.onBackPressed();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad);
        assertFalse(report.isFinishing());
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(report.isFinishing());
    }
}
