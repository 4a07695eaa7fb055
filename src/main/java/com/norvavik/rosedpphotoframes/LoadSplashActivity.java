/*
 * Splash screen that prepares the app and then opens the policy screen. On Android Q and later it
 * starts its background task at once; before Q it first needs read and write storage and internet
 * permissions, asking for them if needed, and sets the external-storage paths. The task refreshes
 * the promoted-app and ad data through Global when online, creates folders on older versions,
 * initialises the ads SDK and records the screen size in AppConstants. When the task finishes, the
 * activity starts BeginWithPolicyActivity and finishes itself.
 */
package com.norvavik.rosedpphotoframes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import app.data.ConnectivityChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoadSplashActivity extends androidx.appcompat.app.AppCompatActivity {
    ConnectivityChecker connectivity = null;


    static {
        // Runs once when the class loads, before any layout is inflated, so vector drawables
        // referenced from resources can load through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Initialises the Mobile Ads SDK with an empty completion callback and registers the listed
     * test device IDs, one of which comes from resources.
     */
    private void initAds() {
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
            }

        });

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("YOUR_TEST_DEVICE_ID");
        testDeviceIds.add(getResources().getString(R.string.a_TestDeviceID));
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
    }


    /**
     * Only before Q does this create folderDir, the hidden picture folder inside it and appDir;
     * mkdirs also creates missing parents. Folders that already exist are skipped, so the second
     * call from onPostExecute creates nothing new. Ads are initialised on every call.
     */
    private void createDirectories()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
            File folder = new File(folderDir);
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }

            File picDir = new File(folderDir+ "/." + getResources().getString(R.string.dir_picture));
            if (!picDir.isDirectory()) {
                picDir.mkdirs();
            }

            File apps = new File(appDir);
            if (!apps.isDirectory()) {
                apps.mkdirs();
            }

        }
        initAds();
    }


    /**
     * Request code 1 is the case that onRequestPermissionsResult handles.
     */
    private void requestPermissions() {
        androidx.core.app.ActivityCompat.requestPermissions(LoadSplashActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 1);
    }

    /**
     * Returns false at the first permission not granted, so true means all three are held.
     */
    public boolean hasPermissions() {
        int res = 0;

        String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET
        };

        for (String perms : permissions) {
            res = androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), perms);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }



    /**
     * Set only on the pre-Q path, just before LoadTask starts; createDirectories reads them only
     * on that path.
     */
    public String appDir;
    public String folderDir;

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The app list is refreshed only when online. The Volley request runs asynchronously,
            // so the config read back right after it may still be the previously stored one.
            if (connectivity.isOnline()) {
                Global.refreshAppList(getPackageName());
                if (Global.dataStore != null) {
                    Global.cacheInfo = Global.dataStore.getAdConfig();
                }
            }

            createDirectories();
            // The screen width stored here is what GridLongImageView uses to size its cells; until
            // it is set, cells fall back to their measured width.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            AppConstants.screenHeight = displayMetrics.heightPixels;
            AppConstants.screenWidth = displayMetrics.widthPixels;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            createDirectories();
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            Global.isTablet = getResources().getBoolean(R.bool.isTablet);
            Intent intent = new Intent(LoadSplashActivity.this, BeginWithPolicyActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivity = new ConnectivityChecker(this);

        // Storage permissions are not requested on Q and later, because the directories there are
        // app-private.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            new LoadTask().execute();
        } else {
            if (hasPermissions()) {
                appDir = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_path);
                folderDir = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();

                new LoadTask().execute();
            } else {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // An empty result array, as when the permission request is cancelled, leaves the
            // splash open without acting.
            case 1: {

                if (grantResults.length > 0) {
                    boolean permission1 = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean permission2 = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    boolean permission3 = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                    // Only when all three are granted are the paths set and the task started,
                    // matching what the hasPermissions check on the other path requires.
                    if (permission1 && permission2 && permission3) {
                        appDir = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_path);
                        folderDir = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();
                        new LoadTask().execute();
                    }
                    else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        // Asks again when the system would show a rationale for either storage
                        // permission.
                        requestPermissions();
                    }
                    else
                    {
                        // A denial for good would be answered again at once, without asking the
                        // user, so the splash closes instead of asking without end.
                        finish();
                    }
                }
            }
        }
    }

}
