// Stand-in only: the real Google Mobile Ads SDK has no such class. It is the stand-in's ad supply,
// empty unless a test's or a run's own call fills it; each load takes one fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

public final class StandInAds {
    public static int banners;
    public static int interstitials;
    public static NativeAppInstallAd nativeAd;

    private StandInAds() {}

    public static void clear() {
        banners = 0;
        interstitials = 0;
        nativeAd = null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
