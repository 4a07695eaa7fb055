/*
 * Robolectric tests of app start-up. They launch through the splash and check that a fetched
 * server answer lands in Global.dataStore and the preferences: the ad config, placements, promoted
 * apps and the is_app_bg flag. With no network nothing may be stored, and entries missing a field
 * must be dropped. Expected values are read from the same config.json data file rather than typed
 * in, so the tests follow that file when it is edited.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.data.AdConfig;
import app.data.AppUtils;
import app.data.Banner;
import standin.Host;

/** Job 1: the start, from the launcher entry through the splash to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application Robolectric runs each test in; preferences are read back from it.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // As in a fresh process: no display size recorded yet.
        AppConstants.screenHeight = 0;
        // setUp zeroes both sizes, so the size checks at the end of the first test can only pass
        // if the splash wrote them again.
        AppConstants.screenWidth = 0;
    }

    @Test
    public void launcherSplashStoresServerConfigAndOpensHome() throws Exception {
        ActivityController<? extends Activity> splash = AppLauncher.launch();
        assertEquals(LoadSplashActivity.class, splash.get().getClass());
        // After the splash hands over to BeginWithPolicyActivity, the splash is expected to be
        // finishing rather than left on the back stack.
        AppLauncher.follow(splash.get(), BeginWithPolicyActivity.class);
        assertTrue(splash.get().isFinishing());
        // Waits, for at most 15000 ms, until an app list exists in the data store; the fetched
        // data is only checked after that.
        Host.idleUntil(() -> Global.dataStore.getApps() != null, 15000);

        JSONObject sent = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), StandardCharsets.UTF_8));
        JSONObject result = sent.getJSONObject("result");
        AdConfig config = Global.dataStore.getAdConfig();
        assertEquals(result.getString("tiny_url"), config.getTinyUrl());
        assertEquals(result.getInt("auto_time"), config.getAutoTime());
        JSONArray placements = result.getJSONArray("placement_list");
        // Every placement sent must be found again by its placement_name and carry the same
        // placement_id.
        for (int i = 0; i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            assertEquals(placement.getString("placement_id"), Global.dataStore.getPlacement(placement.getString("placement_name")).getId());
        }
        List<String> sentApps = new ArrayList<>();
        for (int i = 0; i < sent.getJSONArray("app_list").length(); i++) {
            sentApps.add(sent.getJSONArray("app_list").getJSONObject(i).getString("app_name"));
        }
        List<String> storedApps = new ArrayList<>();
        for (Banner stored : Global.dataStore.getApps()) {
            storedApps.add(stored.getTitle());
        }
        // Comparing lists checks both the count and the order, so stored apps must keep the order
        // the server sent them in.
        assertEquals(sentApps, storedApps);
        // The -1 default tells "never stored" apart from a stored 0.
        assertEquals(sent.getInt("is_app_bg"), AppUtils.getIntPref(AppUtils.isAppBgKey, -1, app));

        DisplayMetrics display = app.getResources().getDisplayMetrics();
        assertEquals(display.heightPixels, AppConstants.screenHeight);
        assertEquals(display.widthPixels, AppConstants.screenWidth);
    }

    @Test
    public void offlineSplashOpensHomeWithNothingFetched() throws Exception {
        // With no active network, the splash is expected to skip the fetch entirely.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppLauncher.home();
        // The config is never expected to arrive, so this only gives the home screen 1000 ms to
        // act before the nulls are checked.
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 1000);

        assertNull(Global.dataStore.getAdConfig());
        assertNull(Global.dataStore.getApps());
        // -1 means is_app_bg was never written.
        assertEquals(-1, AppUtils.getIntPref(AppUtils.isAppBgKey, -1, app));
    }

    /** A config, placement or app the server sends without one of its fields is not stored. */
    @Test
    public void entriesLackingAFieldAreNotStored() throws Exception {
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), StandardCharsets.UTF_8));
        // success is forced to 1 so the answer counts as a good one; with auto_time gone, the
        // whole ad config must be refused.
        sent.put("success", 1).getJSONObject("result").remove("auto_time");
        JSONArray placements = sent.getJSONObject("result").getJSONArray("placement_list");
        // Placement 0 loses its name and placement 1 its id; placements from index 2 onward stay
        // whole and must still be stored.
        placements.getJSONObject(0).remove("placement_name");
        placements.getJSONObject(1).remove("placement_id");
        JSONArray apps = sent.getJSONArray("app_list");
        apps.getJSONObject(0).remove("app_url");
        // The reply is served at Global.baseUrl only for this block, which ends after the wait.
        try (FixedReply reply = new FixedReply(sent.toString())) {
            Global.baseUrl = reply.url;
            Global.fetchAppList(app.getPackageName());
            Host.idleUntil(() -> Global.dataStore.getApps() != null, 15000);
        }

        assertNull(Global.dataStore.getAdConfig());
        // Placement 1 still has its name, so looking it up checks that it was not stored;
        // placement 0 can no longer be looked up by name.
        assertNull(Global.dataStore.getPlacement(placements.getJSONObject(1).getString("placement_name")));
        for (int i = 2; i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            assertEquals(placement.getString("placement_id"), Global.dataStore.getPlacement(placement.getString("placement_name")).getId());
        }
        // App 0 lost app_url, so one app fewer is stored. With three apps sent, two are stored,
        // and the first stored is the one sent second.
        assertEquals(apps.length() - 1, Global.dataStore.getApps().size());
        assertEquals(apps.getJSONObject(1).getString("app_name"), Global.dataStore.getApps().get(0).getTitle());
    }
}
