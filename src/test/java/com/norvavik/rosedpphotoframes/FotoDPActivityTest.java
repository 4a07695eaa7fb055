/*
 * Runs FotoDPActivity with native graphics, so the pixels drawn by real Bitmap and Canvas code can
 * be checked. setUp rebuilds what earlier screens leave behind: a stored ad config copied into
 * Global.cacheInfo, the screen size, package 101's frames from stubs/server/frames.json, and
 * frame_10102.png as the chosen frame. Each test opens the editor on a photo inserted into
 * MediaStore. It then drives the frame strip, flip, filters, text, stickers, the back prompt, the
 * banner or touch, and reads any saved picture back from MediaStore. Colour checks go through
 * near, which allows a difference below 24 on each channel.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.GmsFontProvider;
import standin.Host;

/**
 * The photo editor as the frames screen opens it after a gallery result: the package's frames in
 * the data store, the chosen frame in AppConstants, the photo's content Uri as "pic" with index 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoDPActivityTest {
    /**
     * PHOTO fills each test photo; MARK paints one column so that a flip shows up on the opposite
     * side.
     */
    private static final int PHOTO = Color.rgb(30, 90, 200);
    private static final int MARK = Color.rgb(250, 250, 0);
    /**
     * GOLD, PINK and RED are the edge colours expected from the gold, pink and red frame images
     * the tests load.
     */
    private static final int GOLD = 0xffe6b228;
    private static final int PINK = 0xfff06292;
    private static final int RED = 0xffd62839;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Captured when the instance is built, before a test can change it; tearDown restores it.
     */
    private final int startTextColor = AppConstants.textColor;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // What the splash (ad config of an earlier start), the packages screen and the frames
        // screen leave behind.
        Global.fetchAppList(RuntimeEnvironment.getApplication().getPackageName());
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        Global.cacheInfo = Global.dataStore.getAdConfig();
        // The font starts at index 1; the font check later expects 3 after row 3 is chosen.
        AppConstants.fontIndex = 1;
        // A new process holds no downloaded fonts in memory yet.
        FontsContractCompat.resetTypefaceCache();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        AppConstants.screenHeight = metrics.heightPixels;
        AppConstants.screenWidth = metrics.widthPixels;
        AppConstants.packageName = "frames.rose.classic";
        AppConstants.packageId = 101;
        AppConstants.packageTitle = "Rose Classic";
        // Only frames whose app_package is frames.rose.classic are saved, under packageId 101; the
        // strip later counts 12 of them.
        JSONArray frames = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/frames.json"))));
        for (int i = 0; i < frames.length(); i++) {
            if (frames.getJSONObject(i).getString("app_package").equals(AppConstants.packageName)) {
                Global.dataStore.saveFrame(frames.getJSONObject(i), 0, AppConstants.packageId);
            }
        }
        // frameName is the file looked for in the frame folder; framePath is fetched when that
        // file is missing, and its download is compared with
        // stubs/server/images/frames/frame_gold.png.
        AppConstants.frameName = "frame_10102.png";
        AppConstants.framePath = "frames/frame_gold.png";
    }

    @After
    public void tearDown() {
        // The text colour is a static the colour picker changes; later tests start from the old one.
        AppConstants.textColor = startTextColor;
    }

    @Test
    public void editsPhotoUnderFrameAndSavesToGallery() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        for (int y = 0; y < 400; y++) {
            // The mark is column x 5 of a 400 px wide photo; after a flip it is expected at 400 -
            // 1 - 5 = 394.
            photo.setPixel(5, y, MARK);
        }
        FotoDPActivity editor = openEditor(galleryPhoto(png(photo)));

        // The chosen frame is downloaded into the frame folder and shown over the photo.
        File frameFile = new File(Global.frmDir + "/.101/frame_10102.png");
        ImageView frameImage = editor.findViewById(R.id.imgFrames);
        // Waits until the download exceeds 1024 bytes and the edge reads gold; each edgeOf call
        // idles 500 ms so fades can finish.
        Host.idleUntil(() -> frameFile.length() > 1024 && edgeOf(frameImage) == GOLD, 15000);
        // A length equal to the server file's shows that the whole image was written.
        assertEquals(new File("stubs/server/images/frames/frame_gold.png").length(), frameFile.length());
        assertEquals(GOLD, edgeOf(frameImage));
        // The strip switches to the first frame of the package, the pink one.
        RecyclerView strip = editor.findViewById(R.id.rviewFrame);
        assertEquals(12, strip.getAdapter().getItemCount());
        // Position 0 of the strip is frame_10101.png.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idleUntil(() -> edgeOf(frameImage) == PINK, 15000);
        assertEquals("frame_10101.png", AppConstants.frameName);
        assertEquals(PINK, edgeOf(frameImage));

        // Flip mirrors the photo; a filter redraws it from the flipped photo.
        editor.findViewById(R.id.flip).performClick();
        // PhotoTransformView.bitmap holds the flipped photo, so the mark from x 5 now sits at x
        // 394.
        assertEquals(MARK, PhotoTransformView.bitmap.getPixel(394, 200));
        editor.findViewById(R.id.effect).performClick();
        Gallery filters = editor.findViewById(R.id.myGallery1);
        // Idling lets the Gallery's adapter lay out its children before visibility and drawables
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals(59, filters.getAdapter().getCount());
        assertNotNull(((ImageView) filters.getChildAt(0)).getDrawable());
        // Applies the filter at position 2; because filters redraw from the flipped photo, its
        // centre at 200,200 becomes 0xff555555.
        filters.performItemClick(filters.getChildAt(0), 2, 2);
        assertEquals(0xff555555, PhotoTransformView.bitmap.getPixel(200, 200));

        // Colour and font need a selected text; an empty entry gives the placeholder text.
        editor.findViewById(R.id.text).performClick();
        // With no text selected, colour and font each give a "Select Text" toast; the reset
        // between them makes the second toast count on its own.
        editor.findViewById(R.id.btnTextColor).performClick();
        assertEquals("Select Text", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        editor.findViewById(R.id.btnFontStyle).performClick();
        assertEquals("Select Text", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.btnTextAdd).performClick();
        // Confirming the empty entry adds a TextSticker holding the placeholder "Enter Text".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StickerView stickers = editor.findViewById(R.id.sticker_view_new);
        Host.idleUntil(() -> stickers.getCurrentSticker() != null, 15000);
        TextSticker text = (TextSticker) stickers.getCurrentSticker();
        assertEquals("Enter Text", field(text, "text"));
        // The new text uses the very Typeface instance the editor holds, not a copy.
        assertSame(editor.typeface, ((TextPaint) field(text, "textPaint")).getTypeface());

        editor.findViewById(R.id.btnTextColor).performClick();
        View colorDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ColorPicker) colorDialog.findViewById(R.id.picker)).setColor(Color.GREEN);
        ((Button) colorDialog.findViewById(R.id.button1)).performClick();
        // Pressing button1 in the colour dialog applies the picked GREEN to the text paint.
        assertEquals(Color.GREEN, ((TextPaint) field(text, "textPaint")).getColor());

        // The old typeface is kept so the wait below can tell when font 3 has loaded
        // asynchronously.
        Typeface first = editor.typeface;
        editor.findViewById(R.id.btnFontStyle).performClick();
        RecyclerView fonts = editor.findViewById(R.id.rvFont);
        // findViewHolderForAdapterPosition returns null until the list has laid out rows, so the
        // looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        fonts.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The font is loaded after the click returns, so this waits until the typeface object is
        // replaced.
        Host.idleUntil(() -> editor.typeface != first, 15000);
        assertEquals(3, AppConstants.fontIndex);
        assertNotSame(first, editor.typeface);
        assertSame(editor.typeface, ((TextPaint) field(text, "textPaint")).getTypeface());

        // The emoji screen answers with the path of a downloaded sticker.
        editor.findViewById(R.id.emoji_smily).performClick();
        Intent emoji = shadowOf(editor).getNextStartedActivity();
        assertEquals(EmojiActivity.class.getName(), emoji.getComponent().getClassName());
        // The sticker file is copied under stickerDir/love before the result arrives, as if the
        // emoji screen had downloaded it.
        File sticker = new File(Global.stickerDir, "love/circle_red.png");
        sticker.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/images/stickers/love/circle_red.png"), sticker.toPath());
        // Delivers the emoji screen's answer directly; the editor turns the path into a
        // DrawableSticker.
        shadowOf(editor).receiveResult(emoji, Activity.RESULT_OK, new Intent().putExtra("imgPath", sticker.getPath()));
        assertTrue(stickers.getCurrentSticker() instanceof DrawableSticker);

        editor.findViewById(R.id.save).performClick();
        // Saving finishes asynchronously, so this waits for SharePhotoActivity to be started.
        Host.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 15000);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), share.getComponent().getClassName());
        // The "filename" extra names the saved picture, which savedPicture finds under
        // Pictures/PhotoFrames/.
        Bitmap saved = savedPicture(resolver, share.getStringExtra("filename"));
        // In the saved picture, x 10, y 960 shows the pink frame edge, 540,600 the filtered photo,
        // 540,960 the red sticker, and some sampled pixel the green text.
        assertColor(PINK, saved.getPixel(10, 960));
        assertColor(0xff555555, saved.getPixel(540, 600));
        assertColor(RED, saved.getPixel(540, 960));
        assertTrue(shows(saved, Color.GREEN));
    }

    @Test
    public void unreadablePhotoShowsToastAndClosesEditor() throws Exception {
        // Bytes that are not an image make the editor show a toast and finish.
        FotoDPActivity editor = openEditor(galleryPhoto("not a picture".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not open this photo", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    /**
     * A frame already in the frame folder is read from there; without Play services' font
     * provider a text gives the failure toast and no sticker; back asks before leaving unsaved
     * work, and its "Save" saves.
     */
    @Test
    public void cachedFrameFailedFontAndBackBeforeSaving() throws Exception {
        File cached = new File(Global.frmDir + "/.101/frame_10102.png");
        cached.getParentFile().mkdirs();
        // The red image is stored under frame_10102's name, so a red edge proves the cached file
        // was used instead of the gold one at framePath.
        Files.copy(Paths.get("stubs/server/images/frames/frame_red.png"), cached.toPath());
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        FotoDPActivity editor = openEditor(galleryPhoto(png(photo)));
        ImageView frameImage = editor.findViewById(R.id.imgFrames);
        Host.idleUntil(() -> edgeOf(frameImage) == RED, 15000);
        assertEquals(RED, edgeOf(frameImage));

        // With GmsFontProvider.PACKAGE removed, the font request fails, so adding a text yields a
        // toast and no sticker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(GmsFontProvider.PACKAGE);
        editor.findViewById(R.id.text).performClick();
        editor.findViewById(R.id.btnTextAdd).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for any toast; only the "Font request failed" prefix is checked.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Font request failed"));
        assertNull(((StickerView) editor.findViewById(R.id.sticker_view_new)).getCurrentSticker());

        // The first back press keeps the editor open; the second opens the prompt.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        // In this prompt the negative button is the one labelled "Save".
        Button save = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Save", save.getText().toString());
        save.performClick();
        Host.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 15000);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), share.getComponent().getClassName());
        // A red edge in the saved picture shows that the cached frame was the one saved.
        assertColor(RED, savedPicture(resolver, share.getStringExtra("filename")).getPixel(10, 960));
    }

    /** "Exit" in the back prompt leaves the photo drawable for the window that is closing. */
    @Test
    public void exitLeavesPhotoForClosingWindow() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        FotoDPActivity editor = openEditor(galleryPhoto(png(photo)));
        // Two back presses reach the prompt, and its positive button exits.
        editor.onBackPressed();
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // After exit the static photo bitmap must still be drawable; drawing the preview must show
        // PHOTO at its centre.
        assertFalse(PhotoTransformView.bitmap.isRecycled());
        View preview = editor.previewView;
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        assertColor(PHOTO, shown.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
    }

    /** A banner failing on a network error is loaded again a few times, then left. */
    @Test
    public void failingBannerIsRetriedAFewTimes() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        FotoDPActivity editor = openEditor(galleryPhoto(png(photo)));
        // The expected count is one first load plus getFailedRequest retries from the stored ad
        // config.
        assertEquals(1 + Global.cacheInfo.getFailedRequest(),
                BackgroundDPActivityTest.bannerLoads(editor.adContainer, () -> editor.loadBanner(editor.adContainer)));
    }

    /** The first finger lifts while the second stays down; the photo then follows the second. */
    @Test
    public void photoFollowsTheFingerLeftDown() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        View view = openEditor(galleryPhoto(png(photo))).previewView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = ((Vector2) field(view, "offset")).getX();
        // Finger 0 goes down at x 100; finger 1 joins at x 300, with pointer index 1 packed into
        // the action bits.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 300));
        // ACTION_POINTER_UP with no index bits means pointer index 0, so finger 0 lifts.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 100, 300));
        for (int step = 1; step <= 5; step++) {
            // Only finger 1 moves, from x 310 to 350 (50 px in all); the offset must grow by at
            // least 40.
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 300 + 10 * step));
        }
        assertTrue(((Vector2) field(view, "offset")).getX() >= x + 40);
    }

    /** One pointer at each x, with ids counted from firstId. */
    private static MotionEvent touch(int action, int firstId, float... xs) {
        // Every pointer sits at y 400, with ids firstId, firstId + 1 and so on.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = firstId + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 400;
        }
        // Down and event times are 0, metaState and buttonState are 0, x and y precision are 1,
        // and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private FotoDPActivity openEditor(Uri photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FotoDPActivity.class);
        intent.putExtra("pic", photo.toString());
        intent.putExtra("index", 1);
        // setup() takes the editor through create, start and resume.
        return Robolectric.buildActivity(FotoDPActivity.class, intent).setup().get();
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect and the pixels survive
        // unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture in the gallery, as the gallery app hands it back: its content Uri. */
    private Uri galleryPhoto(byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png");
        // insert returns the new row's content Uri, and the photo bytes are written through it.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** The picture the editor saved under name, read back from the media store stand-in. */
    static Bitmap savedPicture(ContentResolver resolver, String name) throws Exception {
        // The row is matched by display name and by relative path Pictures/PhotoFrames/;
        // moveToFirst fails the test if no such picture exists.
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, "Pictures/PhotoFrames/"}, null)) {
            assertTrue(row.moveToFirst());
            try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0)))) {
                // decodeStream returns null for data it cannot decode.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The pixel on the view's left edge, halfway down, once Ion's fade-in has run its course. */
    private static int edgeOf(ImageView view) {
        // Advancing the main looper's clock by 500 ms lets a fade finish before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples x 2 at half height, on the view's left edge where the frame border is drawn.
        return bitmap.getPixel(2, view.getHeight() / 2);
    }

    private static boolean shows(Bitmap bitmap, int color) {
        // Only every third pixel in each direction is sampled, so a colour patch narrower than 3
        // px can be missed.
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3) {
                if (near(color, bitmap.getPixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean near(int expected, int actual) {
        // Each of red, green and blue must differ by less than 24; alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static void assertColor(int expected, int actual) {
        // On failure, the message shows both colours in hex.
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
    }
}
