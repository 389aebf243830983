/*
 * Base activity that builds a common screen inside onCreate in a fixed order: window background,
 * the onPreCreate hook, the layout, a toolbar installed as the action bar, bar colors, view
 * binding, and last the subclass's initViews. Subclasses shape the screen by overriding
 * getLayoutId, getTitleRes, getWindowBackground and createPresenter. The loadingDialog field holds
 * the current loading dialog, so showing a new one first dismisses the old one. onDestroy unbinds
 * the views and closes the dialog. When the launching intent sets EXIT_SHOW_ADS, a back press
 * tries to show an interstitial instead of closing at once.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.app.fast.vpn.R;

import app.ads.action.AdCloseListener;
import app.ads.format.InterstitialAd;
import app.ads.manager.AdManager;
import app.common.AppPrefs;
import app.ui.dialog.LoadingDialog;
import app.ui.mvp.MvpPresenter;
import app.ui.mvp.MvpView;

import mvp.MvpActivity;
import mvp.PresenterHost;

import java.lang.reflect.Field;

public abstract class BaseMvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity implements MvpView {

    public Toolbar toolbar;

    public Unbinder binder;

    public Dialog loadingDialog;

    /**
     * Read from the launching intent in onCreate; when true, onBackPressed tries an interstitial
     * before leaving.
     */
    public boolean exitWithAds;

    /**
     * The default returns a plain MvpPresenter through an unchecked cast to P; subclasses that
     * need their own presenter type override this.
     */
    public P createPresenter() {
        return (P) new MvpPresenter();
    }

    public Drawable getWindowBackground() {
        return getDrawable(R.color.main_color_bg);
    }

    public int getLayoutId() {
        return R.layout.activity_common_with_title;
    }

    /**
     * Zero means no title: onCreate sets the toolbar title only for a positive resource id.
     */
    public int getTitleRes() {
        return 0;
    }

    /**
     * Hook that runs after the window background is set and before setContentView.
     */
    public void onPreCreate() {
    }

    public abstract void initViews();

    /**
     * Any dialog already showing is dismissed before the new one is created, so at most one
     * loading dialog is tracked.
     */
    public void showLoading() {
        String title = getString(R.string.loading);
        dismissLoading();
        Dialog dialog = new LoadingDialog(this, R.style.LoadingDialog);
        ((ProgressDialog) dialog).setMessage(title);
        dialog.show();
        loadingDialog = dialog;
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a repeated call does nothing.
        loadingDialog = null;
    }

    @Override
    public PresenterHost providePresenter() {
        return createPresenter();
    }

    @Override
    public void onBackPressed() {
        // Set once an ad takes over the exit; in that case the default back handling is skipped
        // and the ad flow owns what happens next.
        boolean exit = false;
        if (exitWithAds) {
            AdManager adManager = AdManager.Holder.INSTANCE;
            InterstitialAd ad = adManager.getAd("AD_EXTRA");
            if (ad != null) {
                ad.listener = new AdCloseListener(this);
                ad.show(this, null);
                exit = true;
            } else {
                // With no ad ready, an ad load starts and the activity then exits normally.
                adManager.loadAds();
            }
        }
        if (!exit) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, and any reflection failure is only logged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Android 8.0 only: reset the activity's orientation through reflection
            if (AppPrefs.isOrientationLocked(this)) {
                try {
                    Field field = Activity.class.getDeclaredField("mActivityInfo");
                    field.setAccessible(true);
                    ActivityInfo o = (ActivityInfo) field.get(this);
                    o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    field.setAccessible(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getWindowBackground());

        onPreCreate();

        setContentView(getLayoutId());

        toolbar = findViewById(R.id.toolbar);
        // Any action bar provided by the theme is hidden before the toolbar replaces it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (toolbar != null) {
            int titleRes = getTitleRes();
            if (titleRes > 0) {
                toolbar.setTitle(titleRes);
            }
            // Installing the toolbar makes the getSupportActionBar call below return it, so the
            // up-button settings apply to the toolbar.
            getDelegate().setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Color.TRANSPARENT);

            toolbar.setNavigationOnClickListener(new BackNavigationListener(this));
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        int bgColor = getResources().getColor(R.color.common_bg);
        getWindow().setNavigationBarColor(bgColor);

        int statusBarColor = getResources().getColor(R.color.colorPrimary);
        getWindow().setStatusBarColor(statusBarColor);

        // Binding comes after setContentView so that the annotated views already exist.
        binder = ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null) {
            exitWithAds = intent.getBooleanExtra("EXIT_SHOW_ADS", false);
        }

        // initViews runs last, after the views are bound and exitWithAds is set.
        initViews();
    }

    @Override
    public void onDestroy() {
        // Views are unbound and the loading dialog is dismissed before super.onDestroy.
        if (binder != null) {
            binder.unbind();

        }
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Requests are dropped only on API 26 when the lock preference is set; on every other
        // version they pass through to the framework.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Android 8.0 only: ignore orientation requests
            if (AppPrefs.isOrientationLocked(this)) {
                return;
            }
        }
        super.setRequestedOrientation(requestedOrientation);
    }

}
