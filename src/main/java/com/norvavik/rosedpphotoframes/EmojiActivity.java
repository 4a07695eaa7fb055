/*
 * Lets the user pick a sticker from packs already downloaded, and fetch more stickers for the
 * current pack from a server. loadStickerPacks fills the static stickerPacks list and selects the
 * first pack, writing its name, id and count into AppConstants and its folder into stickerFolder;
 * onEmojiCategoryClick makes the same writes for a tapped pack. Those values then drive
 * loadStickers, the download request parameters and the data store lookups, so a pack must be
 * selected before a download starts. The path of a tapped sticker goes back to the caller as
 * "imgPath", and a banner ad loads with an adaptive-then-fixed retry scheme capped by
 * bannerFailCount.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.StickerItem;
import app.data.StickerPack;
import app.data.StringHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both click callbacks itself and hands them to the adapters as method references.
 */
public class EmojiActivity extends Activity implements StickerAdapter.OnStickerClickListener,EmojiCategoryAdapter.OnEmojiCategoryClickListener {

    private RecyclerView packList;
    private RecyclerView stickerList;
    StickerAdapter stickerAdapter;
    EmojiCategoryAdapter packAdapter;
    FloatingActionButton getNewButton;
    Context context;
    /**
     * Folder of the selected pack, built as Global.stickerDir plus "/." plus the pack id; being
     * static, it keeps the last pack's folder between openings of this screen.
     */
    public static String stickerFolder;
    ProgressDialog progressDialog;
    TextView noStickerText;
    String bannerAdUnitId;
    /**
     * Cell size in pixels, one seventh of AppConstants.screenWidth: a screen 1080 px wide gives
     * 154 px.
     */
    int itemSize;
    RequestQueue requestQueue;
    ConnectivityChecker netChecker=null;
    String tagName="EmojiActivity";
    public static ArrayList<String> stickerPaths = new ArrayList<String>();
    /**
     * Stickers of the selected pack as read from Global.dataStore; click positions index this
     * list, so it must match the adapter currently set.
     */
    ArrayList<StickerItem> stickers=null;
    private AdView adView = null;
    /**
     * Downloaded packs, static and replaced on each loadStickerPacks call; onEmojiCategoryClick
     * indexes it by position.
     */
    public static ArrayList<StickerPack> stickerPacks;
    private FirebaseAnalytics analytics;
    /**
     * Size of stickers just before a download's results are saved, so loadStickers(true) can
     * report how many were added.
     */
    int previousCount;
    int bannerFailCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_emoji);
        context=this;
        netChecker=new ConnectivityChecker(this);
        analytics = FirebaseAnalytics.getInstance(context);

        // Integer division by 7; the result sizes the cells of both the pack strip and the sticker
        // grid.
        itemSize =AppConstants.screenWidth/7;
        packList = (RecyclerView)findViewById(R.id.rvStickerPacks);
        stickerList = (RecyclerView)findViewById(R.id.rvStickers);
        noStickerText=(TextView)findViewById(R.id.txtNoPhoto);
        getNewButton=(FloatingActionButton) findViewById(R.id.getNew_Stickers);
        // The button shows at first; loadStickers and loadStickerPacks hide it again when there is
        // no pack or the pack already holds all its stickers.
        getNewButton.show();
        getNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    downloadStickers();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The store opens with request code 9; an OK result reloads the pack list in
        // onActivityResult.
        findViewById(R.id.btn_sticker_store).setOnClickListener(new View.OnClickListener()     {
            @Override
            public void onClick(View v)    {

                Intent i = new Intent(EmojiActivity.this, StickerStoreActivity.class);

                startActivityForResult(i, 9);

            }
        });


        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener()     {
            @Override
            public void onClick(View v)    {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("code","12");
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });
        // Ads are only tried online with cached settings; offline the whole banner area is hidden,
        // and with no cached settings nothing happens.
        LinearLayout llAds=(LinearLayout) findViewById(R.id.llAds);
        if(netChecker.isOnline()){
            if(Global.cacheInfo!=null){
                checkBannerAds(llAds);
            }
        }else{
            LinearLayout llShowBanner=(LinearLayout)findViewById(R.id.llShowBanner);
            llShowBanner.setVisibility(View.GONE);
        }

        stickerList.setHasFixedSize(true);
        stickerList.setItemAnimator(new DefaultItemAnimator());
        // The sticker grid always has 4 spans; itemSize only sets the size of each cell.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),4);
        stickerList.setLayoutManager(gridLayoutManager);
        // Packs load last, after the grid's layout manager is set, because loadStickerPacks may
        // set the sticker adapter right away.
        loadStickerPacks();

    }

    /**
     * Reads the selected pack's stickers from Global.dataStore and rebuilds the grid adapter. With
     * new_stickers true it reports the change against previousCount: 20 before and 30 now toasts
     * "10 " plus the sticker_added text, and no change toasts sticker_remain. A null list skips
     * the toast but still builds the adapter.
     */
    private void loadStickers(boolean new_stickers){

        // Integer.valueOf throws NumberFormatException when no pack id has been written; both
        // callers reach this only after a pack is selected.
        stickers = Global.dataStore.getStickers(Integer.valueOf(AppConstants.stickerPackId));

        if(new_stickers && stickers != null){
            int total = stickers.size() - previousCount;

            if(total == 0){
                Toast.makeText(context, getResources().getString(R.string.sticker_remain),Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, total + " " + getResources().getString(R.string.sticker_added),Toast.LENGTH_SHORT).show();
            }
        }

        itemSize = AppConstants.screenWidth/7;
        stickerAdapter = new StickerAdapter(stickers, context,itemSize,this::onItemClick);
        stickerList.setAdapter(stickerAdapter);
        // The download button hides once the stored count equals the pack's stickerCount, as with
        // 24 of 24, and shows for 20 of 24 or when nothing is stored.
        if(stickers!=null && AppConstants.stickerCount==stickers.size()){
            getNewButton.hide();
        }else{
            getNewButton.show();
        }
    }


    /**
     * Starts a download. It makes sure the pack folder exists and logs the selected pack to
     * analytics. Online, it shows a blocking wait dialog and sends the request; offline, it shows
     * a no-internet toast. Exceptions are printed and sent to Crashlytics.
     */
    private void downloadStickers() {
        try{
            //create directory first
            if (stickerFolder != null) {
                File f = new File(stickerFolder);
                if (!f.isDirectory()) {
                    // mkdirs also creates missing parent folders, so the first download for a pack
                    // can start with no folders in place.
                    f.mkdirs();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("sticker_pkg_name", AppConstants.stickerPackName);
            bundle.putString("sticker_pkg_id", AppConstants.stickerPackId);
            bundle.putString("sticker_pkg", AppConstants.stickerPackage);
            analytics.logEvent("selected_type", bundle);

            if(netChecker.isOnline()){
                progressDialog=new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the wait ends only when the response or error handler
                // dismisses it, or when onDestroy does.
                progressDialog.setCancelable(false);
                progressDialog.show();

                fetchStickersFromServer();

            }else{
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adaptive banner width in dp: the pixel width divided by density and truncated, so 720 px at
     * density 2.0 gives 360 dp.
     */
    private AdSize createAdSize() {
        Display adDisplay = getWindowManager().getDefaultDisplay(); // getting the screen size of device
        DisplayMetrics outMetrics = new DisplayMetrics();
        adDisplay.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);

    }
    /**
     * Builds the tapped sticker's path from the current stickerFolder and its file name. The path
     * goes into AppConstants.selectedStickerPath and into the "imgPath" result extra, then the
     * screen closes; a null item does nothing.
     */
    @Override
    public void onItemClick(int position) {
        StickerItem item = stickers.get(position);
        if (item != null) {
            AppConstants.selectedStickerPath = stickerFolder + "/" + item.getFileName();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("imgPath",AppConstants.selectedStickerPath);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    }

    /**
     * Switches to the tapped pack with the same AppConstants writes and folder rule as
     * loadStickerPacks: id 5 gives the folder Global.stickerDir + "/.5". It then reloads the grid
     * straight from dataStore rather than through loadStickers, so no toast is shown.
     */
    @Override
    public void onEmojiCategoryClick(int position) {
        StickerPack pack = stickerPacks.get(position);
        if (pack != null) {
            AppConstants.stickerPackage = pack.getName();
            AppConstants.stickerPackId = String.valueOf(pack.getId());
            AppConstants.stickerCount = pack.getStickerCount();
            stickerFolder = Global.stickerDir + "/." + AppConstants.stickerPackId;
            stickers = Global.dataStore.getStickers(Integer.valueOf(AppConstants.stickerPackId));
            stickerAdapter = new StickerAdapter(stickers, context,itemSize,this::onItemClick);
            stickerList.setAdapter(stickerAdapter);
            if(stickers!=null && AppConstants.stickerCount==stickers.size()){
                getNewButton.hide();
            }else{
                getNewButton.show();
            }
        }
    }

    /**
     * Fixed-size fallback banner. It replaces the container's views with a standard BANNER and
     * requests an ad, adding the non-personalized extras when Global says so. Each failure raises
     * bannerFailCount and asks loadBannerIfDue whether to try again.
     */
    public void loadBanner(LinearLayout lladds) {
        //remove old ad view
        lladds.removeAllViews();
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerAdUnitId);
        lladds.addView(adView);
         AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
             adRequest= new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build();
        } else {
             adRequest= new AdRequest.Builder().build();
        }
         adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // With a limit of 3, the fixed banner is retried until the count reaches 3;
                // loadBannerIfDue then resets it to 0 and loads nothing more.
                bannerFailCount++;
                loadBannerIfDue(lladds);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });

    }

    /**
     * First banner tried, from checkBannerAds; it uses the anchored adaptive size for the screen
     * width instead of BANNER.
     */
    public void loadAdaptiveBanner(LinearLayout lladds) {
        //remove old ad view
        lladds.removeAllViews();
        adView = new AdView(EmojiActivity.this);
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(bannerAdUnitId);
        lladds.addView(adView);
        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
             adRequest= new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build();
        } else {
             adRequest= new AdRequest.Builder().build();
        }
         adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // Error code 3 falls back to the counted, fixed-size retry. Other codes run
                // checkBannerAds, which starts another adaptive load, until the failures counted
                // reach the same limit.
                if(error.getCode()==AdRequest.ERROR_CODE_NO_FILL){
                    loadBannerIfDue(lladds);
                }else if(++bannerFailCount < Global.cacheInfo.getFailedRequest()){
                    checkBannerAds(lladds);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Posts the pack request to Global.stickerPackFrmUrl and handles the JSON answer on the main
     * thread. success 1 with a non-empty "result" array saves each entry under the current pack
     * id, then reloads the grid with a count toast. success 0 shows the server's "msg". Any other
     * value, or an empty array, only closes the wait.
     */
    private void fetchStickersFromServer() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.stickerPackFrmUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            final StringHolder sholder = new StringHolder();
                            sholder.setValue(response);


                            try {
                                //get the previous sticker in memory before reloading the it to show how many stickers are added;
                                if(stickers!=null) {
                                    // Taken before any entry is saved; if stickers is null, the
                                    // earlier previousCount is kept.
                                    previousCount = stickers.size();
                                }

                                JSONObject jobj = new JSONObject(sholder.getValue());
                                int success = jobj.getInt("success");
                                // Every answer closes the wait, whatever its success value or
                                // list. The isFinishing check avoids dismissing a dialog whose
                                // activity is finishing.
                                if (!isFinishing() &&progressDialog!=null) {
                                    progressDialog.dismiss();
                                }

                                if (success == 1) {
                                    JSONArray jArray = jobj.getJSONArray("result");
                                    if (jArray != null && jArray.length() != 0) {
                                        for (int i = 0; i < jArray.length(); i++) {
                                            JSONObject jIn = jArray.getJSONObject(i);
                                            // Each entry goes to Global.dataStore.saveSticker;
                                            // loadStickers then reads them back for the same pack
                                            // id.
                                            Global.dataStore.saveSticker(jIn, Integer.valueOf(AppConstants.stickerPackId));
                                        }

                                        loadStickers(true);
                                    }

                                }else if(success == 0){

                                    String msg= jobj.getString("msg");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }


                            } catch (JSONException e) {
                                // A body that is not JSON or has no "success" still closes the
                                // wait, with no message to the user.
                                if (!isFinishing() &&progressDialog!=null) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network or server errors close the wait without any message.
                    if (!isFinishing() &&progressDialog!=null) {
                        progressDialog.dismiss();
                    }

                }
            }) {
                // Sent as form fields of the POST: the per-request sticker count, the selected
                // pack's package name and this app's package name.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    String tot_sticker= AppConstants.stickersPerRequest;
                    params.put("tot_sticker", tot_sticker);
                    params.put("sticker_package", AppConstants.stickerPackage);
                    params.put("app_package",getPackageName());
                    return params;
                }
            };

            // The queue is made on first use and then reused; the request is only queued if the
            // device is still online.
            if (netChecker.isOnline()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(stringRequest);
            }
        }catch (Exception e){
            e.printStackTrace();
           FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Rebuilds the pack strip and selects the first pack. A null result from the data store shows
     * the no-sticker text and hides the download button. With packs present, the first pack's
     * name, id and count go into AppConstants and its folder into stickerFolder, and its stickers
     * are shown without a toast.
     */
    void loadStickerPacks(){
        stickerPacks = new ArrayList<StickerPack>();
        if(Global.dataStore!=null) {
            stickerPacks = Global.dataStore.getDownloadedStickerPacks();
        }
        if(stickerPacks==null){
            stickerPacks = new ArrayList<StickerPack>();
            if(noStickerText!=null) {
                noStickerText.setVisibility(View.VISIBLE);
                getNewButton.hide();
            }
        }

        // The adapter receives the context, the cell size, 0 and the click callback; taps come
        // back as positions into stickerPacks.
        packAdapter = new EmojiCategoryAdapter(context, itemSize, 0,this::onEmojiCategoryClick);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(EmojiActivity.this, LinearLayoutManager.HORIZONTAL, false);
        packList.setLayoutManager(horizontalLayoutManager);
        packList.setAdapter(packAdapter);

        // stickerPacks is non-null at this point, so only the size decides; an empty list hides
        // the download button.
        if(stickerPacks!=null && stickerPacks.size()>0) {
            AppConstants.stickerPackage = stickerPacks.get(0).getName();
            AppConstants.stickerPackId = String.valueOf(stickerPacks.get(0).getId());
            AppConstants.stickerCount = stickerPacks.get(0).getStickerCount();

            stickerFolder = Global.stickerDir + "/." + AppConstants.stickerPackId;
            noStickerText.setVisibility(View.GONE);
            loadStickers(false);
        }else{
            getNewButton.hide();
        }
    }


    /**
     * Runs before each fixed-size retry. When bannerFailCount has reached getFailedRequest, it
     * resets the count to 0 and stops. Otherwise it checks that banners and AdMob are enabled and
     * that an ad unit id is found, then loads a standard banner. Exceptions, such as one from a
     * missing Global.cacheInfo, are printed and ignored.
     */
    public void loadBannerIfDue(LinearLayout llAds){

        try {
            if(netChecker.isOnline()) {
                if (bannerFailCount >= Global.cacheInfo.getFailedRequest()) {
                    bannerFailCount = 0;
                } else {
                    boolean bannerEnabled = Global.cacheInfo.getAdmobBanner();
                    if (bannerEnabled) {
                        boolean admobActive = Global.cacheInfo.getActiveAdmob();
                        if (admobActive) {
                            bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + tagName);
                            if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                                loadBanner(llAds);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Loads the adaptive banner when the cached settings enable banners and AdMob and a trimmed ad
     * unit id is found under the admob_banner string plus this class's tag; with no id, the banner
     * area is hidden.
     */
    public void checkBannerAds(LinearLayout llAds){

        try {
            if(netChecker.isOnline()) {
                boolean bannerEnabled = Global.cacheInfo.getAdmobBanner();
                if (bannerEnabled) {
                    boolean admobActive = Global.cacheInfo.getActiveAdmob();
                    if (admobActive) {
                        bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + tagName);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            loadAdaptiveBanner(llAds);
                        } else {
                            View llShowBanner=findViewById(R.id.llShowBanner);
                            llShowBanner.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9 is the sticker store; an OK result reloads the packs, which also moves the
        // selection back to the first pack.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            // reload the sticker packs after returning from the sticker store
            try {
                loadStickerPacks();
            }catch (Exception e){
                e.printStackTrace();
               FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy()  {
        // The ad view is destroyed before the rest of the teardown.
        if(adView!=null){
            adView.destroy();
        }
        // The wait closes with the screen; pending requests are dropped and the queue's threads end.
        if (progressDialog != null) progressDialog.dismiss();
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if(adView!=null){
            adView.pause();
        }
        super.onPause();
    }

    public void onResume()   {

        if(adView!=null){
            adView.resume();
        }
        super.onResume();
    }
}
