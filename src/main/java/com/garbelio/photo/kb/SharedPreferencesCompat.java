package com.garbelio.photo.kb;

import android.content.SharedPreferences;

/**
 * Every save in the app goes through here: the edits are written to memory at once and to disk
 * in the background.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        // Returns at once; the disk write ends later.
        editor.apply();
    }
}
