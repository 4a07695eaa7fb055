/*
 * Tests for the saved-work gallery, opened through home's saved-photos button, and for the share
 * screen it opens. Pictures are saved with AppUtils.saveBitmapToGallery and read back through the
 * grid adapter as MediaItem entries. Native graphics mode gives real pixel data, so thumbnail
 * colours can be checked. The first test covers newest-first order, opening the clicked item in
 * the pager, sharing it, and reloading the grid once the share screen returns its result after a
 * delete. Other tests cover the empty gallery and the banner retry limit, which needs the server's
 * ad config.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;


import app.data.AdConfig;
import app.data.AppUtils;
import app.data.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** Job 10: the gallery of saved work, opened from home's saved photos, and its share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedWorkTest {
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Home's saved-photos button and the screen it opens. */
    private DisplayYourWorkActivity openFromHome() {
        // Home is built directly, without the splash; the started intent is checked and then
        // reused to build the gallery so it sees exactly what home sent.
        BeginWithPolicyActivity home = Robolectric.buildActivity(BeginWithPolicyActivity.class).setup().get();
        home.findViewById(R.id.btn_saved_photo).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayYourWorkActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DisplayYourWorkActivity.class, intent).setup().get();
    }

    private void save(String name, int color) {
        // A 30x50 bitmap filled with one colour, so any pixel of it can identify which picture is
        // shown.
        Bitmap picture = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        AppUtils.saveBitmapToGallery(app, picture, name);
    }

    @Test
    public void listsNewestFirstOpensClickedOneAndReloadsAfterDelete() throws Exception {
        // Blue is saved first and red second, so newest-first order puts red at position 0 and
        // blue at position 1.
        save("20240101_120000_Image.jpg", Color.BLUE);
        Thread.sleep(1100); // the media store dates rows to the second
        save("20240101_120001_Image.jpg", Color.RED);

        DisplayYourWorkActivity works = openFromHome();
        GridView grid = works.findViewById(R.id.gridview);
        // With pictures present the empty-gallery text is hidden.
        assertEquals(View.GONE, works.findViewById(R.id.txtNoPhoto).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("20240101_120001_Image.jpg", ((MediaItem) grid.getAdapter().getItem(0)).getName());
        assertEquals("20240101_120000_Image.jpg", ((MediaItem) grid.getAdapter().getItem(1)).getName());
        ImageView first = grid.getChildAt(0).findViewById(R.id.picture);
        // (15, 25) is the centre of the 30x50 picture. The bounds red > 240 and blue < 16 leave
        // room for JPEG loss while still telling red from blue.
        int pixel = ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(15, 25);
        assertTrue(Color.red(pixel) > 240 && Color.blue(pixel) < 16);

        // Clicking position 1, the older blue picture, starts the share screen for a result.
        shadowOf(grid).performItemClick(1);
        ShadowActivity.IntentForResult open = shadowOf(works).getNextStartedActivityForResult();
        SharePhotoActivity share = Robolectric.buildActivity(SharePhotoActivity.class, open.intent).setup().get();
        ViewPager pager = share.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The pager opens at the clicked position, 1.
        assertEquals(1, pager.getCurrentItem());
        share.findViewById(R.id.imgShare).performClick();
        // The share button starts a chooser whose wrapped EXTRA_INTENT carries the picture's URI
        // as EXTRA_STREAM.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(((MediaItem) grid.getAdapter().getItem(1)).getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The negative button of the delete dialog deletes; the looper is idled so the delete and
        // finish run before the checks.
        share.findViewById(R.id.imgDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        // The share screen's result is handed back by hand, and the gallery reloads from the store
        // in response.
        shadowOf(works).receiveResult(open.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        // After the reload only the newer picture is left.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("20240101_120001_Image.jpg", ((MediaItem) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void noSavedPictureShowsEmptyText() {
        DisplayYourWorkActivity works = openFromHome();
        // With nothing saved the empty text is visible and the adapter has no items.
        assertEquals(View.VISIBLE, works.findViewById(R.id.txtNoPhoto).getVisibility());
        assertEquals(0, ((GridView) works.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /** Banner loads that fail with a network error end after the configured number of tries. */
    @Test
    public void bannerNetworkErrorsStopAfterTheConfiguredTries() {
        save("20240101_120000_Image.jpg", Color.BLUE);
        // Fetch the ad config from the server and wait up to 15000 ms for it, then install it as
        // the cached config the screens read.
        Global.fetchAppList(app.getPackageName());
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        Global.cacheInfo = Global.dataStore.getAdConfig();
        try {
            // Uses the shared helper from BackgroundDPActivityTest, which builds the gallery
            // screen through create() only.
            BackgroundDPActivityTest.assertBannerRetriesEnd(() -> Robolectric.buildActivity(DisplayYourWorkActivity.class).create());
        } finally {
            // Reset in finally so later tests see an empty AdConfig even if the assertion fails.
            Global.cacheInfo = new AdConfig();
        }
    }
}
