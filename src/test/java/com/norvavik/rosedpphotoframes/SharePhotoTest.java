/*
 * Tests for the share screen as an editor opens it after saving a picture to the gallery. The
 * screen finds the picture by its "filename" extra and shows it. Its buttons start choosers whose
 * wrapped intents carry the picture's URI. Its delete dialog removes the picture and finishes with
 * RESULT_OK. Further tests cover share text that falls back to the store listing when no tiny URL
 * is set, a picture missing from the gallery, a pager position past the saved list, and a media
 * store that needs the user's consent before deleting.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Host;
import standin.MediaStoreProvider;

/** Job 9: the share screen, opened by an editor's save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePhotoTest {
    /**
     * The file name saved into the gallery and passed as the "filename" extra.
     */
    private static final String NAME = "20240101_120000_Image.jpg";
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent FotoDPActivity/BackgroundDPActivity build after AppUtils.saveBitmapToGallery. */
    private SharePhotoActivity openAfterSave() {
        Bitmap picture = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        AppUtils.saveBitmapToGallery(app, picture, NAME);
        Intent shareIntent = new Intent(app, SharePhotoActivity.class);
        shareIntent.putExtra("filename", NAME);
        shareIntent.putExtra("chooseType", 1);
        return Robolectric.buildActivity(SharePhotoActivity.class, shareIntent).setup().get();
    }

    /**
     * Clicks a share button, asserts that a chooser was started, and returns the intent the
     * chooser wraps; it fails with a NullPointerException if the click started nothing.
     */
    private static Intent clickAndGetTarget(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Opens the delete dialog and presses one of its buttons. The main looper is then idled so any
     * delete, toast or finish posted by the click runs before the caller checks.
     */
    private static void clickDeleteDialogButton(Activity activity, int button) {
        activity.findViewById(R.id.imgDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPictureIsShownSharedAndDeleted() {
        // The ad config from the server, as the splash fetches it (it carries a tiny URL).
        Global.fetchAppList(app.getPackageName());
        // Wait up to 15000 ms for the fetched config, then make it the cached config the share
        // screen reads.
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, 15000);
        Global.cacheInfo = Global.dataStore.getAdConfig();
        String tinyUrl = Global.cacheInfo.getTinyUrl();
        // The tiny URL must be present, since the share-text checks below look for it.
        assertNotNull(tinyUrl);

        SharePhotoActivity activity = openAfterSave();
        // The gallery holds exactly the one picture saved by openAfterSave, and its URI is what
        // every share intent must carry.
        ArrayList<MediaItem> saved = AppUtils.listAppImages(app);
        assertEquals(1, saved.size());
        Uri uri = saved.get(0).getUri();

        ImageView image = activity.findViewById(R.id.imgImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shown bitmap keeps the saved 30x50 size, and its centre pixel is still red within
        // JPEG tolerance.
        assertEquals(30, shown.getWidth());
        assertEquals(50, shown.getHeight());
        int pixel = shown.getPixel(15, 25);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);

        Intent profile = clickAndGetTarget(activity, R.id.imgSetWall);
        // The set-as button uses ACTION_ATTACH_DATA with the picture's URI as data.
        assertEquals(Intent.ACTION_ATTACH_DATA, profile.getAction());
        assertEquals(uri, profile.getData());

        // Packages line up by index with buttons: the first three send intents are pinned to fixed
        // app packages, while the plain share has no package (null).
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.whatsapp", null};
        int[] buttons = {R.id.imgFb, R.id.imgIg, R.id.imgWp, R.id.imgShare};
        for (int i = 0; i < buttons.length; i++) {
            Intent send = clickAndGetTarget(activity, buttons[i]);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(packages[i], send.getPackage());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
            if (i >= 2) { // WhatsApp and the plain share carry the share text
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(tinyUrl));
            }
        }

        // The dialog's positive button carries the cancel label and keeps the picture.
        clickDeleteDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
        // The positive button leaves both the picture and the screen in place.
        assertEquals(1, AppUtils.listAppImages(app).size());
        assertFalse(activity.isFinishing());
        // The negative button deletes the picture and finishes the screen with RESULT_OK.
        clickDeleteDialogButton(activity, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppUtils.listAppImages(app).isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutTinyUrlShareTextNamesStoreListing() {
        Global.cacheInfo = new AdConfig(); // what the app holds until a config with a tiny URL arrives
        SharePhotoActivity activity = openAfterSave();
        // The expected fallback is the store listing URL built from this app's package name, and
        // it must appear in both texts.
        String storeLink = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        assertTrue(clickAndGetTarget(activity, R.id.imgWp).getStringExtra(Intent.EXTRA_TEXT).contains(storeLink));
        assertTrue(clickAndGetTarget(activity, R.id.imgShare).getStringExtra(Intent.EXTRA_TEXT).contains(storeLink));
    }

    /** The picture was removed from the gallery before the share screen opened. */
    @Test
    public void aPictureGoneFromTheGalleryShowsNothingToShare() {
        // Nothing is saved and no chooseType is passed, so no gallery entry matches NAME.
        Intent shareIntent = new Intent(app, SharePhotoActivity.class).putExtra("filename", NAME);
        SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class, shareIntent).setup().get();
        assertFalse(activity.isFinishing());
        // With no picture found the image stays empty and the screen stays open. Share starts
        // nothing, and delete shows error_msg instead of finishing.
        assertNull(((ImageView) activity.findViewById(R.id.imgImage)).getDrawable());
        activity.findViewById(R.id.imgShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickDeleteDialogButton(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The saved-work list the pager shows has meanwhile lost the picture: delete says so, no crash. */
    @Test
    public void pagerDeleteBeyondTheSavedListShowsTheErrorAndStays() {
        openAfterSave();
        // The pager mode (choice 2) reads DisplayYourWorkActivity.photoList. It is filled while
        // the screen is built and then emptied, so position 0 lies past the list when delete runs.
        DisplayYourWorkActivity.photoList = AppUtils.listAppImages(app);
        Intent pagerIntent = new Intent(app, SharePhotoActivity.class).putExtra("choice", 2).putExtra("position", 0);
        SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class, pagerIntent).setup().get();
        DisplayYourWorkActivity.photoList = new ArrayList<>();
        clickDeleteDialogButton(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** A media store where the saved picture belongs to another app: its first delete asks the user. */
    public static class OthersPictureStore extends MediaStoreProvider {
        private boolean asked;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (!asked) {
                asked = true;
                // FLAG_IMMUTABLE is set because recent Android versions require a PendingIntent to
                // declare whether it is mutable.
                PendingIntent allow = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                // RemoteAction needs an icon; a 1x1 bitmap is enough for it.
                Icon icon = Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                throw new RecoverableSecurityException(new SecurityException("not owner"), "Allow?", new RemoteAction(icon, "Allow", "Allow", allow));
            }
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Test
    public void deletingAnotherAppsPictureWaitsForTheUserAndDeletesOnceAllowed() {
        SharePhotoActivity activity = openAfterSave();
        // The provider is registered after the save, so only the delete goes through the consent
        // path.
        Robolectric.setupContentProvider(OthersPictureStore.class, MediaStore.AUTHORITY);
        clickDeleteDialogButton(activity, AlertDialog.BUTTON_NEGATIVE);
        // Instead of deleting, the screen starts the IntentSender from the exception's action; the
        // picture stays and the screen stays open.
        ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(consent);
        assertEquals(1, AppUtils.listAppImages(app).size());
        assertFalse(activity.isFinishing());

        // Returning RESULT_OK with the same request code makes the screen retry the delete. The
        // retry now succeeds, and the screen finishes with RESULT_OK.
        activity.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        assertTrue(AppUtils.listAppImages(app).isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
