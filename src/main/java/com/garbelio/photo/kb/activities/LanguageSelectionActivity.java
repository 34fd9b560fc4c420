/*
 * Lets the user pick keyboard languages from a resource list and saves the choice as a
 * comma-separated string of two-letter codes under the "selected_languages" preference. onCreate
 * reads the stored string and fills the public static checkedLanguagesArray map from it, one entry
 * per code. The save button rebuilds the string from that map and closes the screen. Back
 * navigation first offers an interstitial through ThaliaAdManager and finishes directly only when
 * none is shown. onResume closes the screen whenever this package is not the system's default
 * input method.
 */
package com.garbelio.photo.kb.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.SharedPreferencesCompat;
import com.garbelio.photo.kb.adapters.LanguageListRecyclerAdapter;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;

import java.util.HashMap;
import java.util.List;

public class LanguageSelectionActivity extends Activity
        implements ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    RecyclerView languageListRecycler;
    RelativeLayout saveButton;
    TextView saveLanguagesText;

    Typeface tf;

    String[] languageList;

    /**
     * Keyed by two-letter code, built fresh in each onCreate and read back on save; being static,
     * it is shared by every instance and any class that reaches it.
     */
    public static HashMap<String, Boolean> checkedLanguagesArray;
    public static String checkedLanguages;
    /**
     * Raw stored string, or "" when nothing has been saved or the key was cleared.
     */
    public static String selectedLanguagePref;
    public static int numberOfSelectedLanguages;


    View header;
    ImageView backButton;

    LanguageListRecyclerAdapter languageAdapter;

    // When true, the activity finishes on resume.
    boolean cmsShouldExit = false;

    //ads
    AdView Banner;
    RelativeLayout BannerLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language_selection);


        selectedLanguagePref = PreferenceManager.getDefaultSharedPreferences(this).getString("selected_languages", "");
        languageList = getResources().getStringArray(R.array.languages_list_array);

        checkedLanguagesArray = new HashMap<>();
        numberOfSelectedLanguages = 0;

        String currentLanguage;

        boolean isLanguageSelected;
        for (int i = 0; i < languageList.length; i++) {
            // Takes the two characters before the last one, so a 10-character entry yields indexes
            // 7 and 8; every entry must be at least three characters long or substring throws.
            currentLanguage = languageList[i].substring(languageList[i].length() - 3, languageList[i].length() - 1);
            // contains is a substring test on the whole stored string, so a code appearing
            // anywhere in it, even across a comma boundary, counts as selected.
            isLanguageSelected = selectedLanguagePref.contains(currentLanguage);
            checkedLanguagesArray.put(currentLanguage, isLanguageSelected);
            if (isLanguageSelected) {
                numberOfSelectedLanguages++;
            }
        }



        initializeViews();

        // Created after initializeViews so that BannerLayout is already set when bannerLoaded
        // runs.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);
    }

    private void initializeViews() {
        tf = Typeface.createFromAsset(getAssets(), "arial.ttf");

        saveLanguagesText = (TextView) findViewById(R.id.save_languages_text);
        saveLanguagesText.setTypeface(tf);

        BannerLayout = (RelativeLayout) findViewById(R.id.adsdkContent);

        header = findViewById(R.id.header);
        backButton = (ImageView) header.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showInterstitial returns false when no ad is shown, so finish here; otherwise
                // interstitialClosed finishes once the ad with the same Back id is dismissed.
                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back),
                        LanguageSelectionActivity.this)) {
                    finish();
                }
            }
        });

        languageListRecycler = (RecyclerView) findViewById(R.id.languages_recycler_view);
        languageAdapter = new LanguageListRecyclerAdapter(this, getResources().getStringArray(R.array.languages_list_array));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        languageListRecycler.setAdapter(languageAdapter);
        languageListRecycler.setHasFixedSize(true);
        languageListRecycler.setLayoutManager(llm);
        languageListRecycler.setItemAnimator(new DefaultItemAnimator());

        checkedLanguages = "";


        saveButton = (RelativeLayout) findViewById(R.id.save_languages);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedLanguages = "";
                String currentLanguage;
                // The bound is the map size while the index walks languageList, so this assumes
                // every entry has a distinct code and the two sizes match.
                for (int i = 0; i < checkedLanguagesArray.size(); i++) {
                    // The language code is the two characters before the last one of each entry.
                    currentLanguage = languageList[i].substring(languageList[i].length() - 3, languageList[i].length() - 1);

                    if (checkedLanguagesArray.get(currentLanguage)) {
                        // Selecting en and de, in list order, gives "en,de," with a trailing
                        // comma.
                        checkedLanguages += currentLanguage + ",";
                    }
                }
                // With nothing selected, null is stored; putString with null removes the key, so
                // the next onCreate falls back to the empty default.
                if(checkedLanguages.length() < 1) {
                    checkedLanguages = null;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LanguageSelectionActivity.this).edit();
                editor.putString("selected_languages",checkedLanguages);
                SharedPreferencesCompat.apply(editor);
                finish();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        if (Banner != null) {
            Banner.pause();
        }


    }

    @Override
    public void onBackPressed() {
        if (!ThaliaAdManager.getInstance().
                showInterstitial(getResources().getInteger(R.integer.Back),
                        LanguageSelectionActivity.this)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Banner != null)
            Banner.resume();


        // The screen is closed if the user switched away from this keyboard while it was hidden.
        if (!isEnabled()) {
            finish();
        }
        if(cmsShouldExit) {
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy so it is released while the activity is
        // still valid.
        if (Banner != null) {
            Banner.destroy();
        }


        super.onDestroy();

    }

    /**
     * Only true when some enabled input method matches the system default id and that method
     * belongs to this package; it stays false if the default is not in the enabled list.
     */
    public boolean isEnabled() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> methodIds = imm.getEnabledInputMethodList();
        boolean isEnabled = false;

        for (int i = 0, max = methodIds.size(); i < max; i++) {
            InputMethodInfo inputMethod = methodIds.get(i);
            if (inputMethod.getId().equals(Settings.Secure
                    .getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                isEnabled = inputMethod.getPackageName().equals(getPackageName());
            }
        }
        return isEnabled;
    }


    // Callback for loading of ads.
    @Override
    public void bannerLoaded(boolean loaded) {
        if (loaded) {
            if (Banner != null && BannerLayout != null) {
                // Clearing first keeps repeated loads from adding the same banner twice, which
                // addView would reject because the view would already have a parent.
                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // Callback for the dismissal/closure of ads.
    @Override
    public void interstitialClosed(int which) {
        // Only the interstitial shown for the Back action ends the activity; other ids are ignored
        // here.
        if (which == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }
}
