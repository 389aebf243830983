// Stand-in for the ad service: holds one placeholder interstitial after loadAds(), handed out once.
package app.ads.manager;

import app.ads.format.InterstitialAd;

public final class AdManager {

    private InterstitialAd loaded;

    public static class Holder {
        public static final AdManager INSTANCE = new AdManager();
    }

    public synchronized void loadAds() {
        loaded = new InterstitialAd();
    }

    /** The loaded ad, for any placement; null when none is loaded. An interstitial shows once. */
    public synchronized InterstitialAd getAd(String placement) {
        InterstitialAd ad = loaded;
        loaded = null;
        return ad;
    }
}
