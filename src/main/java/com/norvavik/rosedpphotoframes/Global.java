/*
 * Sets up app-wide shared state when the process starts, and keeps the promoted-app and ad
 * configuration up to date from a server. onCreate builds the storage directory paths, creates the
 * Crypto instance and decrypts resource strings into the endpoint URLs; it also creates the static
 * data store, connectivity checker and application context. refreshAppList compares the current
 * time with the stored config's update time and calls fetchAppList when no config exists or the
 * refresh interval has passed. fetchAppList posts the package name and saves the returned config,
 * placements and app list through the data store. Both static methods rely on fields that onCreate
 * sets, so onCreate must run first.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.data.AdConfig;
import app.data.AppDatabaseHelper;
import app.data.AppUtils;
import app.data.Banner;
import app.data.ConnectivityChecker;
import app.data.Crypto;
import app.data.FrameConfig;
import app.data.StringHolder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Global extends MultiDexApplication {

    /**
     * Set in onCreate from decrypted values with whitespace trimmed; every endpoint URL below is
     * baseUrl + apiVersion + a decrypted path.
     */
    public static String baseUrl;
    public static String apiVersion;
    public static String frmUrl;
    public static String stickerPackUrl;
    public static String stickerPackFrmUrl;
    public static String calUrl;
    public static String palUrl;

    /**
     * Decrypted with cipher in onCreate to give baseUrl.
     */
    private String encodedBaseUrl="6ae4c581ba2709dc84904822c3b558c64ced97de57cde363ef99553c01527339";
    public static String folder;
    /**
     * Created in onCreate only when the device is online then; otherwise fetchAppList creates it
     * the first time it needs to send a request.
     */
    private static RequestQueue requestQueue;
    private static Context appContext;
    /**
     * Replaced by the data store's config in refreshAppList, which may be null, and by a fresh
     * empty AdConfig each time fetchAppList runs.
     */
    public static AdConfig cacheInfo = new AdConfig();
    public static ArrayList<Banner> ourApps = new ArrayList<Banner>();
    public static ConnectivityChecker network = null;
    public static boolean isTablet = false;



    public static ArrayList<FrameConfig> listItems = new ArrayList<FrameConfig>();

    public static boolean nonPersonalizedAds = false;
    String storageRoot;


    public static AppDatabaseHelper dataStore;
    /**
     * Timestamp in "yyyy-MM-dd HH:mm:ss" form of the latest refreshAppList call; fetchAppList
     * passes it to saveAdConfig along with the response.
     */
    public static String lastRequestTime = "";
    public static String lastUpdateTime = "";

    /**
     * Minutes that must pass since lastUpdateTime before refreshAppList fetches again.
     */
    public static int refreshInterval = 0;
    public static String frmDir;
    public static String backgroundDir;
    public static String stickerDir;

    public static String pictureDir;

    /**
     * Taken from the "is_app_bg" field of every parsed response and also persisted as an int
     * preference.
     */
    public static int isAppBg;

    /**
     * Passed to Crypto in onCreate; every encrypted resource string and encodedBaseUrl is
     * decrypted with that single instance.
     */
    private String cipherKey = "YOUR_CIPHER_KEY";
    private String cipherIv  = "YOUR_CIPHER_IV";

    public static Crypto cipher;

    public static void refreshAppList(String pkg)
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        lastRequestTime = df.format(c.getTime());
        // When the store returns null, lastUpdateTime and refreshInterval keep their previous
        // values, which start as "" and 0.
        cacheInfo = dataStore.getAdConfig();
        if ( cacheInfo != null)
        {
            lastUpdateTime = cacheInfo.getUpdateTime();
            refreshInterval = cacheInfo.getAutoTime();

        }

        // An empty update time means no config has been stored yet, so the list is fetched
        // immediately.
        if(lastUpdateTime.equalsIgnoreCase("") || lastUpdateTime == "")
        {
            fetchAppList(pkg);
        }
        else {
            Date lastRequest=null, lastUpdate=null;
            try {
                lastRequest = df.parse(lastRequestTime);
            } catch (ParseException e) {
                e.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
            try {
                lastUpdate = df.parse(lastUpdateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The difference is in milliseconds and is divided down to whole minutes only when
            // positive. Example: request 10:30:00 and update 10:00:00 give 1,800,000 ms, which
            // becomes 30; an interval of 60 skips the fetch, while 30 triggers it.
            long difference = lastRequest.getTime() - lastUpdate.getTime();
            if (difference > 0) {
                difference = difference/(60 * 1000);
            }

            // Clamping to 0 means any non-negative minute difference triggers a fetch.
            if(refreshInterval < 0)
                refreshInterval = 0;
            if (difference >= refreshInterval)
                fetchAppList(pkg);
        }
    }

    public static void fetchAppList(final String packageName)
    {
        try {
            // The request URL is baseUrl + apiVersion + the trimmed decrypted ads path + "/" + the
            // package name.
            String adsPath = new String(cipher.decrypt(appContext.getResources().getString(R.string.ads)));
            String url = baseUrl + apiVersion + adsPath.trim()+"/"+packageName;
            cacheInfo = new AdConfig();
            StringRequest postRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            StringHolder holder = new StringHolder();
                            holder.setValue(response);

                            try {
                                JSONObject responseJson = new JSONObject(holder.getValue());
                                // getInt throws when a key is missing, which is caught below.
                                // "is_app_bg" is read and stored before success is checked, so it
                                // is kept even when success is not 1.
                                int success = responseJson.getInt("success");

                                isAppBg = responseJson.getInt("is_app_bg");
                                AppUtils.setIntPref(AppUtils.isAppBgKey,isAppBg,appContext);
                                //Now Parse JSON..
                                if (success == 1) {
                                    JSONObject result = responseJson.getJSONObject("result");
                                    if (result != null) {
                                        // The config is saved first, then each placement. The app
                                        // list is read from the top-level response, not from
                                        // "result".
                                        dataStore.saveAdConfig(result, lastRequestTime);
                                        JSONArray placements = result.getJSONArray("placement_list");
                                        if (placements != null && placements.length() != 0) {
                                            for (int i = 0; i < placements.length(); i++) {
                                                JSONObject placement = placements.getJSONObject(i);
                                                dataStore.savePlacement(placement );
                                            }
                                        }
                                    }
                                    JSONArray appArray = responseJson.getJSONArray("app_list");

                                    if (appArray != null && appArray.length() != 0) {
                                        for (int i = 0; i < appArray.length(); i++) {
                                            JSONObject app = appArray.getJSONObject(i);
                                            // The array index is passed along, so each app is
                                            // saved with its position in the server's order.
                                            dataStore.saveApp(app,i);
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //nothing
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("app_package", packageName);
                    params.put("no_apps", "10");
                    params.put("is_multiple_select", "true");
                    params.put("android_version", String.valueOf(AppConstants.sdkVersion));
                    return params;
                }
            };
            // When offline, nothing is queued, so nothing is fetched or saved on this call.
            if(Global.network.isOnline()) {
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(appContext);
                requestQueue.add(postRequest);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    /**
     * Ad request extras carrying the "npa" flag set to "1"; each caller decides whether to attach
     * them.
     */
    public static Bundle createNpaBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1"); // Non Personalised Ad flag

        return extras;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            network = new ConnectivityChecker(getApplicationContext());
            Global.appContext = getApplicationContext();
            dataStore = new AppDatabaseHelper(getApplicationContext());
            // On Q and later the app-private files directory is used; before Q the root is
            // external storage + folder_path + package name, the same path LoadSplashActivity uses
            // as folderDir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                storageRoot = appContext.getFilesDir().toString();
            } else {
                storageRoot = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();
            }
            // Each content directory is a dot-prefixed (hidden) folder under storageRoot.
            frmDir = storageRoot + "/." + getResources().getString(R.string.frm_path);
            backgroundDir = storageRoot + "/." + getResources().getString(R.string.bg_path);
            stickerDir = storageRoot + "/." + getResources().getString(R.string.stkr_path);

            pictureDir = storageRoot + "/." + getResources().getString(R.string.dir_picture);

            // Only the picture folder is created here. mkdir does not create missing parents, so
            // below Q this relies on storageRoot already existing.
            File file_pic = new File(pictureDir);
            if (!file_pic.exists()) {
                file_pic.mkdir();
            }

        // cipher must exist before the decrypts below; fetchAppList also uses it later.
        cipher = new Crypto(cipherKey, cipherIv);
        String decryptedApiVersion = new String(cipher.decrypt(getResources().getString(R.string.api_ver)));

        String lsr_frm = new String(cipher.decrypt(getResources().getString(R.string.lsr_frm)));
        String stkr_pkg = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg)));
        String stkr_pkg_frm = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg_frm)));
        String lsr_cal = new String(cipher.decrypt(getResources().getString(R.string.lsr_cal)));
        String lsr_pal = new String(cipher.decrypt(getResources().getString(R.string.lsr_pal)));

        String decryptedBaseUrl = new String(cipher.decrypt(encodedBaseUrl));

        // get the URLs
        baseUrl = decryptedBaseUrl.trim();
        apiVersion = decryptedApiVersion.trim();
        frmUrl = baseUrl + apiVersion + lsr_frm.trim();
        stickerPackUrl = baseUrl + apiVersion + stkr_pkg.trim();
        stickerPackFrmUrl = baseUrl + apiVersion + stkr_pkg_frm.trim();
        calUrl = baseUrl + apiVersion + lsr_cal.trim();
        palUrl = baseUrl + apiVersion + lsr_pal.trim();
        folder = getResources().getString(R.string.folder);

            // An exception in any step above skips everything after it, leaving the later static
            // fields, such as the URLs, null.
            if (network.isOnline()) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
