/*
 * Builds the home screen, which lists photo frame packages in two sections and shows one native
 * ad. onCreate reads the frame type preference and the category id from the intent, makes sure the
 * picture folder exists and starts the fetch. It then sets up a one-row horizontal list for
 * trending items and a three-column grid for the rest. When online, a blocking progress dialog is
 * shown while a Volley POST fetches the package list. A success response is split into the two
 * static lists, and setupAdapters then shows the filled sections and asks for an ad. A tap on
 * either list stores the chosen package in AppConstants and opens ChoosePhotoFramesActivity.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.data.ConnectivityChecker;
import app.data.AppUtils;
import app.data.FrameItem;
import app.data.StringHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreenActivity extends Activity implements FamousFrameAdapter.OnFamousFrameClickListener, RectFrameAdapter.RectFrameClickListener {

    /**
     * Static, so these lists belong to the class rather than to one instance; onCreate replaces
     * both with new empty lists before the fetch starts, and the response appends trending items
     * to famousFrameTypes and all others to frameTypes.
     */
    private static ArrayList<FrameItem> frameTypes;
    private static ArrayList<FrameItem> famousFrameTypes;
    private RecyclerView frameTypeView;
    private RecyclerView famousView;
    private RecyclerView.Adapter frameTypeAdapter;
    private RecyclerView.Adapter famousAdapter;

    /**
     * Cell sizes in pixels, computed in onCreate from AppConstants.screenWidth and aspectRatio and
     * passed to the adapters; the famous pair sizes the horizontal row and the frameType pair
     * sizes the grid.
     */
    int famousWidth;
    int famousHeight;
    int frameTypeWidth;
    int frameTypeHeight;
    RequestQueue requestQueue;
    ProgressDialog pDialog;
    /**
     * Taken from the launching intent's applist_category_id extra, defaulting to 1, and sent back
     * to the server under the same key.
     */
    int categoryId;
    private FirebaseAnalytics analytics;
    ConnectivityChecker networkHelper = null;
    FrameLayout adContainer;
    String tag = MainScreenActivity.class.getSimpleName();
    /**
     * The one native ad currently shown; it is destroyed when a newer ad replaces it and again in
     * onDestroy.
     */
    private NativeAd nativeAd;
    /**
     * Set by showAdIfAllowed just before it calls loadNativeAd, which reads it when building the
     * loader.
     */
    String adUnitId;
    /**
     * Counts failed ad loads in a row; showAdIfAllowed compares it with the cached failure limit
     * and resets it to 0 once the limit is reached.
     */
    int adFailCount = 0;
    Context context;
    /**
     * Read from preferences in onCreate with a default of 0 and sent as the frame_type form
     * parameter.
     */
    int frameType;

    /**
     * No extras are attached; the next screen depends on the AppConstants fields that the click
     * handlers fill just before this call.
     */
    private void openPhotoFrames() {
        startActivity(new Intent(this, ChoosePhotoFramesActivity.class));
    }

    /**
     * A successful load swaps the new ad into the container. A failed load increments adFailCount
     * and goes back through showAdIfAllowed, which may call this method again, so retries are
     * bounded only by the failure limit there.
     */
    private void loadNativeAd(final FrameLayout adContainer) {
        // Video ads are set to start with sound on, and the AdChoices icon is placed in the
        // top-right corner.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // The previous ad is released before the reference is overwritten, so at
                        // most one NativeAd is held by the activity.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        // The ad layout is inflated without a parent and then becomes the
                        // container's only child, because removeAllViews runs first.
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                        populateAdView(nativeAd, adView);
                        adContainer.removeAllViews();
                        adContainer.addView(adView);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }


                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Example with a failure limit of 3: the first failure makes the count 1
                        // and the second makes it 2, and each triggers another load. The third
                        // failure makes it 3, so showAdIfAllowed resets it to 0 and stops. That is
                        // three load attempts in total.
                        adFailCount++;
                        showAdIfAllowed(adContainer);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                    }
                })
                .withNativeAdOptions(adOptions)
                .build();

        // When Global.nonPersonalizedAds is set, Global.createNpaBundle() is attached as AdMob
        // network extras.
        if (Global.nonPersonalizedAds) {
            adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build());
        } else
            adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The analytics event is logged on every call, online or not. The progress dialog opened here
     * is closed only by fetchPackageList or its callbacks. Any exception is printed and recorded
     * to Crashlytics.
     */
    private void fetchPackagesIfOnline() {
        try {
            Bundle params = new Bundle();
            // The logged values are whatever AppConstants holds from the last selection, each with
            // a one-letter prefix; the values are not checked for null.
            params.putString("p_name", "N " + AppConstants.packageName);
            params.putString("p_id", "I " + AppConstants.packageId);
            params.putString("p_title", "T " + AppConstants.packageTitle);
            analytics.logEvent("selected_package", params);

            if (networkHelper.isOnline()) {
                pDialog = new ProgressDialog(MainScreenActivity.this);
                pDialog.setMessage(getResources().getString(R.string.wait_msg));
                pDialog.setIndeterminate(true);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog cannot be cancelled by the user, so the screen stays blocked until a
                // response, an error or the second connectivity check in fetchPackageList
                // dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
                fetchPackageList();
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * The headline is always set. The body, call to action and icon are shown and registered with
     * the ad view only when the ad supplies them.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView view) {
        TextView headlineView = view.findViewById(R.id.ad_headline);
        TextView bodyView = view.findViewById(R.id.ad_body);
        Button callToActionButton = view.findViewById(R.id.ad_call_to_action);
        ImageView iconView = view.findViewById(R.id.ad_app_icon);
        headlineView.setText(nativeAd.getHeadline());
        view.setHeadlineView(headlineView);
        // A missing body is made INVISIBLE, so it keeps its layout space, while a missing call to
        // action or icon is made GONE and collapses.
        if (nativeAd.getBody() == null)
            bodyView.setVisibility(View.INVISIBLE);
        else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(nativeAd.getBody());
            view.setBodyView(bodyView);
        }
        if (nativeAd.getCallToAction() == null)
            callToActionButton.setVisibility(View.GONE);
        else {
            callToActionButton.setVisibility(View.VISIBLE);
            callToActionButton.setText(nativeAd.getCallToAction());
            view.setCallToActionView(callToActionButton);
        }
        if (nativeAd.getIcon() == null)
            iconView.setVisibility(View.GONE);
        else {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
            view.setIconView(iconView);
        }
        MediaView mediaView = view.findViewById(R.id.ad_media);
        view.setMediaView(mediaView);
        // setNativeAd comes after all asset views are registered with the ad view.
        view.setNativeAd(nativeAd);
    }

    /**
     * Each section's container is made visible only when its list has at least one item, and a new
     * adapter is built each time this runs. The ad is requested only when online and when
     * Global.cacheInfo has been loaded; otherwise the ad container is hidden.
     */
    private void setupAdapters() {


        if (famousFrameTypes != null && famousFrameTypes.size() > 0) {
            ((LinearLayout) findViewById(R.id.llFrameTypeFamous)).setVisibility(View.VISIBLE);
            // The trending row gets the larger famous sizes, for example 432 by 648 pixels for a
            // 1080 wide screen and an aspect ratio of 1.5.
            famousAdapter = new FamousFrameAdapter(famousFrameTypes, MainScreenActivity.this, famousWidth, famousHeight, MainScreenActivity.this::onFamousFrameClick);
            famousView.setAdapter(famousAdapter);
        } else {
            ((LinearLayout) findViewById(R.id.llFrameTypeFamous)).setVisibility(View.GONE);
        }

        if (frameTypes != null && frameTypes.size() > 0) {
            ((LinearLayout) findViewById(R.id.llFrameType)).setVisibility(View.VISIBLE);
            frameTypeAdapter = new RectFrameAdapter(frameTypes, context, frameTypeWidth, frameTypeHeight, MainScreenActivity.this::onItemClick);
            frameTypeView.setAdapter(frameTypeAdapter);
        } else {
            ((LinearLayout) findViewById(R.id.llFrameType)).setVisibility(View.GONE);
        }

        if (networkHelper.isOnline()) {
            if (Global.cacheInfo != null) {
                // Passing 0 removes the container's background before an ad is requested into it.
                adContainer.setBackgroundResource(0);
                showAdIfAllowed(adContainer);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The item's package, id and name are copied into AppConstants, which is how the next
        // screen receives the selection. No intent extras are used.
        if (frameTypes != null && position <= frameTypes.size()) {
            FrameItem itemDetail = frameTypes.get(position);
            // A null entry in the list does nothing: no screen opens and no error toast is shown.
            if (itemDetail != null) {
                AppConstants.packageName = itemDetail.getPackageName();
                AppConstants.packageId = itemDetail.getPackageId();
                AppConstants.packageTitle = itemDetail.getName();
                openPhotoFrames();
            }
        } else
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFamousFrameClick(int position) {
        // Trending items fill AppConstants with the same fields as regular items, so both open the
        // same next screen.
        if (famousFrameTypes != null && position <= famousFrameTypes.size()) {
            FrameItem itemDetail = famousFrameTypes.get(position);
            if (itemDetail != null) {
                AppConstants.packageName = itemDetail.getPackageName();
                AppConstants.packageId = itemDetail.getPackageId();
                AppConstants.packageTitle = itemDetail.getName();
                openPhotoFrames();
            }
        } else
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();

    }

    /**
     * Sends a form-encoded POST to Global.palUrl. Volley delivers the response and error callbacks
     * back on the main thread, so they can touch views directly. Every outcome, whether success,
     * server message, unknown status, parse error or network error, dismisses the progress dialog
     * unless the activity is finishing.
     */
    public void fetchPackageList() {
        try {
            StringRequest postRequest = new com.android.volley.toolbox.StringRequest(
                    Request.Method.POST,
                    Global.palUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The raw response body is wrapped in a StringHolder, and the JSON
                            // object is parsed from its value.
                            final StringHolder str = new StringHolder();
                            str.setValue(response);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(str.getValue());
                                // A missing or non-numeric success field throws JSONException and
                                // ends in the catch branch, which shows the generic error toast.
                                int success = jsonObject.getInt("success");
                                // Items are added and adapters are built only when success is 1;
                                // an empty package_list hides both sections. Success is 0 shows
                                // the server's msg. Any other success value only closes the dialog.
                                if (success == 1) {

                                    JSONArray packageArray = jsonObject.getJSONArray("package_list");
                                    if (packageArray != null) {
                                        // Each entry needs all seven keys. A missing one throws,
                                        // which stops the loop, skips setupAdapters and shows the
                                        // error toast; entries added before it stay in the static
                                        // lists.
                                        for (int i = 0; i < packageArray.length(); i++) {
                                            JSONObject packageJson = packageArray.getJSONObject(i);
                                            FrameItem item = new FrameItem();
                                            item.setPackageId(packageJson.getInt("multi_apps_id"));
                                            item.setName(packageJson.getString("app_name"));
                                            item.setPackageName(packageJson.getString("app_package"));
                                            item.setFileName(packageJson.getString("app_icon"));
                                            item.setBanner(packageJson.getString("app_banner"));
                                            item.setEncryptedPath(packageJson.getString("app_icon_url"));
                                            item.setTrending(packageJson.getBoolean("is_trending"));
                                            // The is_trending flag decides the list: two entries,
                                            // one true and one false, put one item in each
                                            // section.
                                            if (packageJson.getBoolean("is_trending"))
                                                famousFrameTypes.add(item);
                                            else
                                                frameTypes.add(item);
                                        }
                                        // Dismissal is skipped while the activity is finishing,
                                        // since its window is being torn down.
                                        if (!MainScreenActivity.this.isFinishing()) {
                                            if (pDialog != null) {
                                                pDialog.dismiss();
                                            }
                                        }
                                        // This runs even when package_list is empty, and then both
                                        // sections end up hidden.
                                        setupAdapters();
                                    }
                                } else if (success == 0) {
                                    if (!MainScreenActivity.this.isFinishing()) {
                                        if (pDialog != null) {
                                            pDialog.dismiss();
                                        }
                                    }
                                    // A success of 0 without a msg field throws, so the generic
                                    // error toast is shown instead.
                                    String msg = jsonObject.getString("msg");
                                    Toast.makeText(MainScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (!MainScreenActivity.this.isFinishing()) {
                                        if (pDialog != null) {
                                            pDialog.dismiss();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                if (!MainScreenActivity.this.isFinishing()) {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }
                                }
                                Toast.makeText(MainScreenActivity.this, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Network and HTTP errors only close the dialog; the user sees no message,
                        // and both lists stay empty.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!MainScreenActivity.this.isFinishing()) {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pub_name", getResources().getString(R.string.account_name));
                    params.put("applist_category_id", String.valueOf(categoryId));
                    params.put("frame_type", String.valueOf(frameType));
                    params.put("android_version", String.valueOf(AppConstants.sdkVersion));

                    return params;
                }
            };
            // If connectivity is lost between the caller's check and this point, no request is
            // queued and the dialog is closed.
            if (networkHelper.isOnline()) {
                // onCreate already creates a queue; this makes one again from context only if the
                // field has become null.
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(context);
                requestQueue.add(postRequest);
            } else if (pDialog != null) {
                pDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Nothing happens while offline, and the container's visibility is left as it was. Any
     * exception is printed but not sent to Crashlytics.
     */
    public void showAdIfAllowed(final FrameLayout frameLayout) {
        try {
            if (networkHelper.isOnline()) {
                // After too many failed loads, reset the counter and stop retrying
                if (adFailCount >= Global.cacheInfo.getFailedRequest()) {
                    adFailCount = 0;
                    return;
                }
                // Both the AdMob switch and the native-ad switch in the cached settings must be
                // on; otherwise the container is left untouched and no load starts.
                if (Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobNative()) {
                    // The settings key is the admob_native string resource followed by this
                    // class's simple name, so each screen can have its own ad unit id.
                    adUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_native) + tag);
                    // With no configured ad unit id the container is hidden rather than left
                    // empty.
                    if (!AppUtils.isNullOrEmpty(adUnitId)) {
                        frameLayout.setVisibility(View.VISIBLE);
                        loadNativeAd(frameLayout);
                    } else
                        frameLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The three try blocks run in order. A failure in the first or second logs the exception and
     * returns, which skips the later setup, while a failure in the third is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main_screen);
            context = this;
            // The saved frame type defaults to 0 when no preference has been stored.
            frameType = AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, 0, MainScreenActivity.this);
            categoryId = getIntent().getIntExtra("applist_category_id", 1);
            analytics = FirebaseAnalytics.getInstance(this);
            networkHelper = new ConnectivityChecker(this);
            adContainer = findViewById(R.id.native_adplaceholder);
            // mkdir creates only the last folder of the path, so the parent folders must already
            // exist.
            File dirFile = new File(Global.pictureDir);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            frameTypes = new ArrayList<>();
            famousFrameTypes = new ArrayList<>();
            // The queue is built on the application context, so it does not hold on to this
            // activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
            // The fetch starts before the lists and cell sizes below are set up. Its response
            // arrives on the main thread only after onCreate returns, so both are ready when
            // setupAdapters runs.
            fetchPackagesIfOnline();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            return;
        }
        try {
            // The width is AppConstants.screenWidth divided by 3.3, cut down to an int. For
            // example, 1080 / 3.3 gives 327, and an aspectRatio of 1.5 then gives a height of 490.
            frameTypeWidth = (int) (AppConstants.screenWidth / 3.3);
            frameTypeHeight = (int) (frameTypeWidth * AppConstants.aspectRatio);
            // The trending cell is wider than the grid cell: 1080 / 2.5 gives 432, and an
            // aspectRatio of 1.5 gives a height of 648.
            famousWidth = (int) (AppConstants.screenWidth / 2.5);
            famousHeight = (int) (famousWidth * AppConstants.aspectRatio);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            return;
        }


        try {

            famousView = (RecyclerView) findViewById(R.id.rviewFrameTypeFamous);
            famousView.setHasFixedSize(true);
            famousView.setItemAnimator(new DefaultItemAnimator());
            // With a span count of 1 and horizontal orientation, the trending items form one row
            // that scrolls sideways.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
            ((GridLayoutManager) mLayoutManager).setOrientation(GridLayoutManager.HORIZONTAL);
            famousView.setLayoutManager(mLayoutManager);

            frameTypeView = (RecyclerView) findViewById(R.id.rviewFrameType);
            frameTypeView.setHasFixedSize(true);
            frameTypeView.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so the three-column grid scrolls with its parent
            // layout rather than on its own.
            frameTypeView.setNestedScrollingEnabled(false);
            RecyclerView.LayoutManager manager = new GridLayoutManager(getApplicationContext(), 3);
            ((GridLayoutManager) manager).setOrientation(GridLayoutManager.VERTICAL);
            frameTypeView.setLayoutManager(manager);

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override

    public void onDestroy() {
        // This releases the ad still held and stops the request queue when the activity is
        // destroyed; earlier ads were already destroyed when they were replaced.
        if (nativeAd != null)
            nativeAd.destroy();
        // Stopping the queue halts its dispatcher threads, so no further requests from this screen
        // are sent.
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    /**
     * onPause and onResume only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
