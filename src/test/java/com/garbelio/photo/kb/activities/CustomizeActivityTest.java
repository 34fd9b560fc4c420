/*
 * Drives the theme screen, CustomizeActivity, through Robolectric with native graphics, so bitmaps
 * hold real pixels. Shared helpers click a view and drain the main looper, open a fully set-up
 * screen, compare drawables by constant state and wait for Done to finish the screen. The tests
 * cover choosing a theme and letter colour from the settings screen, and picking, rotating and
 * cropping a gallery photo that the keyboard then loads. They also cover a camera result after the
 * screen was recreated, the storage permission flow and the sample-size helper.
 */
package com.garbelio.photo.kb.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.garbelio.photo.kb.GlobalKeyboardSettings;
import com.garbelio.photo.kb.PhotoKeyboardService;
import com.garbelio.photo.kb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeActivityTest {
    /**
     * Both storage permissions, in the order the permission answers below list their results.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The keyboard's photo path and the screen's cropped image are static and would carry over
     * from an earlier test, so reset clears them.
     */
    @Before
    public void reset() {
        GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION = "";
        CustomizeActivity.croppedImage = null;
    }

    private static void idle() {
        // The main looper is paused, so posted work only runs when it is idled; without this,
        // effects a click posts would not have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static CustomizeActivity open() {
        return Robolectric.buildActivity(CustomizeActivity.class).setup().get();
    }

    private boolean shows(Drawable drawable, int resource) {
        // Drawables loaded from the same resource share a constant state, so this tells which
        // resource a view shows without comparing pixels.
        return drawable.getConstantState().equals(app.getDrawable(resource).getConstantState());
    }

    /**
     * Checks that the chosen button has the selected background, that the first theme button does
     * not, and that the overlay matches; so button must not be the first one.
     */
    private void assertTheme(Activity activity, int button, int overlay) {
        assertTrue(shows(activity.findViewById(button).getBackground(), R.drawable.btn_theme_selected));
        assertFalse(shows(activity.findViewById(R.id.pick_button_bg_1).getBackground(), R.drawable.btn_theme_selected));
        assertTrue(shows(((ImageView) activity.findViewById(R.id.theme_buttons_overlay)).getDrawable(), overlay));
    }

    private static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * An empty bitmap of the given size as PNG bytes; only its dimensions matter to the tests.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Done may finish the screen only after other work, so this sleeps and drains the looper up to
     * 300 times 10 ms, three seconds in all, before requiring a finish with RESULT_OK.
     */
    private static void finishAfterSave(Activity activity) throws InterruptedException {
        click(activity, R.id.btn_done_customize);
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void themeAndLetterColourAreSavedAndSettingsOpensTheKeyboardOnItsTestField() throws Exception {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        click(settings, R.id.theme_selection_layout);
        // The theme row starts the theme screen for a result, and that intent builds
        // CustomizeActivity, so the result delivered later matches the request.
        IntentForResult themeRequest = shadowOf(settings).getNextStartedActivityForResult();
        CustomizeActivity customize = Robolectric.buildActivity(CustomizeActivity.class, themeRequest.intent).setup().get();
        // The third theme button; the screen saves it below as layout "2".
        click(customize, R.id.pick_button_bg_3);
        assertTheme(customize, R.id.pick_button_bg_3, R.drawable.theme_overlay_3);

        click(customize, R.id.font_color_image);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // A touch at x = width, y = 0 is full saturation and brightness. With the picker's
        // starting hue this is red, as the filter and the saved "#FFFF0000" confirm.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        // button1 is the dialog's positive button, which confirms the colour.
        picker.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), ((ImageView) customize.findViewById(R.id.font_color_image)).getColorFilter());

        finishAfterSave(customize);
        assertEquals("2", prefs.getString(CustomizeActivity.PREF_KEYBOARD_LAYOUT, null));
        assertEquals("#FFFF0000", prefs.getString("COLOR_PICKER_COLOR", null));
        // No photo was chosen, so the saved path is the empty string, not a missing key.
        assertEquals("", prefs.getString("CUSTOM_IMAGE_LOCATION", null));

        View testField = settings.findViewById(R.id.test_edit_text);
        // When OK comes back, the settings screen focuses its test field and shows the soft
        // keyboard, so the theme can be tried at once.
        shadowOf(settings).receiveResult(themeRequest.intent, Activity.RESULT_OK, null);
        assertTrue(testField.isFocused());
        assertTrue(shadowOf(settings.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // A newly opened theme screen restores the saved theme from the preferences.
        assertTheme(open(), R.id.pick_button_bg_3, R.drawable.theme_overlay_3);
    }

    @Test
    public void galleryPhotoIsRotatedCroppedSavedAndShownAgainAfterTheKeyboardLoadedIt() throws Exception {
        // Granted beforehand, so the gallery tap opens the picker directly, without the permission
        // flow.
        shadowOf(app).grantPermissions(STORAGE);
        CustomizeActivity customize = open();
        click(customize, R.id.select_background_gallery);
        IntentForResult pick = shadowOf(customize).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The resolver serves a 900 by 600 PNG for the picked URI.
        shadowOf(customize.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(900, 600)));
        shadowOf(customize).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(View.VISIBLE, customize.findViewById(R.id.crop_holder_layout).getVisibility());
        // Rotating right swaps the sides, so the 900-wide image becomes 600 wide.
        click(customize, R.id.rotate_right_btn);
        assertEquals(600, shown(customize, R.id.crop_image_view).getWidth());
        click(customize, R.id.image_crop_done_btn);
        File saved = new File(customize.getFilesDir(), "com.garbelio.photo.kb/keyboard_background.png");
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        // Only the area is checked, 720 times 485 pixels, so either orientation of the crop
        // passes.
        assertEquals(720 * 485, file.getWidth() * file.getHeight());
        // The preview shows exactly the bitmap that was saved.
        assertTrue(shown(customize, R.id.select_background_image).sameAs(file));
        finishAfterSave(customize);
        // Done stores the file's absolute path, which is the key the keyboard service reads.
        assertEquals(saved.getAbsolutePath(), prefs.getString("CUSTOM_IMAGE_LOCATION", null));

        // Starting the keyboard copies the path into GlobalKeyboardSettings. Once croppedImage is
        // cleared, a new screen can only show the photo by loading it from that path.
        PhotoKeyboardService keyboard = Robolectric.buildService(PhotoKeyboardService.class).create().get();
        keyboard.onCreateInputView();
        keyboard.onStartInputView(new EditorInfo(), false);
        CustomizeActivity.croppedImage = null;
        assertTrue(shown(open(), R.id.select_background_image).sameAs(file));
    }

    @Test
    public void cameraPhotoOpensTheCropPanelAlsoWhenTheSystemRecreatedTheScreenMeanwhile() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Points the public pictures folder into the emulated external storage, so the photo file
        // below can be written there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Runs once with the same screen and once with it recreated between the capture request
        // and its result. Both must open the crop panel, so the photo's location has to survive
        // recreation.
        for (boolean recreated : new boolean[] {false, true}) {
            ActivityController<CustomizeActivity> screen = Robolectric.buildActivity(CustomizeActivity.class).setup();
            click(screen.get(), R.id.select_background_camera);
            IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            // The camera's output goes to this content URI of the app's file provider, and its
            // last segment names the file under Pictures.
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.garbelio.photo.kb.fileprovider", output.getAuthority());
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
            // Writes the photo as the camera would have.
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(png(800, 600));
            }
            // recreate takes the activity through teardown and a new creation, so only saved state
            // carries over.
            if (recreated) screen.recreate();
            shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.crop_holder_layout).getVisibility());
        }
    }

    /**
     * Answers the pending permission request, which Robolectric records as a started activity. The
     * result carries both names with the same result for each.
     */
    private static void answer(CustomizeActivity customize, int result) {
        Intent request = shadowOf(customize).getNextStartedActivity();
        shadowOf(customize).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result}));
        idle();
    }

    /**
     * Sets, for both permissions, whether the system reports that an explanation is due before
     * asking.
     */
    private void setRationale(boolean due) {
        for (String permission : STORAGE) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, due);
        }
    }

    @Test
    public void storagePermissionFlowExplainsAsksOffersSettingsAndOpensTheTappedPicker() {
        // With an explanation due, the tap shows a dialog first and requests nothing until its
        // positive button is pressed.
        setRationale(true);
        CustomizeActivity customize = open();
        click(customize, R.id.select_background_gallery);
        assertNull(shadowOf(customize).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(STORAGE, shadowOf(customize).getLastRequestedPermission().requestedPermissions);
        // A denial after the explanation closes the dialog and opens no picker.
        answer(customize, PackageManager.PERMISSION_DENIED);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(customize).getNextStartedActivity());

        // Without an explanation due, a denial leaves a dialog whose negative button opens this
        // app's details page in the system settings.
        setRationale(false);
        click(customize, R.id.select_background_camera);
        answer(customize, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(customize).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent settings = shadowOf(customize).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garbelio.photo.kb", settings.getDataString());

        // Once the permission is granted, the picker for the latest tap opens, here the gallery
        // and not the camera tapped earlier.
        click(customize, R.id.select_background_gallery);
        answer(customize, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, shadowOf(customize).getNextStartedActivity().getAction());
    }

    @Test
    public void sampleSizeHalvesLargeImagesByPowersOfTwoAndKeepsFittingOnes() {
        CustomizeActivity customize = open();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000 by 3000 against 720 by 720 is expected to give 4, which means a quarter per side
        // (1000 by 750, still no smaller than 720).
        assertEquals(4, customize.calculateInSampleSize(options, 720, 720));
        options.outWidth = options.outHeight = 700;
        // 700 by 700 already fits, so no reduction is made.
        assertEquals(1, customize.calculateInSampleSize(options, 720, 720));
    }
}
