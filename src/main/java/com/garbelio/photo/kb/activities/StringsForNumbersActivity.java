/*
 * Lets the user edit ten strings, one for each digit 0 to 9, stored in the default
 * SharedPreferences under keys num_string_0 to num_string_9. onCreate loads the stored values into
 * the fields, and onPause writes them all back, so edits persist however the screen is left. The
 * back button and the system back key first try a Back interstitial through ThaliaAdManager, and
 * interstitialClosed finishes the activity once that ad closes. The banner comes from the same
 * manager, and the activity's lifecycle calls pause, resume and destroy it. onResume closes the
 * screen unless this app's input method is the system default.
 */
package com.garbelio.photo.kb.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.SharedPreferencesCompat;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;

import java.util.List;

public class StringsForNumbersActivity extends Activity implements ThaliaAdManager.OnInterstitialClosed,
        ThaliaAdManager.BannerListenerInterface {
    /**
     * Edit field N holds the string for digit N; tv0 to tv9 only receive the shared typeface.
     */
    EditText text0;
    EditText text1;
    EditText text2;
    EditText text3;
    EditText text4;
    EditText text5;
    EditText text6;
    EditText text7;
    EditText text8;
    EditText text9;
    TextView tv0;
    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView tv4;
    TextView tv5;
    TextView tv6;
    TextView tv7;
    TextView tv8;
    TextView tv9;
    ImageView backButton;
    TextView hotkeysSaveText;
    RelativeLayout saveButton;
    SharedPreferences sp;
    /**
     * One editor is reused for every save, so each batch of puts is applied together.
     */
    SharedPreferences.Editor editor;
    Typeface tf;
    View header;
    /**
     * Read only in onResume, where true makes the activity finish.
     */
    boolean cmsShouldExit = false;
    AdView Banner;
    RelativeLayout BannerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strings_for_numbers);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        // Must run after sp is set, because it reads the stored strings from it.
        initializeViews();

        // Replaces the view that initializeViews stored in this field, so the listeners below
        // attach to this button.
        saveButton = (RelativeLayout) findViewById(R.id.hotkeys_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("num_string_0", text0.getText().toString());
                editor.putString("num_string_1", text1.getText().toString());
                editor.putString("num_string_2", text2.getText().toString());
                editor.putString("num_string_3", text3.getText().toString());
                editor.putString("num_string_4", text4.getText().toString());
                editor.putString("num_string_5", text5.getText().toString());
                editor.putString("num_string_6", text6.getText().toString());
                editor.putString("num_string_7", text7.getText().toString());
                editor.putString("num_string_8", text8.getText().toString());
                editor.putString("num_string_9", text9.getText().toString());
                // All ten values are written in one batch, including empty strings for cleared
                // fields.
                SharedPreferencesCompat.apply(editor);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no interstitial is shown the activity finishes at once; otherwise
                // interstitialClosed finishes it when the Back ad closes.
                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back),
                        StringsForNumbersActivity.this)) {
                    finish();
                }
            }
        });

        // A View keeps one click listener, so this replaces the listener set above; the ten
        // strings are then saved by onPause when this screen leaves the foreground.
        saveButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.v("BACK_INTENT", "SAVE BUTTON");
                        Intent intent = new Intent(StringsForNumbersActivity.this, MainSettingsActivity.class);
                        // CLEAR_TOP finishes the activities above an existing MainSettingsActivity
                        // in the task, including this one, instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        // Passes this activity as the listener, so bannerLoaded decides when the banner is added
        // to the layout; Banner may be null, hence the null checks in the lifecycle methods.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);
    }

    private void initializeViews() {
        // The font is loaded once and shared by every field and label.
        tf = Typeface.createFromAsset(this.getAssets(), "arial.ttf");

        BannerLayout = (RelativeLayout) this.findViewById(R.id.adsdkContent);

        header = findViewById(R.id.header);
        backButton = (ImageView) header.findViewById(R.id.back_button);

        text0 = (EditText) findViewById(R.id.number_0_text);
        // An empty string is shown when a digit has no saved value yet.
        text0.setText(sp.getString("num_string_0", ""));
        text0.setTypeface(tf);
        text1 = (EditText) findViewById(R.id.number_1_text);
        text1.setText(sp.getString("num_string_1", ""));
        text1.setTypeface(tf);
        text2 = (EditText) findViewById(R.id.number_2_text);
        text2.setText(sp.getString("num_string_2", ""));
        text2.setTypeface(tf);
        text3 = (EditText) findViewById(R.id.number_3_text);
        text3.setText(sp.getString("num_string_3", ""));
        text3.setTypeface(tf);
        text4 = (EditText) findViewById(R.id.number_4_text);
        text4.setText(sp.getString("num_string_4", ""));
        text4.setTypeface(tf);
        text5 = (EditText) findViewById(R.id.number_5_text);
        text5.setText(sp.getString("num_string_5", ""));
        text5.setTypeface(tf);
        text6 = (EditText) findViewById(R.id.number_6_text);
        text6.setText(sp.getString("num_string_6", ""));
        text6.setTypeface(tf);
        text7 = (EditText) findViewById(R.id.number_7_text);
        text7.setText(sp.getString("num_string_7", ""));
        text7.setTypeface(tf);
        text8 = (EditText) findViewById(R.id.number_8_text);
        text8.setText(sp.getString("num_string_8", ""));
        text8.setTypeface(tf);
        text9 = (EditText) findViewById(R.id.number_9_text);
        text9.setText(sp.getString("num_string_9", ""));
        text9.setTypeface(tf);
        saveButton = (RelativeLayout) findViewById(R.id.save_languages);
        hotkeysSaveText = (TextView) findViewById(R.id.hotkeys_save_text);

        tv0 = (TextView) findViewById(R.id.text_view_0);
        tv0.setTypeface(tf);
        tv1 = (TextView) findViewById(R.id.text_view_1);
        tv1.setTypeface(tf);
        tv2 = (TextView) findViewById(R.id.text_view_2);
        tv2.setTypeface(tf);
        tv3 = (TextView) findViewById(R.id.text_view_3);
        tv3.setTypeface(tf);
        tv4 = (TextView) findViewById(R.id.text_view_4);
        tv4.setTypeface(tf);
        tv5 = (TextView) findViewById(R.id.text_view_5);
        tv5.setTypeface(tf);
        tv6 = (TextView) findViewById(R.id.text_view_6);
        tv6.setTypeface(tf);
        tv7 = (TextView) findViewById(R.id.text_view_7);
        tv7.setTypeface(tf);
        tv8 = (TextView) findViewById(R.id.text_view_8);
        tv8.setTypeface(tf);
        tv9 = (TextView) findViewById(R.id.text_view_9);
        tv9.setTypeface(tf);

        hotkeysSaveText.setTypeface(tf);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every exit path (back, the save button, leaving the app), since
        // onPause runs before the activity stops.
        editor.putString("num_string_0", text0.getText().toString());
        editor.putString("num_string_1", text1.getText().toString());
        editor.putString("num_string_2", text2.getText().toString());
        editor.putString("num_string_3", text3.getText().toString());
        editor.putString("num_string_4", text4.getText().toString());
        editor.putString("num_string_5", text5.getText().toString());
        editor.putString("num_string_6", text6.getText().toString());
        editor.putString("num_string_7", text7.getText().toString());
        editor.putString("num_string_8", text8.getText().toString());
        editor.putString("num_string_9", text9.getText().toString());
        SharedPreferencesCompat.apply(editor);

        if (Banner != null) {
            Banner.pause();
        }

    }

    @Override
    public void onBackPressed() {
        // Same flow as the header back button: the Back ad ID ties this request to
        // interstitialClosed.
        if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) {
            // Released before super.onDestroy so the ad view is torn down while the activity is
            // still valid.
            Banner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Banner != null) {
            Banner.resume();
        }
        // The screen is only kept open while this app's keyboard is the selected input method; it
        // finishes otherwise.
        if (!isEnabled())
            this.finish();
        if (cmsShouldExit)
            this.finish();
    }

    /**
     * Returns true only when the default input method is among the enabled ones and belongs to
     * this package.
     */
    public boolean isEnabled() {
        InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = lManager.getEnabledInputMethodList();
        boolean isEnabled = false;
        for (int i = 0; i < list.size(); i++) {
            InputMethodInfo lInfo = list.get(i);
            // The current default method ID is read from secure settings and compared with each
            // enabled entry; with no match the result stays false.
            if (lInfo.getId().equals(
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                isEnabled = lInfo.getPackageName().equals(getPackageName());
            }
        }
        return isEnabled;
    }

    @Override
    public void bannerLoaded(boolean loaded) {
        // On a successful load the layout's old children are removed before the banner is added,
        // so it appears exactly once.
        if (loaded && Banner != null && BannerLayout != null) {
            BannerLayout.removeAllViews();
            BannerLayout.addView(Banner);
            BannerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void interstitialClosed(int adStartedID) {
        // Other ad IDs are ignored; only the Back ad ends the screen after closing.
        if (adStartedID == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }
}
