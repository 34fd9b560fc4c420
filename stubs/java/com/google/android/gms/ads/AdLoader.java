// Stand-in for the Google Mobile Ads SDK (not served here): a native ad loader that delivers only
// StandInAds.nativeAd (taking it). Callbacks are posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

public class AdLoader {
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        appInstallListener = b.appInstallListener;
        adListener = b.adListener;
    }

    public void loadAd(AdRequest request) {
        final NativeAppInstallAd ad = StandInAds.nativeAd;
        if (ad != null && appInstallListener != null) {
            StandInAds.nativeAd = null;
            StandInAds.post(() -> appInstallListener.onAppInstallAdLoaded(ad));
        } else {
            StandInAds.post(() -> { if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); });
        }
    }

    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private AdListener adListener;

        /**
         * Both arguments are ignored here, whereas the SDK's builder uses the ad unit id to choose
         * which ads to request.
         */
        public Builder(Context context, String adUnitId) {}

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener l) {
            appInstallListener = l;
            return this;
        }

        public Builder withAdListener(AdListener l) {
            adListener = l;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
