package com.garbelio.photo.kb.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

/**
 * The app's ads: banners, the native app-install ad on Main, and one interstitial that serves
 * the start, Back and Exit placements. A shown interstitial reports its placement id through
 * OnInterstitialClosed when it closes, and the next one is loaded.
 */
public class ThaliaAdManager {

    /** Placement id of the interstitial shown when Main's splash ends. */
    public static final int START = 0;

    public interface OnInterstitialClosed {
        void interstitialClosed(int id);
    }

    public interface NativeListenerInterface {
        void nativeLoaded(NativeAppInstallAd nativeAd);
    }

    public interface BannerListenerInterface {
        void bannerLoaded(boolean loaded);
    }

    /**
     * One shared instance, made on the first getInstance call.
     */
    private static ThaliaAdManager instance;

    private Context context;
    private OnInterstitialClosed startListener;
    private InterstitialAd interstitial;
    private int shownId;
    /**
     * Listener of the interstitial now on screen. Cleared on close, so each shown ad reaches its
     * listener once.
     */
    private OnInterstitialClosed shownListener;
    private boolean logOn;

    public static ThaliaAdManager getInstance() {
        if (instance == null) {
            instance = new ThaliaAdManager();
        }
        return instance;
    }

    /**
     * The activity gives the context for the ads and hears when the start interstitial closes.
     * The first interstitial is loaded here.
     */
    public void setContext(Activity activity, OnInterstitialClosed listener) {
        context = activity;
        startListener = listener;
        interstitial = new InterstitialAd(activity);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                log("interstitial " + shownId + " closed");
                // Taken and cleared before the call, so a listener that shows another interstitial
                // from interstitialClosed keeps its own new listener.
                OnInterstitialClosed listener = shownListener;
                shownListener = null;
                // The next load starts before the listener runs, so it is already under way when
                // the listener asks for another ad.
                interstitial.loadAd(new AdRequest.Builder().build());
                if (listener != null) {
                    listener.interstitialClosed(shownId);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only logged. No new request is made here; the next one comes from setContext or
                // a close.
                log("interstitial failed to load: " + errorCode);
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void setLogOnOf(boolean on) {
        logOn = on;
    }

    public void loadNativeAd(final NativeListenerInterface listener) {
        new AdLoader.Builder(context, "native")
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        // Called for each loaded ad. A failed load never reaches the listener.
                        listener.nativeLoaded(ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        log("native ad failed to load: " + errorCode);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public boolean showStartInterstitial(Activity activity) {
        // The placement is always START, with the listener given to setContext.
        return showInterstitial(START, startListener);
    }

    public boolean showExitInterstitial(int id, OnInterstitialClosed listener) {
        return showInterstitial(id, listener);
    }

    /**
     * True when an interstitial was ready and shown; listener.interstitialClosed(id) follows when
     * it closes. False when none was ready.
     */
    public boolean showInterstitial(int id, OnInterstitialClosed listener) {
        // interstitial is null until setContext has run.
        if (interstitial == null || !interstitial.isLoaded()) {
            log("no interstitial ready for " + id);
            return false;
        }
        shownId = id;
        shownListener = listener;
        interstitial.show();
        return true;
    }

    /**
     * Starts loading a banner; its result reaches listener.bannerLoaded. The caller places the
     * returned view once it has loaded.
     */
    public AdView createBanner(Activity activity, final BannerListenerInterface listener) {
        // Returned before it has loaded. The caller places it once bannerLoaded(true) arrives.
        AdView banner = new AdView(activity);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.bannerLoaded(true);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                log("banner failed to load: " + errorCode);
                listener.bannerLoaded(false);
            }
        });
        banner.loadAd(new AdRequest.Builder().build());
        return banner;
    }

    private void log(String message) {
        // Off unless setLogOnOf(true) was called.
        if (logOn) {
            Log.d("ThaliaAdManager", message);
        }
    }
}
