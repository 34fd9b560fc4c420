/*
 * Checks the language list screen. Ticked rows are saved as their codes, a fifth tick is refused,
 * and an empty selection removes the key. The screen closes unless this keyboard is both enabled
 * and the default; setUp makes it both, so the other tests can keep the screen open.
 */
package com.garbelio.photo.kb.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import com.garbelio.photo.kb.Keyboards;
import com.garbelio.photo.kb.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Keyboards.set(true, true);
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.languages_recycler_view);
        // Laying the list out this tall creates view holders for every row, so box can reach rows
        // up to 7 by adapter position.
        list.measure(480, 4000);
        list.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CheckBox box(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.languages_recycler_view);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.lang_checkbox_item);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.save_languages).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTickedCodesInListOrderAndShowsThemTickedOnReopen() {
        Activity activity = open();
        box(activity, 1).performClick();
        box(activity, 0).performClick();
        save(activity);
        // Ticked out of order, row 1 and then row 0, but saved in list order with a comma after
        // each code.
        assertEquals("en,fr,", preferences.getString("selected_languages", null));
        activity = open();
        for (int row = 0; row < 8; row++) assertEquals(row < 2, box(activity, row).isChecked());
    }

    @Test
    public void allowsAtMostFourAndRemovesTheKeyWhenNoneTicked() {
        // "de" ticks row 2, as the later taps on rows 2 to 5 leave nothing ticked.
        preferences.edit().putString("selected_languages", "de,").commit();
        Activity activity = open();
        // With de already ticked, rows 3, 4 and 5 bring the count to four, and the tap on row 6 is
        // refused with a toast.
        for (int row = 3; row < 7; row++) box(activity, row).performClick();
        assertEquals(activity.getString(R.string.select_max_4_lang), ShadowToast.getTextOfLatestToast());
        assertFalse(box(activity, 6).isChecked());
        for (int row = 2; row < 6; row++) box(activity, row).performClick();
        save(activity);
        // Saving with nothing ticked removes the key instead of storing an empty string.
        assertFalse(preferences.contains("selected_languages"));
    }

    @Test
    public void closesOnResumeUnlessThisKeyboardIsTheDefault() throws Exception {
        // Enabled but not default, then default but not enabled: either way the screen finishes as
        // it resumes.
        Keyboards.set(true, false);
        assertTrue(open().isFinishing());
        Keyboards.set(false, true);
        assertTrue(open().isFinishing());
    }
}
