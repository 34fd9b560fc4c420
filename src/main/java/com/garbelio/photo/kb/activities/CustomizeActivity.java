/*
 * Lets the user customize the keyboard: one of eight button themes, a letter tint color and a
 * background photo taken with the camera or picked from the gallery. Photos run through permission
 * checks, a camera or picker activity, sampled and EXIF-rotated decoding, a crop view and a fixed
 * 720x485 scale. The cropped bitmap is written to a PNG in app storage. Theme index, color and
 * image path live in fields and the static currentTheme and croppedImage until Done. Done saves
 * the PNG and preferences on an AsyncTask, then finishes with RESULT_OK.
 */
package com.garbelio.photo.kb.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.garbelio.photo.kb.GlobalKeyboardSettings;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.SharedPreferencesCompat;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Every tappable view in the layout reports to the single onClick below, which dispatches on view
 * id. Banner readiness comes back through bannerLoaded.
 */
public class CustomizeActivity extends Activity implements View.OnClickListener, ThaliaAdManager.BannerListenerInterface {
    /**
     * The theme index is stored under this key as a decimal string, for example "3", not as an int
     * preference.
     */
    public static final String PREF_KEYBOARD_LAYOUT = "pref_keyboard_layout";


    RelativeLayout buttonTheme1, buttonTheme2, buttonTheme3, buttonTheme4, buttonTheme5, buttonTheme6, buttonTheme7, buttonTheme8;
    TextView backgroundText, buttonShapeText, btnDoneText, fontColorText;
    ImageView keyboardThemeOverlay, keyboardBackground, keyboardLettersOverlay;
    RelativeLayout doneButton;
    ImageView galleryButton, cameraButton, cropDoneBtn, cropRotateLeftBtn, cropRotateRightBtn, pickColorImage;
    RelativeLayout cropHolder;
    CropImageView cropImageView;
    View header;
    ImageView headerBackBtn;
    Typeface typeface;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * Absolute path of the saved background PNG, or empty when none exists yet. Written to
     * CUSTOM_IMAGE_LOCATION on Done.
     */
    String imagePath;
    /**
     * File the camera app is told to write into. It is also read back for EXIF orientation when
     * the camera result arrives.
     */
    String chosenImagePath;
    /**
     * Index 0 to 7 of the selected button theme. It is static, so it outlives this instance and is
     * shared with any other code reading it.
     */
    public static int currentTheme;
    /**
     * Static so the last cropped or loaded background stays reachable after the activity is gone.
     * It is null until one is loaded or cropped.
     */
    public static Bitmap croppedImage;
    /**
     * Working letter color as ARGB. Only persisted when Done runs SaveCustomization.
     */
    int color = Color.WHITE;

    ProgressDialog progressDialog;

    ColorFilter letterColorFilter;
    Drawable lettersDrawable;

    private static final int MODE_CAMERA = 0;
    private static final int MODE_GALLERY = 1;
    /**
     * Remembers whether gallery or camera was tapped, so the permission callback can resume that
     * action once access is granted.
     */
    private int MODE_SELECTED = MODE_CAMERA;

    /**
     * True when both storage permissions are held, or always below Android M. While false, camera
     * and gallery taps go through requestPermissions first.
     */
    private boolean appIsUsable;

