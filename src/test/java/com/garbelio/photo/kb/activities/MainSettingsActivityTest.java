/*
 * Checks the settings screen. It covers the vibration, sound and preview toggles, the rows that
 * open other screens, and the placing of a loaded banner. It also covers leaving through Back or
 * the set-keyboard button after an interstitial, and when the rate dialog appears. StandInAds sets
 * how many banners and interstitials will load. Each click drains the main looper, so posted work
 * has run before the asserts.
 */
package com.garbelio.photo.kb.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.garbelio.photo.kb.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        // The ad counts and rateShown are static, so they would otherwise carry over between
        // tests.
        StandInAds.clear();
        MainSettingsActivity.rateShown = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static MainSettingsActivity open() {
        return Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
    }

    private static void assertStartsThemeScreen(MainSettingsActivity settings) {
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CustomizeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10001, started.requestCode);
    }

    private static Dialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void returningUser() {
        // Marks a user who has opened the app before; the tests below show the rate dialog only to
        // such users.
        prefs.edit().putBoolean("FIRST_TIME_SP", false).commit();
    }

    @Test
    public void togglesAreStoredRowsOpenTheirScreensAndALoadedBannerIsPlaced() {
        // One banner will load, so after idling the screen has put an AdView into its ad
        // container.
        StandInAds.banners = 1;
        MainSettingsActivity settings = open();
        idle();
        assertTrue(((ViewGroup) settings.findViewById(R.id.adsdkContent)).getChildAt(0) instanceof AdView);
        click(settings, R.id.vibration_onoff);
        click(settings, R.id.sound_onoff);
        click(settings, R.id.previewn_onoff);
        // Each toggle starts on and one click turns it off; a default of true makes the assert
        // fail if a toggle wrote nothing.
        assertFalse(prefs.getBoolean("vibrate_on", true));
        assertFalse(prefs.getBoolean("sound_on", true));
        assertFalse(prefs.getBoolean("popup_on", true));
        click(settings, R.id.language_selection_layout);
        assertEquals(LanguageSelectionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.id.string_selection_layout);
        assertEquals(StringsForNumbersActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndSetTheKeyboardLeaveAfterTheBackInterstitialClosesOrAtOnceWithoutOne() {
        // Two interstitials will load. Main is built first so that the process-wide ad manager has
        // an activity and has loaded the first interstitial.
        StandInAds.interstitials = 2;
        Robolectric.buildActivity(Main.class).setup();
        idle();
        MainSettingsActivity settings = open();
        // With an interstitial ready, Back shows it and waits; the screen finishes only once
        // idling delivers the close.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        idle();
        assertTrue(settings.isFinishing());

        // The second interstitial serves the set-keyboard button in the same way.
        settings = open();
        settings.findViewById(R.id.set_the_keyboard_button).performClick();
        assertFalse(settings.isFinishing());
        idle();
        assertTrue(settings.isFinishing());

        // No third interstitial loads, so Back and the button now finish at once.
        settings = open();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        settings = open();
        settings.findViewById(R.id.set_the_keyboard_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rateDialogShowsToReturningUsersOncePerProcessAndDayAndNoGoesOnToThemes() {
        // A first-time user gets no dialog and goes straight to the theme screen.
        MainSettingsActivity settings = open();
        click(settings, R.id.theme_selection_layout);
        assertNull(ShadowDialog.getLatestDialog());
        assertStartsThemeScreen(settings);

        returningUser();
        settings = open();
        click(settings, R.id.theme_selection_layout);
        // For a returning user the tap opens the rate dialog instead of the theme screen; No
        // closes it and goes on to the themes.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        click(rateDialog(), R.id.dialog_button_no);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertStartsThemeScreen(settings);

        // Clearing rateShown alone does not bring the dialog back while the day recorded for the
        // first one still counts as today. An old date alone does not either while rateShown is
        // set, so only one dialog is shown in the whole test.
        MainSettingsActivity.rateShown = false;
        settings = open();
        click(settings, R.id.theme_selection_layout);
        assertStartsThemeScreen(settings);
        MainSettingsActivity.rateShown = true;
        prefs.edit().putString("RATE_DATE", "0/0").commit();
        settings = open();
        click(settings, R.id.theme_selection_layout);
        assertStartsThemeScreen(settings);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateYesStoresRatedAndOpensTheMarketOrSaysRatingIsNotAvailable() {
        returningUser();
        MainSettingsActivity settings = open();
        click(settings, R.id.theme_selection_layout);
        Dialog dialog = rateDialog();
        click(dialog, R.id.dialog_button_yes);
        assertTrue(prefs.getBoolean("RATED_SP", false));
        // With nothing to handle the market link, Yes still stores RATED_SP and shows a toast, but
        // starts nothing.
        assertEquals("Rate not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garbelio.photo.kb"));
        // Once a handler is registered for the market intent, Yes closes the dialog and starts it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, ShadowResolveInfo.newResolveInfo("Store", "com.android.vending"));
        click(dialog, R.id.dialog_button_yes);
        assertFalse(dialog.isShowing());
        assertEquals(market.getData(), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void ratedUsersAreAskedAgainOnTheTenthThemeTap() {
        prefs.edit().putBoolean("RATED_SP", true).commit();
        MainSettingsActivity settings = open();
        // For a user who has rated, theme taps are counted in RATE_CLICK_SP. Taps 1 to 9 go
        // straight to the themes, and the tenth shows the dialog and resets the count to 0.
        for (int tap = 1; tap < 10; tap++) {
            click(settings, R.id.theme_selection_layout);
            assertStartsThemeScreen(settings);
        }
        assertEquals(9, prefs.getInt("RATE_CLICK_SP", 0));
        assertNull(ShadowDialog.getLatestDialog());
        click(settings, R.id.theme_selection_layout);
        rateDialog();
        assertEquals(0, prefs.getInt("RATE_CLICK_SP", -1));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }
}
