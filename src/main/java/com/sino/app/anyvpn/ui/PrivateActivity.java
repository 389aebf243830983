/*
 * Shows the privacy policy in a WebView. It calls showLoading before starting the load and makes
 * the view visible in onPageLoaded.
 */
package com.sino.app.anyvpn.ui;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.app.fast.vpn.R;

import app.common.AppPrefs;
import app.ui.BaseMvpActivity;
import app.ui.PrivateWebViewClient;
import app.ui.mvp.MvpPresenter;
import app.ui.mvp.MvpView;

/**
 * 隐私政策
 */
public class PrivateActivity extends BaseMvpActivity<MvpView, MvpPresenter<MvpView>> {

    public static final String POLICY_URL = "https://mirror-a.example/privacy.html";

    public Dialog progressDialog;
    public WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_private;
    }

    @Override
    public int getTitleRes() {
        return R.string.privacy_policy;
    }

    @Override
    public void initViews() {
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new PrivateWebViewClient(this));
        showLoading();
        // Read after showLoading, so it holds whatever dialog that call left in loadingDialog.
        progressDialog = loadingDialog;
        // Passes through apiUrl, so the base system property redirects this page the same way it
        // redirects API calls.
        webView.loadUrl(AppPrefs.apiUrl(POLICY_URL));
    }

    /** The page is shown once it has loaded. */
    public void onPageLoaded() {
        webView.setVisibility(View.VISIBLE);
    }
}
