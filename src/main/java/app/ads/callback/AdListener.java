/*
 * Two ad callbacks: one runs when the ad is closed and one when it is clicked.
 */
package app.ads.callback;

public interface AdListener {

    void onAdClosed();

    void onAdClicked();
}
