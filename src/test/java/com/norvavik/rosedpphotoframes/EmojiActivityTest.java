/*
 * Exercises the sticker picker, EmojiActivity, together with StickerStoreActivity and
 * Global.dataStore. Packs are added through the store or saved straight into the data store. The
 * tests then check the picker's pack list, its sticker grid, the get-new button and the imgPath it
 * returns. Stickers are kept under Global.stickerDir in one folder per pack id, such as ".1" and
 * ".2". One test points Global.stickerPackFrmUrl at a FixedReply to feed replies the usual server
 * data lacks, and the last test reuses BackgroundDPActivityTest's banner retry check.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.data.AdConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class EmojiActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
        // The width comes from Robolectric's display metrics, so AppConstants.screenWidth is set
        // before any activity is built.
        AppConstants.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    /** The picker as FotoDPActivity's emoji button starts it. */
    private static EmojiActivity openPicker() {
        // visible() attaches the window, so the RecyclerViews lay out rows and getChildCount
        // counts them.
        return Robolectric.buildActivity(EmojiActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmojiActivity.class)).setup().visible().get();
    }

    /** Lets the store sync, clicks its packs in turn, waiting for "Sticker Pack Added" after each. */
    private static StickerStoreActivity addPacks(Intent intent, int... positions) {
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class, intent).setup().visible().get();
        RecyclerView packs = store.findViewById(R.id.recycler_view_sticker_packages);
        // Two rows in the pack list mean the store has finished syncing; the wait is capped at
        // 15000 ms.
        Host.idleUntil(() -> packs.getChildCount() == 2, 15000);
        for (int position : positions) {
            // Resetting before each click lets the wait below see only this click's toast, not the
            // one left by the previous pack.
            ShadowToast.reset();
            packs.getChildAt(position).performClick();
            Host.idleUntil(() -> "Sticker Pack Added".equals(ShadowToast.getTextOfLatestToast()), 15000);
            assertEquals("Sticker Pack Added", ShadowToast.getTextOfLatestToast());
        }
        return store;
    }

    @Test
    public void storeButtonAddsAPackAndAStickerClickReturnsItsFile() {
        EmojiActivity picker = openPicker();
        // No pack has been added yet, so the empty message shows.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.txtNoPhoto).getVisibility());

        picker.findViewById(R.id.btn_sticker_store).performClick();
        // The store was started for a result; its intent both builds the store and routes the
        // store's answer back.
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        StickerStoreActivity store = addPacks(started.intent, 0);
        store.findViewById(R.id.llBack).performClick();
        assertTrue(store.isFinishing());
        // Hands the store's result code and intent back to the picker, as the system does when the
        // store finishes.
        shadowOf(picker).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        RecyclerView stickers = picker.findViewById(R.id.rvStickers);
        // Pack id 1 is kept in the folder ".1".
        File folder = new File(Global.stickerDir, ".1");
        // Rows and downloaded files arrive separately, so the wait needs both ten rows and a
        // nonempty love_10.png.
        Host.idleUntil(() -> stickers.getChildCount() == 10 && new File(folder, "love_10.png").length() > 0, 15000);
        assertEquals(10, stickers.getChildCount());
        assertEquals(View.GONE, picker.findViewById(R.id.txtNoPhoto).getVisibility());
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.rvStickerPacks)).getAdapter().getItemCount());
        // With every sticker of the pack present, the get-new button is hidden.
        assertTrue(((FloatingActionButton) picker.findViewById(R.id.getNew_Stickers)).isOrWillBeHidden());
        File first = new File(folder, "love_01.png");
        // The click below returns this file's path, so the wait first makes sure the file has
        // content.
        Host.idleUntil(() -> first.length() > 0, 15000);

        // Tapping row 0 finishes the picker with RESULT_OK and love_01.png's path as imgPath.
        stickers.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(first.getPath(), shadowOf(picker).getResultIntent().getStringExtra("imgPath"));
        assertTrue(first.length() > 0);
    }

    @Test
    public void packClickShowsItsStickersAndFetchesMissingOnes() throws IOException {
        // The shapes pack's folder already holds 10 files, so the store adds it without fetching.
        File shapes = new File(Global.stickerDir, ".2");
        shapes.mkdirs();
        for (int i = 1; i <= 10; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(shapes, "old_" + i + ".png"))) {
                out.write(new byte[2048]);
            }
        }
        addPacks(new Intent(RuntimeEnvironment.getApplication(), StickerStoreActivity.class), 0, 1);
        // The store skipped fetching, so no stickers are recorded for pack 2.
        assertNull(Global.dataStore.getStickers(2));

        EmojiActivity picker = openPicker();
        RecyclerView packs = picker.findViewById(R.id.rvStickerPacks);
        RecyclerView stickers = picker.findViewById(R.id.rvStickers);
        FloatingActionButton getNew = picker.findViewById(R.id.getNew_Stickers);
        // Both packs are listed, and the first pack's ten stickers show by default.
        Host.idleUntil(() -> packs.getChildCount() == 2 && stickers.getChildCount() == 10, 15000);
        assertEquals(10, stickers.getChildCount());
        assertTrue(getNew.isOrWillBeHidden());

        // Selecting pack 2 empties the grid, because the data store holds none of its stickers,
        // and the get-new button shows.
        packs.getChildAt(1).performClick();
        Host.idleUntil(() -> stickers.getChildCount() == 0, 15000);
        assertEquals(0, stickers.getChildCount());
        assertTrue(getNew.isOrWillBeShown());

        ShadowToast.reset();
        // Get-new fetches pack 2's stickers from the server data: 12 are stored and shown, and the
        // toast reports that count.
        getNew.performClick();
        Host.idleUntil(() -> stickers.getChildCount() == 12, 15000);
        assertEquals(12, stickers.getChildCount());
        assertEquals(12, Global.dataStore.getStickers(2).size());
        assertEquals("12 " + picker.getString(R.string.sticker_added), ShadowToast.getTextOfLatestToast());
        assertTrue(getNew.isOrWillBeHidden());
    }

    /** A server with no new stickers for the pack, or with another status, and then a sticker tap. */
    @Test
    public void getNewWithNothingNewClosesTheWaitAndStickersStillPick() throws Exception {
        // The shapes pack is added with 10 of the 12 stickers the server counts for it.
        JSONObject shapes = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/sticker_packs.json"))))
                .getJSONArray("result").getJSONObject(1);
        // Pack 2 is saved with total_sticker 12 and marked downloaded, but only ten stickers are
        // stored, so the picker offers get-new.
        Global.dataStore.saveStickerPack(shapes.put("total_sticker", 12), "stickers/");
        Global.dataStore.markStickerPackDownloaded("2");
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/stickers.json"))));
        // Copies the first ten "stickers.shapes" entries into pack 2; saved stops the loop at 10
        // even if more entries match.
        for (int i = 0, saved = 0; i < all.length() && saved < 10; i++) {
            if (all.getJSONObject(i).getString("sticker_package").equals("stickers.shapes")) {
                Global.dataStore.saveSticker(all.getJSONObject(i), 2);
                saved++;
            }
        }
        EmojiActivity picker = openPicker();
        RecyclerView stickers = picker.findViewById(R.id.rvStickers);
        FloatingActionButton getNew = picker.findViewById(R.id.getNew_Stickers);
        Host.idleUntil(() -> stickers.getChildCount() == 10, 15000);
        assertTrue(getNew.isOrWillBeShown());

        // Two replies are tried: success 1 with an empty result, and success 2. After either one,
        // the waiting dialog must close.
        for (String answer : new String[]{"{\"success\":1,\"result\":[]}", "{\"success\":2}"}) {
            // try-with-resources stops each server before the next reply is tried.
            try (FixedReply reply = new FixedReply(answer)) {
                Global.stickerPackFrmUrl = reply.url;
                getNew.performClick();
                // The dialog is captured right after the click, before idling, so the wait tracks
                // this click's wait dialog.
                Dialog wait = ShadowDialog.getLatestDialog();
                Host.idleUntil(() -> !wait.isShowing(), 15000);
                assertFalse(answer, wait.isShowing());
            }
        }
        // Neither reply changes the ten stickers already shown.
        assertEquals(10, stickers.getChildCount());
        stickers.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The expected path is stickerDir + "/.2/" + the stored file name of the fourth sticker,
        // which matches row index 3.
        assertEquals(Global.stickerDir + "/.2/" + Global.dataStore.getStickers(2).get(3).getFileName(),
                shadowOf(picker).getResultIntent().getStringExtra("imgPath"));
    }

    /** Banner loads that fail with a network error end after the configured number of tries. */
    @Test
    public void bannerNetworkErrorsStopAfterTheConfiguredTries() {
        // Fetching the app list with the app's package name stores the ad config, as the splash
        // does; the wait allows 15000 ms.
        Global.fetchAppList(RuntimeEnvironment.getApplication().getPackageName());
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        // Banner code reads Global.cacheInfo, so the stored config is installed here; finally puts
        // back a fresh AdConfig so later tests don't inherit it.
        Global.cacheInfo = Global.dataStore.getAdConfig();
        try {
            // The supplier builds EmojiActivity only as far as create(); the shared helper checks
            // that the retries stop.
            BackgroundDPActivityTest.assertBannerRetriesEnd(() -> Robolectric.buildActivity(EmojiActivity.class).create());
        } finally {
            Global.cacheInfo = new AdConfig();
        }
    }
}
