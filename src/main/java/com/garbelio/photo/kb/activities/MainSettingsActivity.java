/*
 * Settings screen for the keyboard. It reads three on/off options from the default shared
 * preferences, shows them on toggle buttons and writes each change straight back. It sends taps to
 * the language, number-strings and theme screens. A tap on the theme row may first show a rating
 * dialog, decided by a stored rated flag, a stored click counter, a static shown flag and the day
 * the dialog was last shown. Leaving goes through the ad manager's interstitial: the activity
 * finishes at once when none is shown, or later in interstitialClosed. The banner ad follows the
 * activity lifecycle through pause, resume and destroy.
 */
package com.garbelio.photo.kb.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.SharedPreferencesCompat;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;

import java.util.Calendar;
import java.util.List;

public class MainSettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    TextView languageText, hotKeysText, customizeText, setTheKbText;
    EditText testEditText;
    ToggleButton vibrationToggle, soundToggle, previewToggle;
    RelativeLayout languageSelection, themeSelection, setTheKeyboard, numberStrings;
    View header;
    private static final int THEME_REQUEST_CODE = 10001;
    ImageView backButton;
    /**
     * Cached preference values. onCreate loads them before initializeViews so the toggles start in
     * the stored state, and each defaults to on.
     */
    Boolean vibrationOn = true, soundOn = true, previewOn = true;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    Typeface tf;
    private boolean firstTime;
    private boolean rated;
    /**
     * Static, so its value outlives this activity instance. showRateDialog sets it to true, and
     * both dialog branches in onClick require it to be false.
     */
    public static boolean rateShown;
    Calendar calendar;
    /**
     * Day of month and zero-based month joined with a slash, so 5 March is held as 5/2. onClick
     * compares it with today to offer the dialog at most once per day.
     */
    public String rateShownOn = "";
    private String firstTimeSP = "FIRST_TIME_SP";
    private String ratedSP = "RATED_SP";
    private String rateClick = "RATE_CLICK_SP";
    /**
     * Counts theme-row taps after the user has rated, kept in the range 0 to 10 and stored under
     * the key held in rateClick.
     */
    private int rateClickCounter = 0;
    AdView Banner;
    RelativeLayout BannerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);
        testEditText = (EditText) findViewById(R.id.test_edit_text);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        vibrationOn = sp.getBoolean("vibrate_on", true);
        soundOn = sp.getBoolean("sound_on", true);
        previewOn = sp.getBoolean("popup_on", true);

        // The Calendar is captured once, so the rate checks use the day this activity was created,
        // not the day of the tap.
        calendar = Calendar.getInstance();
        rateShownOn = sp.getString("RATE_DATE", "");
        /*
		 * Initialize views, assign events and set fonts.
		 */
        initializeViews();

        // Writes the toggle states back at once, so keys that were never stored now hold the
        // default true. initializeViews attaches the change listeners only after setChecked, so
        // this is the only write during setup.
        editor.putBoolean("vibrate_on", vibrationToggle.isChecked());
        editor.putBoolean("sound_on", soundToggle.isChecked());
        editor.putBoolean("popup_on", previewToggle.isChecked());
        SharedPreferencesCompat.apply(editor);

        // firstTime defaults to true, so the first-run check in onClick holds back the rating
        // dialog until the stored flag is false.
        firstTime = sp.getBoolean(firstTimeSP, true);
        rated = sp.getBoolean(ratedSP, false);
        rateClickCounter = sp.getInt(rateClick, 0);

        // The banner is created here, but it only goes on screen when bannerLoaded(true) arrives,
        // because this activity passes itself as the listener.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);
    }

    private void showRateDialog() {
        // Records today in the same day/month form that onClick compares against, both in memory
        // and in preferences, so the dialog is not offered again the same day.
        rateShownOn = calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.MONTH);
        rateShown = true;
        editor.putString("RATE_DATE", rateShownOn);
        SharedPreferencesCompat.apply(editor);
        final Dialog rateDialog = new Dialog(MainSettingsActivity.this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.setContentView(R.layout.dialog_layout_yn);

        TextView text = (TextView) rateDialog.findViewById(R.id.dialog_text);
        text.setTypeface(tf);
        text.setText(getString(R.string.rate_text));

        Button rateButton = (Button) rateDialog.findViewById(R.id.dialog_button_yes);
        rateButton.setBackgroundResource(R.drawable.btn_empty);
        rateButton.setTypeface(tf);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Rate
                editor.putBoolean(ratedSP, true);
                SharedPreferencesCompat.apply(editor);
                Uri urlRate = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, urlRate);
                PackageManager packageManager = getPackageManager();
                // Checks that some installed app handles the market URI before starting it, since
                // starting an unhandled intent throws ActivityNotFoundException.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(rateIntent, 0);
                boolean isIntentSafe = activities.size() > 0;

                if (isIntentSafe) {
                    rateDialog.dismiss();
                    // Request code 1234 makes onActivityResult open the theme screen when the user
                    // comes back from the store, whatever the result.
                    startActivityForResult(rateIntent, 1234);
                } else {
                    Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button noButton = (Button) rateDialog.findViewById(R.id.dialog_button_no);
        noButton.setBackgroundResource(R.drawable.btn_empty);
        noButton.setTypeface(tf);
        noButton.setOnClickListener(new View.OnClickListener() {

            // Declining still leads on to the theme screen the user tapped for.
            public void onClick(View view) {
                rateDialog.dismiss();
                Intent themeIntent = new Intent(MainSettingsActivity.this, CustomizeActivity.class);
                startActivityForResult(themeIntent, THEME_REQUEST_CODE);
            }
        });

        rateDialog.show();
    }

    private void initializeViews() {
        // Must run after setContentView and after testEditText is found, because it sets the font
        // on that field and looks up every view by id.
        tf = Typeface.createFromAsset(getAssets(), "arial.ttf");
        languageText = (TextView) findViewById(R.id.language_selection_text);
        hotKeysText = (TextView) findViewById(R.id.string_selection_text);
        customizeText = (TextView) findViewById(R.id.theme_selection_text);
        setTheKbText = (TextView) findViewById(R.id.set_the_keyboard_text);

        languageText.setTypeface(tf);
        hotKeysText.setTypeface(tf);
        customizeText.setTypeface(tf);
        setTheKbText.setTypeface(tf);
        testEditText.setTypeface(tf);

        BannerLayout = (RelativeLayout) this.findViewById(R.id.adsdkContent);
        header = findViewById(R.id.header);
        backButton = (ImageView) header.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving. If the ad manager shows no interstitial the
                // activity finishes now; otherwise interstitialClosed finishes it when the Back id
                // comes back.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(testEditText.getWindowToken(), 0);
                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), MainSettingsActivity.this)) {
                    finish();
                }
            }
        });

        // Toggle buttons
        vibrationToggle = (ToggleButton) findViewById(R.id.vibration_onoff);
        vibrationToggle.setTypeface(tf);
        soundToggle = (ToggleButton) findViewById(R.id.sound_onoff);
        soundToggle.setTypeface(tf);
        previewToggle = (ToggleButton) findViewById(R.id.previewn_onoff);
        previewToggle.setTypeface(tf);

        // The checked state is set before the listeners are attached below, so onCheckedChanged
        // does not fire for these first values.
        if (vibrationOn == true) {
            vibrationToggle.setChecked(true);
        } else {
            vibrationToggle.setChecked(false);
        }
        if (soundOn == true) {
            soundToggle.setChecked(true);
        } else {
            soundToggle.setChecked(false);
        }
        if (previewOn == true) {
            previewToggle.setChecked(true);
        } else {
            previewToggle.setChecked(false);
        }

        vibrationToggle.setOnCheckedChangeListener(this);
        soundToggle.setOnCheckedChangeListener(this);
        previewToggle.setOnCheckedChangeListener(this);

        themeSelection = (RelativeLayout) findViewById(R.id.theme_selection_layout);
        themeSelection.setOnClickListener(this);

        languageSelection = (RelativeLayout) findViewById(R.id.language_selection_layout);
        languageSelection.setOnClickListener(this);

        numberStrings = (RelativeLayout) findViewById(R.id.string_selection_layout);
        numberStrings.setOnClickListener(this);

        setTheKeyboard = (RelativeLayout) findViewById(R.id.set_the_keyboard_button);
        setTheKeyboard.setOnClickListener(this);
    }

    @Override
    public void onPause() {

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard opened on the test field before the activity goes into the
        // background.
        imm.hideSoftInputFromWindow(testEditText.getWindowToken(), 0);

        if (Banner != null) {
            Banner.pause();
        }

        super.onPause();
    }

    public void onClick(View v) {

        // Process the options clicked
        Intent i;
        switch (v.getId()) {
            case R.id.theme_selection_layout:
                Log.v("RATE_TEST", "first = " + firstTime + ", rated = " + rated + ", shown = " + rateShown + ", rateClick = " + rateClickCounter);
                // After rating, each theme tap raises the counter by one, wraps any value above 10
                // back to 0, and stores it.
                if (rated) {
                    rateClickCounter++;
                    if (rateClickCounter > 10) {
                        rateClickCounter = 0;
                    }
                    editor.putInt(rateClick, rateClickCounter);
                    SharedPreferencesCompat.apply(editor);
                }
                // Before rating, the dialog shows when this is not a first run, it has not yet
                // been shown and the stored date differs from today. Example: stored 4/2 and a tap
                // on 5 March gives 5/2, so the dialog opens.
                if (!firstTime && !rated && !rateShown && !rateShownOn.equalsIgnoreCase(calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.MONTH))) {
                    showRateDialog();
                } else {
                    // After rating, the dialog comes back every tenth tap. A counter of 9 becomes
                    // 10 above, matches here, is reset to 0 and stored, and the dialog opens
                    // instead of the theme screen. If rateShown is already true, the count goes
                    // past 10 and wraps to 0.
                    if (rated && !rateShown && rateClickCounter == 10) {
                        rateClickCounter = 0;
                        editor.putInt(rateClick, rateClickCounter);
                        SharedPreferencesCompat.apply(editor);
                        showRateDialog();
                    } else {
                        Intent themeIntent = new Intent(MainSettingsActivity.this, CustomizeActivity.class);
                        startActivityForResult(themeIntent, THEME_REQUEST_CODE);
                    }
                }
                break;
            case R.id.language_selection_layout:
                i = new Intent(MainSettingsActivity.this, LanguageSelectionActivity.class);
                startActivity(i);
                break;
            case R.id.string_selection_layout:
                i = new Intent(MainSettingsActivity.this, StringsForNumbersActivity.class);
                startActivity(i);
                break;
            case R.id.set_the_keyboard_button:
                // Hides the keyboard and leaves through the same interstitial path as the back
                // button.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(testEditText.getWindowToken(), 0);
                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the interstitial can show; the activity finishes
        // here only when none is shown.
        if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Banner != null) {
            Banner.resume();
        }
    }

    /*
     * Stores the state of the toggled button in the preferences.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes that toggle's current state under its own key and applies it at once.
        switch (buttonView.getId()) {
            case R.id.vibration_onoff:
                editor.putBoolean("vibrate_on", vibrationToggle.isChecked());
                Log.v("CHECK_TEST", "check = " + vibrationToggle.isChecked());
                SharedPreferencesCompat.apply(editor);
                break;
            case R.id.sound_onoff:
                editor.putBoolean("sound_on", soundToggle.isChecked());
                Log.v("CHECK_TEST", "check = " + soundToggle.isChecked());
                SharedPreferencesCompat.apply(editor);
                break;
            case R.id.previewn_onoff:
                editor.putBoolean("popup_on", previewToggle.isChecked());
                Log.v("CHECK_TEST", "check = " + previewToggle.isChecked());
                SharedPreferencesCompat.apply(editor);
                break;
        }

        // Runs for every toggle change, so the keyboard on the test field does not stay over the
        // list.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(testEditText.getWindowToken(), 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back OK from the theme screen focuses the test field and forces the keyboard
        // open, so the chosen theme can be tried.
        if (requestCode == THEME_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Gets the focus on the edit text and opens the keyboard
                testEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else if (requestCode == 1234) {
            Intent themeIntent = new Intent(MainSettingsActivity.this, CustomizeActivity.class);
            startActivityForResult(themeIntent, THEME_REQUEST_CODE);
        }
    }

    /**
     * Returns true only when the system default input method is among the enabled ones and belongs
     * to this app's package. With no match it stays false.
     */
    public boolean isEnabled() {
        InputMethodManager imeManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledImes = imeManager.getEnabledInputMethodList();
        int imeCount = enabledImes.size();
        boolean isEnabled = false;
        for (int i = 0; i < imeCount; i++) {
            InputMethodInfo imi = enabledImes.get(i);
            if (imi.getId().equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                isEnabled = imi.getPackageName().equals(this.getPackageName());
            }
        }
        return isEnabled;
    }

    @Override
    public void bannerLoaded(boolean loaded) {
        if (loaded && Banner != null) {
            if (BannerLayout != null) {
                // Removes earlier children first, so a repeated load re-adds the same AdView
                // without it already having a parent, which addView rejects.
                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void interstitialClosed(int ad_id) {
        // Only the Back interstitial finishes the activity; other ad ids are ignored here.
        if (ad_id == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }
}
