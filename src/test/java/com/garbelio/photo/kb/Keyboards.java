/*
 * Sets, as the system's settings would, whether this package's input method is enabled and whether
 * it is the default. ours resolves the first service that answers the input method intent, with
 * its metadata, into an InputMethodInfo. set puts that info, or nothing, into the input method
 * manager's enabled list. It then writes either our id or another input method's id as the secure
 * default.
 */
package com.garbelio.photo.kb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The host's part, as Android's settings would do it: this package's keyboard enabled and default. */
public final class Keyboards {

    public static InputMethodInfo ours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        return new InputMethodInfo(context, service);
    }

    public static void set(boolean enabled, boolean isDefault) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InputMethodInfo ours = ours();
        shadowOf(context.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
                enabled ? Collections.singletonList(ours) : Collections.<InputMethodInfo>emptyList());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                isDefault ? ours.getId() : "com.android.inputmethod.latin/.LatinIME");
    }
}
