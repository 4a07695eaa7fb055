/*
 * Opening the screen starts a pack-list sync behind a wait dialog, builds the grid from the local
 * data store, subscribes once to a messaging topic and may show a banner ad. Tapping a pack stores
 * its package, id and name in AppConstants fields. startStickerDownload then either fetches the
 * pack's stickers through fetchPackStickers or activates the pack at once through notifyPackAdded.
 * Both server calls share one lazily created Volley queue and one progressDialog field, and
 * onDestroy tears both down. Banner loading starts adaptive in showBannerAd and falls back to
 * fixed-size retries, with adFailCount shared by both paths and capped by
 * Global.cacheInfo.getFailedRequest.
 */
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
import app.data.StickerItem;
import app.data.StickerPack;
import app.data.StringHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store screen that lists sticker packs from the local data store in a three-column grid, syncs
 * the pack list from the server when online, and downloads a chosen pack's stickers before
 * activating it. The pack list is static, so it is shared across instances of this activity; the
 * adapter reads it there.
 */
public class StickerStoreActivity extends Activity implements StickerPackAdapter.OnStickerPackClickListener {
    /**
     * Set to this activity in onCreate and used for toasts, the first wait dialog, the request
     * queue and preferences.
     */
    Context context;
    /**
     * Created in onCreate; isOnline is checked before server requests, before pack activation and
     * in the banner paths.
     */
    ConnectivityChecker networkChecker = null;
    String tag = "StickerStoreActivity";
    ArrayList<StickerItem> downloadedPacks = null;
    private RecyclerView.Adapter packAdapter;
    private RecyclerView recyclerView;
    public static ArrayList<StickerPack> stickerPacks;
    /**
     * Set by startStickerDownload on each tap. For pack id 7 it is Global.stickerDir followed by
     * /.7, a dot-prefixed and so hidden directory name.
     */
    public static String stickerDirPath;
    /**
     * Stays 0 unless the launching intent carries open_type. A value of 1 changes the subtitle,
     * makes the data store calls pass true and is handed to the adapter.
     */
    int openType = 0;
    private FirebaseAnalytics analytics;
    /**
     * Holds the wait dialog shown last. The sync and fetch callbacks and onDestroy dismiss
     * whatever this field holds, and startStickerDownload replaces it with a new dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Created on the first request and reused by syncStickerPacks and fetchPackStickers.
     */
    RequestQueue requestQueue;

    TextView noPhotoText;
    TextView subtitleText;

    /**
     * Card width in pixels passed to StickerPackAdapter, computed in setupRecyclerView.
     */
    int itemWidth;


    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK with an empty intent whether the user presses the back key or
        // the on-screen back control, which goes through closeWithResult.
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onStickerPackClick(int position) {
        // Get the selected sticker pack
        StickerPack pack = stickerPacks.get(position);
        if(pack != null) {
            // The selected pack is passed to the download and activation steps through these
            // shared AppConstants fields rather than through arguments. stickerPackId holds the
            // pack id as a string and is parsed back to an int when stickers are inserted.
            AppConstants.stickerPackage = pack.getStickerPackage();
            AppConstants.stickerPackId = String.valueOf(pack.getId());
            AppConstants.stickerPackName = pack.getName();

            // startStickerDownload reads the three fields just set, so they must be assigned
            // first.
            startStickerDownload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and sent to Crashlytics, and the setup steps after
        // it are skipped.
        try {
            setContentView(R.layout.activity_sticker_store);

            context = this;
            analytics = FirebaseAnalytics.getInstance(this);
            networkChecker = new ConnectivityChecker(this);

            noPhotoText = (TextView) findViewById(R.id.txtNoPhoto);
            subtitleText = (TextView) findViewById(R.id.txtSubtitle);
            Intent intent = getIntent();
            // Bundle.getInt returns 0 when open_type is absent, so only an explicit 1 switches the
            // subtitle.
            if (intent.getExtras() != null) {
                openType = intent.getExtras().getInt("open_type");
                if (openType == 1) {
                    subtitleText.setText(getString(R.string.title_sticker_store_wp_subtitle));
                }
            }
            // The dialog cannot be cancelled, so it stays up until syncStickerPacks dismisses
            // it in one of its response or error paths.
            if (networkChecker.isOnline()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Volley delivers the reply on the main thread after onCreate returns, so
                // packAdapter, created in setupRecyclerView below, already exists when
                // reloadStickerPacks runs.
                syncStickerPacks(getPackageName());
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
                String channelId = AppConstants.notificationChannelName;
                String channelName = AppConstants.notificationChannelName;
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                // NotificationChannel needs API 26, hence the version check; the channel id and
                // its visible name are the same string.
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }

            // The preference named after the topic is written true only when subscribing succeeds.
            // A failed attempt is therefore tried again on the next onCreate, and no new attempt
            // is made while the preference stays true.
            if (AppUtils.getBooleanPref(AppConstants.stickerPackTopic, false, context) == false) {
                FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.stickerPackTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean success = task.isSuccessful();
                        if (success) {
                            AppUtils.setBooleanPref(AppConstants.stickerPackTopic, success, context);
                        }
                    }
                });
            }

