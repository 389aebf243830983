/*
 * WebView client for the private page screen. It keeps all link navigation inside the same
 * WebView. When a page finishes loading, it closes the activity's progress dialog, writes cookies
 * to storage and notifies the activity.
 */
package app.ui;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sino.app.anyvpn.ui.PrivateActivity;

public class PrivateWebViewClient extends WebViewClient {

    public final PrivateActivity activity;

    public PrivateWebViewClient(PrivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL in this view and returning true keeps the system from handing the link
        // to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressDialog.dismiss();
        // Flushing writes the cookies the page set to persistent storage right away instead of
        // waiting for the periodic sync.
        CookieManager.getInstance().flush();

        activity.onPageLoaded();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
