/*
 * Lists the photos the app has saved and shows them in a grid, with a banner ad when there is
 * enough to show. On Android Q and later the whole list is read in one call; on older versions
 * PhotoLoadTask lists the folder, sorts it and passes each path to the adapter one at a time.
 * Tapping a photo opens SharePhotoActivity with request code 5, and an OK result from there
 * reloads the list. Banner loading starts adaptive and drops to a fixed-size banner after a
 * no-fill, and bannerFailCount is shared by both paths to cap retries at
 * Global.cacheInfo.getFailedRequest().
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Shows the saved photos in a grid. On Android Q and later the list comes from
 * AppUtils.listAppImages into photoList and an ImageListAdapter; on older versions PhotoLoadTask
 * fills a DisplayYourWorkAdapter from the app folder.
 */
public class DisplayYourWorkActivity extends Activity {

    private Context context;
    /**
     * Read by the click listener below Q to map a grid position to a file name; being static, it
     * outlives this screen.
     */
    public static ArrayList<String> photoPaths = new ArrayList<String>();
    ImageListAdapter gridAdapter;
    GridView photoGrid;
    TextView noPhotoText;
    DisplayYourWorkAdapter photoAdapter;
    PhotoLoadTask loadTask;
    /**
     * Static result of AppUtils.listAppImages, replaced on every Q load; the visibility checks
     * treat null like an empty list.
     */
    public static ArrayList<MediaItem> photoList = null;
    String bannerAdUnitId;
    String tagName="DisplayYourWorkActivity";
    ConnectivityChecker connectionChecker=null;