    /**
     * Never assigned, so it keeps the default 0. Results are matched on that value.
     */
    private static int PERMISSION_REQUEST;
    private static String[] PERMISSION_LIST = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Asks for both storage permissions. When neither needs a rationale, the system dialog opens
     * directly. Otherwise an explanation dialog is shown first and its Ok button makes the same
     * request.
     */
    private void requestPermissions() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)
                ) {
            // The result arrives in onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(
                    this, PERMISSION_LIST, PERMISSION_REQUEST
            );
        } else {
            // The explanation dialog has no cancel handling. Dismissing it without Ok sends no
            // request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_have_to));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(CustomizeActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            });
            final AlertDialog d = builder.create();
            d.show();
        }
    }

    /**
     * Handles the answer to requestPermissions. Any denial marks the app unusable and may offer
     * the settings page. Otherwise the camera or gallery action that triggered the request is
     * started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Only a two-entry result is examined. An empty array, which is possible when the
            // request is interrupted, changes nothing.
            if (grantResults.length == 2
                    && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                appIsUsable = false;
                // No rationale for either permission after a denial means the system will not
                // prompt again. The dialog then offers the app's details settings page instead of
                // another request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])
                        ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_have_to));
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(settingsIntent);
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog d = builder.create();
                    d.show();
                }
            } else if (grantResults.length == 2
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Log.v("PERMISSION_TEST", "wams instantiate 1");
                appIsUsable = true;
                // The first branch takes any denial, so this branch is reached only when neither
                // entry is denied. MODE_SELECTED was set by the tap that asked for permission.
                switch (MODE_SELECTED) {
                    case MODE_CAMERA:
                        openCamera();
                        break;
                    default:
                        openGalery();
                        break;
                }
            }
        }
    }

    AdView Banner;
    RelativeLayout BannerLayout;

    /**
     * Restores the pending camera path, loads preferences and the saved theme, and decides
     * appIsUsable. It then builds all views before creating the banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        // The camera writes to the path chosen in openCamera. It is kept across a recreation
        // while the camera app is in front.
        if (savedInstanceState != null)
            chosenImagePath = savedInstanceState.getString("chosenImagePath");
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        // The saved string is parsed back to an int. With nothing stored the default "0" selects
        // the first theme.
        currentTheme = Integer.valueOf(sp.getString(PREF_KEYBOARD_LAYOUT, "0"));

        // Runtime permissions exist only from Android M, so older versions count as usable without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                appIsUsable = false;
            } else {
                appIsUsable = true;
            }
        } else {
            appIsUsable = true;
        }

        initializeViews();


        // The banner is created with this activity as its listener. It is attached to the layout
        // only when bannerLoaded reports it is ready.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);


    }

    /**
     * Saves chosenImagePath so onActivityResult can still find the camera file if the activity was
     * recreated meanwhile.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("chosenImagePath", chosenImagePath);
    }

    /**
     * Releases the banner and closes any progress dialog still open from SaveCustomization before
     * the window goes away.
     */
    @Override
    public void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Banner != null) {
            Banner.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Banner != null) {
            Banner.pause();
        }
    }

    /**
     * Binds every view, applies the font, sets listeners and the stored letter color, and hides
     * the crop panel. It then shows the saved theme and background. Both changeThemeButton and
     * getStoredImage need the views bound above.
     */
    private void initializeViews() {
        BannerLayout = (RelativeLayout) findViewById(R.id.BannerLayout);

        typeface = Typeface.createFromAsset(getAssets(), "arial.ttf");

        fontColorText = (TextView) findViewById(R.id.font_color_text);
        fontColorText.setTypeface(typeface);

        buttonShapeText = (TextView) findViewById(R.id.pick_button_text);
        buttonShapeText.setTypeface(typeface);

        backgroundText = (TextView) findViewById(R.id.select_background_text);
        backgroundText.setTypeface(typeface);

        btnDoneText = (TextView) findViewById(R.id.btn_done_text);
        btnDoneText.setTypeface(typeface);

        header = findViewById(R.id.header);
        headerBackBtn = (ImageView) header.findViewById(R.id.back_button);
        headerBackBtn.setOnClickListener(this);


        pickColorImage = (ImageView) findViewById(R.id.font_color_image);
        pickColorImage.setOnClickListener(this);

        // The stored color may be an empty string or malformed. parseColor then throws, and white
        // is used instead.
        try {
            color = Color.parseColor(sp.getString("COLOR_PICKER_COLOR", "#ffffff"));
        } catch (Exception e) {
            color = Color.WHITE;
        }

        lettersDrawable = getResources().getDrawable(R.drawable.letters_overlay);
        // SRC_ATOP keeps the overlay's alpha and replaces its visible pixels with the chosen
        // color. Transparent areas stay transparent.
        letterColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        lettersDrawable.setColorFilter(letterColorFilter);
        pickColorImage.setColorFilter(color);

        buttonTheme1 = (RelativeLayout) findViewById(R.id.pick_button_bg_1);
        buttonTheme2 = (RelativeLayout) findViewById(R.id.pick_button_bg_2);
        buttonTheme3 = (RelativeLayout) findViewById(R.id.pick_button_bg_3);
        buttonTheme4 = (RelativeLayout) findViewById(R.id.pick_button_bg_4);
        buttonTheme5 = (RelativeLayout) findViewById(R.id.pick_button_bg_5);
        buttonTheme6 = (RelativeLayout) findViewById(R.id.pick_button_bg_6);
        buttonTheme7 = (RelativeLayout) findViewById(R.id.pick_button_bg_7);
        buttonTheme8 = (RelativeLayout) findViewById(R.id.pick_button_bg_8);

        buttonTheme1.setOnClickListener(this);
        buttonTheme2.setOnClickListener(this);
        buttonTheme3.setOnClickListener(this);
        buttonTheme4.setOnClickListener(this);
        buttonTheme5.setOnClickListener(this);
        buttonTheme6.setOnClickListener(this);
        buttonTheme7.setOnClickListener(this);
        buttonTheme8.setOnClickListener(this);

        galleryButton = (ImageView) findViewById(R.id.select_background_gallery);
        galleryButton.setOnClickListener(this);

        cameraButton = (ImageView) findViewById(R.id.select_background_camera);
        cameraButton.setOnClickListener(this);

        keyboardBackground = (ImageView) findViewById(R.id.select_background_image);
        keyboardThemeOverlay = (ImageView) findViewById(R.id.theme_buttons_overlay);
        keyboardLettersOverlay = (ImageView) findViewById(R.id.font_color_overlay);
        keyboardLettersOverlay.setImageDrawable(lettersDrawable);

        doneButton = (RelativeLayout) findViewById(R.id.btn_done_customize);
        doneButton.setOnClickListener(this);

        cropHolder = (RelativeLayout) findViewById(R.id.crop_holder_layout);
        // The crop panel stays hidden until onActivityResult loads a photo into it.
        cropHolder.setVisibility(View.GONE);

        cropDoneBtn = (ImageView) findViewById(R.id.image_crop_done_btn);
        cropRotateLeftBtn = (ImageView) findViewById(R.id.rotate_left_btn);
        cropRotateRightBtn = (ImageView) findViewById(R.id.rotate_right_btn);

        cropDoneBtn.setOnClickListener(this);
        cropRotateLeftBtn.setOnClickListener(this);
        cropRotateRightBtn.setOnClickListener(this);

        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        // Fires after getCroppedImageAsync from the crop Done button. The crop becomes the preview
        // and is saved to disk right away, so it survives even without tapping Done.
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Always 720x485, whatever the crop's shape, so a crop with another aspect ratio
                // is stretched. For example, 600x600 becomes 720x485.
                croppedImage = Bitmap.createScaledBitmap(result.getBitmap(), 720, 485, false);
                keyboardBackground.setImageBitmap(croppedImage);
                setStoredImage();
            }
        });

        // Set before getStoredImage, which replaces it with the file path when a saved background
        // exists.
        imagePath = "";
        changeThemeButton(currentTheme);
        getStoredImage();
    }

    /**
     * Clears the highlight from all eight theme buttons, then marks the one for currentTheme and
     * shows that theme's overlay on the preview.
     */
    void changeThemeButton(int currentTheme) {
        // Fully transparent, so only the selected button below shows the highlight drawable.
        buttonTheme1.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme2.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme3.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme4.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme5.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme6.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme7.setBackgroundColor(Color.parseColor("#00000000"));
        buttonTheme8.setBackgroundColor(Color.parseColor("#00000000"));

        // Index 0 maps to buttonTheme1 and theme_overlay_1, and so on up to 7. setBackground needs
        // JELLY_BEAN. Older versions use setBackgroundResource with the same drawable.
        switch (currentTheme) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme1.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme1.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_1);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme2.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme2.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_2);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme3.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme3.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_3);
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme4.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme4.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_4);
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme5.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme5.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_5);
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme6.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme6.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_6);
                break;
            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme7.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme7.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_7);
                break;
            case 7:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTheme8.setBackground(getResources().getDrawable(R.drawable.btn_theme_selected));
                } else {
                    buttonTheme8.setBackgroundResource(R.drawable.btn_theme_selected);
                }
                keyboardThemeOverlay.setImageResource(R.drawable.theme_overlay_8);
                break;
            // An index outside 0 to 7 leaves every button unhighlighted and the overlay unchanged.
            default:
                break;
        }
    }


    /**
     * Loads the previously saved background PNG into the preview and croppedImage, and records its
     * path in imagePath. A missing file leaves imagePath empty.
     */
    private void getStoredImage() {
        // The file lookup runs only when GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION is
        // non-empty. Otherwise imagePath keeps the value set just before this call.
        if (!GlobalKeyboardSettings.CUSTOM_IMAGE_LOCATION.equalsIgnoreCase("")) {
            File directory = getFilesDir();
            // The folder sits under internal files and is named after the package. setStoredImage
            // builds the same path, so the two must stay in step.
            File cDir = new File(directory.getAbsolutePath() + File.separator + getPackageName());
            if (!cDir.exists()) {
                cDir.mkdirs();
            }
            File myPath = new File(cDir, "keyboard_background.png");

            // decodeFile returns null for an unreadable file. The preview is then cleared, but
            // imagePath still points at the file.
            if (myPath.exists()) {
                croppedImage = BitmapFactory.decodeFile(myPath.getAbsolutePath());
                keyboardBackground.setImageBitmap(croppedImage);
                imagePath = myPath.getAbsolutePath();
                Log.v("CROP_TEST", "file exists");
            } else {
                imagePath = "";
                Log.v("CROP_TEST", "file doesn't exist");
            }
        }
    }

    /**
     * Writes croppedImage as a full-quality PNG to the fixed keyboard_background.png, replacing
     * any earlier one. It then points imagePath at the file. With no image nothing is written and
     * imagePath is unchanged.
     */
    private void setStoredImage() {
        if (croppedImage != null) {
            File directory = getFilesDir();
            File cDir = new File(directory.getAbsolutePath() + File.separator + getPackageName());
            if (!cDir.exists()) {
                cDir.mkdirs();
            }
            File myPath = new File(cDir, "keyboard_background.png");
            // Any write failure is logged and swallowed. imagePath then keeps its previous value
            // because it is set only after a successful close.
            try {
                FileOutputStream fos = new FileOutputStream(myPath);
                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                imagePath = myPath.getAbsolutePath();
                Log.v("SET_BACKGROUND_TEST", "location saved in editor!");

                // Asks the media scanner to index the new file. The completion callback does
                // nothing.
                MediaScannerConnection.scanFile(this, new String[]{myPath.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                Log.e("CROP_TEST", e.toString());
            }
        }
    }

    /**
     * Opens the color picker seeded with the current color. The flag is passed to AmbilWarnaDialog
     * unchanged, and onClick passes false.
     */
    void openDialog(boolean isChecked) {

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, isChecked, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Only Ok updates the color field. Cancel leaves it as it was.
                CustomizeActivity.this.color = color;
                displayColor();
            }
        });

        dialog.show();
    }

    /**
     * Pushes the current color to the picker icon and the letter overlay. Called after each pick;
     * nothing is saved here.
     */
    void displayColor() {
        Log.v("COLOR_TEST", "color: " + String.format("#%06X", color));
        pickColorImage.setColorFilter(color);
        // A new filter is built each time and set on the shared drawable. Re-setting the drawable
        // on the view then shows the new tint.
        letterColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        lettersDrawable.setColorFilter(letterColorFilter);
        keyboardLettersOverlay.setImageDrawable(lettersDrawable);
    }

    /**
     * Tries the MediaStore pick action first. If no app handles it, it falls back to a GET_CONTENT
     * chooser. Both are answered with request code MODE_GALLERY.
     */
    void openGalery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, MODE_GALLERY);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), MODE_GALLERY);
            } catch (Exception e1) {
                // Reached only when neither the pick action nor the chooser can be started.
                Toast.makeText(getApplicationContext(), "An error has occured. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the camera app a target file to write into and remembers its path for
     * onActivityResult. Without a camera feature only a toast is shown.
     */
    void openCamera() {
        if (hasCamera()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo;
            try {
                photo = createImageFile();
                // Must be stored before starting the camera. The result intent is not read for the
                // image, so this path is the only way back to the photo.
                chosenImagePath = photo.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                                FileProvider.getUriForFile(this,
                                        getString(R.string.app_id_string),
                                        photo) : Uri.fromFile(photo));
                startActivityForResult(cameraIntent, MODE_CAMERA);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(), "You have no camera on your device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports the FEATURE_CAMERA flag from the package manager.
     */
    public boolean hasCamera() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns the same photo_keyboard_image.jpg in the public Pictures folder, so each
     * capture overwrites the last one. Nothing in the method throws, despite the declared
     * IOException.
     */
    private File createImageFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        File image = new File(storageDir, "photo_keyboard_image" + ".jpg");
        return image;
    }

    /**
     * Single dispatcher for all buttons. Theme taps only update currentTheme and the preview. Done
     * persists everything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pick_button_bg_1:
                currentTheme = 0;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_2:
                currentTheme = 1;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_3:
                currentTheme = 2;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_4:
                currentTheme = 3;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_5:
                currentTheme = 4;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_6:
                currentTheme = 5;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_7:
                currentTheme = 6;
                changeThemeButton(currentTheme);
                break;
            case R.id.pick_button_bg_8:
                currentTheme = 7;
                changeThemeButton(currentTheme);
                break;
            case R.id.select_background_gallery:
                // Without permission the gallery tap is remembered in MODE_SELECTED and the
                // request is made. onRequestPermissionsResult opens the gallery if access is
                // granted.
                if (appIsUsable) {
                    openGalery();
                } else {
                    MODE_SELECTED = MODE_GALLERY;
                    requestPermissions();
                }

                break;
            case R.id.select_background_camera:
                if (appIsUsable) {
                    openCamera();
                } else {
                    MODE_SELECTED = MODE_CAMERA;
                    requestPermissions();
                }
                break;
            case R.id.font_color_image:
                openDialog(false);
                break;
            case R.id.btn_done_customize:
                // Saving runs on an AsyncTask behind a progress dialog, and the task finishes the
                // activity when done.
                new SaveCustomization().execute();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.image_crop_done_btn:
                // Cropping completes asynchronously in the listener set in initializeViews. The
                // panel is hidden immediately, before that result arrives.
                cropImageView.getCroppedImageAsync();
                cropHolder.setVisibility(View.GONE);
                break;
            case R.id.rotate_left_btn:
                // Rotates the image inside the crop view by a quarter turn. The crop itself is
                // taken later, on crop Done.
                cropImageView.rotateImage(-90);
                break;
            case R.id.rotate_right_btn:
                cropImageView.rotateImage(90);
                break;
        }
    }

    /**
     * Request code MODE_CAMERA comes from openCamera, and MODE_GALLERY from openGalery.
     * Cancelled or failed picks return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case MODE_CAMERA: {
                // The camera wrote to chosenImagePath, so a scan broadcast for that file adds it
                // to the gallery. The photo is then decoded from the same file.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(chosenImagePath);
                Log.v("CROP_TEST", "chosenImagePath = " + chosenImagePath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                try {
                    // Both sides are limited to 720 during sampling, so a large photo loads at a
                    // fraction of its size before cropping. A null or unreadable file throws and
                    // shows the toast.
                    Bitmap tempBitmap = decodeSampledBitmapFromResource(contentUri, 720, 720, MODE_CAMERA);
                    Log.v("BITMAP_DECODE_TEST", tempBitmap.getWidth() + "x" + tempBitmap.getHeight());
                    cropHolder.setVisibility(View.VISIBLE);
                    cropImageView.setImageBitmap(tempBitmap);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_LONG).show();
                }

                break;
            }
            case MODE_GALLERY:
                try {
                    // The gallery result carries the image URI in data. A null URI or decode
                    // failure lands in the catch and shows the same toast.
                    Bitmap tempBitmap = decodeSampledBitmapFromResource(data.getData(), 720, 720, MODE_GALLERY);
                    cropHolder.setVisibility(View.VISIBLE);
                    cropImageView.setImageBitmap(tempBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * Looks up the DATA column for a content URI so EXIF can be read from a real file path. It
     * returns null when the query finds no row.
     */
    public String getPath(Uri uri) {
        String path;
        // look the file path up in the media store
        String[] projection = {MediaStore.Images.Media.DATA};
        // A null cursor is allowed in try-with-resources. moveToFirst on it throws, and the catch
        // then uses the URI's own path.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            path = cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    : null;
        } catch (Exception e) {
            // fall back to the uri's own path
            path = uri.getPath();
        }
        // The result may be null or a path that does not exist. decodeSampledBitmapFromResource
        // tolerates both, because its EXIF step swallows errors.
        return path;
    }

    /**
     * fromWhere MODE_GALLERY means a gallery URI, whose file path is looked up through getPath.
     * Any other value uses chosenImagePath, set by openCamera. That path is used only to read EXIF
     * orientation. The pixels themselves always come from the content resolver.
     */
    public Bitmap decodeSampledBitmapFromResource(
            Uri res, int reqWidth, int reqHeight, int fromWhere)
            throws IOException {

        String resPath;
        if (fromWhere == MODE_GALLERY) {
            resPath = getPath(res);
        } else {
            resPath = chosenImagePath;
        }
        // Stays 0 unless EXIF reports a 90, 180 or 270 degree orientation. Mirrored and other
        // orientation values are left unrotated.
        int rotate = 0;

        // Any failure here, such as a null path or a file with no EXIF, is ignored and the image
        // is decoded unrotated.
        try {
            ExifInterface exif = new ExifInterface(resPath);
            Log.v("ROTATION_TEST", "res.getPath() = " + res.getPath());
            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer
                    .parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotate = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotate = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotate = 270;

        } catch (Exception e) {
        }
        // The pixels are read from the URI, not from resPath. That way gallery content without a
        // file path can still be decoded.
        InputStream is = getContentResolver().openInputStream(res);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The whole stream is buffered once, so the same bytes serve both the bounds pass and the
        // real decode. A stream cannot be rewound between them.
        byte[] b = convertInputStreamToByteArray(is);
        is.close();
        // With inJustDecodeBounds only outWidth and outHeight are filled in. No pixel memory is
        // allocated.
        BitmapFactory.decodeByteArray(b, 0, b.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bt;

        Log.v("ROTATION_TEST", "rotation angle = " + rotate);
        bt = BitmapFactory.decodeByteArray(b, 0, b.length, options);
        // Rotation is applied after sampling, so the turn is done on the smaller bitmap. A
        // 1000x750 photo tagged 90 degrees becomes 750x1000.
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotate);
            bt = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), m, true);
        }
        return bt;
    }

    /**
     * Picks the largest power-of-two sample factor that keeps both halved sides above the
     * requested size. For 4000x3000 against 720x720 the halves are 2000x1500. Factor 2 gives
     * 1000x750, still above 720, so it doubles to 4. Then 500 is not above 720, so 4 is returned
     * and the decode is 1000x750.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.v("CROP_TEST", width + "x" + height);
        int inSampleSize = 1;

        // An image already within bounds on both sides keeps factor 1. The check fires if either
        // side is too large.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.v("CROP_TEST", "inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    //convert InputStream to ByteArray
    public static byte[] convertInputStreamToByteArray(InputStream inputStream) {

        // Reads the stream to the end in 1 KB chunks and closes it. On an IOException it returns
        // null, and the caller's decode then fails and is caught there.
        byte[] bytes = null;

        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int read = 0;

            while ((read = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            bos.flush();
            bos.close();
            inputStream.close();

            bytes = bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }


        return bytes;
    }


    /**
     * Called when the ad request settles. Only a ready banner replaces the layout's contents and
     * becomes visible; a failure leaves the layout unchanged.
     */
    @Override
    public void bannerLoaded(boolean isBannerReady) {
        if (isBannerReady) {
            if (Banner != null && BannerLayout != null) {
                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }

    }




    /**
     * Persists all choices off the main thread. Its results go to the activity's fields and the
     * shared editor, not to a return value.
     */
    private class SaveCustomization extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Runs on the main thread before the background work. The dialog cannot be cancelled, so
         * the user waits for the save to finish.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CustomizeActivity.this);
            progressDialog.setMessage("Almost done.");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Closes the dialog and reports RESULT_OK to the caller before closing the screen. The
         * Integer argument is always the null returned from doInBackground.
         */
        @Override
        protected void onPostExecute(Integer aVoid) {
            super.onPostExecute(aVoid);

            System.gc();

            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    progressDialog = null;
                }
            } catch (Exception e) {
            }

            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.v("PROGRESS_TEST", "progress: " + values);
        }

        /**
         * Saves the cropped image, then writes the keys in two rounds. CUSTOM_IMAGE_LOCATION and
         * COLOR_PICKER_COLOR are first blanked and applied, then set to their real values with the
         * theme and applied again.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs before the path is written, so imagePath holds the freshly saved file when a
            // crop exists. Otherwise it keeps the value from getStoredImage, possibly empty.
            setStoredImage();
            editor.putString("CUSTOM_IMAGE_LOCATION", "");
            editor.putString("COLOR_PICKER_COLOR", "");
            SharedPreferencesCompat.apply(editor);
            Log.v("IMAGE_TEST", imagePath);
            editor.putString("CUSTOM_IMAGE_LOCATION", imagePath);
            editor.putString(PREF_KEYBOARD_LAYOUT, String.valueOf(currentTheme));
            // %06X on a full ARGB int keeps the alpha byte. Opaque white, -1, becomes "#FFFFFFFF",
            // which Color.parseColor in initializeViews reads back as #AARRGGBB.
            editor.putString("COLOR_PICKER_COLOR", String.format("#%06X", color));
            SharedPreferencesCompat.apply(editor);

            return null;
        }
    }
}
