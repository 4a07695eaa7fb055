/*
 * Robolectric tests of the sticker store screen, opened either through the emoji picker's store
 * button or built directly with an intent. They check the synced pack list and adding a pack,
 * which downloads its stickers into the data store and a directory named after the pack id. They
 * also cover the offline toast, the open_type 1 filter, dropping malformed packs and stickers, the
 * wait dialog closing on empty answers, the empty view when every pack is disabled, and banner
 * retries. Several tests point Global.stickerPackUrl or Global.stickerPackFrmUrl at a FixedReply
 * address so that a chosen answer comes back.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.data.AdConfig;
import app.data.StickerPack;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StickerStoreActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
        // Gives AppConstants.screenWidth the display width, as start-up records it, instead of an
        // unset value.
        AppConstants.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    /** The store as the emoji picker's store button opens it. */
    private static StickerStoreActivity openFromPicker() {
        // Builds the picker and clicks its store button, then starts the store from the intent the
        // picker launched, so any extras the picker adds reach the store. visible() lets the grid
        // lay out the child rows that the tests count.
        Activity picker = Robolectric.buildActivity(EmojiActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmojiActivity.class)).setup().get();
        picker.findViewById(R.id.btn_sticker_store).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        return Robolectric.buildActivity(StickerStoreActivity.class, intent).setup().visible().get();
    }

    @Test
    public void syncsListsAndAddsAPack() {
        StickerStoreActivity store = openFromPicker();
        RecyclerView grid = store.findViewById(R.id.recycler_view_sticker_packages);
        File loveIcon = new File(Global.pictureDir, "pack_love.png");
        File shapesIcon = new File(Global.pictureDir, "pack_shapes.png");
        // Waits, for at most 15000 ms, until both rows exist and both pack icons are non-empty
        // files in Global.pictureDir. The asserts that follow give a readable failure if the wait
        // ran out.
        Host.idleUntil(() -> grid.getChildCount() == 2 && loveIcon.length() > 0 && shapesIcon.length() > 0, 15000);
        assertEquals(2, grid.getChildCount());
        assertTrue("pack icons are downloaded", loveIcon.length() > 0 && shapesIcon.length() > 0);
        // Trending packs come first.
        assertEquals("Love Hearts", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_category_name)).getText().toString());
        // The server sets total_sticker by counting the pack's entries in stickers.json, so this
        // row's text follows that count.
        assertEquals("12 Stickers", ((TextView) grid.getChildAt(1).findViewById(R.id.txt_category_total)).getText().toString());

        // Clicking the second row adds that pack; the toast marks the end of the download.
        grid.getChildAt(1).performClick();
        Host.idleUntil(() -> "Sticker Pack Added".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("Sticker Pack Added", ShadowToast.getTextOfLatestToast());
        // Pack id 2 is "Stars and Shapes": all 12 stickers are stored, and their directory is the
        // hidden ".2" under Global.stickerDir.
        assertEquals(12, Global.dataStore.getStickers(2).size());
        assertTrue(new File(Global.stickerDir, ".2").isDirectory());
        StickerPack downloaded = Global.dataStore.getDownloadedStickerPacks().get(0);
        assertEquals("Stars and Shapes", downloaded.getTitle());
        // Only the pack just added counts as downloaded.
        assertEquals(1, Global.dataStore.getDownloadedStickerPacks().size());
    }

    @Test
    public void offlineSaysNoInternetAndFetchesNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StickerStoreActivity store = openFromPicker();
        // The condition can never hold, so the call only lets 1000 ms of queued work run before
        // the toast is checked.
        Host.idleUntil(() -> false, 1000);
        assertEquals(store.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // null, not an empty list, shows that no sync stored anything.
        assertNull(Global.dataStore.getStickerPacks(false));
    }

    @Test
    public void openTypeOneListsOnlyWallpaperPacks() {
        // Built directly, without the picker, so open_type 1 is the only extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerStoreActivity.class).putExtra("open_type", 1);
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class, intent).setup().visible().get();
        RecyclerView grid = store.findViewById(R.id.recycler_view_sticker_packages);
        Host.idleUntil(() -> Global.dataStore.getStickerPacks(false) != null && grid.getChildCount() > 0, 15000);
        // A further 300 ms, so that any second row would have appeared before the count is
        // checked.
        Host.idleUntil(() -> false, 300);
        // Of the two synced packs, only "Love Hearts" is expected to be listed for open_type 1,
        // and the subtitle switches to the wallpaper text.
        assertEquals(1, grid.getChildCount());
        assertEquals("Love Hearts", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_category_name)).getText().toString());
        assertEquals(store.getString(R.string.title_sticker_store_wp_subtitle), ((TextView) store.findViewById(R.id.txtSubtitle)).getText().toString());
    }

    /** Packs and stickers the server sends without one of their fields are not stored. */
    @Test
    public void packsAndStickersLackingAFieldAreNotStored() throws Exception {
        // Fields shared by three packs. The first lacks sticker_app_id, the second lacks
        // total_sticker, and only the third, id 7, is complete, so exactly one pack is stored.
        String pack = "\"sticker_app_name\":\"Cats\",\"sticker_package\":\"stickers.cats\",\"sticker_wp_icon\":\"w.png\","
                + "\"sticker_app_icon\":\"a.png\",\"sticker_app_banner\":\"b.png\",\"is_trending\":true,\"is_for_wp\":true,"
                + "\"is_enable\":true,\"is_delete\":false,\"is_free\":true";
        String packs = "{\"success\":1,\"sticker_folder_path\":\"stickers/\",\"result\":[{" + pack
                + "},{\"sticker_app_id\":8," + pack + "},{\"sticker_app_id\":7,\"total_sticker\":2," + pack + "}]}";
        // Sticker 71 lacks sticker_image_path and the next one lacks sticker_id, so only sticker
        // 73, "c3.png", is stored.
        String stickers = "{\"success\":1,\"result\":[{\"sticker_id\":71,\"sticker_image_name\":\"c1.png\"},"
                + "{\"sticker_image_name\":\"c2.png\",\"sticker_image_path\":\"c.png\"},"
                + "{\"sticker_id\":73,\"sticker_image_name\":\"c3.png\",\"sticker_image_path\":\"c.png\"}]}";
        // One fixed reply per address, pack list and stickers, both closed only after the pack has
        // been added.
        try (FixedReply packReply = new FixedReply(packs); FixedReply stickerReply = new FixedReply(stickers)) {
            Global.stickerPackUrl = packReply.url;
            Global.stickerPackFrmUrl = stickerReply.url;
            StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), StickerStoreActivity.class)).setup().visible().get();
            RecyclerView grid = store.findViewById(R.id.recycler_view_sticker_packages);
            Host.idleUntil(() -> grid.getChildCount() > 0, 15000);
            assertEquals(1, Global.dataStore.getStickerPacks(false).size());
            grid.getChildAt(0).performClick();
            Host.idleUntil(() -> "Sticker Pack Added".equals(ShadowToast.getTextOfLatestToast()), 15000);
        }
        assertEquals(1, Global.dataStore.getStickers(7).size());
        assertEquals("c3.png", Global.dataStore.getStickers(7).get(0).getName());
        assertEquals(7, Global.dataStore.getDownloadedStickerPacks().get(0).getId());
    }

    /**
     * Takes the newest dialog as the wait dialog, so it must be called right after the action that
     * shows it. It then waits, for at most 15000 ms, for the dialog to hide and fails with the
     * given answer as the message.
     */
    private static void assertWaitCloses(String answer) {
        Dialog wait = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> !wait.isShowing(), 15000);
        assertFalse(answer, wait.isShowing());
    }

    /** Answers with no packs or no stickers in them, or another status: the wait closes. */
    @Test
    public void answersWithNothingInThemCloseTheWait() throws Exception {
        // Keeps the regular pack address so that the later part of the test can sync normally.
        String packs = Global.stickerPackUrl;
        // Two answers: success with an empty result, and a status of 2. Each must close the wait.
        for (String answer : new String[]{"{\"success\":1,\"sticker_folder_path\":\"stickers/\",\"result\":[]}", "{\"success\":2}"}) {
            try (FixedReply reply = new FixedReply(answer)) {
                Global.stickerPackUrl = reply.url;
                // Built without an intent and only set up; the wait dialog is checked right after.
                Robolectric.buildActivity(StickerStoreActivity.class).setup();
                assertWaitCloses(answer);
            }
        }
        Global.stickerPackUrl = packs;
        RecyclerView grid = openFromPicker().findViewById(R.id.recycler_view_sticker_packages);
        Host.idleUntil(() -> grid.getChildCount() == 2, 15000);
        // After a normal sync, the stickers address answers success with an empty result. Clicking
        // the pack must close the wait and leave nothing downloaded.
        try (FixedReply reply = new FixedReply("{\"success\":1,\"result\":[]}")) {
            Global.stickerPackFrmUrl = reply.url;
            grid.getChildAt(1).performClick();
            assertWaitCloses("no stickers");
        }
        assertNull(Global.dataStore.getDownloadedStickerPacks());
    }

    /** A sync whose packs are all switched off leaves no pack to list. */
    @Test
    public void syncWithOnlyDisabledPacksShowsNoPack() throws Exception {
        JSONObject off = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/sticker_packs.json"))));
        // Both packs are switched off and given totals of 10 and 12 by hand, so that only
        // is_enable keeps them out of the list.
        off.getJSONArray("result").getJSONObject(0).put("is_enable", false).put("total_sticker", 10);
        off.getJSONArray("result").getJSONObject(1).put("is_enable", false).put("total_sticker", 12);
        off.put("success", 1);
        try (FixedReply reply = new FixedReply(off.toString())) {
            Global.stickerPackUrl = reply.url;
            StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class).setup().visible().get();
            assertWaitCloses("packs switched off");
            // Extra time, so that rows which should not appear would have had their chance before
            // the count.
            Host.idleUntil(() -> false, 300);
            assertEquals(0, ((RecyclerView) store.findViewById(R.id.recycler_view_sticker_packages)).getChildCount());
            // txtNoPhoto being visible is the store's sign that no pack is listed.
            assertEquals(View.VISIBLE, store.findViewById(R.id.txtNoPhoto).getVisibility());
        }
    }

    /** Banner loads that fail with a network error end after the configured number of tries. */
    @Test
    public void bannerNetworkErrorsStopAfterTheConfiguredTries() throws Exception {
        // Fetches the ad config first and copies it into Global.cacheInfo, which the banner code
        // reads.
        Global.fetchAppList(RuntimeEnvironment.getApplication().getPackageName());
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        Global.cacheInfo = Global.dataStore.getAdConfig();
        JSONArray packs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/sticker_packs.json")))).getJSONArray("result");
        // Saves the first data-file pack straight into the data store, with total_sticker 10 and
        // folder stickers/, so the store has a pack without a sync.
        Global.dataStore.saveStickerPack(packs.getJSONObject(0).put("total_sticker", 10), "stickers/");
        try {
            // Only create() is run on the store, inside the shared retry check.
            BackgroundDPActivityTest.assertBannerRetriesEnd(() -> Robolectric.buildActivity(StickerStoreActivity.class).create());
        } finally {
            // Runs even when the check fails, putting back an empty AdConfig so later tests do not
            // see the fetched one.
            Global.cacheInfo = new AdConfig();
        }
    }
}
