// Stand-in for the Google Mobile Ads SDK (not served here): an interstitial that fills only from
// StandInAds.interstitials; show() opens it and closes it at once. Callbacks are posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (StandInAds.interstitials <= 0) {
            StandInAds.post(() -> { if (l != null) l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); });
            return;
        }
        StandInAds.interstitials--;
        StandInAds.post(() -> {
            loaded = true;
            if (l != null) l.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing and closes at once, unlike the real full-screen ad.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        final AdListener l = listener;
        StandInAds.post(() -> { if (l != null) l.onAdOpened(); });
        StandInAds.post(() -> { if (l != null) l.onAdClosed(); });
    }
}
