/*
 * Checks the keyboard from end to end. A 72 by 48 PNG is written to the files directory, and its
 * path is saved under CUSTOM_IMAGE_LOCATION. The service is then bound to an EditText's input
 * connection. After onCreateInputView and onStartInputView, the keys h, i, a and delete must leave
 * "hi" in the field while the view shows the photo.
 */
package com.garbelio.photo.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PhotoKeyboardServiceTest {

    @Test
    public void typesIntoFieldAndShowsSavedPhoto() throws Exception {
        // The field is static, so a value set earlier in the same process is cleared first.
        GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION = "";
        PhotoKeyboardService service = Robolectric.buildService(PhotoKeyboardService.class).create().get();
        File photo = new File(service.getFilesDir(), "keyboard_background.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(72, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit writes synchronously, so the path is stored before onStartInputView reads it.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("CUSTOM_IMAGE_LOCATION", photo.getPath()).commit();
        EditText field = new EditText(service);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        KeyboardView view = (KeyboardView) service.onCreateInputView();
        service.onStartInputView(info, false);

        // The getter is protected, so reflection fetches the listener that onCreateInputView
        // registered, which is the service itself.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(view);
        // Trace: h and i commit "hi", a makes "hia", and delete removes the character before the
        // cursor, leaving "hi".
        for (int code : new int[] {'h', 'i', 'a', Keyboard.KEYCODE_DELETE}) {
            keys.onKey(code, new int[] {code});
        }
        assertEquals("hi", field.getText().toString());
        assertEquals(photo.getPath(), GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION);
        assertTrue(view.getBackground() instanceof BitmapDrawable);
        // A width of 72 shows that the decoded file itself is behind the keys.
        assertEquals(72, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());
    }
}
