package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.FrameConfig;
import app.data.StringHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category lists are static, so they are shared by every instance of this screen; onCreate
 * replaces both lists with new empty ones each time it runs.
 */
public class CategoryAppListActivity extends Activity implements FrameTypeAdapter.OnFrameTypeClickListener, SquareFrameAdapter.SquareFrameClickListener {

    RequestQueue requestQueue;
    ConnectivityChecker connectivity = null;

    Context context;
    int frameType;
    String notificationTopic;
    private FirebaseAnalytics analytics;
    ProgressDialog progressDialog;

    int categoryItemSize, famousItemWidth, famousItemHeight;
    private RecyclerView categoryRecycler;
    private RecyclerView.Adapter categoryAdapter;
    private RecyclerView famousRecycler;
    private RecyclerView.Adapter famousAdapter;

    String adTag = "CategoryAppListActivity", adUnitId;
    private AdView bannerAd = null;
    int adRetryCount = 0;

    private static ArrayList<FrameConfig> categories;
    private static ArrayList<FrameConfig> famousCategories;

    /**
     * Reports RESULT_OK to the caller before closing, so the calling screen gets a result even
     * though no data is attached.
     */
    private void onBackClicked(View v) {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * MainScreenActivity gets the category id through the "applist_category_id" extra; the name
     * and tag travel only through the AppConstants fields set by the click handlers just before
     * this call.
     */
    private void openMainScreen() {
        Intent categoryIntent = new Intent(this, MainScreenActivity.class);
        categoryIntent.putExtra("applist_category_id", AppConstants.categoryId);
        startActivity(categoryIntent);
    }

    /**
     * Shows each section only when its list has items and hides it otherwise, so an empty or
     * failed load leaves no empty headers. This runs once from onCreate with empty lists and again
     * after the server response fills them.
     */
    private void populateLists() {
        if (famousCategories != null && famousCategories.size() > 0) {
            LinearLayout llFrameType = (LinearLayout) findViewById(R.id.llFrameTypeFamous);
            llFrameType.setVisibility(View.VISIBLE);

            famousAdapter = new FrameTypeAdapter(famousCategories, CategoryAppListActivity.this, famousItemWidth, famousItemHeight, CategoryAppListActivity.this);
            famousRecycler.setAdapter(famousAdapter);
        } else {
            LinearLayout llFrameType = (LinearLayout) findViewById(R.id.llFrameTypeFamous);
            llFrameType.setVisibility(View.GONE);
        }

        if (categories != null && categories.size() > 0) {
            LinearLayout llFrameType = (LinearLayout) findViewById(R.id.llFrameType);
            llFrameType.setVisibility(View.VISIBLE);

            categoryAdapter = new SquareFrameAdapter(categories, context, categoryItemSize, CategoryAppListActivity.this);
            categoryRecycler.setAdapter(categoryAdapter);
        } else {
            LinearLayout llFrameType = (LinearLayout) findViewById(R.id.llFrameType);
            llFrameType.setVisibility(View.GONE);
        }

        // The banner is only attempted online and after Global.cacheInfo has been loaded;
        // showBannerIfReady dereferences it without a null check.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.llAds);
        if (connectivity.isOnline()) {
            if (Global.cacheInfo != null) {
                // Show the banner ad if ads are enabled
                showBannerIfReady(adContainer);
            }
        } else {
            // Offline, the whole banner area is removed so it leaves no blank gap.
            LinearLayout llShowBanner = findViewById(R.id.llShowBanner);
            llShowBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the currently selected category (the AppConstants values from the last click) and then
     * starts the fetch. Offline, it shows a toast and no request is sent.
     */
    private void startCategoryLoad() {
        try {
            Bundle categoryParams = new Bundle();
            categoryParams.putString("c_name", "N " + AppConstants.categoryName);
            categoryParams.putString("c_id", "I " + AppConstants.categoryId);
            categoryParams.putString("c_applist_id", "AI " + AppConstants.categoryTag);
            analytics.logEvent("selected_category", categoryParams);

            if (connectivity.isOnline()) {
                // Not cancelable, so the user cannot leave this wait state by tapping outside;
                // every response and error path of fetchCategories dismisses it.
                progressDialog = new ProgressDialog(CategoryAppListActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                fetchCategories();
            } else
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_category_applist);

            context = this;
            // Get the selected frame type
            frameType = AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, 0, CategoryAppListActivity.this);
            // Based on the frame type we get the notification topic
            if (frameType == 1) {
                notificationTopic = AppConstants.wallpaperTopic;
            } else {
                notificationTopic = AppConstants.dpTopic;
            }

            analytics = FirebaseAnalytics.getInstance(this);

            connectivity = new ConnectivityChecker(this);
            final LinearLayout adContainer = (LinearLayout) findViewById(R.id.llAds);
            // Unlike populateLists, this path also checks getAdmobBanner and tolerates a null
            // cacheInfo by hiding the banner area.
            if (connectivity.isOnline() && Global.cacheInfo != null && Global.cacheInfo.getAdmobBanner()) {
                // Show the banner ad if ads are enabled
                showBannerIfReady(adContainer);
            } else {
                LinearLayout llShowBanner = findViewById(R.id.llShowBanner);
                llShowBanner.setVisibility(View.GONE);
            }

            // Only the final directory is created; mkdir makes no missing parent directories.
            File picDir = new File(Global.pictureDir);
            if (!picDir.exists()) {
                picDir.mkdir();
            }

            // The lists must exist before startCategoryLoad, because the response handler adds to
            // them directly.
            categories = new ArrayList<>();
            famousCategories = new ArrayList<>();
            requestQueue = Volley.newRequestQueue(getApplicationContext());

            startCategoryLoad();

            // Worked example: screenWidth 1100 gives a category item size of 1000; integer cast
            // truncates.
            categoryItemSize = (int) (AppConstants.screenWidth / 1.1);

            // Worked example: screenWidth 1000 gives a width of 400, and with aspectRatio 1.5 a
            // height of 600.
            famousItemWidth = (int) (AppConstants.screenWidth / 2.5);
            famousItemHeight = (int) (famousItemWidth * AppConstants.aspectRatio);

            famousRecycler = (RecyclerView) findViewById(R.id.rviewFrameTypeFamous);
            // Item changes don't affect the RecyclerView's size
            famousRecycler.setHasFixedSize(true);
            // Setting animation of recycler view
            famousRecycler.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Setting the layoutmanager
            famousRecycler.setLayoutManager(mLayoutManager);

            // categories Recycler View
            categoryRecycler = (RecyclerView) findViewById(R.id.rviewFrameType);
            // Item changes don't affect the RecyclerView's size
            categoryRecycler.setHasFixedSize(true);
            // Setting animation of recycler view
            categoryRecycler.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off for the category grid so it scrolls with its enclosing
            // layout instead of on its own.
            categoryRecycler.setNestedScrollingEnabled(false);
            GridLayoutManager categoryLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
            // Setting the layoutmanager
            categoryRecycler.setLayoutManager(categoryLayoutManager);

            // Both lists were just assigned, so populateLists runs here with empty lists, hiding
            // both sections until the response arrives.
            if ((categories != null && famousCategories != null)) {
                populateLists();
            } else {
                startCategoryLoad();
            }

            // Create the notification channel on Android O and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel name is also its id. Recreating a channel with an existing id is
                // harmless, so this can run on every launch.
                String channelId = AppConstants.notificationChannelName;
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // We check if the user has subscribed for the notifications on this topic
            boolean isTopicSubscribed = AppUtils.getBooleanPref(notificationTopic, false, context);

            // Based on the above value we decide whether we need to subscribe or not
            if (!isTopicSubscribed) {
                // Subscribe to the topic and remember the result
                FirebaseMessaging.getInstance().subscribeToTopic(notificationTopic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            // The preference is stored only when isSuccessful() is true, so a
                            // failed subscription is attempted again on the next launch.
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppUtils.setBooleanPref(CategoryAppListActivity.this.notificationTopic, task.isSuccessful(), CategoryAppListActivity.this.context);
                                }
                            }
                        });
            }

            View backView = findViewById(R.id.llBack);
            backView.setOnClickListener(this::onBackClicked);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Writes the chosen category into the shared AppConstants fields; openMainScreen and the
        // next analytics event read them.
        if (categories != null && position <= categories.size()) {
            FrameConfig category = categories.get(position);
            if (category != null) {
                AppConstants.categoryName = category.getName();
                AppConstants.categoryId = category.getCategoryId();
                AppConstants.categoryTag = category.getTag();

                openMainScreen();
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFrameTypeClick(int position) {
        // Same handling as onItemClick, but for the trending list.
        if (famousCategories != null && position <= famousCategories.size()) {
            FrameConfig category = famousCategories.get(position);
            if (category != null) {
                AppConstants.categoryName = category.getName();
                AppConstants.categoryId = category.getCategoryId();
                AppConstants.categoryTag = category.getTag();

                openMainScreen();
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    // This method will be called to load the Banner
    public void loadBanner(LinearLayout adContainerView) {
        // Remove the previously loaded ad if any
        adContainerView.removeAllViews();
        // Creating the AdView
        bannerAd = new AdView(CategoryAppListActivity.this);
        // Fixed-size banner used by retryBanner; the adaptive one is loadAdaptiveBanner.
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(adUnitId);
        adContainerView.addView(bannerAd);
        // Create an ad request, with the mediation extras bundle when required
        AdRequest adRequest;
        // When Global.nonPersonalizedAds is set, the request carries the extras bundle from
        // Global.createNpaBundle through the AdMob adapter; otherwise a plain request is sent.
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.createNpaBundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // Initiate a generic request to load it with an ad
        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Each failure is counted; retryBanner resets the count and stops retrying once it
                // reaches the configured maximum.
                adRetryCount++;
                retryBanner(adContainerView);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }


    private AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Pixels divided by density give the width in dp, e.g. 1080 px at density 2.75 is 392 dp
        // after truncation.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);


        // Adaptive banner size for the screen width in dp
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
    }

    // This method will be called to load the Banner
    public void loadAdaptiveBanner(LinearLayout adContainerView) {
        // Remove the previously loaded ad if any
        adContainerView.removeAllViews();
        // Creating the AdView
        bannerAd = new AdView(context);

        // Get the adaptive banner size which takes the available width as input
        AdSize adSize = buildAdSize();
        // Adaptive ad is initiated
        bannerAd.setAdSize(adSize);
        // Set the ad unit id on the view
        bannerAd.setAdUnitId(adUnitId);
        // The view is attached before loading so the ad renders into the container once it
        // arrives.
        adContainerView.addView(bannerAd);
        // Create an ad request, with the mediation extras bundle when required
        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.createNpaBundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // Initiate a generic request to load it with an ad
        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                // A no-fill result falls back to the fixed-size banner with bounded retries; any
                // other error starts the adaptive banner again, until the failures counted reach
                // the same limit.
                if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    retryBanner(adContainerView);
                } else if (++adRetryCount < Global.cacheInfo.getFailedRequest()) {
                    // Try loading the adaptive banner again
                    showBannerIfReady(adContainerView);
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    public void fetchCategories() {
        try {
            // POST with form parameters from getParams; the reply must be JSON with an integer
            // "success" field.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.calUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            StringHolder str = new StringHolder();
                            str.setValue(response);
                            try {
                                JSONObject jObj;
                                jObj = new JSONObject(str.getValue());
                                int success = jObj.getInt("success");
                                // Every answer closes the wait, whatever its success value or
                                // list. Dismissing a dialog on a finishing activity can throw, so
                                // every dismiss in this request checks isFinishing first.
                                if (!CategoryAppListActivity.this.isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (success == 1) {
                                    JSONArray categoryArray = jObj.getJSONArray("category_applist");

                                    if (categoryArray != null && categoryArray.length() != 0) {
                                        JSONObject jobj = null;
                                        // Items with is_trending true go to the horizontal
                                        // trending list, all others to the category grid; server
                                        // order is kept within each list.
                                        for (int i = 0; i < categoryArray.length(); i++) {
                                            jobj = categoryArray.getJSONObject(i);

                                            // Item details
                                            FrameConfig category = new FrameConfig();
                                            category.setCategoryId((jobj.getInt("applist_category_id")));
                                            category.setName((jobj.getString("applist_category_name")));
                                            category.setEncryptedPath((jobj.getString("app_icon_url")));
                                            category.setFileName(jobj.getString("applist_category_icon"));
                                            category.setBanner(jobj.getString("applist_category_banner"));
                                            category.setTrending(jobj.getBoolean("is_trending"));

                                            if (jobj.getBoolean("is_trending")) {
                                                famousCategories.add(category);
                                            } else {
                                                categories.add(category);
                                            }
                                        }

                                        populateLists();
                                    }
                                } else if (success == 0) {
                                    // With success 0 the server's "msg" is shown as-is; any other
                                    // success value only closes the wait.
                                    String msg = jObj.getString("msg");
                                    Toast.makeText(CategoryAppListActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (!CategoryAppListActivity.this.isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the dialog is closed and the lists stay as they
                    // are, so both sections remain hidden.
                    if (!CategoryAppListActivity.this.isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("pub_name", getResources().getString(R.string.account_name));
                    params.put("app_package", getPackageName());
                    // frame_type and the SDK version let the server choose which categories to
                    // return.
                    params.put("frame_type", String.valueOf(frameType));
                    params.put("android_version", String.valueOf(AppConstants.sdkVersion));
                    return params;
                }
            };


            // The request is sent only when online; the queue is recreated if it was never built.
            if (connectivity.isOnline()) {
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(context);

                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void retryBanner(LinearLayout adContainerView) {
        try {
            if (connectivity.isOnline()) {
                // Reaching the maximum resets the counter and stops; later failures from a new
                // load start counting from zero again.
                if (adRetryCount >= Global.cacheInfo.getFailedRequest()) {
                    adRetryCount = 0;
                } else {
                    if (Global.cacheInfo.getActiveAdmob()) {
                        if (Global.cacheInfo.getAdmobBanner()) {
                            // Retrieve the ad unit id from the settings so that we would know what kind of ad unit we should show
                            adUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + adTag);
                            if (!AppUtils.isNullOrEmpty(adUnitId)) {
                                loadBanner(adContainerView);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The AdView follows the activity lifecycle: paused, resumed and destroyed alongside it so it
     * releases its resources.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        // The wait closes with the screen; pending requests are dropped and the queue's threads end.
        if (progressDialog != null) progressDialog.dismiss();
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAd != null) {
            bannerAd.resume();
        }
        super.onResume();
    }

    public void showBannerIfReady(LinearLayout adContainerView) {
        try {
            if (connectivity.isOnline()) {
                if (Global.cacheInfo.getActiveAdmob()) {
                    if (Global.cacheInfo.getAdmobBanner()) {
                        // Retrieve the ad unit id from the settings so that we would know what kind of ad unit we should show
                        adUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + adTag);
                        // If we have not got the ad unit id then hide the ad container
                        if (!AppUtils.isNullOrEmpty(adUnitId)) {
                            loadAdaptiveBanner(adContainerView);
                        } else {
                            // Without an ad unit id there is nothing to load, so the banner area
                            // is hidden.
                            LinearLayout llShowBanner = findViewById(R.id.llShowBanner);
                            llShowBanner.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
