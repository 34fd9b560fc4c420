/*
 * Robolectric tests for the Main screen, driving it through an ActivityController and stepping the
 * paused main looper by set amounts of time so that splash timers, ad callbacks and resume checks
 * run at chosen moments. The ad supply, the static enable-request flag and the keyboard state are
 * static and outlive each test, so they are reset before every test. Keyboard state picks which
 * single option row appears, and the helpers below read visibilities straight from the live
 * activity.
 */
package com.garbelio.photo.kb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garbelio.photo.kb.Keyboards;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.services.MyIntentService;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Holds the controller of the most recent start() so tests can later pause, resume or destroy
     * that same activity.
     */
    private ActivityController<Main> controller;

    @Before
    public void reset() throws Exception {
        // Statics keep their values between tests in one run, so the ad fills, the flag and the
        // keyboard state are put back to empty and false here.
        StandInAds.clear();
        Main.EnableKeyboardRequest = false;
        Keyboards.set(false, false);
    }

    private Main start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        // idleFor(0) runs only the tasks already due, such as the ad callbacks posted during
        // setup, without moving the clock.
        advance(0);
        return controller.get();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The id of the only option row shown, or -1. */
    private static int shownOption(Activity main) {
        int shown = -1;
        for (int id : new int[] {R.id.enable_kb_layout, R.id.default_kb_layout, R.id.customize_kb_layout}) {
            if (visibility(main, id) == View.VISIBLE) {
                // A second visible row turns the result into -2, which matches no id, so a test
                // expecting one row fails if several show.
                shown = shown == -1 ? id : -2;
            }
        }
        return shown;
    }

    @Test
    public void splashPausesOffScreenThenFades() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so both flags are stored before the activity reads them.
        preferences.edit().putBoolean("popup_on", true).putBoolean("FIRST_TIME_SP", true).commit();
        Main main = start();
        assertFalse(preferences.getBoolean("popup_on", true));
        // After ten seconds paused, the loading holder is still visible 4900 ms after resume and
        // gone by 5600 ms, so time spent paused is not counted.
        controller.pause();
        advance(10_000);
        controller.resume();
        advance(4900);
        assertEquals(View.VISIBLE, visibility(main, R.id.loading_holder));
        advance(700);
        assertEquals(View.GONE, visibility(main, R.id.loading_holder));
        controller.pause().stop().destroy();
        assertFalse(preferences.getBoolean("FIRST_TIME_SP", true));
    }

    @Test
    public void startInterstitialRemovesOverlayWhenClosed() {
        // With one fill the start interstitial loads, opens and closes through posted callbacks,
        // and its closing must hide the loading holder within 5000 ms.
        StandInAds.interstitials = 1;
        Main main = start();
        advance(5000);
        assertEquals(View.GONE, visibility(main, R.id.loading_holder));
    }

    @Test
    public void optionsFollowKeyboardState() throws Exception {
        int[] options = {R.id.enable_kb_layout, R.id.default_kb_layout, R.id.customize_kb_layout};
        for (int state = 0; state < 3; state++) {
            // State 0 gives (false, false) and expects the enable row, 1 gives (true, false) and
            // the default row, 2 gives (true, true) and the customize row.
            Keyboards.set(state > 0, state > 1);
            assertEquals(options[state], shownOption(start()));
        }
    }

    @Test
    public void enableOpensSettingsAndShowsNextOptionOnReturn() throws Exception {
        Main main = start();
        main.findViewById(R.id.enable_kb_layout).performClick();
        assertEquals(MyIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        Keyboards.set(true, false);
        // The pause and resume alone must make the activity read the changed keyboard state again.
        controller.pause().resume();
        assertEquals(R.id.default_kb_layout, shownOption(main));
    }

    @Test
    public void setAsDefaultRechecksAfterPickerFocusChanges() throws Exception {
        Keyboards.set(true, false);
        Main main = start();
        main.findViewById(R.id.default_kb_layout).performClick();
        Keyboards.set(true, true);
        // Losing focus must not update the rows; only regaining focus, as when the picker closes,
        // shows the customize row.
        main.onWindowFocusChanged(false);
        assertEquals(R.id.default_kb_layout, shownOption(main));
        main.onWindowFocusChanged(true);
        assertEquals(R.id.customize_kb_layout, shownOption(main));
    }

    @Test
    public void instructionsDialogNamesKeyboardAndCloses() {
        Main main = start();
        main.findViewById(R.id.instructions_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
        // The dialog text must start with the first tutorial string followed directly by the
        // keyboard's name.
        assertTrue(text.startsWith(main.getString(R.string.tutorial_text_1) + main.getString(R.string.english_ime_name)));
        dialog.findViewById(R.id.dialog_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyPolicyLinksAreTappable() {
        Main main = start();
        main.findViewById(R.id.privacy_policy_text).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        for (int id : new int[] {R.id.txtPrivacyPolicyBody, R.id.txtPrivacyPolicyLink}) {
            assertTrue(((TextView) policy.findViewById(id)).getMovementMethod() instanceof LinkMovementMethod);
        }
    }

    @Test
    public void backFinishesOrLeavesThroughExitInterstitial() {
        Main main = start();
        // With no interstitial loaded, back finishes at once; with one loaded it shows the exit ad
        // and finishes only after the posted close callback runs.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        StandInAds.interstitials = 1;
        main = start();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        advance(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void nativeAdShownOnlyWhenDelivered() {
        assertEquals(View.GONE, visibility(start(), R.id.native_ad_holder));
        // The native ad is placed before the second start; the first start gets no fill, so its
        // holder must stay gone.
        StandInAds.nativeAd = new NativeAppInstallAd("Headline", "Body", "Install", new ColorDrawable());
        Main main = start();
        assertEquals(View.VISIBLE, visibility(main, R.id.native_ad_holder));
        assertEquals("Headline", ((TextView) main.findViewById(R.id.txtTittle)).getText().toString());
        assertEquals("Body", ((TextView) main.findViewById(R.id.txtBody)).getText().toString());
        assertEquals("Install", ((TextView) main.findViewById(R.id.btnCTA)).getText().toString());
    }
}
