/*
 * An editing screen that lays text and emoji stickers over a chosen frame image, then renders the
 * gallery layout to a JPEG and opens SharePhotoActivity with it. onCreate sizes the canvas from
 * the screen height and aspect ratio, wires the frame and font lists, and starts banner and
 * interstitial loading when the device is online and Global.cacheInfo is set. Frame choice, font
 * choice and text color pass through static AppConstants fields (frameName, framePath, fontIndex,
 * textColor, gradientShader), so they are shared with other screens. Navigation after a save goes
 * through launchAfterAd, which stores a pending intent that proceedAfterAd consumes once an
 * interstitial closes, fails or is skipped. The flags isPristine and imageSaved decide what the
 * back button does.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.FrameItem2;

import com.norvavik.rosedpphotoframes.R.array;
import com.norvavik.rosedpphotoframes.R.id;
import com.norvavik.rosedpphotoframes.R.layout;
import com.norvavik.rosedpphotoframes.R.string;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class BackgroundDPActivity extends Activity implements AdapterView.OnItemSelectedListener, EditFramesAdapter.OnFrameClickListener, FontAdapter.OnFontClickListener {

    /**
     * Set to this in onCreate. Used where an inner class or callback needs a Context, such as ad
     * views, AppUtils calls and the progress dialog.
     */
    private Context context;
    /**
     * Set in onCreate and used by the font request callbacks to show their failure toasts.
     */
    private Activity activity;
    AppUtils helper = null;
    int frameIndex;
    private StickerView stickerView;
    /**
     * Holds the typeface that the last font request returned, whether it came from loadFont or
     * addTextSticker.
     */
    public Typeface typeface;
    String[] fontFamilies;
    /**
     * The sticker most recently built by addTextSticker. currentTextSticker instead tracks
     * whichever text sticker was selected when a color or font edit began.
     */
    private TextSticker textSticker;
    private TextSticker currentTextSticker;
    /**
     * The text for the next sticker. showAddTextDialog pre-fills its input from it, and
     * onActivityResult replaces it with the text returned for request code 1.
     */
    String textContent;
    String fontName;
    /**
     * Created lazily by getFontHandler and shared by every font request. onDestroy quits its
     * looper.
     */
    private Handler fontHandler = null;
    SeekBar overlaySeekBar;
    ViewGroup galleryLayout;
    FrameLayout cameraPreview;
    ImageView framesImageView, overlayImageView;
    /**
     * Set by saveBitmap to the written file. onItemClick resets it to null when another frame is
     * chosen.
     */
    File savedFile;
    LinearLayout bottomBar, fontStyleLayout;
    /**
     * Together these drive onBackPressed. imageSaved set means leave at once. Otherwise isPristine
     * set means only hide the panels, and isPristine clear means ask whether to exit or save.
     */
    boolean isPristine = true, imageSaved = false;
    private RecyclerView fontRecyclerView;
    private RecyclerView.Adapter fontAdapter;
    ConnectivityChecker connectivityChecker = null;
    String folderPath;
    ArrayList<FrameItem2> frameList = null;
    private RecyclerView frameRecyclerView;
    private RecyclerView.Adapter frameAdapter;
    String adTag = "BackgroundDPActivity";
    LinearLayout adLayout;
    String bannerAdUnitId, interstitialAdUnitId;
    private AdView bannerAdView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Navigation queued by launchAfterAd and run by proceedAfterAd. A request code above zero
     * means start for a result. pendingFinish means close this screen after starting the intent.
     */
    Intent pendingIntent = null;
    int pendingRequestCode = 0;
    /**
     * interstitialReady starts true and is set by initInterstitialAd. It turns false when no
     * usable interstitial unit id is found, so launchAfterAd skips the ad delay.
     */
    Boolean pendingFinish = false, interstitialReady = true;
    /**
     * Counts failed banner loads across both banner paths. It is compared with
     * Global.cacheInfo.getFailedRequest() to stop retrying.
     */
    int bannerRetryCount = 0;
    /**
     * Method to handle color text button click.
     */
    private void onTextColorClick(View v) {
        // Opening a color edit marks the picture as changed, so the next back press no longer just
        // finishes.
        imageSaved = false;
        //If text is selected
        if (stickerView.getCurrentSticker() instanceof TextSticker) {
            // This is recorded only for the edit. The picker's OK button reads the selected
            // sticker again before applying the color.
            currentTextSticker = (TextSticker) stickerView.getCurrentSticker();
            showColorPicker();

        } else {
            Toast.makeText(this, "Select Text", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to handle font style button click and show font options.
     */
    private void onFontStyleClick(View v) {
        // Hiding the frame list and the opacity bar means only one editing panel is shown at a
        // time.
        frameRecyclerView.setVisibility(View.GONE);
        overlaySeekBar.setVisibility(View.GONE);
        // A second tap on the font button closes the font panel, whether or not a sticker is
        // selected.
        if (fontStyleLayout != null && fontStyleLayout.getVisibility() == View.VISIBLE) {
            fontStyleLayout.setVisibility(View.GONE);
        } else {
            //If text is selected perform show font style option
            if (stickerView.getCurrentSticker() instanceof TextSticker) {
                currentTextSticker = (TextSticker) stickerView.getCurrentSticker();
                //Make font style layout visible
                if (fontStyleLayout != null) {
                    fontStyleLayout.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, "Select Text", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Method to load the selected font and apply it to the selected text sticker.
     */

    private void loadFont(String name) {
        // Builds a query for the downloadable-fonts provider from the family name. The typeface
        // arrives later through the callback, and the request runs on the shared "fonts" handler
        // thread.
        String query = new FontQueryBuilder(name).build();
        FontsContractCompat.requestFont(
            this, new FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    query, array.com_google_android_gms_fonts_certs),
                new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRequestFailed(int reason) {
                        // The integer reason from the provider is formatted into the
                        // request_failed string. The sticker is left unchanged.
                        Toast.makeText(activity, getString(string.request_failed, reason),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        // The selection is checked again when the typeface arrives, because the
                        // user may have picked another sticker, or none, while the request was
                        // pending. With no text sticker selected, only the field is updated.
                        BackgroundDPActivity.this.typeface = typeface;
                        if (stickerView.getCurrentSticker() instanceof TextSticker) {
                            currentTextSticker = (TextSticker) stickerView.getCurrentSticker();
                            currentTextSticker.setTypeface(typeface);
                            // Hands the changed sticker back to the view, and invalidate makes it
                            // redraw with the new typeface.
                            stickerView.replace(currentTextSticker);
                            stickerView.invalidate();
                        }
                    }
                }, getFontHandler());
    }

    /**
     * Method to handle bg click and toggle the frame list and the overlay seek bar.
     */
    private void onBackgroundClick(View v) {
        try {
            // Toggles between the overlay opacity bar and the frame list. Exactly one of them is
            // visible after each tap, and the font panel is always closed.
            if (overlaySeekBar.getVisibility() == View.VISIBLE) {
                frameRecyclerView.setVisibility(View.VISIBLE);
                overlaySeekBar.setVisibility(View.GONE);
            } else {
                overlaySeekBar.setVisibility(View.VISIBLE);
                frameRecyclerView.setVisibility(View.GONE);
            }
            fontStyleLayout.setVisibility(View.GONE);
            // Resetting isPristine means the next back press only hides the panels. That call
            // clears the flag again, so the back press after it asks to exit or save.
            isPristine = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to handle save click  event.
     */
    private void onSaveClick(View v) {
        try {
            // The panels are hidden and the sticker view is locked before the capture in
            // saveImage. Any exception from either step is caught here, so a failed save leaves
            // the screen open.
            hideEditors();
            saveImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add flying text sticker into the sticker view.
     */
    private void addTextSticker() {

        // Uses fontName, so callers must set it first. Both showAddTextDialog and onActivityResult
        // take it from fontFamilies at AppConstants.fontIndex.
        String query = new FontQueryBuilder(fontName).build();
        FontsContractCompat.requestFont(
            this, new FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    query, array.com_google_android_gms_fonts_certs),
                new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRequestFailed(int reason) {
                        Toast.makeText(activity, getString(string.request_failed, reason),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        BackgroundDPActivity.this.typeface = typeface;
                        // A sticker is made only once the typeface has arrived. If the request
                        // fails, the toast is shown and no sticker is added.
                        textSticker = new TextSticker(BackgroundDPActivity.this);
                        textSticker.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sticker_transparent_background));
                        textSticker.setText(textContent);
                        textSticker.setTypeface(typeface);
                        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        // A fill set in AppConstants takes priority over the plain text color for new
                        // stickers.
                        if (AppConstants.gradientShader != null) {
                            textSticker.setShader(AppConstants.gradientShader);
                        } else {
                            textSticker.setTextColor(AppConstants.textColor);
                        }

                        // resizeText fits the text to the sticker's drawable before the sticker is
                        // placed in the view.
                        textSticker.resizeText();
                        stickerView.addSticker(textSticker);

                    }
                }, getFontHandler());
    }

    /**
     * Save path for devices below Android 10. It compresses the bitmap to JPEG at quality 100 in
     * memory, writes the bytes to a file under external storage, asks the media scanner to index
     * it, and then opens the share screen.
     */
    private void saveBitmap(Bitmap bitmap, String filename) {
        try {
            Toast.makeText(activity, "Please Wait, while saving Image.......", Toast.LENGTH_SHORT).show();
            // The path is external storage root, then the app_path string, then the timestamped
            // file name. If the app_path folder does not exist, createNewFile throws IOException,
            // which lands in the error_msg toast below.
            String filePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(string.app_path) + "/" + filename;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            savedFile = new File(filePath);
            scanMediaFile(savedFile);
            savedFile.createNewFile();
            // try-with-resources closes the stream even when the write throws. The IOException
            // still reaches the handler below.
            try (FileOutputStream fos = new FileOutputStream(savedFile)) {
                fos.write(stream.toByteArray());
            }
            // Broadcasts the finished file's URI so the gallery picks it up.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(savedFile);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            Toast.makeText(getApplicationContext(), getResources().getString(string.msg_save), Toast.LENGTH_SHORT).show();
            // This intent carries the full path under "filename" plus "choice" set to 1, while the
            // Android 10+ path in saveImage sends only the file name and uses "chooseType".
            Intent nextIntent = new Intent(getApplicationContext(), SharePhotoActivity.class);
            nextIntent.putExtra("filename", filePath);
            nextIntent.putExtra("choice", 1);
            // When online with cached ad settings, navigation goes through launchAfterAd with code
            // 0 and no finish, so proceedAfterAd starts the share screen plainly and loads the
            // next interstitial. Otherwise the share screen starts at once.
            if (connectivityChecker.isOnline()) {
                if (Global.cacheInfo != null) {
                    imageSaved = true;
                    launchAfterAd(nextIntent, 0, false);
                } else {
                    startActivity(nextIntent);
                    imageSaved = true;
                }
            } else {
                startActivity(nextIntent);
                imageSaved=true;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getApplicationContext(), getResources().getString(string.error_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Method to hide the editor panels and lock the sticker view.
     */
    private void hideEditors() {
        // Each view is null-checked so this can run from onBackPressed and from the save dialog.
        // Clearing isPristine makes the next back press show the exit-or-save dialog.
        if (frameRecyclerView != null) {
            frameRecyclerView.setVisibility(View.GONE);
        }
        if (fontStyleLayout != null)
            fontStyleLayout.setVisibility(View.GONE);
        if (overlaySeekBar != null)
            overlaySeekBar.setVisibility(View.GONE);
        if (stickerView != null)
            stickerView.setLocked(true);
        isPristine = false;
    }

    /**
     * Firing Media Scanner to add taken image into gallery to instant preview.
     */
    private void scanMediaFile(File imageFile) {
        // Passing null MIME types lets the scanner infer the type from the extension. The empty
        // completion callback means the scan result is not used.
        MediaScannerConnection.scanFile(
                this, new String[]{imageFile.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }

    /**
     * Showing Alert Dialog with Text Input text field to write text.
     */
    private void showAddTextDialog() {
        try {
            // Any exception while building or showing the dialog is only logged, so the tap does
            // nothing visible.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(string.title_add_text));
            final EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Pre-fills the field with the last text, so repeated adds start from the previous
            // wording.
            editText.setText(textContent);
            alert.setView(editText);
            alert.setPositiveButton(
                    getResources().getString(string.action_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                textContent = editText.getText().toString();
                                // Empty or all-whitespace input is replaced with the enter_text
                                // string, so a sticker always has visible text.
                                if (textContent.trim().equalsIgnoreCase("")) {
                                    textContent = getResources().getString(string.enter_text);
                                }
                                // fontIndex is the index of the last chosen font. It
                                // must stay within fontFamilies, or the lookup throws; that
                                // exception is caught here and no sticker is added.
                                fontName=fontFamilies[AppConstants.fontIndex];
                                addTextSticker();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            alert.setNegativeButton(
                    getResources().getString(string.action_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }
            );
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the composed picture to the gallery and opens the share screen.
     */
    private void saveImage() {

        // The name is the current local time to the second plus "_Image.jpg", so two saves within
        // the same second get the same name.
        String filename =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_Image.jpg";

        // Renders galleryLayout, which holds the frame image, overlay and sticker view, into one
        // bitmap, so everything inside it ends up in the saved picture.
        Bitmap bitmap = AppUtils.captureView(galleryLayout);
        // From Android 10 the bitmap goes through AppUtils.saveBitmapToGallery. Older versions
        // write the file directly in saveBitmap. Both then follow the same online/ad rule to reach
        // SharePhotoActivity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            AppUtils.saveBitmapToGallery(context, bitmap, filename);
            Intent nextIntent = new Intent(getApplicationContext(), SharePhotoActivity.class);
            // Only the bare file name is sent here, not a full path as in saveBitmap, and the flag
            // uses the key "chooseType".
            nextIntent.putExtra("filename", filename);
            nextIntent.putExtra("chooseType", 1);
            if (connectivityChecker.isOnline()) {
                if (Global.cacheInfo != null) {
                    imageSaved = true;
                    launchAfterAd(nextIntent, 0, false);
                } else {
                    startActivity(nextIntent);
                    imageSaved = true;
                }
            } else {
                startActivity(nextIntent);
                imageSaved=true;
            }
        } else {
            saveBitmap(bitmap, filename);
        }
    }

    /**
     * Converts the screen width from pixels to dp for an adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
    }

    /**
     * Starts the "fonts" HandlerThread on first use and reuses it afterwards, so every font
     * request shares one background looper. onDestroy quits that looper.
     */
    private Handler getFontHandler() {
        if (fontHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            fontHandler = new Handler(handlerThread.getLooper());
        }
        return fontHandler;
    }


    /**
     * Runs only when a frame is chosen. It shows the frame from its remote location and also
     * starts saving a local copy, which later loads find in folderPath.
     */
    private void loadFrameImage(ImageView imgView) {
        try {
            if (AppConstants.frameName != null) {

                String url = AppConstants.framePath;
                // The stored base URL is passed through Global.cipher.decrypt and trimmed before it
                // becomes a file path. The preview is loaded from it, and the same source is saved
                // to folderPath/frameName. Later selections of this frame then read the local file.
                url = AppUtils.buildAppFilePath(new String(Global.cipher.decrypt(url)).trim());
                AppUtils.loadPreviewImage(context, AppUtils.previewType, imgView, url);
                File saveFile = new File(folderPath + "/" + AppConstants.frameName);

                // The preview and the download run independently. If the download fails, the next
                // selection of this frame finds no file, or a file under 1 KB, and takes this
                // remote path again.
                AppUtils.downloadToFile(context, AppConstants.frameName, saveFile, url);
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening the emoji picker marks the picture as changed. Request code 8 is matched in
     * onActivityResult, which adds the returned image as a sticker.
     */
    private void onEmojiClick(View view) {
        try {
            imageSaved = false;
            // Request code 8 must match the check in onActivityResult, or the chosen emoji is
            // ignored.
            startActivityForResult(new Intent(getApplicationContext(), EmojiActivity.class), 8);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text entered here is added with the font at AppConstants.fontIndex and the current color or
     * gradient.
     */
    private void onAddTextClick(View v) {
        showAddTextDialog();
    }

    /**
     * Loads one interstitial into the interstitialAd field. A failed load calls proceedAfterAd, so
     * any navigation queued by launchAfterAd still runs without an ad. After a plain navigation,
     * this is called again through initInterstitialAd with nothing pending, and a failure then
     * does nothing.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest;
        // When Global.nonPersonalizedAds is set, the request carries the bundle from
        // Global.createNpaBundle. Otherwise a plain request is sent. All three ad loaders follow
        // this rule.
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle())
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        InterstitialAd.load(this, interstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing the field makes a later showAdThenProceed skip straight to
                        // navigation instead of showing a stale ad.
                        interstitialAd = null;
                        proceedAfterAd();
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAdd) {
                        interstitialAd = interstitialAdd;
                        // The full-screen callback is attached when the ad loads, so both
                        // dismissal and a failure to show lead to proceedAfterAd.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                proceedAfterAd();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                proceedAfterAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The ad is cleared as soon as it shows, because it can't be shown
                                // twice. proceedAfterAd later loads a replacement.
                                interstitialAd = null;

                            }
                        });
                    }
                });
    }

    /**
     * Requires Global.cacheInfo to be non-null; the onCreate caller checks this first. The unit id
     * is the interstitial resource string plus this screen's tag, passed through
     * getTrimmedSetting. An empty result disables interstitials for this screen.
     */
    public void initInterstitialAd() {
        // If either flag is false, nothing loads and interstitialReady keeps its previous value.
        // launchAfterAd checks the same two flags before relying on it.
        if (Global.cacheInfo.getAdmobInter() && Global.cacheInfo.getActiveAdmob()) {
            interstitialAdUnitId = getResources().getString(string.admob_inter) + adTag;
            interstitialAdUnitId = AppUtils.getTrimmedSetting(interstitialAdUnitId);
            if (!AppUtils.isNullOrEmpty(interstitialAdUnitId)) {
                loadInterstitialAd();
                // interstitialReady is set right after the asynchronous load starts, so it means a
                // unit id exists, not that an ad has loaded yet.
                interstitialReady = true;
            } else {
                interstitialReady = false;
            }
        }
    }

    /**
     * Fixed-size banner retry path, reached from failed loads in both banner methods. It loads
     * while bannerRetryCount is below getFailedRequest(). With a limit of 3, counts 0, 1 and 2
     * load again, and at 3 the counter resets to 0 and nothing loads.
     */
    public void reloadBannerAd(LinearLayout layout) {
        try {

            if (connectivityChecker.isOnline()) {
                if (bannerRetryCount < Global.cacheInfo.getFailedRequest()) {
                    if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                        bannerAdUnitId = getResources().getString(string.admob_banner) + adTag;
                        bannerAdUnitId = AppUtils.getTrimmedSetting(bannerAdUnitId);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            loadAdMobBanner(layout);
                        } else {
                            ((LinearLayout) findViewById(id.llShowBanner)).setVisibility(View.GONE);
                        }
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picker changes write AppConstants.textColor live, even if the dialog is never confirmed. The
     * button applies that color to the selected text sticker.
     */
    public void showColorPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(string.title_font_color));
        LayoutInflater inflater = this.getLayoutInflater();
        View mView=inflater.inflate(R.layout.color_dialog_vertical, null);
        builder.setView(mView);

        final ColorPicker picker=(ColorPicker)mView.findViewById(R.id.picker);
        final  SVBar svBar = (SVBar)mView.findViewById(id.svbar);
        final OpacityBar opacityBar = (OpacityBar)mView.findViewById(id.opacitybar);

        Button button = (Button) mView.findViewById(R.id.button1);

        // builder.show() returns the dialog so the button can dismiss it. The picker's color and
        // listeners are set after it is shown.
        final AlertDialog dialog = builder.show();
        // Starts the picker at the last chosen color.
        picker.setColor(AppConstants.textColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerView.getCurrentSticker() instanceof TextSticker) {
                    currentTextSticker = (TextSticker) stickerView.getCurrentSticker();
                    currentTextSticker.setTextColor(AppConstants.textColor);
                    // Clearing the gradient makes the plain color win for this sticker and also
                    // for new stickers, since addTextSticker checks gradientShader first.
                    AppConstants.gradientShader = null;
                    currentTextSticker.setShader(AppConstants.gradientShader);
                    stickerView.replace(currentTextSticker);
                    stickerView.invalidate();
                }
                dialog.dismiss();
            }
        });

        // Attaching the saturation/value and opacity bars makes the color given to onColorChanged
        // include their adjustments, alpha among them.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int c) {
                AppConstants.textColor = c;
            }
        });
    }

    /**
     * Queues the intent, then decides whether an ad comes first. With interstitials enabled and a
     * unit id found, AdDelayTask shows a wait dialog for about a second and then calls
     * showAdThenProceed. Every other case calls proceedAfterAd at once. Callers check that
     * Global.cacheInfo is set before calling.
     */
    public void launchAfterAd(Intent intent, int requestCode, boolean finishActivity) {
        try {
            pendingIntent = intent;
            pendingRequestCode = requestCode;
            pendingFinish = finishActivity;
            if (connectivityChecker.isOnline()) {
                // The ad flags are read again here because initInterstitialAd may have been
                // skipped when the flags were off.
                if (Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobInter()) {
                    if (interstitialReady) {
                        new BackgroundDPActivity.AdDelayTask().execute();
                    } else {
                        proceedAfterAd();
                    }
                } else {
                    proceedAfterAd();
                }
            } else {
                proceedAfterAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First banner attempt, using the adaptive size. Failures fall back to the fixed-size path
     * through reloadBannerAd.
     */
    public void loadBanner(LinearLayout layout) {
        try {
            if (connectivityChecker.isOnline()) {
                if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                    bannerAdUnitId = getResources().getString(string.admob_banner) + adTag;
                    bannerAdUnitId = AppUtils.getTrimmedSetting(bannerAdUnitId);
                    if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                        loadAdaptiveBanner(layout);
                    } else {
                        ((LinearLayout) findViewById(id.llShowBanner)).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the chosen frame in AppConstants and shows it, from the local copy when a usable one
     * exists and from the remote source otherwise.
     */
    @Override
    public void onItemClick(int position) {
        // Assumes the position is within frameList, the same list given to EditFramesAdapter.
        FrameItem2 frameItem = frameList.get(position);
        if (frameItem != null) {
            AppConstants.frameName = frameItem.getFrameName();
            AppConstants.framePath = frameItem.getFramePath();
            imageSaved=false;
            try {
                frameIndex = position;
                File saveFile = new File(folderPath + "/" + AppConstants.frameName);
                if (!saveFile.exists()) {
                    loadFrameImage(framesImageView);
                } else {
                    // The size is counted in whole KB, so any file under 1024 bytes counts as 0
                    // and is downloaded again. For example, 900 bytes gives 0 and a new download,
                    // while 2048 bytes gives 2 and the local file is used.
                    int size = Integer.parseInt(String.valueOf(saveFile.length() / 1024));
                    if (size == 0) {
                        loadFrameImage(framesImageView);
                    } else {
                        String localPath = folderPath + "/" + AppConstants.frameName;
                        AppUtils.loadPreviewImage(context, AppUtils.previewType, framesImageView, localPath);
                    }
                }
                // The previous save belonged to the old frame, so the reference is dropped.
                savedFile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onFontClick(int position) {
        // Storing the index makes later text stickers use this font and makes the list reopen
        // scrolled to it. loadFont also restyles the text sticker currently selected, if any.
        AppConstants.fontIndex = position;
        loadFont(fontFamilies[position]);
    }

    /**
     * Shows the loaded interstitial if there is one. Its callbacks then call proceedAfterAd.
     * Without an ad, or with interstitials disabled, it proceeds at once.
     */
    public void showAdThenProceed() {
        if (Global.cacheInfo.getAdmobInter() && Global.cacheInfo.getActiveAdmob()) {
            InterstitialAd ad = interstitialAd;
            if (ad != null) {
                ad.show(this);
            } else {
                proceedAfterAd();
            }
        } else {
            proceedAfterAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns text, a font index and a color. The index must be within
        // fontFamilies, and it also sets AppConstants.fontIndex for later stickers.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            textContent = data.getStringExtra("text");
            AppConstants.fontIndex = data.getExtras().getInt("textTypeface");
            fontName = fontFamilies[AppConstants.fontIndex];
            AppConstants.textColor = data.getExtras().getInt("textColor");
            addTextSticker();
        }
        // Request code 8 returns an image path from the emoji screen. Drawable.createFromPath
        // builds the sticker drawable from that file, and exceptions are logged and reported
        // without a message.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            try {
                String fileName = data.getStringExtra("imgPath");
                if (fileName != null) {
                    stickerView.addSticker(new com.xiaopo.flying.sticker.DrawableSticker(Drawable.createFromPath(fileName)));

                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // super is called after both branches, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With the image saved, back leaves at once. With isPristine set, it only hides the panels,
     * which clears isPristine. Otherwise it asks whether to exit without saving or to save first.
     */
    @Override
    public void onBackPressed() {
        if (imageSaved) {
            finish();
        } else {
            if (isPristine) {
                hideEditors();

            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Won't be able to recover this file?");
                alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent returnIntent = new Intent();
                        // RESULT_OK with an empty intent is returned when the user chooses Exit,
                        // without saving.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                // The Save button runs the same steps as the save icon: hide the panels and lock
                // the stickers, then capture and save.
                alertDialog.setNegativeButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideEditors();
                        saveImage();
                    }
                });
                // Returning true consumes every key while the dialog is open. Back only dismisses
                // it and leaves the screen open.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            arg0.dismiss();
                        }
                        return true;
                    }
                });
                // The dialog can't be closed by touching outside it, so back (handled above) or
                // one of the two buttons is needed.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_bg_dp);

        context = this;
        connectivityChecker = new ConnectivityChecker(this);
        helper = new AppUtils();
        // Local frame copies live in a dot-prefixed folder named after AppConstants.packageId
        // inside Global.backgroundDir.
        folderPath = Global.backgroundDir + "/." + AppConstants.packageId;
        frameList = Global.dataStore.getFrames(1, AppConstants.packageId);
        // Height is the screen height minus the photo margin, and width is height divided by
        // aspectRatio. For example, a 1500 px height with a ratio of 1.25 gives a 1200 px width.
        int galleryHeight = (int) (AppConstants.screenHeight - AppUtils.dpToPx(context, AppConstants.photoMarginDp));
        RelativeLayout layout = findViewById(id.galleryImageLayout);
        layout.getLayoutParams().height = galleryHeight;
        layout.getLayoutParams().width = (int) ((double) galleryHeight / AppConstants.aspectRatio);
        layout.requestLayout();
        activity = this;

        stickerView = findViewById(id.sticker_view_new);

        // Three corner icons are attached: delete at top left, zoom at bottom right and horizontal
        // flip at top right.
        com.xiaopo.flying.sticker.BitmapStickerIcon removeIcon = new com.xiaopo.flying.sticker.BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp), com.xiaopo.flying.sticker.BitmapStickerIcon.LEFT_TOP);
        removeIcon.setIconEvent(new DeleteIconEvent());

        com.xiaopo.flying.sticker.BitmapStickerIcon scaleIcon = new com.xiaopo.flying.sticker.BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp), com.xiaopo.flying.sticker.BitmapStickerIcon.RIGHT_BOTOM);
        scaleIcon.setIconEvent(new ZoomIconEvent());

        com.xiaopo.flying.sticker.BitmapStickerIcon flipIcon = new com.xiaopo.flying.sticker.BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp), com.xiaopo.flying.sticker.BitmapStickerIcon.RIGHT_TOP);
        flipIcon.setIconEvent(new FlipHorizontallyEvent());
        stickerView.setIcons(Arrays.asList(
                removeIcon,
                scaleIcon,
                flipIcon
        ));

        stickerView.setBackgroundColor(Color.TRANSPARENT);
        // Starts unlocked. hideEditors locks it for saving, and the touch listener below unlocks
        // it again on the next touch.
        stickerView.setLocked(false);
        // Constrained mode keeps stickers from being dragged outside the view's bounds.
        stickerView.setConstrained(true);

        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stickerView.setLocked(false);
                // Returning false lets the sticker view still handle the touch after unlocking.
                return false;
            }
        });

        galleryLayout = findViewById(id.galleryImageLayout);
        cameraPreview = findViewById(id.camera_preview1);
        framesImageView = findViewById(id.imgFrames);
        overlayImageView = findViewById(id.imgOverlay);
        bottomBar = findViewById(id.bottombar_Main);

        fontStyleLayout = findViewById(id.llFontStyle);
        overlaySeekBar = findViewById(id.seekOverlay);

        fontStyleLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        overlaySeekBar.setVisibility(View.GONE);
        adLayout = findViewById(id.llAds);
        // Ads load only when online and with cached ad settings. Offline, the banner container is
        // hidden. Online without settings, it is left as laid out.
        if (connectivityChecker.isOnline()) {
            if (Global.cacheInfo != null) {
                loadBanner(adLayout);
                initInterstitialAd();
            }
        } else {
            ((LinearLayout) findViewById(id.llShowBanner)).setVisibility(View.GONE);
        }
        // The opacity bar starts at 0. The overlay keeps whatever alpha the layout gives it until
        // the bar is moved.
        overlaySeekBar.setProgress(0);
        overlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress 0 or 1 maps to alpha 0.1, and higher values are divided by 10. For
                // example, 5 gives 0.5. The overlay therefore never goes fully transparent through
                // this bar.
                float fProgress = 0.1f;
                if (progress > 1) {
                    fProgress = (float) (progress / 10.0);
                }
                try {
                    overlayImageView.setAlpha(fProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Below KitKat the emoji button is hidden, and the bar's weightSum is set to 5 so the
        // remaining buttons fill the row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(id.emoji_smily).setVisibility(View.GONE);
            LinearLayout linearLayout = findViewById(id.bottombar_Main);
            linearLayout.setWeightSum(5f);

        } else {
            findViewById(id.emoji_smily).setOnClickListener(view -> onEmojiClick(view));
        }

        findViewById(id.btnTextAdd).setOnClickListener(view -> onAddTextClick(view));
        findViewById(id.btnTextColor).setOnClickListener(view -> onTextColorClick(view));

        findViewById(id.btnFontStyle).setOnClickListener(view -> onFontStyleClick(view));

        // Same local-or-download rule as onItemClick: a missing file, or one under 1 KB, is
        // fetched again, and otherwise the local copy is shown.
        if (AppConstants.frameName != null) {
            File saveFile=new File(folderPath,AppConstants.frameName);
            if (!saveFile.exists()) {
                loadFrameImage(framesImageView);
            }else {
                int size = Integer.parseInt(String.valueOf(saveFile.length() / 1024));
                if (size == 0) {
                    loadFrameImage(framesImageView);
                } else {
                    String localPath = folderPath + "/" + AppConstants.frameName;
                    AppUtils.loadPreviewImage(context, AppUtils.previewType, framesImageView, localPath);
                }
            }
        }
        frameRecyclerView = findViewById(R.id.rviewFrame);
        frameRecyclerView.setHasFixedSize(true);
        frameRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The cast requires CenterZoomLayoutManager to be a LinearLayoutManager. The horizontal
        // orientation must be set before the manager is attached.
        RecyclerView.LayoutManager layoutManager = new CenterZoomLayoutManager(getApplicationContext());
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.HORIZONTAL);
        frameRecyclerView.setLayoutManager(layoutManager);
        // The frame thumbnail size is screenWidth / 3.5 / aspectRatio. For example, 1050 / 3.5
        // / 1.5 gives 200.
        int itemSize = (int) (AppConstants.screenWidth / 3.5 / AppConstants.aspectRatio);
        // The adapter is given the item size, the value 1 and onItemClick, which it uses to report
        // taps.
        frameAdapter = new EditFramesAdapter(frameList, this, itemSize, 1,this::onItemClick);
        frameRecyclerView.setAdapter(frameAdapter);

        // Loaded once here. Font taps, spinner selections, the text dialog and text results all
        // index this array.
        fontFamilies = getResources().getStringArray(R.array.family_names);

        fontRecyclerView = findViewById(id.rvFont);
        fontRecyclerView.setHasFixedSize(true);
        fontRecyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new CenterZoomLayoutManager(getApplicationContext());
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.HORIZONTAL);
        fontRecyclerView.setLayoutManager(layoutManager);
        // The font cells are a sixth of screenWidth. For example, 1080 gives 180.
        itemSize = (int) (AppConstants.screenWidth / 6);
        fontAdapter = new FontAdapter(fontFamilies, context, itemSize,this::onFontClick);
        fontRecyclerView.setAdapter(fontAdapter);
        // The font list opens scrolled to the font last chosen, since fontIndex holds that
        // index.
        fontRecyclerView.scrollToPosition(AppConstants.fontIndex);

        // The background and save buttons are wired last, after every view their handlers touch
        // has been found.
        findViewById(id.actionBG).setOnClickListener(view -> onBackgroundClick(view));
        findViewById(id.save).setOnClickListener(view -> onSaveClick(view));

    }


    /**
     * Releases the banner and stops the font thread's looper. quitSafely lets messages already due
     * still run before the thread ends.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (fontHandler != null) {
            fontHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Applies a font only while a text sticker is selected and stores the index for later
     * stickers. An index outside fontFamilies throws, and the exception is caught and logged.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            if (i >= 0) {
                if (stickerView.getCurrentSticker() instanceof TextSticker) {
                    AppConstants.fontIndex = i;
                    loadFont(fontFamilies[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Pausing and resuming the banner with the activity stops ad work while the screen is hidden.
     */
    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }

    /**
     * Fixed-size banner path. It clears the container first so each retry replaces the old ad view
     * instead of adding another beside it.
     */
    public void loadAdMobBanner(final LinearLayout layout) {
        layout.removeAllViews();
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(bannerAdUnitId);
        layout.addView(bannerAdView);
        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle())
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }

        // The listener is attached right after loadAd is called.
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (Global.cacheInfo!=null){
                    // Stops retrying once the count passes the limit. Otherwise it counts the
                    // failure and goes back through reloadBannerAd, which applies its own limit
                    // check and reset.
                    if (bannerRetryCount>Global.cacheInfo.getFailedRequest()){
                        return;
                    }
                }
                bannerRetryCount++;
                reloadBannerAd(layout);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }

        });
    }


    /**
     * Adaptive banner path sized by getBannerAdSize. Like the fixed path, it replaces the
     * container's contents on each call.
     */
    public void loadAdaptiveBanner(final LinearLayout layout) {
        layout.removeAllViews();
        bannerAdView = new AdView(context);
        AdSize adSize = getBannerAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(bannerAdUnitId);
        layout.addView(bannerAdView);
        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle())
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A no-fill error falls back to the fixed-size banner path, which counts retries.
                // Any other error calls loadBanner again with an adaptive banner, counted by the
                // same retry counter.
                if (loadAdError.getCode()==AdRequest.ERROR_CODE_NO_FILL) {
                    reloadBannerAd(layout);
                }else if (bannerRetryCount++ < Global.cacheInfo.getFailedRequest()) {
                    loadBanner(layout);
                }
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Runs the navigation that launchAfterAd queued once the ad step is over. It is reached from
     * the ad-closed and failed-to-show callbacks, a failed load, a missing ad, or being offline. A
     * positive request code starts the activity for a result. A zero code starts it plainly and
     * then either finishes this screen or loads a new interstitial. The one just shown can't be
     * shown again.
     * With no pending intent it only finishes, and only if that was requested.
     */
    public void proceedAfterAd() {
        if (pendingIntent != null) {
            if (pendingRequestCode > 0) {
                startActivityForResult(pendingIntent, pendingRequestCode);
                // The pending fields are cleared right after starting, so a later ad callback
                // finds nothing queued and does not repeat the navigation.
                pendingIntent = null;
                pendingRequestCode = 0;
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (pendingFinish) {
                    startActivity(pendingIntent);
                    pendingRequestCode = 0;
                    pendingIntent = null;
                    pendingFinish = false;
                    try {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // finish() runs after the new screen is started, so this screen closes behind
                    // it.
                    finish();
                } else {
                    startActivity(pendingIntent);
                    pendingRequestCode = 0;
                    pendingIntent = null;
                    pendingFinish = false;
                    try {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Loads a fresh interstitial for the next navigation, since the one just
                        // shown was cleared.
                        initInterstitialAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The finish flag is honored even when no intent was queued.
            if (pendingFinish) {
                finish();
            }
        }
    }

    /**
     * Shows a non-cancelable msg_ads dialog, waits about one second off the main thread, then
     * dismisses it and calls showAdThenProceed on the main thread. The dialog is created with the
     * activity context when the task object is constructed.
     */
    private class AdDelayTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The one-second wait runs in the background so the progress dialog stays
                // responsive. An interruption just ends the wait early.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Runs on the main thread, as showing an interstitial and starting activities
                // require.
                showAdThenProceed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (progressDialog != null) {
                    progressDialog.setMessage(getResources().getString(string.msg_ads));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
