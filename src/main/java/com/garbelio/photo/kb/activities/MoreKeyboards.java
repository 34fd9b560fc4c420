/*
 * Lists other keyboards from a promotion feed, loaded by a background task whose results fill a
 * featured-app card and a list of apps. The AsyncTask parses the feed off the main thread, keeps
 * any error text in errorMessage and returns 1 or -1. onPostExecute then builds the views, and a
 * tap on the card button or a list row opens a market link. A failed parse shows the empty-list
 * text instead. Leaving goes through the ad manager's interstitial, and the banner is added once
 * it reports a load.
 */
package com.garbelio.photo.kb.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.helpers.ThaliaAdManager;
import com.garbelio.photo.kb.promotion.LatestAppListAdapter;
import com.garbelio.photo.kb.promotion.LatestAppsParser;

import java.io.IOException;
import java.net.MalformedURLException;

public class MoreKeyboards extends Activity implements ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    ListView keyboarListView;
    View header;
    ImageView backButton;

    LatestAppsParser appParser;
    LatestAppListAdapter appAdapter;
    TextView emtyListView;

    RelativeLayout oneAppLayout;
    TextView oneAppTitle;
    View oneAppView;
    ImageView onePromoGraphicImage;
    LinearLayout oneButton;
    DisplayImageOptions options;

    /**
     * Set by doInBackground, or by onPostExecute when a step throws, and logged on failure. It
     * stays empty on success.
     */
    String errorMessage = "";

    AdView Banner;
    RelativeLayout BannerLayout;
    DownloadCrossPromotionApps download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_keyboards);
        BannerLayout = (RelativeLayout) this.findViewById(R.id.BannerLayout);
        keyboarListView = (ListView) findViewById(R.id.keyboard_list_view);
        emtyListView = (TextView) findViewById(R.id.emptyListText);
        emtyListView.setTypeface(Typeface.createFromAsset(getAssets(), "arial.ttf"));
        header = findViewById(R.id.header);
        backButton = (ImageView) header.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), MoreKeyboards.this)) {
                    finish();
                }
            }
        });

        // The featured-app card stays hidden until onPostExecute finds one and sets it up without
        // an exception.
        oneAppLayout = (RelativeLayout) findViewById(R.id.promo_app);
        oneAppLayout.setVisibility(View.GONE);
        oneAppView = findViewById(R.id.one_app_promo_layer);
        onePromoGraphicImage = (ImageView) oneAppView.findViewById(R.id.one_app_promo_feature);
        oneAppTitle = (TextView) oneAppView.findViewById(R.id.one_app_title);
        oneButton = (LinearLayout) oneAppView.findViewById(R.id.one_app_button);


        // The banner only goes on screen once bannerLoaded(true) arrives, since this activity is
        // passed as the listener.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);

        // Loads in the background, with a non-cancelable progress dialog shown from onPreExecute
        // until onPostExecute runs, or until onDestroy cancels the load and closes the dialog.
        download = new DownloadCrossPromotionApps();
        download.execute();
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        // cancel(true) keeps onPostExecute from running, so the progress dialog it would close is
        // dismissed here. After a finished load the dialog is already null and this step is
        // skipped.
        download.cancel(true);
        if (download.dialog != null) {
            download.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), MoreKeyboards.this)) {
            finish();
        }
    }

    /**
     * Started with no arguments. The Integer result is 1 on a successful parse and -1 when
     * parseXML throws.
     */
    class DownloadCrossPromotionApps extends AsyncTask<Integer, Integer, Integer> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets to the list view at the start of each load. Only a failed parse or a failure
            // wiring the list brings the empty-list text back.
            emtyListView.setVisibility(View.GONE);
            keyboarListView.setVisibility(View.VISIBLE);
            dialog = new ProgressDialog(MoreKeyboards.this, 0);
            dialog.setMessage("Loading keyboard list...");
            // Not cancelable, so the user waits for the load; only onPostExecute or onDestroy
            // close it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // A new parser for each run, stored in the activity field that onPostExecute and the
            // click handlers read.
            appParser = new LatestAppsParser(getApplicationContext(), 0);

            try {
                Log.v("XML_TEST", "usao u try parse u klasi");
                appParser.parseXML(getApplicationContext());
            } catch (Exception e) {
                // Prefers the exception's message. When it has none, a type name takes its place,
                // so an IOException with a null message records IOException.
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                } else {
                    if (e instanceof NullPointerException) {
                        errorMessage = "NullPointerException";
                    } else if (e instanceof IOException) {
                        errorMessage = "IOException";
                    } else if (e instanceof MalformedURLException) {
                        errorMessage = "MalformedURLException";
                    } else {
                        errorMessage = "Exception";
                    }
                }
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                // The featured card needs the parser flag to equal exactly 1.
                if (appParser != null && appParser.oneAppExists == 1) {
                    try {
                        // Sets up the image loader with a 1 MiB in-memory LRU cache (1 * 1024 *
                        // 1024 bytes) and hash-code file names for the disc cache. The graphic
                        // then loads with the loading drawable shown while loading, for an empty
                        // URI and on failure.
                        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MoreKeyboards.this)
                                .memoryCache(new LruMemoryCache(1 * 1024 * 1024)).discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
                        ImageLoader.getInstance().init(config);
                        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading).showImageForEmptyUri(R.drawable.loading).showImageOnFail(R.drawable.loading).cacheInMemory(true).build();
                        ImageLoader.getInstance().displayImage(appParser.onePromoGraphic, onePromoGraphicImage, options);
                        oneAppTitle.setText(appParser.oneTitle);
                        oneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
                                // The link is read at tap time, from whatever appParser holds
                                // then.
                                gotoMarket.setData(Uri.parse(appParser.oneMarketLink));
                                try {
                                    startActivity(gotoMarket);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        oneAppLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        oneAppLayout.setVisibility(View.GONE);
                    }
                } else {
                    oneAppLayout.setVisibility(View.GONE);
                }

                // With a null titles list nothing is wired and only a log line is written; the
                // list view stays visible from onPreExecute.
                if (appParser != null && appParser.appTitles != null) {
                    try {
                        appAdapter = new LatestAppListAdapter(getApplicationContext(), appParser.appTitles, appParser.appIconLinks, appParser.appMarketLinks);
                        keyboarListView.setAdapter(appAdapter);
                        // Row taps are wired only when the icon list is non-empty, so an empty
                        // feed leaves the list with no click handler.
                        if (keyboarListView != null && appParser != null && appParser.appMarketLinks != null && appParser.appTitles != null && appParser.appIconLinks.size() > 0) {
                            keyboarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Rows whose market link is null do nothing on tap.
                                    if (appParser.appMarketLinks.get(position) != null) {
                                        Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
                                        gotoMarket.setData(Uri.parse(appParser.appMarketLinks.get(position)));
                                        try {
                                            startActivity(gotoMarket);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            errorMessage = e.getMessage();
                        } else {
                            if (e instanceof NullPointerException) {
                                errorMessage = "NullPointerException";
                            } else if (e instanceof IOException) {
                                errorMessage = "IOException";
                            } else if (e instanceof MalformedURLException) {
                                errorMessage = "MalformedURLException";
                            } else {
                                errorMessage = "Exception";
                            }
                        }
                        // Any failure while wiring the list swaps it for the empty-list text.
                        emtyListView.setVisibility(View.VISIBLE);
                        keyboarListView.setVisibility(View.GONE);
                        Log.e("XML_TEST", errorMessage);
                    }
                } else {
                    Log.e("XML_TEST", "Titles list null");
                }
            } else {
                emtyListView.setVisibility(View.VISIBLE);
                keyboarListView.setVisibility(View.GONE);
                Log.e("XML_TEST", "res je -1");
                Log.e("XML_TEST", errorMessage);
            }
            // Nulls the dialog after dismissing it, so the check in onDestroy skips it.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }
    }

    @Override
    public void bannerLoaded(boolean loaded) {
        if (loaded && Banner != null) {
            // Clears the layout before adding, so a second load does not add an AdView that
            // already has a parent.
            if (BannerLayout != null) {
                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void interstitialClosed(int ad_id) {
        // Only the Back interstitial finishes the activity.
        if (ad_id == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }
}
