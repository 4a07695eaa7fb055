package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.data.AdConfig;
import app.data.AppUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import standin.Host;

/**
 * The background editor as the frames screen opens it on a click with frame type 1: the
 * package's backgrounds in the data store, the chosen one in AppConstants, a plain intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundDPActivityTest {
    /**
     * Relative path, resolved against the test run's working directory.
     */
    private static final String IMAGES = "stubs/server/images/";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // What the splash, home (wallpapers), the packages screen and the frames screen leave.
        Global.refreshAppList(app.getPackageName());
        // The ad config arrives after refreshAppList returns; this waits up to 15 s for it.
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        Global.cacheInfo = Global.dataStore.getAdConfig();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        AppConstants.screenHeight = metrics.heightPixels;
        AppConstants.screenWidth = metrics.widthPixels;
        // Frame type 1 is the background type that opens this editor.
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, 1, app);
        AppConstants.packageName = "backgrounds.rose.classic";
        AppConstants.packageId = 109;
        AppConstants.packageTitle = "Rose Classic";
        // Only this package's rows are stored, under type 1 and id 109, as the frames screen
        // stores them.
        JSONArray frames = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/frames.json"))));
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            if (frame.getString("app_package").equals(AppConstants.packageName)) {
                Global.dataStore.saveFrame(frame, 1, AppConstants.packageId);
            }
        }
        AppConstants.frameName = "bg_10902.png";
        AppConstants.framePath = "backgrounds/bg_sky.png";
    }

    @After
    public void tearDown() {
        // Static state outlives the test in this JVM: leave the class's own empty ad config.
        Global.cacheInfo = new AdConfig();
    }

    @Test
    public void editsBackgroundAndSavesToGallery() throws Exception {
        BackgroundDPActivity editor = openEditor();
        ImageView background = editor.findViewById(R.id.imgFrames);
        // Backgrounds are cached under "." plus the package id, here ".109".
        File sky = new File(Global.backgroundDir + "/.109/bg_10902.png");
        int skyColor = colorOf(IMAGES + "backgrounds/bg_sky.png");
        // Under 1024 bytes a cached file counts as broken, so the wait needs both a full download
        // and the picture on screen.
        Host.idleUntil(() -> sky.length() > 1024 && shownColor(background) == skyColor, 15000);
        assertEquals(skyColor, shownColor(background));

        // The bar sets the overlay's opacity; the same button brings the strip back.
        editor.findViewById(R.id.actionBG).performClick();
        SeekBar bar = editor.findViewById(R.id.seekOverlay);
        RecyclerView strip = editor.findViewById(R.id.rviewFrame);
        assertEquals(View.GONE, strip.getVisibility());
        // Progress 5 gives alpha 0.5: the bar's value is divided by 10.
        bar.setProgress(5);
        assertEquals(0.5f, editor.findViewById(R.id.imgOverlay).getAlpha(), 0.001f);
        editor.findViewById(R.id.actionBG).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip's thumbnails are cached in the same folder; a cached background is read there.
        File peach = new File(Global.backgroundDir + "/.109/bg_10904.png");
        Host.idleUntil(() -> peach.length() > 1024, 15000);
        // Child 3 of the strip is bg_10904.png, already in the cache from the wait above.
        strip.getChildAt(3).performClick();
        assertEquals("bg_10904.png", AppConstants.frameName);
        int peachColor = colorOf(IMAGES + "backgrounds/bg_peach.png");
        Host.idleUntil(() -> shownColor(background) == peachColor, 15000);
        assertEquals(peachColor, shownColor(background));

        // A text sticker in the provider's font, coloured red, then another font.
        editor.findViewById(R.id.btnTextAdd).performClick();
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(textDialog).getView()).setText("Hello");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StickerView stickers = editor.findViewById(R.id.sticker_view_new);
        Host.idleUntil(() -> stickers.getCurrentSticker() != null, 15000);
        assertTrue(stickers.getCurrentSticker() instanceof TextSticker);
        editor.findViewById(R.id.btnTextColor).performClick();
        View colorDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ColorPicker) colorDialog.findViewById(R.id.picker)).setColor(Color.RED);
        colorDialog.findViewById(R.id.button1).performClick();
        // Kept to tell by identity when the new font is applied.
        Typeface first = editor.typeface;
        editor.findViewById(R.id.btnFontStyle).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llFontStyle).getVisibility());
        RecyclerView fonts = editor.findViewById(R.id.rvFont);
        // Lets the font list lay out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        fonts.getChildAt(2).performClick();
        Host.idleUntil(() -> editor.typeface != first, 15000);
        assertNotSame(first, editor.typeface);

        // The emoji screen answers with the path of a sticker in its pack folder.
        editor.findViewById(R.id.emoji_smily).performClick();
        Intent emoji = shadowOf(editor).getNextStartedActivity();
        assertEquals(EmojiActivity.class.getName(), emoji.getComponent().getClassName());
        File heart = new File(Global.stickerDir + "/.1/love_02.png");
        // The pack folder must exist before the copy; the result only carries the file's path.
        heart.getParentFile().mkdirs();
        Files.copy(Paths.get(IMAGES + "stickers/love/heart_pink.png"), heart.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivered to onActivityResult as if the emoji screen had finished with this result.
        shadowOf(editor).receiveResult(emoji, Activity.RESULT_OK, new Intent().putExtra("imgPath", heart.getPath()));
        assertTrue(stickers.getCurrentSticker() instanceof DrawableSticker);

        // Back closes the panels, then asks before leaving unsaved work.
        editor.onBackPressed();
        // The first back closed the open panel; this second one asks before leaving.
        editor.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Won't be able to recover this file?", shadowOf(ask).getTitle().toString());
        ask.dismiss();

        editor.findViewById(R.id.save).performClick();
        // Saving finishes off the click; the share screen starting marks its end.
        Host.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 15000);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), share.getComponent().getClassName());
        Bitmap saved = FotoDPActivityTest.savedPicture(app.getContentResolver(), share.getStringExtra("filename"));
        // The background under the overlay (#99000000 at alpha 0.5), the heart in the middle and
        // the red text beside it.
        int shaded = Color.rgb(Color.red(peachColor) * 7 / 10, Color.green(peachColor) * 7 / 10, Color.blue(peachColor) * 7 / 10);
        // (40, 300) is clear of the heart and the text, so only the shaded background shows there.
        assertNear(shaded, saved.getPixel(40, 300));
        assertNear(colorOf(IMAGES + "stickers/love/heart_pink.png"), saved.getPixel(540, 960));
        boolean redText = false;
        // Checks every fourth pixel of rows 700 to 1219 and stops at the first red one.
        for (int y = 700; y < 1220 && !redText; y += 4) {
            for (int x = 0; x < 1080 && !redText; x += 4) {
                redText = near(Color.RED, saved.getPixel(x, y));
            }
        }
        assertTrue(redText);
        // Once saved, back leaves without asking.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cachedBackgroundIsReadUnlessUnderOneKilobyte() throws Exception {
        // A cached copy of 1 KB or more is shown as it is, without downloading.
        File cached = new File(Global.backgroundDir + "/.109/bg_10902.png");
        cached.getParentFile().mkdirs();
        Files.copy(Paths.get(IMAGES + "backgrounds/bg_lilac.png"), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ImageView cachedShown = openEditor().findViewById(R.id.imgFrames);
        int lilac = colorOf(IMAGES + "backgrounds/bg_lilac.png");
        Host.idleUntil(() -> shownColor(cachedShown) == lilac, 15000);
        assertEquals(lilac, shownColor(cachedShown));

        // A smaller one counts as a broken download: it is fetched again and the server's shown.
        Files.write(cached.toPath(), new byte[100]);
        ImageView shown = openEditor().findViewById(R.id.imgFrames);
        int sky = colorOf(IMAGES + "backgrounds/bg_sky.png");
        Host.idleUntil(() -> cached.length() > 1024 && shownColor(shown) == sky, 15000);
        assertEquals(sky, shownColor(shown));
        // Same length as the served file: the broken copy was replaced by a full download.
        assertEquals(new File(IMAGES + "backgrounds/bg_sky.png").length(), cached.length());
    }

    /** A banner failing on a network error is loaded again a few times, then left. */
    @Test
    public void failingBannerIsRetriedAFewTimes() {
        BackgroundDPActivity editor = openEditor();
        // One first load plus one retry for each failed request the ad config allows.
        assertEquals(1 + Global.cacheInfo.getFailedRequest(), bannerLoads(editor.adLayout, () -> editor.loadBanner(editor.adLayout)));
    }

    /** Loads the banner as onCreate does, every load failing on a network error; counts the banners shown. */
    static int bannerLoads(LinearLayout layout, Runnable loadBanner) {
        AdView.failLoadsWith(2); // Google Mobile Ads' network error
        try {
            loadBanner.run();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            int loads = 1;
            View banner = layout.getChildAt(0);
            // Capped at 100 tasks so endless retries end the loop; each new child view counts as
            // one more banner load.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
                if (layout.getChildAt(0) != banner) {
                    banner = layout.getChildAt(0);
                    loads++;
                }
            }
            return loads;
        } finally {
            // Puts back the no-fill failure for the tests that follow.
            AdView.failLoadsWith(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /** Opens a screen with every banner load failing on a network error: the loads come to an end. */
    static void assertBannerRetriesEnd(Runnable open) {
        AdView.failLoadsWith(2); // Google Mobile Ads' network error
        try {
            open.run();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            // Still busy after 100 tasks means the retries never stopped.
            assertTrue("the banner is loaded again and again", main.isIdle());
        } finally {
            AdView.failLoadsWith(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    private BackgroundDPActivity openEditor() {
        // A plain intent with no extras; the editor reads its state from AppConstants and the data
        // store.
        return Robolectric.buildActivity(BackgroundDPActivity.class, new Intent(app, BackgroundDPActivity.class)).setup().get();
    }

    private static int colorOf(String png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png);
        // The centre pixel stands for the image's colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The middle pixel of the view as the display draws it (Ion loads on the first draw and fades in). */
    private static int shownColor(ImageView view) {
        // 500 ms lets the load and its fade-in finish before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        // Near means each channel differs by 23 or less.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual));
    }
}