            setupRecyclerView();

            final LinearLayout llAds = (LinearLayout) findViewById(R.id.llAds);
            // The ad decision uses the list loaded from the local store here, before any sync
            // reply. With no packs stored, the banner row is neither filled nor hidden.
            if (stickerPacks != null && stickerPacks.size() > 0) {
                if (networkChecker.isOnline()) {
                    // The banner methods read their ad settings from Global.cacheInfo, so it must
                    // be present.
                    if (Global.cacheInfo != null) {
                        showBannerAd(llAds);
                    }
                } else {
                    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.llShowBanner);
                    bannerLayout.setVisibility(View.GONE);
                }
            }

            findViewById(R.id.llBack).setOnClickListener(view -> closeWithResult(view));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Activates the pack selected last, using AppConstants.stickerPackId. Offline, it only shows
     * the no-internet toast and activates nothing.
     */
    private void notifyPackAdded() {
        if (networkChecker.isOnline()) {
            // The id is passed as the string held in AppConstants.stickerPackId.
            Global.dataStore.markStickerPackDownloaded(AppConstants.stickerPackId);
            Toast.makeText(context, "Sticker Pack Added", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeWithResult(View view) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void setupRecyclerView() {
        // Create recycler view items
        stickerPacks = Global.dataStore.getStickerPacks(openType == 1);

        // itemWidth is screenWidth divided by 3.2 and truncated to an int. For example, 1000 /
        // 3.2 = 312.5 gives 312.
        itemWidth = (int) (AppConstants.screenWidth / 3.2);

        recyclerView = findViewById(R.id.recycler_view_sticker_packages);
        // Declares that changes to the adapter's content never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Three columns of itemWidth take 3 / 3.2 of the screen. At 1000 px that is 3 x 312 = 936
        // px, leaving 64 px for spacing.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // A null result from the data store becomes an empty list, so code reading the shared list
        // meets a list, not null.
        if (stickerPacks == null) {
            stickerPacks = new ArrayList<StickerPack>();

        }
        if (stickerPacks != null) {
            // Because the list is not passed in, reloadStickerPacks can swap the static list and
            // then only needs to notify this adapter.
            packAdapter = new StickerPackAdapter(context, itemWidth, openType, this::onStickerPackClick);
            recyclerView.setAdapter(packAdapter);
        }

    }

    private void reloadStickerPacks() {
        if (stickerPacks != null) {
            stickerPacks.clear();
        } else {
            stickerPacks = new ArrayList<StickerPack>();
        }
        stickerPacks = Global.dataStore.getStickerPacks(openType == 1);

        if (packAdapter != null) {
            // notifyDataSetChanged makes the adapter rebind every card from the newly assigned
            // list.
            packAdapter.notifyDataSetChanged();
            // The no-photo text is shown only for a null result; an empty list keeps it hidden.
            if (stickerPacks == null) noPhotoText.setVisibility(View.VISIBLE);
            else noPhotoText.setVisibility(View.GONE);
        }
        // As after setupRecyclerView, the adapter then reads an empty list, never null.
        if (stickerPacks == null) stickerPacks = new ArrayList<StickerPack>();
    }

    private void startStickerDownload() {
        try {
            stickerDirPath = Global.stickerDir + "/." + AppConstants.stickerPackId;
            File stickerDir = new File(stickerDirPath);
            if (!stickerDir.isDirectory()) {
                stickerDir.mkdirs();
            }
            File[] dirList = null;
            // If the directory could not be created, dirList stays null and the pack is activated
            // without a fetch.
            if (stickerDir.exists()) {
                dirList = stickerDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // The suffix test is case-sensitive, so only lowercase .png and .webp
                        // names count toward the ten.
                        if (name.endsWith(".png") || name.endsWith(".webp")) return true;
                        else return false;
                    }
                });
            }

            Bundle itemSelectedBundle = new Bundle();
            itemSelectedBundle.putString("sticker_pkg_name", AppConstants.stickerPackName);
            itemSelectedBundle.putString("sticker_pkg_id", AppConstants.stickerPackId);
            itemSelectedBundle.putString("sticker_pkg", AppConstants.stickerPackage);
            itemSelectedBundle.putString("type", "Store Visit");
            // The event is logged on every tap, before the choice between fetching and activating.
            analytics.logEvent("selected_type", itemSelectedBundle);

            // Fewer than 10 stored images while online triggers a fetch, for example with 4 files.
            // With 10 or more files, or when offline, the pack is activated directly, and offline
            // activation only shows the no-internet toast.
            if (dirList != null && dirList.length < 10 && networkChecker.isOnline()) {
                // Show a wait dialog that cannot be cancelled, then fetch the pack's stickers.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // On a success reply that has stickers, fetchPackStickers saves them and then
                // calls notifyPackAdded.
                fetchPackStickers();
            } else {
                notifyPackAdded();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private AdSize getAdaptiveAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the pixel width to dp, truncating: 1080 px at density 2.75 is 392.7, giving
        // 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
    }

    /**
     * Continues the fixed-size banner chain. Once adFailCount reaches
     * Global.cacheInfo.getFailedRequest, the counter resets to 0 and no further load is made. With
     * a limit of 3 and a count starting at 0, fixed loads that fail at counts 1 and 2 are retried,
     * and the failure that brings the count to 3 ends the chain.
     */
    public void retryBannerAd(LinearLayout llAds) {
        try {
            if (networkChecker.isOnline()) {
                if (adFailCount >= Global.cacheInfo.getFailedRequest()) {
                    adFailCount = 0;
                } else {
                    // A new load needs the ad-network switch and the banner switch both on, and a
                    // non-empty unit id.
                    if (Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobBanner()) {
                        // The resource string joined with this activity's tag forms the key handed
                        // to AppUtils.getTrimmedSetting.
                        bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + tag);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            loadFixedBannerAd(llAds);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by showBannerAd or retryBannerAd just before a load, which reads it.
     */
    String bannerAdUnitId;
    /**
     * The latest banner view, which the lifecycle methods pause, resume and destroy.
     */
    private AdView adView = null;
    /**
     * Counts failures across the adaptive and fixed paths; retryBannerAd resets it to 0 at the
     * limit.
     */
    int adFailCount = 0;
    /**
     * Replaces any ad view already in the container. Each failure increments adFailCount and calls
     * retryBannerAd again, so retries are bounded by getFailedRequest.
     */
    public void loadFixedBannerAd(LinearLayout llAds) {
        // Clears the container so only the new banner is attached.
        llAds.removeAllViews();
        adView = new AdView(this);
        // AdSize.BANNER is the fixed 320 by 50 dp size, unlike the width-based size of the
        // adaptive path.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerAdUnitId);
        llAds.addView(adView);

        AdRequest adRequest;
        // When Global.nonPersonalizedAds is true, the request carries the extras bundle from
        // Global.createNpaBundle through the AdMob adapter.
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.createNpaBundle();

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // The count is raised before retrying, which lets retryBannerAd see the limit and
                // stop.
                adFailCount++;
                retryBannerAd(llAds);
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

    public void loadAdaptiveBannerAd(LinearLayout llAds) {
        llAds.removeAllViews();
        adView = new AdView(context);

        // The size follows the current screen width in dp and the current orientation.
        AdSize adSize = getAdaptiveAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(bannerAdUnitId);

        llAds.addView(adView);

        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.createNpaBundle();

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A no-fill error falls back to the bounded fixed-size retries. Any other error
                // calls showBannerAd, which loads another adaptive banner, until the failures
                // counted reach the same limit.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    retryBannerAd(llAds);
                } else if (++adFailCount < Global.cacheInfo.getFailedRequest()) {
                    showBannerAd(llAds);
                }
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

    public void showBannerAd(LinearLayout llAds) {
        try {
            // onCreate calls this only when Global.cacheInfo is present. If any condition here is
            // false, the container is left untouched.
            if (networkChecker.isOnline() && Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobBanner()) {
                bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + tag);
                if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                    loadAdaptiveBannerAd(llAds);
                } else {
                    // An empty unit id hides the whole banner row instead of loading an ad.
                    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.llShowBanner);
                    bannerLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        // The wait closes with the screen; pending requests are dropped and the queue's threads end.
        if (progressDialog != null) progressDialog.dismiss();
        if (requestQueue != null) {
            // The predicate matches every request. Volley does not deliver responses for cancelled
            // requests, so no callback reaches this destroyed activity's views.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner pauses and resumes together with the activity.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) adView.resume();
        super.onResume();
    }

    /**
     * Posts the app package and stores the sticker packs from the response.
     */
    public void syncStickerPacks(final String app_package) {
        try {
            // Form fields come from getParams below, and the request is queued only when online.
            StringRequest postReq = new StringRequest(Request.Method.POST, Global.stickerPackUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            StringHolder myStringWrapper = new StringHolder();
                            myStringWrapper.setValue(response);
                            try {
                                // success 1 stores each pack with the server folder path. success
                                // 0 shows the server message. Other values only close the wait.
                                JSONObject jsonObject = new JSONObject(myStringWrapper.getValue());
                                // A missing or non-integer success field throws JSONException,
                                // which is handled below by closing the wait.
                                int success = jsonObject.getInt("success");
                                // Every answer closes the wait, an empty result too. Dismissing is
                                // skipped once the activity is finishing.
                                if (!isFinishing()) {
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                                if (success == 1) {
                                    // Only a success reply needs sticker_folder_path; a failure
                                    // reply without it still shows its message.
                                    String baseUrl = jsonObject.getString("sticker_folder_path");
                                    JSONArray results = jsonObject.getJSONArray("result");
                                    // An empty result returns before reloading, leaving the grid
                                    // with the packs already stored locally.
                                    if (results == null || results.length() == 0) {
                                        return;
                                    }
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject packJson = results.getJSONObject(i);
                                        // Each pack is written to the data store together with the
                                        // folder path from the reply.
                                        Global.dataStore.saveStickerPack(packJson, baseUrl);
                                    }
                                    // The list is reloaded once, after all packs are saved, so the
                                    // grid is notified a single time.
                                    reloadStickerPacks();

                                } else if (success == 0) {
                                    String message = jsonObject.getString("msg");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (!isFinishing()) {
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            } catch (Exception e) {
                                // Other exceptions, such as those from the data store, also close
                                // the wait and are printed.
                                if (!isFinishing()) {
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors only close the wait, and nothing is shown to the
                    // user.
                    if (!isFinishing()) {
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> myMap = new HashMap<String, String>();
                    myMap.put("app_package", app_package);
                    // app_package is the value passed in, which onCreate takes from
                    // getPackageName.
                    myMap.put("android_version", String.valueOf(AppConstants.sdkVersion));
                    return myMap;
                }
            };
            if (networkChecker.isOnline()) {
                // Created once on first use and reused for later requests until onDestroy stops
                // it.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(postReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Posts the selected sticker pack and stores its stickers from the response.
     */
    public void fetchPackStickers() {
        try {
            // getParams below reads the pack fields that onStickerPackClick set.
            StringRequest postReq = new StringRequest(Request.Method.POST, Global.stickerPackFrmUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            StringHolder myStringWrapper = new StringHolder();
                            myStringWrapper.setValue(response);
                            try {
                                downloadedPacks = new ArrayList<>();
                                JSONObject jsonObject = new JSONObject(myStringWrapper.getValue());
                                int success = jsonObject.getInt("success");
                                // As in the pack sync, every answer closes the wait.
                                if (!isFinishing()) {
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                                // A success value of 1 saves the stickers and activates the pack,
                                // 0 shows the server message, and any other value only closes the
                                // wait.
                                if (success == 1) {
                                    JSONArray results = jsonObject.getJSONArray("result");
                                    // An empty result activates nothing.
                                    if (results == null || results.length() == 0) {
                                        return;
                                    }
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject stickerJson = results.getJSONObject(i);
                                        // Stickers are stored under the selected pack id. A
                                        // non-numeric stickerPackId throws NumberFormatException,
                                        // which this method does not catch.
                                        Global.dataStore.saveSticker(stickerJson, Integer.valueOf(AppConstants.stickerPackId));
                                    }
                                    // Activation comes after all stickers are saved, and it takes
                                    // effect only if the device is still online.
                                    notifyPackAdded();

                                } else if (success == 0) {
                                    String message = jsonObject.getString("msg");
                                    Toast.makeText(StickerStoreActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if (!isFinishing()) {
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed fetch neither saves stickers nor activates the pack.
                    if (!isFinishing()) {
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> myMap = new HashMap<String, String>();
                    // The sticker count parameter is sent from AppConstants.stickersPerRequest.
                    myMap.put("tot_sticker", AppConstants.stickersPerRequest);
                    // The package of the pack tapped last.
                    myMap.put("sticker_package", AppConstants.stickerPackage);
                    myMap.put("app_package", getPackageName());
                    myMap.put("android_version", String.valueOf(AppConstants.sdkVersion));
                    return myMap;
                }
            };
            if (networkChecker.isOnline()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(postReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
