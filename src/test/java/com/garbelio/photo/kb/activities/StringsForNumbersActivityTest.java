/*
 * Robolectric tests for StringsForNumbersActivity, which edits ten texts keyed by digit, saves
 * them to default preferences on pause and reloads them on create. It stays open on resume only
 * while the keyboard is both enabled and default, so setUp sets both flags to true.
 */
package com.garbelio.photo.kb.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.garbelio.photo.kb.Keyboards;
import com.google.android.gms.ads.StandInAds;
import com.garbelio.photo.kb.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StringsForNumbersActivityTest {
    @Before
    public void setUp() throws Exception {
        Keyboards.set(true, true);
    }

    private static ActivityController<StringsForNumbersActivity> open() {
        return Robolectric.buildActivity(StringsForNumbersActivity.class).setup();
    }

    private static TextView field(Activity activity, int digit) {
        // Field ids follow the pattern number_0_text to number_9_text and are looked up by name at
        // runtime.
        return activity.findViewById(activity.getResources().getIdentifier("number_" + digit + "_text", "id", activity.getPackageName()));
    }

    @Test
    public void storesTheTenStringsOnPauseShowsThemAgainAndGoesBackToSettings() {
        ActivityController<StringsForNumbersActivity> controller = open();
        for (int digit = 0; digit < 10; digit++) field(controller.get(), digit).setText("text " + digit);
        // Pausing must store each text under num_string_ plus its digit; a fresh activity then
        // shows the same ten values.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(controller.pause().get());
        Activity activity = open().get();
        for (int digit = 0; digit < 10; digit++) {
            assertEquals("text " + digit, preferences.getString("num_string_" + digit, null));
            assertEquals("text " + digit, field(activity, digit).getText().toString());
        }
        activity.findViewById(R.id.hotkeys_save_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void closesOnResumeUnlessThisKeyboardIsTheDefaultAndBackFinishesWithoutAnAd() throws Exception {
        // With the ad supply emptied and Main created once, no interstitial can be loaded, so back
        // must finish directly.
        StandInAds.clear();
        Robolectric.buildActivity(Main.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = open().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Keyboards.set(true, false);
        // Enabled but not default, then default but not enabled, each finish the activity on
        // resume.
        assertTrue(open().get().isFinishing());
        Keyboards.set(false, true);
        assertTrue(open().get().isFinishing());
    }
}
