/*
 * Sets up the start screen of a keyboard app. It shows a loading overlay, then offers only the
 * next setup step the keyboard still needs, and shows interstitial and native install ads through
 * the ThaliaAdManager singleton. onCreate builds the views, reads the system's enabled and default
 * input methods, and starts the overlay countdown and native ad load. Later, onResume, window
 * focus changes and the picker state machine re-read the keyboard state so the visible steps
 * follow the system settings. Ad callbacks arrive through interstitialClosed and nativeLoaded,
 * which hide the overlay, finish the activity or insert the ad view.
 */
package com.garbelio.photo.kb.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.SharedPreferencesCompat;
import com.garbelio.photo.kb.helpers.CountDownTimer;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;
import com.garbelio.photo.kb.services.MyIntentService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class Main extends Activity implements View.OnClickListener,
		ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.NativeListenerInterface {
	RelativeLayout enableKB;
	RelativeLayout defaultKB;
	RelativeLayout settingsKB;
	RelativeLayout infoKB;
	RelativeLayout moreKB;

	TextView enableKBtext;
	TextView defaultKBtext;
	TextView settingsKBtext;
	TextView instructionsText;
	TextView moreKbText;

	/**
	 * Set only by checkIfEnabledAndDefaultKB: whether any enabled input method belongs to this
	 * package, and whether the default input method does.
	 */
	private boolean isEnabledKB;
	private boolean isDefaultKB;

	/**
	 * States of the input method picker flow: NONE when idle, PICKING once the picker is
	 * requested, CHOSEN after the first focus change that follows it.
	 */
	private static final int NONE = 0;
	private static final int PICKING = 1;
	private static final int CHOSEN = 2;

	private static final int DIALOG_INTRO = 0;
	private static final int DIALOG_INFO = 1;

	/**
	 * Static so it survives the trip to the system settings screen; onResume clears it and shows
	 * one Back interstitial per enable click.
	 */
	public static boolean EnableKeyboardRequest = false;

	RelativeLayout emptyView;
	Typeface tf;

	private int mState;

	CountDownTimer mCountDownTimer;
	boolean showAppStart = true;
	RelativeLayout loadingHolder;

	// flag to check pause/resume
	boolean resumeCounter = false;
	boolean inFocus = true;

	RelativeLayout BannerLayout;

	NativeAd nativeAd;

	RelativeLayout nativeAdHolder;

	NativeAppInstallAd mNativeAppInstallAd = null;

	AVLoadingIndicatorView avi;

    ImageLoader imageLoader;

	private void initLoading() {
		avi = (AVLoadingIndicatorView) findViewById(R.id.avi);
		avi.show();

		loadingHolder = (RelativeLayout) findViewById(R.id.loading_holder);

		// The overlay countdown is built with 5000 and 1000 and only logs on each tick. On finish
		// the overlay fades out at once if no start interstitial is shown; otherwise it stays
		// until interstitialClosed hides it.
		mCountDownTimer = new CountDownTimer(5000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				Log.e("Counter", "Value: " + millisUntilFinished);
			}

			@Override
			public void onFinish() {
				if (!ThaliaAdManager.getInstance().showStartInterstitial(Main.this)) {
					avi.hide();
					loadingHolder.animate().alpha(0)
							.setDuration(500)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(
										Animator animation) {
									super.onAnimationEnd(animation);
									// GONE is set after the 500 ms fade so the fully transparent
									// overlay no longer takes layout space or blocks touches.
									loadingHolder
											.setVisibility(View.GONE);
								}

							});
				}
				Log.e("TICK", "FINISH");
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		inFocus = false;
		if (mCountDownTimer != null) {
			// The countdown is paused with the activity, and the flag tells onResume there is a
			// paused countdown to resume.
			mCountDownTimer.pause();
			resumeCounter = true;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Writes popup_on as false on each creation of this screen.
		editor.putBoolean("popup_on", false);
		SharedPreferencesCompat.apply(editor);

		initLoading();

		nativeAdHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);
		nativeAdHolder.setVisibility(View.GONE);

		// initializeViews must run before checkIfEnabledAndDefaultKB, because
		// enableOrDisableOptions changes the step layouts found there and would get null fields
		// otherwise.
		initializeViews();
		initializeVariables();
		checkIfEnabledAndDefaultKB();

		mState = NONE;

		// Registers this activity with the ad manager both as context and as the listener object,
		// before any ad is loaded.
		ThaliaAdManager.getInstance().setContext(this, this);
		ThaliaAdManager.getInstance().setLogOnOf(true);

		ThaliaAdManager.getInstance().loadNativeAd(this);

		TextView privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
		privacyPolicyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, PrivacyPolicyActivity.class));
			}
		});

		initImageLoader();
	}

	private void initImageLoader() {
		// Images are cached on disc and stretched to the exact target size. RGB_565 stores 2 bytes
		// per pixel instead of 4 for ARGB_8888, and the weak memory cache lets the garbage
		// collector reclaim cached bitmaps.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new WeakMemoryCache())
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	private void initializeViews() {
		tf = Typeface.createFromAsset(getAssets(), "arial.ttf");

		BannerLayout = (RelativeLayout) findViewById(R.id.adsdkContent);

		nativeAdHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);

		nativeAdHolder.setVisibility(View.GONE);

		emptyView = (RelativeLayout) findViewById(R.id.empty);
		emptyView.setVisibility(View.VISIBLE);

		enableKB = (RelativeLayout) findViewById(R.id.enable_kb_layout);
		enableKB.setOnClickListener(this);
		defaultKB = (RelativeLayout) findViewById(R.id.default_kb_layout);
		defaultKB.setOnClickListener(this);
		settingsKB = (RelativeLayout) findViewById(R.id.customize_kb_layout);
		settingsKB.setOnClickListener(this);
		infoKB = (RelativeLayout) findViewById(R.id.instructions_layout);
		infoKB.setOnClickListener(this);

		enableKBtext = (TextView) findViewById(R.id.enable_kb_text);
		enableKBtext.setTypeface(tf);

		defaultKBtext = (TextView) findViewById(R.id.default_kb_text);
		defaultKBtext.setTypeface(tf);

		settingsKBtext = (TextView) findViewById(R.id.customize_kb_text);
		settingsKBtext.setTypeface(tf);

		moreKbText = (TextView) findViewById(R.id.more_keyboards_text);
		moreKbText.setTypeface(tf);

		instructionsText = (TextView) findViewById(R.id.instructions_text);
		instructionsText.setTypeface(tf);

		moreKB = (RelativeLayout) findViewById(R.id.more_keyboards);
		moreKB.setOnClickListener(this);

	}

	private void initializeVariables() {
		isEnabledKB = false;
		isDefaultKB = false;
	}

	/**
	 * Builds a dialog without a title over a transparent window background, so only the layout's
	 * own drawing shows. DIALOG_INTRO fills in the notification warning, DIALOG_INFO the tutorial,
	 * and any other type leaves the layout's texts unchanged.
	 */
	private void showAlertDialog(int type) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_layout);

		TextView captionText = (TextView) dialog
				.findViewById(R.id.dialog_text_caption);
		captionText.setTypeface(tf);
		TextView infoText = (TextView) dialog.findViewById(R.id.dialog_text);
		infoText.setTypeface(tf);

		if (type == DIALOG_INTRO) {
			captionText.setText(getString(R.string.notification_caption));
			infoText.setText(getString(R.string.english_ime_name)
					+ getString(R.string.notification_warning));
		} else if (type == DIALOG_INFO) {
			captionText.setText(getString(R.string.tutorial_caption));
			// The tutorial text is joined from three parts, with the keyboard's name inserted
			// between them twice.
			infoText.setText(getString(R.string.tutorial_text_1)
					+ getString(R.string.english_ime_name)
					+ getString(R.string.tutorial_text_2)
					+ getString(R.string.english_ime_name)
					+ getString(R.string.tutorial_text_3));
		}

		Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button);
		dialogButton.setTypeface(tf);
		dialogButton.setBackgroundResource(R.drawable.btn_empty);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Shows one step at a time. For example, enabled=false shows enable; enabled=true with
	 * default=false shows default; both true shows settings. The instructions and more keyboards
	 * rows are never hidden here.
	 */
	private void enableOrDisableOptions() {
		if (isEnabledKB) {
			enableKB.setVisibility(View.GONE);
			if (isDefaultKB) {
				defaultKB.setVisibility(View.GONE);
				settingsKB.setVisibility(View.VISIBLE);
			} else {
				defaultKB.setVisibility(View.VISIBLE);
				settingsKB.setVisibility(View.GONE);
			}
		} else {
			enableKB.setVisibility(View.VISIBLE);
			defaultKB.setVisibility(View.GONE);
			settingsKB.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enable_kb_layout:
			// Opens the system input method settings and starts MyIntentService. On return,
			// onResume re-reads the keyboard state and, because of this flag, shows the Back
			// interstitial.
			EnableKeyboardRequest = true;
			Intent myServiceIntent = new Intent(this, MyIntentService.class);
			startService(myServiceIntent);

			startActivityForResult(new Intent(
					Settings.ACTION_INPUT_METHOD_SETTINGS), 2000);
			break;
		case R.id.default_kb_layout:
			InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imeManager != null) {
				imeManager.showInputMethodPicker();

				// The picker is open at this point, so the check just below still sees the old
				// default. onWindowFocusChanged runs the check again after the choice.
				mState = PICKING;
			} else {
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_LONG).show();
			}
			checkIfEnabledAndDefaultKB();

			break;
		case R.id.customize_kb_layout:
			Intent i = new Intent(this, MainSettingsActivity.class);
			startActivity(i);
			break;
		case R.id.instructions_layout:
			// Show tutorial
			showAlertDialog(DIALOG_INFO);
			break;
		case R.id.more_keyboards:
			Intent y = new Intent(this, MoreKeyboards.class);
			startActivity(y);
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The picker's focus changes are counted: the first one after PICKING is skipped, and the
		// second re-reads the keyboard state and returns to NONE.
		if (mState == PICKING) {
			mState = CHOSEN;
		} else if (mState == CHOSEN) {
			checkIfEnabledAndDefaultKB();
			mState = NONE;
		}
	}

	private void checkIfEnabledAndDefaultKB() {
		InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Both flags are reset before the loop, so a keyboard that was removed clears them. The
		// default flag is only set when the system default input method is also in the enabled
		// list and comes from this package. For example, with [other IME (default), this IME] the
		// result is enabled=true and default=false. A null default setting never matches.
		List<InputMethodInfo> keyboardList = imeManager
				.getEnabledInputMethodList();
		isEnabledKB = false;
		isDefaultKB = false;
		for (InputMethodInfo ime : keyboardList) {
			if (ime.getPackageName().equals(this.getPackageName())) {
				isEnabledKB = true;
			}
			if (ime.getId().equals(
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.DEFAULT_INPUT_METHOD))) {
				if (ime.getPackageName().equals(this.getPackageName())) {
					isDefaultKB = true;
				} else
					isDefaultKB = false;
			}
		}
		enableOrDisableOptions();
	}

	@Override
	public void onBackPressed() {
        // When an exit interstitial is shown, finishing waits for interstitialClosed with the Exit
        // type.
        if (!ThaliaAdManager.getInstance().showExitInterstitial(getResources().getInteger(R.integer.Exit), this))
            finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		inFocus = true;

		if (mCountDownTimer != null && resumeCounter)
			mCountDownTimer.resume();

		// Re-read on every resume, because the user may have enabled or switched keyboards in
		// system screens while away.
		checkIfEnabledAndDefaultKB();

		if (EnableKeyboardRequest) {
			EnableKeyboardRequest = false;

            ThaliaAdManager.getInstance().showInterstitial(
                    getResources().getInteger(R.integer.Back), this);
        }
	}

	@Override
	public void onDestroy() {
		// Clears the static rateShown on MainSettingsActivity and stores FIRST_TIME_SP as false,
		// so both hold for the next launch.
		MainSettingsActivity.rateShown = false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("FIRST_TIME_SP", false);
		SharedPreferencesCompat.apply(editor);

		// The native ad held for the layout is destroyed along with the activity.
		if (mNativeAppInstallAd != null) {
			mNativeAppInstallAd.destroy();
		}

		Log.v("TEST_TEST_TEST", "ON DESTROY");
		super.onDestroy();
	}

	@Override
	public void interstitialClosed(int type) {
		// The Exit type closes the app; any other type, such as the start or Back interstitial,
		// only removes the loading overlay.
		if (type == getResources().getInteger(R.integer.Exit)) {
			finish();
		} else {
			avi.hide();
			loadingHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void nativeLoaded(NativeAppInstallAd nativeAd) {

		// The previous native ad is destroyed before its reference is replaced, so only one is
		// held at a time.
		if (mNativeAppInstallAd != null) {
			mNativeAppInstallAd.destroy();
		}

		NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
				.inflate(R.layout.native_ad_app_install, null);

		mNativeAppInstallAd = nativeAd;

		Log.e("Native", "ID: " + mNativeAppInstallAd.toString());

		populateNativeAppInstallAdView(mNativeAppInstallAd, adView);

		if (nativeAdHolder != null) {
			// Removing old views first keeps exactly one ad view in the holder when several ads
			// load.
			nativeAdHolder.removeAllViews();
			nativeAdHolder.addView(adView);
			nativeAdHolder.setVisibility(View.VISIBLE);
			Log.e("NATIVE", "ADDED!");
		}
	}

	private void populateNativeAppInstallAdView(NativeAppInstallAd nativeAd,
			NativeAppInstallAdView adView) {
		// Video ads use the MediaView and hide the image view. Other ads hide the MediaView and
		// show the drawable of the first image returned by getImages().
		VideoController vc = nativeAd.getVideoController();
		vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

			@Override
			public void onVideoEnd() {
				super.onVideoEnd();
			}
		});

		MediaView mediaView = (MediaView) adView
				.findViewById(R.id.mediaView);
		ImageView mainImageView = (ImageView) adView
				.findViewById(R.id.imgMainImage);

		if (vc.hasVideoContent()) {
			adView.setMediaView(mediaView);
			mainImageView.setVisibility(View.GONE);
		} else {
			adView.setImageView(mainImageView);
			mediaView.setVisibility(View.GONE);

			mainImageView.setImageDrawable(nativeAd.getImages().get(0)
					.getDrawable());

		}

		// Methods in the NativeAppInstallAdView class are used to report the
		// asset views to the Google Mobile Ads SDK.
		
		adView.setHeadlineView(adView
				.findViewById(R.id.txtTittle));
		adView.setBodyView(adView
				.findViewById(R.id.txtBody));
		adView.setCallToActionView(adView
				.findViewById(R.id.btnCTA));

		((TextView) adView.getHeadlineView()).setText(nativeAd
				.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAd
				.getBody());
		((Button) adView.getCallToActionView()).setText(nativeAd
				.getCallToAction());

		// Finally assign the native ad to the NativeAppInstallAdView.
		adView.setNativeAd(nativeAd);
	}

}
