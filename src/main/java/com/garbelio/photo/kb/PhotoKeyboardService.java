/*
 * Provides the keyboard itself. onCreateInputView builds a KeyboardView from the qwerty layout and
 * makes this service its key listener. onStartInputView then re-reads the saved photo path into
 * GlobalKeyboardSettings and puts that photo behind the keys. onKey either deletes one character
 * before the cursor or commits the pressed code as one character, and the other listener callbacks
 * do nothing. The background is only set once onCreateInputView has created the view.
 */
package com.garbelio.photo.kb;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;

/**
 * This package's input method: one letter keyboard that types into the current field, with the
 * photo saved on the theme screen behind its keys.
 */
public class PhotoKeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * Null until onCreateInputView runs, so onStartInputView checks it before setting the
     * background.
     */
    private KeyboardView mInputView;

    @Override
    public View onCreateInputView() {
        mInputView = new KeyboardView(this, null);
        mInputView.setKeyboard(new Keyboard(this, R.xml.qwerty));
        mInputView.setOnKeyboardActionListener(this);
        return mInputView;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Read again on each start, so a photo saved on the theme screen since the last start is
        // picked up; a missing key gives the empty path.
        GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION = PreferenceManager
                .getDefaultSharedPreferences(this).getString("CUSTOM_IMAGE_LOCATION", "");
        File image = new File(GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION);
        // An empty or stale path is not a file, so the keyboard keeps its current background and
        // nothing is decoded.
        if (mInputView != null && image.isFile()) {
            mInputView.setBackground(new BitmapDrawable(getResources(),
                    BitmapFactory.decodeFile(image.getAbsolutePath())));
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            ic.deleteSurroundingText(1, 0);
        } else {
            // Every other code is cast to a char, so 'h' (104) types h; the 1 puts the cursor
            // after the new character.
            ic.commitText(String.valueOf((char) primaryCode), 1);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
