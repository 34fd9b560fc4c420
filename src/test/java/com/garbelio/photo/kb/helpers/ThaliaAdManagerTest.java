/*
 * Checks that ThaliaAdManager reports closed interstitials and banner results to its listeners in
 * order. Each show must find an ad already loaded from the supply after setContext and the looper
 * idles, and each close is reported by id. The singleton comes from getInstance and keeps state
 * across calls.
 */
package com.garbelio.photo.kb.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.google.android.gms.ads.StandInAds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThaliaAdManagerTest {
    private final List<Object> events = new ArrayList<>();

    /**
     * Closures and banner results go into one list so their order is checked together.
     */
    private class Recorder implements ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {
        public void interstitialClosed(int id) {
            events.add(id);
        }

        public void bannerLoaded(boolean loaded) {
            events.add(loaded);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsReadyInterstitialsAndReportsTheirIdsAndUnfilledBanners() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Recorder recorder = new Recorder();
        ThaliaAdManager ads = ThaliaAdManager.getInstance();
        StandInAds.clear();
        ads.setContext(activity, recorder);
        idle();
        // With the supply empty nothing is loaded, so showing reports false.
        assertFalse(ads.showInterstitial(1, recorder));
        // Three fills cover the three shows that follow, each loaded after the previous one is
        // consumed.
        StandInAds.interstitials = 3;
        ads.setContext(activity, recorder);
        idle();
        assertTrue(ads.showInterstitial(1, recorder));
        idle();
        assertTrue(ads.showExitInterstitial(2, recorder));
        idle();
        assertTrue(ads.showStartInterstitial(activity));
        idle();
        ads.createBanner(activity, recorder);
        idle();
        // START comes from the start interstitial through the recorder given to setContext; false
        // is the banner failing for lack of fills.
        assertEquals(Arrays.asList(1, 2, ThaliaAdManager.START, false), events);
    }
}
