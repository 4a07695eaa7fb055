/*
 * Drives the categories, packages and frames screens under Robolectric, with Host's server
 * answering. Each screen is opened with the intent, frame-type preference and AppConstants values
 * the screen before it would leave. Before each test the splash starts twice, so the ad config is
 * stored and then read back. The helpers open a screen and run the main looper until it is idle,
 * take the next started intent, wait for a list to fill and its wait dialog to close, and draw the
 * window so Ion starts loading thumbnails. Tests that need odd answers put a FixedReply's url into
 * a Global endpoint for the length of a try-with-resources block.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import app.data.AppUtils;
import app.data.FrameItem2;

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
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.Host;

/**
 * Jobs 4-6: the categories, packages and frames screens, each started the way the screen before
 * it starts it, with the server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseFrameJourneyTest {
    /**
     * Upper bound, in milliseconds, for every Host.idleUntil wait in this class: 15 seconds.
     */
    private static final long TIMEOUT_MS = 15000;
    /**
     * Assigned in startApp before each test; every screen intent and preference below uses it.
     */
    private Application app;

    /** The app's start, twice as a user opens it again: the second start reads the stored ad config. */
    @Before
    public void startApp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // A new process has fetched nothing yet (statics outlive Robolectric's application).
        Global.lastUpdateTime = "";
        // Each of the two rounds builds a new splash. It waits for two things: that the splash has
        // started a screen, and that the data store holds an ad config. So the assertion after the
        // loop sees Global.cacheInfo as left by the second start.
        for (int i = 0; i < 2; i++) {
            Activity splash = Robolectric.buildActivity(LoadSplashActivity.class).setup().get();
            Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && Global.dataStore.getAdConfig() != null, TIMEOUT_MS);
            // getNextStartedActivity takes the intent off Robolectric's queue, unlike the peek
            // used in the wait. So each round checks the intent its own splash started.
            assertEquals(BeginWithPolicyActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
        // Checks that, after both starts, the config in Global.cacheInfo has the native-ad flag
        // switched on.
        assertTrue(Global.cacheInfo.getAdmobNative());
    }

    /**
     * setup() takes the activity through create, start and resume. The idle then runs whatever
     * those steps posted to the main looper before the test reads any view.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Peeks while waiting, so the intent stays queued. Then getNextStartedActivity removes it, so
     * a second call on the same screen returns the intent started after it.
     */
    private static Intent next(Activity activity) {
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, TIMEOUT_MS);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the list to hold count items and the wait dialog to close. */
    private static RecyclerView filled(Activity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        // Waits for at least count items and for the most recent dialog to be hidden. The list is
        // first filled and only then is the wait dialog dismissed, so both conditions are needed.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count
                && !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS);
        // Runs posted layout and bind work. Rows are then laid out for item() and nameAt().
        shadowOf(Looper.getMainLooper()).idle();
        // An exact count: an extra row, such as a loading row left behind, fails here even though
        // the wait accepted it.
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds rows that are bound and laid out, so
        // position must be on screen; any other position ends in a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String nameAt(RecyclerView list, int position) {
        // Reads the label that the list row shows in txt_category_name, for example "Rose Frames"
        // at position 0 of the trending list.
        return ((TextView) item(list, position).findViewById(R.id.txt_category_name)).getText().toString();
    }

    /** What the display does: draws the window (Ion starts an ImageView's load when it is drawn). */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the size of the decor view and is thrown away after the call. Only the
        // draw's side effect, Ion starting its loads, matters here. The window must already be
        // laid out, since a zero width or height makes createBitmap throw.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The picture Ion put into a thumbnail, once it has one. */
    private static BitmapInfo shown(ImageView thumbnail) throws Exception {
        // The drawable Ion sets has no type named in this test, so getBitmapInfo is looked up by
        // reflection. setAccessible lets it be invoked even when that class is not public. A null
        // result means no picture has arrived yet.
        Method bitmapInfo = thumbnail.getDrawable().getClass().getMethod("getBitmapInfo");
        bitmapInfo.setAccessible(true);
        return (BitmapInfo) bitmapInfo.invoke(thumbnail.getDrawable());
    }

    /** Draws the screen and checks each thumbnail on it shows its frame, as it was loaded. */
    private static void assertThumbnails(Activity activity, RecyclerView grid, String servedFrom) throws Exception {
        // Draws first, because without a draw Ion starts no loads and the wait below would time
        // out.
        draw(activity);
        Host.idleUntil(() -> {
            // The reflective call throws checked exceptions, which the lambda cannot pass on, so
            // they are rethrown as an AssertionError.
            try {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (shown(grid.getChildAt(i).findViewById(R.id.img_frames)) == null) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, TIMEOUT_MS);
        // Without this, an empty grid would pass the loop below without checking anything.
        assertTrue(grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            BitmapInfo info = shown(grid.getChildAt(i).findViewById(R.id.img_frames));
            assertNotNull(info.bitmap);
            // Compares the enum constant's name, for example "LOADED_FROM_NETWORK" on the first
            // open and "LOADED_FROM_CACHE" when opened offline.
            assertEquals(servedFrom, info.servedFrom.name());
        }
    }

    @Test
    public void categoriesFillBothListsAndOpenPackages() {
        // Frame type 0 is the type the server has categories for. Compare type 2 in the next test,
        // where it has none.
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, 0, app);
        CategoryAppListActivity screen = open(CategoryAppListActivity.class, new Intent(app, CategoryAppListActivity.class));
        RecyclerView trending = filled(screen, R.id.rviewFrameTypeFamous, 2);
        RecyclerView grid = filled(screen, R.id.rviewFrameType, 2);
        assertEquals("Rose Frames", nameAt(trending, 0));
        assertEquals("Love Frames", nameAt(trending, 1));
        assertEquals("Floral Frames", nameAt(grid, 0));
        // On opening, the screen subscribes to the dp topic, records the subscription in a boolean
        // preference under the topic's name, and creates the notification channel.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(AppConstants.dpTopic));
        assertTrue(AppUtils.getBooleanPref(AppConstants.dpTopic, false, app));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AppConstants.notificationChannelName));

        // Grid row 0, "Floral Frames", opens the packages screen with category id 3. Trending row
        // 1, "Love Frames", opens it with id 2, so each row passes its own category's id.
        item(grid, 0).performClick();
        Intent packages = next(screen);
        assertEquals(MainScreenActivity.class.getName(), packages.getComponent().getClassName());
        assertEquals(3, packages.getIntExtra("applist_category_id", -1));
        item(trending, 1).performClick();
        assertEquals(2, next(screen).getIntExtra("applist_category_id", -1));
    }

    /** A frame type the server has no categories for: its message, and no empty sections. */
    @Test
    public void categoriesShowTheServersMessageWhenItHasNone() {
        // For frame type 2, the server's answer carries the message that the screen shows as a
        // toast.
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, 2, app);
        CategoryAppListActivity screen = open(CategoryAppListActivity.class, new Intent(app, CategoryAppListActivity.class));
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null, TIMEOUT_MS);
        assertEquals("No categories found", ShadowToast.getTextOfLatestToast());
        // The wait dialog closes even though no list was filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.llFrameTypeFamous).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llFrameType).getVisibility());
    }

    /** Answers with no categories in them, or another status: the wait closes. */
    @Test
    public void categoriesCloseTheWaitOnAnEmptyListOrAnotherStatus() throws Exception {
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, 0, app);
        // Two answers: success with an empty list, and an unknown status 2. Each round opens a
        // fresh screen against its own FixedReply, which is closed at the end of that round.
        for (String answer : new String[]{"{\"success\":1,\"category_applist\":[]}", "{\"success\":2}"}) {
            try (FixedReply reply = new FixedReply(answer)) {
                // Points the categories request at the fixed reply. The screen reads Global.calUrl
                // when it opens, so this has to be set before open().
                Global.calUrl = reply.url;
                CategoryAppListActivity screen = open(CategoryAppListActivity.class, new Intent(app, CategoryAppListActivity.class));
                // Captured right away as the dialog this screen showed. The assertion then checks
                // that same dialog and not one opened later.
                Dialog wait = ShadowDialog.getLatestDialog();
                Host.idleUntil(() -> !wait.isShowing(), TIMEOUT_MS);
                assertFalse(answer, wait.isShowing());
                // For both answers the main category section ends up hidden.
                assertEquals(View.GONE, screen.findViewById(R.id.llFrameType).getVisibility());
            }
        }
    }

    /** Category banner loads that fail with a network error end after the configured tries. */
    @Test
    public void categoriesBannerNetworkErrorsStopAfterTheConfiguredTries() {
        // Only create() runs, with no start or resume. The banner is loaded from onCreate, and the
        // helper fails if the main looper still has tasks after 100 are run.
        BackgroundDPActivityTest.assertBannerRetriesEnd(
                () -> Robolectric.buildActivity(CategoryAppListActivity.class, new Intent(app, CategoryAppListActivity.class)).create());
    }

    @Test
    public void packagesFillBothListsAndOpenFrames() {
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, 0, app);
        // Category id 1 is the category whose packages the server lists here: one trending and one
        // in the grid.
        MainScreenActivity screen = open(MainScreenActivity.class, new Intent(app, MainScreenActivity.class).putExtra("applist_category_id", 1));
        RecyclerView trending = filled(screen, R.id.rviewFrameTypeFamous, 1);
        RecyclerView grid = filled(screen, R.id.rviewFrameType, 1);
        assertEquals("Rose Classic", nameAt(trending, 0));
        assertEquals("Rose Modern", nameAt(grid, 0));
        // The packages grid lays out 3 columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The native ad never fills: its slot takes no room.
        View adSlot = screen.findViewById(R.id.native_adplaceholder);
        // Either check passes: the slot is hidden, or it is shown with no height.
        assertTrue(!adSlot.isShown() || adSlot.getHeight() == 0);

        // Clicking the package stores its name, id and title in AppConstants. The frames screen
        // reads them from there, as openFrames below shows by setting the same three.
        item(grid, 0).performClick();
        assertEquals(ChoosePhotoFramesActivity.class.getName(), next(screen).getComponent().getClassName());
        assertEquals("frames.rose.modern", AppConstants.packageName);
        assertEquals(102, AppConstants.packageId);
        assertEquals("Rose Modern", AppConstants.packageTitle);
    }

    /** Answers the stand-in never sends: an empty list closes the wait dialog, hides both sections. */
    @Test
    public void packagesCloseTheWaitDialogOnAnEmptyListOrAnotherStatus() throws Exception {
        // For the status-2 answer only the dialog closing is checked. The hidden sections are
        // checked just for the empty list, picked out by its "[]".
        for (String body : new String[]{"{\"success\":1,\"package_list\":[]}", "{\"success\":2}"}) {
            try (FixedReply reply = new FixedReply(body)) {
                // Set before open(), so the screen's first request goes to this reply.
                Global.palUrl = reply.url;
                MainScreenActivity screen = open(MainScreenActivity.class, new Intent(app, MainScreenActivity.class).putExtra("applist_category_id", 1));
                Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS);
                assertFalse(body, ShadowDialog.getLatestDialog().isShowing());
                if (body.contains("[]")) {
                    assertEquals(View.GONE, screen.findViewById(R.id.llFrameTypeFamous).getVisibility());
                    assertEquals(View.GONE, screen.findViewById(R.id.llFrameType).getVisibility());
                }
            }
        }
    }

    /** What the packages screen keeps before it opens the frames screen. */
    private ChoosePhotoFramesActivity openFrames(int frameType, String packageName, int packageId) {
        // The screen reads its frame type from this preference, not from the intent. Type 1 gives
        // backgrounds, as used further down.
        AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, frameType, app);
        AppConstants.packageName = packageName;
        AppConstants.packageId = packageId;
        // The title is set to the package name as well.
        AppConstants.packageTitle = packageName;
        return open(ChoosePhotoFramesActivity.class, new Intent(app, ChoosePhotoFramesActivity.class));
    }

    @Test
    public void framesArePagedInStoredCachedAndReadBack() throws Exception {
        ChoosePhotoFramesActivity screen = openFrames(0, "frames.rose.classic", 101);
        // Frames come in pages of up to 5. The first page fills 5, the next scroll 10, the one
        // after 12 (5 + 5 + 2), and the fourth finds nothing and shows the toast.
        RecyclerView grid = filled(screen, R.id.recycler_view_frames, 5);
        assertThumbnails(screen, grid, "LOADED_FROM_NETWORK");
        // Each scroll to the end asks for the next page; the third finds none left.
        grid.scrollBy(0, 5000);
        filled(screen, R.id.recycler_view_frames, 10);
        grid.scrollBy(0, 5000);
        filled(screen, R.id.recycler_view_frames, 12);
        grid.scrollBy(0, 5000);
        // Waits for the toast first, then idles so a late row change is in before the count is
        // read.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null, TIMEOUT_MS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No more frames", ShadowToast.getTextOfLatestToast());
        assertEquals(12, grid.getAdapter().getItemCount());
        assertThumbnails(screen, grid, "LOADED_FROM_NETWORK");

        Set<String> names = new HashSet<>();
        // Every stored frame's cached file, in frmDir under ".101", must match the served image
        // byte for byte. The set counts 12 distinct frame names among them.
        for (FrameItem2 frame : Global.dataStore.getFrames(0, 101)) {
            names.add(frame.getFrameName());
            File cached = new File(Global.frmDir + "/.101/" + frame.getFrameName());
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/images/" + frame.getFramePath()).toPath()), Files.readAllBytes(cached.toPath()));
        }
        assertEquals(12, names.size());

        // Offline, the same package comes from the data store and its thumbnails from the cache.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clears the toasts from the online run. The assertNull at the end then covers only this
        // second open.
        ShadowToast.reset();
        screen = openFrames(0, "frames.rose.classic", 101);
        grid = filled(screen, R.id.recycler_view_frames, 12);
        assertThumbnails(screen, grid, "LOADED_FROM_CACHE");
        // No toast means the offline open showed neither "No more frames" nor any other message.
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Idles after the click so the chooser dialog is showing, then returns it as the most recent
     * dialog.
     */
    private static Dialog clickFrame(RecyclerView grid, int position) {
        item(grid, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFrameOpensTheCameraOrGalleryAndThenTheEditor() throws Exception {
        ChoosePhotoFramesActivity screen = openFrames(0, "frames.rose.classic", 101);
        RecyclerView grid = filled(screen, R.id.recycler_view_frames, 5);
        byte[] photo = Files.readAllBytes(new File("stubs/server/images/backgrounds/bg_sky.png").toPath());

        // Camera: the user grants the permission, the camera writes its picture at the given URI.
        clickFrame(grid, 1).findViewById(R.id.btn_camera).performClick();
        // The camera button first asks for the CAMERA permission, and the picture is only taken
        // once it is granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Grants it in the shadow application too, so a later permission check by the screen also
        // sees it granted. Then the callback is delivered with request code 2, as the system
        // would.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the photo to the URI the screen passed in EXTRA_OUTPUT. The result below carries
        // no data, so the screen has to read the picture from that URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editor = next(screen);
        assertEquals(FotoDPActivity.class.getName(), editor.getComponent().getClassName());
        // The "index" extra tells the editor where the picture came from: 0 after the camera here,
        // 1 after the gallery below.
        assertEquals(0, editor.getIntExtra("index", -1));
        // For the camera, "pic" is a file path whose bytes equal the photo. For the gallery it is
        // the picked content URI as a string.
        assertArrayEquals(photo, Files.readAllBytes(new File(editor.getStringExtra("pic")).toPath()));
        // Clicking position 1 stores frame_10102.png, and position 3 stores frame_10104.png.
        assertEquals("frame_10102.png", AppConstants.frameName);

        // Gallery: the user picks a picture of the media store.
        ContentValues values = new ContentValues();
        // Inserts a PNG into Robolectric's media store and writes the photo into it. The picked
        // URI then points at a real picture.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "holiday.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(picture)) {
            out.write(photo);
        }
        clickFrame(grid, 3).findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        editor = next(screen);
        assertEquals(FotoDPActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("index", -1));
        assertEquals(picture.toString(), editor.getStringExtra("pic"));
        assertEquals("frame_10104.png", AppConstants.frameName);

        // A background (frame type 1) opens the background editor at once.
        ChoosePhotoFramesActivity backgrounds = openFrames(1, "backgrounds.rose.classic", 109);
        item(filled(backgrounds, R.id.recycler_view_frames, 5), 0).performClick();
        assertEquals(BackgroundDPActivity.class.getName(), next(backgrounds).getComponent().getClassName());
        assertEquals("bg_10901.png", AppConstants.frameName);
    }

    /** A frame the server sends without its id is not stored, and the screen stays up. */
    @Test
    public void aFrameWithoutItsIdIsNotStored() throws Exception {
        // The frame entry carries a name and a path but no id.
        String frames = "{\"success\":1,\"frames\":[{\"frame_name\":\"frame_1.png\",\"frame_path\":\"frames/frame_pink.png\"}]}";
        try (FixedReply reply = new FixedReply(frames)) {
            Global.frmUrl = reply.url;
            ChoosePhotoFramesActivity screen = openFrames(0, "frames.rose.classic", 101);
            Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        }
        // getFrames returns null for a package with nothing stored, so the id-less frame was
        // dropped.
        assertNull(Global.dataStore.getFrames(0, 101));
    }

    /** A first page of no frames or with another status closes the wait dialog. */
    @Test
    public void framesCloseTheWaitDialogOnAnEmptyFirstPageOrAnotherStatus() throws Exception {
        // Neither an empty first page nor an unknown status may leave the wait dialog up.
        for (String body : new String[]{"{\"success\":1,\"frames\":[]}", "{\"success\":2}"}) {
            try (FixedReply reply = new FixedReply(body)) {
                Global.frmUrl = reply.url;
                openFrames(0, "frames.rose.classic", 101);
                Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS);
                assertFalse(body, ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    /** Scrolls to the end of the grid of 5: a page is asked for, its loading row goes with the answer. */
    private static void pageFails(RecyclerView grid, String why) {
        // Scrolls up, then down again, so the grid reaches its end once more and the screen asks
        // for the next page.
        grid.scrollBy(0, -5000);
        grid.scrollBy(0, 5000);
        // 6 is the 5 frames plus the loading row, added as soon as the page is asked for. The wait
        // below needs the row gone again, leaving 5. The why text names the case in failure
        // messages.
        assertEquals(why, 6, grid.getAdapter().getItemCount());
        Host.idleUntil(() -> grid.getAdapter().getItemCount() == 5, TIMEOUT_MS);
        assertEquals(why, 5, grid.getAdapter().getItemCount());
    }

    /** A later page that brings nothing, a broken answer or a network error, or none offline: paging goes on. */
    @Test
    public void framesPageOnAfterAPageBringsNothingOrFails() throws Exception {
        ChoosePhotoFramesActivity screen = openFrames(0, "frames.rose.classic", 101);
        RecyclerView grid = filled(screen, R.id.recycler_view_frames, 5);
        // Keeps the real frames URL, to put back after the failing cases.
        String frames = Global.frmUrl;
        // Three later pages that bring nothing: an empty list, an unknown status, and a body that
        // is not JSON.
        for (String body : new String[]{"{\"success\":1,\"frames\":[]}", "{\"success\":2}", "<html>"}) {
            try (FixedReply reply = new FixedReply(body)) {
                Global.frmUrl = reply.url;
                pageFails(grid, body);
            }
        }
        // The reply is opened and closed at once. Global.frmUrl is left pointing at a port that no
        // longer answers, so the next page fails on a network error.
        try (FixedReply gone = new FixedReply("")) {
            Global.frmUrl = gone.url;
        }
        pageFails(grid, "closed port");

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, scrolling to the end adds no loading row: the count is asserted at 5 right
        // away, with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        grid.scrollBy(0, -5000);
        grid.scrollBy(0, 5000);
        assertEquals(5, grid.getAdapter().getItemCount());
        // With the network and the real URL back, the next scroll brings page two, 10 frames. So
        // none of the failed pages stopped paging.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Global.frmUrl = frames;
        grid.scrollBy(0, -5000);
        grid.scrollBy(0, 5000);
        filled(screen, R.id.recycler_view_frames, 10);
    }
}
