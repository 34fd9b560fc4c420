/*
 * Checks that MyIntentService, once the keyboard is enabled, starts Main again and sets Main's
 * static enable-request flag. onHandleIntent is called directly on the created service, so the
 * work runs synchronously on the test thread.
 */
package com.garbelio.photo.kb.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbelio.photo.kb.Keyboards;
import com.garbelio.photo.kb.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceTest {

    @Test
    public void bringsMainBackOnceKeyboardIsEnabled() throws Exception {
        Keyboards.set(true, false);
        Main.EnableKeyboardRequest = false;
        MyIntentService service = Robolectric.buildService(MyIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
        // CLEAR_TOP is expected with it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(Main.EnableKeyboardRequest);
    }
}