    /**
     * Grid taps send the chosen file name to SharePhotoActivity with choice 2 and the tapped
     * position as extras; request code 5 ties the result back to onActivityResult.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // On Q and later the name comes from the MediaItem at the tapped position, otherwise
            // from photoPaths; the position must match the list the current adapter was built
            // from.
            String filename = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? photoList.get(position).getName() : photoPaths.get(position);

             Intent i = new Intent(DisplayYourWorkActivity.this, SharePhotoActivity.class);
                     i.putExtra("choice", 2);
                      i.putExtra("filename", filename);
                       i.putExtra("position", position);
                        startActivityForResult(i, 5);
        }
    };

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only an OK result for request 5 reloads; a cancel leaves the grid as it is, and other
         // request codes are ignored.
         if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
             // reload the list of photos
             loadPhotos();
         }
     }


    private AdView adView = null;

    /**
     * On Q this rebuilds the adapter from a fresh listAppImages call and toggles the empty text,
     * but leaves the banner as it is. Below Q it reuses photoAdapter, which PhotoLoadTask clears
     * before refilling, and onPreExecute decides the banner again. This path uses execute(), the
     * serial executor, where onCreate uses the thread pool.
     */
    private void loadPhotos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoList = AppUtils.listAppImages(context);
            if (photoList != null && photoList.size() > 0) {
                noPhotoText.setVisibility(View.GONE);
            } else {
                noPhotoText.setVisibility(View.VISIBLE);
            }
            gridAdapter = new ImageListAdapter(context, photoList);
            photoGrid.setAdapter(gridAdapter);
        }else {
            loadTask = new PhotoLoadTask(photoAdapter);
            loadTask.execute();
        }
    }

    /**
     * Adaptive banners take their width in density-independent pixels, so the pixel width is
     * divided by density and truncated: 1080 px at density 2.75 gives 392.7, so 392 dp. The ads
     * library picks the height for that width in the current orientation.
     */
    private AdSize createAdSize() {
        Display adDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        adDisplay.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
    }

    /**
     * Counts failed banner loads, of the fixed-size banner and adaptive ones other than no-fill.
     * It is reset to 0 in loadBannerIfDue once the configured retry limit is reached.
     */
    int bannerFailCount = 0;
    /**
     * Fixed-size fallback banner. It replaces the container's views with a new standard BANNER and
     * requests an ad, adding the non-personalized extras when Global says so. adView is
     * overwritten, so the lifecycle methods only reach the latest view.
     */
    public void loadBanner(LinearLayout lladds) {
        //remove old ad view
        lladds.removeAllViews();
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerAdUnitId);
        lladds.addView(adView);
        AdRequest adRequest;
        // Global.nonPersonalizedAds decides whether the bundle from Global.createNpaBundle is
        // attached to the request.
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
                 // Every failure increments the count before retrying, so retries stop after
                 // getFailedRequest attempts.
                 bannerFailCount++;
                 // With a limit of 3, the first failure makes the count 1 and loads again, and the
                 // second makes it 2 and loads again. The third makes it 3, so loadBannerIfDue
                 // resets it to 0 without loading and the container stays empty.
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

    /// load adaptive banner and depends on the configuration to hide the extra view
    public void loadAdaptiveBanner(LinearLayout lladds) {
        //remove old ad view
        lladds.removeAllViews();
        // Same container swap as loadBanner, but sized by createAdSize; this is the first banner
        // tried, from loadBannerOrHide.
        adView = new AdView(this.context);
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
                 // Error code 3 falls back to the counted, fixed-size retry. Any other code runs
                 // loadBannerOrHide again, which starts another adaptive load, until the failures
                 // counted reach the same limit.
                 if(error.getCode()==AdRequest.ERROR_CODE_NO_FILL){
                     // A no-fill does not raise the count here; loadBannerIfDue checks the current
                     // count and, if it is below the limit, loads a fixed banner whose own
                     // failures are then counted.
                     loadBannerIfDue(lladds);
                 }else if(++bannerFailCount < Global.cacheInfo.getFailedRequest()){
                     // The pre-increment counts this failure too: with a limit of 2, the first
                     // other failure sets the count to 1 and retries, and the second sets it to 2
                     // and stops.
                     loadBannerOrHide(lladds);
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
     * Hides the whole banner area, not just the ad view; it is used when offline or when there are
     * too few photos.
     */
    public void hideBanner(){
        LinearLayout llShowBanner=(LinearLayout) findViewById(R.id.llShowBanner);
        llShowBanner.setVisibility(View.GONE);
    }

    /**
     * Below Q, it lists the app folder on the UI thread in onPreExecute, then sorts the files in
     * the background and publishes one path at a time. Each path is added to the adapter on the UI
     * thread, and the adapter is notified once at the end.
     */
    public class PhotoLoadTask extends AsyncTask<Void, String, Void> {

        /**
         * May be null; each adapter call in the task checks for that, so with no adapter the task
         * still lists files and sets visibility but fills nothing.
         */
        DisplayYourWorkAdapter adapter;
        File[] files;
        File appDir;

        public PhotoLoadTask(DisplayYourWorkAdapter adapter) {
            this.adapter = adapter;
        }

        protected void onPreExecute()     {

            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
                appDir=new File(Environment.DIRECTORY_PICTURES + "/" + context.getResources().getString(R.string.app_path));
            }else {
                // The folder is the app_path string under the external storage root; listFiles
                // returns null when it does not exist or cannot be read.
                appDir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_path));
            }
            // Clearing first lets a reload from loadPhotos reuse the same adapter without showing
            // old and new paths together.
            if (adapter != null) {
                adapter.clearItems();
            }

            if(appDir!=null) {
                files = appDir.listFiles();
            }else{
                files = null;
            }
            // A null list (folder missing or unreadable) and an empty one are handled alike: the
            // empty text shows and the banner area is hidden.
            if (files == null) {
                noPhotoText.setVisibility(View.VISIBLE);
                hideBanner();
            } else if (files.length == 0) {
                noPhotoText.setVisibility(View.VISIBLE);
                hideBanner();
            } else {
                // show list
                noPhotoText.setVisibility(View.GONE);
                 // Ads are only requested for more than two entries: 3 files start the ad check,
                 // while 2 or fewer hide the banner area.
                 if(files.length>2){
                     checkBannerAds();
                 }else{
                     hideBanner();
                 }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (files != null) {
                // The sort reverses File's natural order, which compares path strings, so a.jpg,
                // c.jpg and b.jpg come out as c.jpg, b.jpg, a.jpg. Because the comparison goes by
                // characters, img_9 comes before img_10.
                int upper = files.length - 1;
                //sort the file
                Arrays.sort(files, Collections.reverseOrder());
                int lower = 0;
                for (int i = lower; i <= upper; i++) {
                    do {
                        // publishProgress hands each absolute path to onProgressUpdate on the UI
                        // thread, so the adapter is only changed there.
                        publishProgress(files[i].getAbsolutePath());

                    } while (isCancelled());
                }
            }
            return null;
        }

        /**
         * Adds one path per update; this class only notifies the adapter in onPostExecute, after
         * the last path.
         */
        protected void onProgressUpdate(String... paths) {
            if (adapter != null) {
                adapter.addItem(paths[0]);
            }
            super.onProgressUpdate(paths);
        }

        protected void onPostExecute(Void result)  {
            // notify data will set so that image and its label will update in the view
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view must be set before any findViewById, and context
        // and connectionChecker must exist before the first load, because checkBannerAds reads
        // connectionChecker.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_your_work);
        context = this;

        connectionChecker=new ConnectivityChecker(this);
        // Offline, the banner area is hidden at once; the later ad checks also test connectivity
        // before loading.
        if(!connectionChecker.isOnline()){
            hideBanner();
        }
        photoGrid = (GridView) findViewById(R.id.gridview);
        noPhotoText = (TextView) findViewById(R.id.txtNoPhoto);
        // The Q path loads synchronously: a non-empty list starts the ad check, and an empty or
        // null list hides the banner area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoList = AppUtils.listAppImages(context);
            if (photoList != null && photoList.size() > 0) {
                noPhotoText.setVisibility(View.GONE);
                checkBannerAds();
            } else {
                hideBanner();
            }

            gridAdapter = new ImageListAdapter(context, photoList);
            photoGrid.setAdapter(gridAdapter);
        }else {
            // Below Q, the adapter starts empty and is kept in photoAdapter so loadPhotos can
            // refill it; the task runs on the thread pool executor.
            photoAdapter = new DisplayYourWorkAdapter(context);
            photoGrid.setAdapter(photoAdapter);
            loadTask = new PhotoLoadTask(photoAdapter);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        photoGrid.setOnItemClickListener(itemClickListener);

        // Back returns OK with the extra code "12" to the caller and closes the screen.
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener()     {
                        @Override
                        public void onClick(View v)    {
                             Intent returnIntent = new Intent();
                             returnIntent.putExtra("code", "12");
                             setResult(Activity.RESULT_OK, returnIntent);
                              finish();

                        }
                    });
    }

    /**
     * The lifecycle calls are forwarded to the current ad view, if there is one, before the
     * superclass call.
     */
    public void onDestroy()  {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause()  {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public void onResume()   {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

   /**
    * Entry point for ads once the photos are known. With a connection and cached settings it
    * starts the adaptive path; offline it hides the banner area; with no cached settings it does
    * nothing.
    */
   public void checkBannerAds(){
        LinearLayout llAds=(LinearLayout) findViewById(R.id.llAds);
        if(connectionChecker.isOnline()){
            if(Global.cacheInfo!=null){
                loadBannerOrHide(llAds);
            }
        }else{
            LinearLayout llShowBanner=(LinearLayout) findViewById(R.id.llShowBanner);
            llShowBanner.setVisibility(View.GONE);
        }
   }

    /**
     * Loads the adaptive banner only if the cached settings enable banners and AdMob, and a
     * trimmed ad unit id is found under the admob_banner string plus this class's tag. If no id is
     * found, the banner area is hidden. Exceptions are printed and ignored, so a failure in ad
     * setup does not end the screen.
     */
    public void loadBannerOrHide(LinearLayout llAds){
        try {
            if(connectionChecker.isOnline()) {
                boolean bannerEnabled = Global.cacheInfo.getAdmobBanner();
                if (bannerEnabled) {
                    boolean admobActive = Global.cacheInfo.getActiveAdmob();
                    if (admobActive) {
                        bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + tagName);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            loadAdaptiveBanner(llAds);
                        } else {
                            View llView=findViewById(R.id.llShowBanner);
                            llView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();
        }
    }

    /**
     * Runs before each fixed-size retry. Once bannerFailCount reaches getFailedRequest, it resets
     * the count to 0 and loads nothing; otherwise it makes the same enable and ad unit checks and
     * loads a standard banner. Unlike loadBannerOrHide, a missing ad unit leaves the area as it
     * is.
     */
    public void loadBannerIfDue(LinearLayout llAds){

        try {
            if(connectionChecker.isOnline()) {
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
}
