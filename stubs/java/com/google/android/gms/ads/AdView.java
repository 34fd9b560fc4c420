// Stand-in for the Google Mobile Ads SDK (not served here): a banner that fills only from
// StandInAds.banners and then shows a plain 320x50dp "Ad" placeholder. Callbacks are posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (StandInAds.banners <= 0) {
            StandInAds.post(() -> { if (l != null) l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); });
            return;
        }
        StandInAds.banners--;
        StandInAds.post(() -> {
            TextView t = new TextView(getContext());
            t.setText("Ad");
            t.setGravity(Gravity.CENTER);
            t.setBackgroundColor(Color.rgb(255, 213, 79));
            removeAllViews();
            float dp = getResources().getDisplayMetrics().density;
            addView(t, new LayoutParams((int) (320 * dp), (int) (50 * dp)));
            if (l != null) l.onAdLoaded();
        });
    }

    /**
     * Does nothing here; the real banner pauses its refreshing.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
