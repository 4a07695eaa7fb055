/*
 * An Android editing screen that lays a chosen frame image over a user photo and lets the user
 * apply colour filters, mirror the photo, and add text and emoji stickers before saving and
 * sharing the composed layout. onCreate decodes the incoming photo and builds the preview, the
 * filter gallery, the frame list and the font list. Each toolbar button then changes sourceBitmap,
 * the preview view, the sticker view or static fields in AppConstants. The imageSaved and canExit
 * flags decide what the back button does. Saving captures imageContainer as a bitmap, writes it,
 * and opens SharePhotoActivity, possibly after an interstitial ad, through the pendingIntent,
 * pendingRequestCode and finishAfterAd fields that startAfterAd fills and continueAfterAd
 * consumes.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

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
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.FrameItem2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for both the frame RecyclerView adapter (onItemClick) and the font
 * RecyclerView adapter (onFontClick), and as an item-selected listener that also changes the font.
 */
public class FotoDPActivity extends Activity implements AdapterView.OnItemSelectedListener, EditFramesAdapter.OnFrameClickListener, FontAdapter.OnFontClickListener{

    /**
     * Written by loadScaledBitmap after it rotates the thumbnail. These are static, so they hold
     * the values from the most recent thumbnail decoded by any instance of this screen.
     */
    public static int imageWidth;
    public static int imageHeight;
    public static Matrix imageMatrix;
    private RecyclerView.Adapter frameAdapter;
    private androidx.recyclerview.widget.RecyclerView frameList;
    private androidx.recyclerview.widget.RecyclerView fontList;
    private RecyclerView.Adapter fontAdapter;
    /**
     * The text sticker being edited. It is re-read from stickerView.getCurrentSticker() before
     * every colour or font change, so it follows the user's current selection.
     */
    private TextSticker selectedText;
    /**
     * Output of the last filter applied to sourceBitmap. onCreate sets it to sourceBitmap itself,
     * and applyFilterEffect returns the same object for index 0.
     */
    Bitmap filteredBitmap;
    /**
     * Small copy of the photo used only to build the 59 filter previews: 150x150 on Android Q and
     * later, and an EXIF-rotated sampled decode on older versions.
     */
    Bitmap thumbnailBitmap;
    /**
     * File written by saveBitmap on older Android versions. It is set back to null whenever a
     * filter or frame changes the picture.
     */
    File savedFile;
    Gallery filterGallery;
    ImageView frameImage;
    FrameLayout previewContainer;
    View previewView;
    ViewGroup imageContainer;
    /**
     * Text for the next text sticker. It prefills the input in showTextDialog and is replaced by
     * the dialog entry or by the text returned for request code 1.
     */
    String overlayText;
    String fontName;
    /**
     * Font family names from R.array.family_names. AppConstants.fontIndex is used as an index into
     * this array, so the index must stay below its length.
     */
    String[] fontNames;
    public Typeface typeface;
    LinearLayout adContainer;
    LinearLayout bottomBar;
    LinearLayout textOptionsBar;
    LinearLayout fontStyleBar;
    private Context appContext;
    /**
     * Local folder where downloaded frame images are cached. The folder name starts with a dot and
     * ends with AppConstants.packageId.
     */
    String folderPath;
    String bannerAdUnitId;
    String interstitialAdUnitId;
    private Activity hostActivity;
    private StickerView stickerView;
    private TextSticker newTextSticker;
    /**
     * Adapter position of the frame last clicked in the frame list.
     */
    int selectedFrame;
    String imagePath;
    /**
     * The decoded photo. flipImage replaces it with a mirrored copy, and every filter starts from
     * it, so filters never stack on one another.
     */
    Bitmap sourceBitmap;
    AppUtils imageUtils = null;
    /**
     * When true, a back press only calls resetEditState. resetEditState sets it to false, so the
     * next back press shows the exit dialog, and toggleEffects sets it back to true.
     */
    boolean canExit = true;
    /**
     * Set to true once saving has started, so the next back press finishes the screen. Editing
     * actions clear it again.
     */
    boolean imageSaved = false;
    /**
     * Created on first use by getFontHandler and quit in onDestroy. Font requests pass it to
     * FontsContractCompat.requestFont.
     */
    private Handler fontHandler = null;
    ConnectivityChecker connectionChecker = null;
    String adTag = FotoDPActivity.class.getSimpleName();
    ArrayList<FrameItem2> frameItems = null;
    private AdView bannerAdView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Navigation held back until the interstitial is finished. startAfterAd fills this field and
     * the two below it, and continueAfterAd reads them and resets them.
     */
    Intent pendingIntent = null;
    int pendingRequestCode = 0;
    Boolean finishAfterAd = false;
    /**
     * Starts true. preloadInterstitial sets it to false when no interstitial unit id is found, and
     * startAfterAd then skips the delay dialog and navigates at once.
     */
    Boolean interstitialReady = true;
    /**
     * Counts failed banner loads and is compared with Global.cacheInfo.getFailedRequest() to limit
     * reloads.
     */
    int bannerRetryCount = 0;

    /**
     * Shows a non-cancellable progress dialog, waits about one second off the UI thread, then
     * removes the dialog and either shows the interstitial or continues navigation. The dialog is
     * built from appContext, which onCreate has set before startAfterAd can create this task.
     */
    private class AdDelayTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progress = new ProgressDialog(appContext);

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The sleep runs on the background thread, so the progress dialog stays visible
                // and the UI stays responsive while it waits.
                Thread.sleep(1000);
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Runs on the UI thread after the wait. The dialog is dismissed before the ad is
                // shown so it does not stay behind the full-screen ad.
                showInterstitialThenContinue();
            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (progress != null) {
                    progress.setMessage(
                            getResources().getString(R.string.msg_ads)
                    );
                    // Not cancellable, so the user cannot close the dialog and leave the pending
                    // navigation waiting.
                    progress.setCancelable(false);
                    progress.show();
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Shows the selected frame from its remote path and also downloads it into folderPath under
     * frameName, so the next selection finds it locally.
     */
    private void loadFrame(ImageView frameImage) {
        try {
            // Nothing happens until a frame has been chosen by onItemClick or was already stored
            // in AppConstants.
            if (AppConstants.frameName != null) {
                String encryptedFilename = AppConstants.framePath;
                // framePath is stored in encrypted form. Global.cipher decrypts it, and trim
                // strips surrounding whitespace before AppUtils.buildAppFilePath turns the name
                // into the path that is loaded.
                String decryptedName = new String(Global.cipher.decrypt(encryptedFilename)).trim();
                String finalPath = AppUtils.buildAppFilePath(decryptedName);

                AppUtils.loadPreviewImage(this.appContext, AppUtils.previewType, frameImage, finalPath);

                // The cache file uses the same folderPath and frameName that onCreate and
                // onItemClick check, so a later selection of this frame can read it locally.
                File frameFile = new File(folderPath + "/" + AppConstants.frameName);
                AppUtils.downloadToFile(this.appContext, AppConstants.frameName, frameFile, finalPath);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the emoji picker with request code 8. onActivityResult handles that code by turning
     * the returned imgPath into a DrawableSticker.
     */
    private void openEmoji(View view) {
        try {
            imageSaved = false;
            // Clearing imageSaved first means a back press after adding an emoji no longer closes
            // the screen directly.
            startActivityForResult(
                    new Intent(getApplicationContext(), EmojiActivity.class), 8);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Leaves text mode: the text and font bars and the filter gallery are hidden, and the main
     * toolbar and frame list are shown again. Each view is null-checked, so this is harmless
     * before onCreate has found them all.
     */
    private void hideTextBars(View v) {
        if (textOptionsBar != null) {
            textOptionsBar.setVisibility(View.GONE);
        }
        if (fontStyleBar != null) {
            fontStyleBar.setVisibility(View.GONE);
        }
        if (filterGallery != null) {
            filterGallery.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        if (frameList != null) {
            frameList.setVisibility(View.VISIBLE);
        }
    }

    private void openTextDialog(View v) {
        showTextDialog();
    }

    /**
     * Colour editing needs a selected text sticker, and a toast is shown otherwise. frameList and
     * filterGallery are used without null checks, so both must have been assigned in onCreate.
     */
    private void openTextColor(View v) {
        imageSaved = false;
        frameList.setVisibility(View.GONE);
        filterGallery.setVisibility(View.GONE);
        // Checking the current sticker's type keeps emoji DrawableStickers from being cast to
        // TextSticker.
        if (stickerView.getCurrentSticker() instanceof TextSticker) {
            selectedText = (TextSticker) stickerView.getCurrentSticker();
            showColorPicker();
        } else {
            Toast.makeText(this, "Select Text", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works as a toggle. A press while the font bar is visible hides it, and a press while it is
     * hidden opens it only if a text sticker is selected.
     */
    private void toggleFontStyle(View v) {
        if (fontStyleBar != null && fontStyleBar.getVisibility() == View.VISIBLE) {
            fontStyleBar.setVisibility(View.GONE);
        } else {
            if (stickerView.getCurrentSticker() instanceof TextSticker) {
                selectedText = (TextSticker) stickerView.getCurrentSticker();
                if (fontStyleBar != null) {
                    fontStyleBar.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, "Select Text", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors sourceBitmap itself, so later filters work on the mirrored photo. The preview shows
     * the unfiltered mirrored bitmap, which drops any filter shown before.
     */
    private void flipImage(View v) {
        try {
            imageSaved = false;
            frameList.setVisibility(View.GONE);
            filterGallery.setVisibility(View.GONE);
            // Any exception, including one from a missing frameList or filterGallery above, is
            // caught, and the image is then left unchanged.
            sourceBitmap = imageUtils.mirrorBitmap(sourceBitmap);
            ((PhotoTransformView) previewView).setBitmap(sourceBitmap);
            // Removing and re-adding the preview view makes the container lay it out and draw it
            // again with the new bitmap.
            previewContainer.removeView(previewView);
            previewContainer.addView(previewView);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The gallery position is the filter index passed to applyFilterEffect, because FilterAdapter
     * builds its previews in index order from 0 to 58.
     */
    private void applyFilter(AdapterView<?> adapterView, View v, int position, long id) {
        // The filter is applied to the full sourceBitmap, not to the thumbnail the preview came
        // from, so the result matches the chosen preview but at full size.
        filteredBitmap = applyFilterEffect(sourceBitmap, position);
        ((PhotoTransformView) previewView).setBitmap(filteredBitmap);
        previewContainer.removeView(previewView);
        previewContainer.addView(previewView);
        // Any earlier saved file no longer matches the picture on screen.
        savedFile = null;
    }

    /**
     * Switches between the filter gallery and the frame list, so only one of them is visible at a
     * time.
     */
    private void toggleEffects(View v) {
        try {
            if (filterGallery.getVisibility() == View.VISIBLE) {
                filterGallery.setVisibility(View.GONE);
                frameList.setVisibility(View.VISIBLE);
            } else {
                filterGallery.setVisibility(View.VISIBLE);
                frameList.setVisibility(View.GONE);
            }
            // Setting canExit lets the next back press simply reset the editing state instead of
            // asking to exit.
            canExit = true;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Text tools open only when connectionChecker reports the device online, because
     * addTextSticker and applyFont both fetch typefaces through a font provider request.
     */
    private void showTextOptions(View v) {
        imageSaved = false;
        // When offline, a toast is shown and the toolbars stay as they were.
        if (connectionChecker.isOnline()) {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
            if (filterGallery != null) {
                filterGallery.setVisibility(View.GONE);
            }
            if (frameList != null) {
                frameList.setVisibility(View.GONE);
            }
            if (textOptionsBar != null) {
                textOptionsBar.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        // These two lines run in both branches, so the frame list and filter gallery are hidden
        // even when offline. Unlike the null-checked calls above, they need both views to have
        // been assigned.
        frameList.setVisibility(View.GONE);
        filterGallery.setVisibility(View.GONE);
    }

    /**
     * resetEditState hides the lists, locks the sticker view and sets canExit to false before
     * shareImage captures imageContainer.
     */
    private void saveImage(View v) {
        try {
            resetEditState();
            shareImage();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Requests the given font family from the downloadable-fonts provider, using the certificate
     * array from resources. A failure shows a toast with the provider's reason code.
     */
    private void applyFont(String family) {
        FontQueryBuilder fontQuery = new FontQueryBuilder(family);
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                fontQuery.build(), R.array.com_google_android_gms_fonts_certs);
        FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int reason) {
                Activity hostActivity = FotoDPActivity.this;
                Toast.makeText(hostActivity, hostActivity.getString(R.string.request_failed, reason),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTypefaceRetrieved(Typeface result) {
                typeface = result;
                // The current sticker is read when the typeface arrives, not when the request
                // started, so the font goes to whatever text sticker is selected at that moment.
                if (stickerView.getCurrentSticker() instanceof TextSticker) {
                    selectedText = (TextSticker) stickerView.getCurrentSticker();
                    selectedText.setTypeface(typeface);
                    stickerView.replace(selectedText);
                    stickerView.invalidate();
                }
            }
        };
        // The request is handled on the shared fontHandler thread rather than the UI thread.
        FontsContractCompat.requestFont(this, request, callback, getFontHandler());
    }

    /**
     * Requests fontName and creates the text sticker only inside the success callback, so a failed
     * font request adds no sticker and shows only a toast.
     */
    private void addTextSticker() {
        FontQueryBuilder fontQuery = new FontQueryBuilder(fontName);
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                fontQuery.build(), R.array.com_google_android_gms_fonts_certs);
        FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int errorCode) {
                Activity hostActivity = FotoDPActivity.this;
                Toast.makeText(hostActivity, hostActivity.getString(R.string.request_failed, errorCode),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTypefaceRetrieved(Typeface newTypeface) {
                // The typeface is also stored in the typeface field, which keeps the last font
                // that was fetched.
                typeface = newTypeface;
                newTextSticker = new TextSticker(FotoDPActivity.this);
                newTextSticker.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sticker_transparent_background));
                newTextSticker.setText(overlayText);
                newTextSticker.setTypeface(typeface);
                newTextSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                // A stored gradient shader takes precedence over the solid AppConstants.textColor.
                // showColorPicker clears the shader so that the solid colour can be used.
                if (AppConstants.gradientShader != null) {
                    newTextSticker.setShader(AppConstants.gradientShader);
                } else {
                    newTextSticker.setTextColor(AppConstants.textColor);
                }
                newTextSticker.resizeText();
                stickerView.addSticker(newTextSticker);
            }
        };
        FontsContractCompat.requestFont(this, request, callback, getFontHandler());
    }

    /**
     * Asks the media scanner to index one path. The completion listener does nothing.
     */
    private void scanFile(File path) {
        MediaScannerConnection.scanFile(this, new String[]
                { path.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Handles saving on versions below Q. The bitmap is encoded as JPEG at quality 100 in memory
     * and written to external storage under the app_path folder, then the media scanner is
     * notified and SharePhotoActivity is opened with the full path and choice 1. An IOException
     * shows an error toast and is sent to Crashlytics, and any other exception is only sent to
     * Crashlytics.
     */
    private void saveBitmap(Bitmap bitmap, String imageName) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            (Toast.makeText(this.hostActivity,
                    "Please Wait, while saving Image.......", Toast.LENGTH_SHORT)).show();
            // app_path is a folder name from resources. It is joined to the external storage root,
            // so the result has the form root/app_path/imageName.
            String folderName = getResources().getString(R.string.app_path);
            String fullPath = sdCard + "/" + folderName + "/" + imageName;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole JPEG is built in memory first and written to the file in one call below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            savedFile = new File(fullPath);
            scanFile(savedFile);
            // If the app_path folder does not exist, createNewFile throws an IOException, which
            // leads to the error toast below.
            savedFile.createNewFile();
            // try-with-resources closes the output stream even when write throws.
            try (FileOutputStream outStream2 = new FileOutputStream(savedFile)) {
                outStream2.write(stream.toByteArray());
            }
            // A scan-file broadcast for the file's Uri, sent after the bytes are written.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileUri = Uri.fromFile(savedFile);
            scanIntent.setData(fileUri);
            sendBroadcast(scanIntent);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.msg_save), Toast.LENGTH_SHORT).show();
            Intent shareIntent = new Intent(getApplicationContext(), SharePhotoActivity.class);
            shareIntent.putExtra("filename", fullPath);
            shareIntent.putExtra("choice", 1);
            // As in shareImage, the share screen waits for the interstitial only when online and
            // with ad settings loaded. imageSaved is set in both branches, so the next back press
            // closes this screen.
            if (connectionChecker.isOnline() && Global.cacheInfo != null) {
                imageSaved = true;
                startAfterAd(shareIntent, 0, false);
            } else {
                startActivity(shareIntent);
                imageSaved = true;
            }
        } catch (IOException e) { e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
            // Only IOException shows the error toast to the user, while the catch below records
            // other failures silently.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e); }
    }

    /**
     * Removes all colour with a saturation-0 ColorMatrix. The mutable ARGB_8888 copy is drawn onto
     * its own canvas through the filter, so the source bitmap is left untouched.
     */
    private Bitmap toGrayscale(Bitmap source) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        // copy(..., true) returns a mutable bitmap, which a Canvas needs in order to draw into it.
        Bitmap mutableBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        p.setColorFilter(f);
        Canvas c = new Canvas(mutableBitmap);
        // Drawing the bitmap onto its own canvas through the paint replaces every pixel with its
        // desaturated value.
        c.drawBitmap(mutableBitmap, 0, 0, p);
        return mutableBitmap;
    }
    /**
     * Stores the chosen frame's name and path in AppConstants for loadFrame and for later screens.
     * The frame is shown from the local cache when that file exists and is at least 1 KB, and is
     * fetched again otherwise.
     */
    @Override
    public void onItemClick(int position) {
        FrameItem2 selectedFrame = frameItems.get(position);
        if (selectedFrame != null) {
            // These static fields are the selection that onCreate reads when the screen is opened
            // again.
            AppConstants.frameName = selectedFrame.getFrameName();
            AppConstants.framePath = selectedFrame.getFramePath();
            imageSaved = false;
            try {
                this.selectedFrame = position;
                File savePath = new File(folderPath + "/" +
                        AppConstants.frameName);
                String filePath;
                // A missing cache file means the frame was never downloaded here, so loadFrame
                // both shows it and saves it.
                if (!savePath.exists()) {
                    loadFrame(frameImage);
                } else {
                    // Integer division by 1024 means a file under 1024 bytes counts as 0 KB. For
                    // example, a 900-byte partial download gives 0 and is fetched again, while a
                    // 2048-byte file gives 2 and is loaded from disk.
                    long fileSize = (savePath.length() / 1024);
                    String sizeText = String.valueOf(fileSize);
                    int sizeInKb = Integer.parseInt(sizeText);
                    if (sizeInKb == 0) {
                        loadFrame(frameImage);
                    } else {
                        filePath = folderPath + "/" + AppConstants.frameName;
                        AppUtils.loadPreviewImage(this.appContext, AppUtils.previewType, frameImage, filePath);
                    }
                }
                // The previously saved file no longer matches the new frame.
                savedFile = null;
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * An empty or blank entry is replaced by the placeholder string, so a sticker always has text.
     * The font comes from the last chosen index, fontIndex, which must be within fontNames.
     */
    private void showTextDialog() {
        try {
            AlertDialog.Builder textDialogBuilder = new AlertDialog.Builder(this);
            textDialogBuilder.setTitle(getResources().getString(R.string.title_add_text));
            final EditText textInput = new EditText(this);
            textInput.setInputType(InputType.TYPE_CLASS_TEXT);
            textInput.setText(overlayText);
            textDialogBuilder.setView(textInput);
            textDialogBuilder.setPositiveButton(getResources().getString(R.string.action_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                overlayText = textInput.getText().toString();
                                // trim and a comparison with the empty string treat
                                // whitespace-only input as empty, so it also gets the placeholder.
                                if (overlayText.trim().equalsIgnoreCase("")) {
                                    overlayText = getResources().getString(R.string.enter_text);
                                }
                                // An index outside fontNames throws here, and the catch below then
                                // drops the sticker without any message.
                                fontName = fontNames[AppConstants.fontIndex];
                                addTextSticker();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
            textDialogBuilder.setNegativeButton(getResources().getString(R.string.action_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            textDialogBuilder.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Called before saving and on a back press while canExit is true. It hides the lists and locks
     * the sticker view, then sets canExit to false, so the following back press shows the exit
     * dialog. Any touch on the sticker view unlocks it again.
     */
    private void resetEditState() {
        if (frameList != null) { frameList.setVisibility(View.GONE);
        }
        if (filterGallery != null) { filterGallery.setVisibility(View.GONE);
        }
        if (stickerView != null) { stickerView.setLocked(true);
        }
        // After this, onBackPressed no longer just resets the state unless toggleEffects sets
        // canExit back to true.
        canExit = false;
    }

    /**
     * The chosen index is kept in AppConstants.fontIndex, so showTextDialog and the initial scroll
     * of the font list reuse it.
     */
    @Override
    public void onFontClick(int position) {
        AppConstants.fontIndex = position;
        applyFont(fontNames[position]);
    }

    /**
     * Returns the largest power-of-two sample size that keeps both halved dimensions above the
     * requested size. For example, a 4000x3000 image with a request of 150x120 has halves of
     * 2000x1500. The loop passes at 1, 2, 4 and 8 (250>150 and 187>120) and stops at 16 (125 is
     * not above 150), so it returns 16 and the decode is about 250x187.
     */
    public static int calculateSampleSize(BitmapFactory.Options options
            , int requiredWidth, int requiredHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        // An image already within the requested size in both dimensions keeps sample size 1.
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Both halved dimensions must stay above the request, so neither decoded side drops
            // below the requested value.
            while ((halfHeight / sampleSize) > requiredHeight
                    && (halfWidth / sampleSize) > requiredWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Captures imageContainer, which holds the photo, the frame and the stickers, into a bitmap
     * named with a yyyyMMdd_HHmmss timestamp followed by _Image.jpg. On Q and later it is saved
     * through AppUtils.saveBitmapToGallery and SharePhotoActivity receives only the file name with
     * the extra chooseType. Older versions go through saveBitmap, which passes the full path with
     * the extra choice.
     */
    private void shareImage() {
        // Locale.ENGLISH keeps the timestamp digits ASCII whatever the device locale, so the file
        // name is stable.
        String namePrefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageName = namePrefix + "_Image.jpg";
        // The capture happens after resetEditState has hidden the lists and locked the stickers.
        Bitmap croppedBitmap = AppUtils.captureView(imageContainer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppUtils.saveBitmapToGallery(appContext, croppedBitmap, imageName);
            Intent shareIntent = new Intent(getApplicationContext(), SharePhotoActivity.class);
            shareIntent.putExtra("filename", imageName);
            shareIntent.putExtra("chooseType", 1);
            // When online with ad config loaded, the share screen opens after the interstitial.
            // imageSaved makes the next back press close this screen.
            if (connectionChecker.isOnline() && Global.cacheInfo != null) {
                imageSaved = true;
                startAfterAd(shareIntent,0, false);
            } else {
                startActivity(shareIntent);
                imageSaved = true;
            }
        } else {
            // On versions below Q the file is written directly to external storage by saveBitmap,
            // which also starts the share screen.
            saveBitmap(croppedBitmap, imageName);
        }
    }

    /**
     * Maps a filter index to an effect: 2 is grayscale, and 1 and 3 to 58 each tint the image with
     * one fixed colour through applyColorTint. Every other index, including negative ones, returns
     * origImage itself rather than a copy, so callers can get back the same object they passed in.
     */
    public Bitmap applyFilterEffect(Bitmap origImage, int progress) {
        // position 0 (and any unknown one) keeps the original image
        Bitmap myBitmap = origImage;
        // FilterAdapter builds its previews for indices 0 to 58 and applyFilter passes the gallery
        // position here, so the order of these cases is the order shown in the gallery.
        switch (progress) {
            case 1:
                myBitmap = applyColorTint(origImage, Color.rgb(213, 216, 220));
                break;
            case 2:
                myBitmap = toGrayscale(origImage);
                break;
            case 3:
                myBitmap = applyColorTint(origImage, Color.LTGRAY);
                break;
            case 4:
                myBitmap = applyColorTint(origImage, Color.rgb(242, 215, 213));
                break;
            case 5:
                myBitmap = applyColorTint(origImage, Color.rgb(230, 176, 170));
                break;
            case 6:
                myBitmap = applyColorTint(origImage, Color.rgb(217, 136, 128));
                break;
            case 7:
                myBitmap = applyColorTint(origImage, Color.rgb(250, 219, 216));
                break;
            case 8:
                myBitmap = applyColorTint(origImage, Color.rgb(245, 183, 177));
                break;
            case 9:
                myBitmap = applyColorTint(origImage, Color.rgb(241, 148, 138));
                break;
            case 10:
                myBitmap = applyColorTint(origImage, Color.rgb(235, 222, 240));
                break;
            case 11:
                myBitmap = applyColorTint(origImage, Color.rgb(215, 189, 226));
                break;
            case 12:
                myBitmap = applyColorTint(origImage, Color.rgb(232, 218, 239));
                break;
            case 13:
                myBitmap = applyColorTint(origImage, Color.rgb(210, 180, 222));
                break;
            case 14:
                myBitmap = applyColorTint(origImage, Color.rgb(187, 143, 206));
                break;
            case 15:
                myBitmap = applyColorTint(origImage, Color.rgb(212, 230, 241));
                break;
            case 16:
                myBitmap = applyColorTint(origImage, Color.rgb(169, 204, 227));
                break;
            case 17:
                myBitmap = applyColorTint(origImage, Color.rgb(127, 179, 213));
                break;
            case 18:
                myBitmap = applyColorTint(origImage, Color.rgb(214, 234, 248));
                break;
            case 19:
                myBitmap = applyColorTint(origImage, Color.rgb(174, 214, 241));
                break;
            case 20:
                myBitmap = applyColorTint(origImage, Color.rgb(133, 193, 233));
                break;
            case 21:
                myBitmap = applyColorTint(origImage, Color.rgb(209, 242, 235));
                break;
            case 22:
                myBitmap = applyColorTint(origImage, Color.rgb(163, 228, 215));
                break;
            case 23:
                myBitmap = applyColorTint(origImage, Color.rgb(118, 215, 196));
                break;
            case 24:
                myBitmap = applyColorTint(origImage, Color.rgb(208, 236, 231));
                break;
            case 25:
                myBitmap = applyColorTint(origImage, Color.rgb(162, 217, 206));
                break;
            case 26:
                myBitmap = applyColorTint(origImage, Color.rgb(115, 198, 182));
                break;
            case 27:
                myBitmap = applyColorTint(origImage, Color.rgb(212, 239, 223));
                break;
            case 28:
                myBitmap = applyColorTint(origImage, Color.rgb(169, 223, 191));
                break;
            case 29:
                myBitmap = applyColorTint(origImage, Color.rgb(125, 206, 160));
                break;
            case 30:
                myBitmap = applyColorTint(origImage, Color.rgb(213, 245, 227));
                break;
            case 31:
                myBitmap = applyColorTint(origImage, Color.rgb(171, 235, 198));
                break;
            case 32:
                myBitmap = applyColorTint(origImage, Color.rgb(130, 224, 170));
                break;
            case 33:
                myBitmap = applyColorTint(origImage, Color.rgb(252, 243, 207));
                break;
            case 34:
                myBitmap = applyColorTint(origImage, Color.rgb(249, 231, 159));
                break;
            case 35:
                myBitmap = applyColorTint(origImage, Color.rgb(247, 220, 111));
                break;
            case 36:
                myBitmap = applyColorTint(origImage, Color.rgb(253, 235, 208));
                break;
            case 37:
                myBitmap = applyColorTint(origImage, Color.rgb(250, 215, 160));
                break;
            case 38:
                myBitmap = applyColorTint(origImage, Color.rgb(248, 196, 113));
                break;
            case 39:
                myBitmap = applyColorTint(origImage, Color.rgb(250, 229, 211));
                break;
            case 40:
                myBitmap = applyColorTint(origImage, Color.rgb(245, 203, 167));
                break;
            case 41:
                myBitmap = applyColorTint(origImage, Color.rgb(240, 178, 122));
                break;
            case 42:
                myBitmap = applyColorTint(origImage, Color.rgb(246, 221, 204));
                break;
            case 43:
                myBitmap = applyColorTint(origImage, Color.rgb(237, 187, 153));
                break;
            case 44:
                myBitmap = applyColorTint(origImage, Color.rgb(229, 152, 102));
                break;
            case 45:
                myBitmap = applyColorTint(origImage, Color.rgb(242, 243, 244));
                break;
            case 46:
                myBitmap = applyColorTint(origImage, Color.rgb(229, 231, 233));
                break;
            case 47:
                myBitmap = applyColorTint(origImage, Color.rgb(215, 219, 221));
                break;
            case 48:
                myBitmap = applyColorTint(origImage, Color.rgb(234, 237, 237));
                break;
            case 49:
                myBitmap = applyColorTint(origImage, Color.rgb(213, 219, 219));
                break;
            case 50:
                myBitmap = applyColorTint(origImage, Color.rgb(191, 201, 202));
                break;
            case 51:
                myBitmap = applyColorTint(origImage, Color.rgb(229, 232, 232));
                break;
            case 52:
                myBitmap = applyColorTint(origImage, Color.rgb(204, 209, 209));
                break;
            case 53:
                myBitmap = applyColorTint(origImage, Color.rgb(178, 186, 187));
                break;
            case 54:
                myBitmap = applyColorTint(origImage, Color.rgb(214, 219, 223));
                break;
            case 55:
                myBitmap = applyColorTint(origImage, Color.rgb(174, 182, 191));
                break;
            case 56:
                myBitmap = applyColorTint(origImage, Color.rgb(133, 146, 158));
                break;
            case 57:
                myBitmap = applyColorTint(origImage, Color.rgb(171, 178, 185));
                break;
            case 58:
                myBitmap = applyColorTint(origImage, Color.rgb(128, 139, 150));
                break;
            case 0:
            default:
                break;

        }
        return myBitmap;
    }

    /**
     * Gallery adapter that renders all filter previews once, in the constructor, from the
     * thumbnail bitmap. The position of each entry is its filter index.
     */
    public class FilterAdapter extends BaseAdapter {
        private Context context;
        Bitmap bitmap = null;
        int imageBackground;
        ArrayList<Bitmap> bitmapList;

        /**
         * Building all 59 previews happens here on the calling thread, so the cost is paid once,
         * when onCreate sets the adapter.
         */
        public FilterAdapter(Context context, Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
            imageBackground = R.drawable.box;
            createBitmap(bitmap);
        }

        public void createBitmap(Bitmap bitmap)
        {
            bitmapList = new ArrayList<Bitmap>();
            // Indices 0 to 58 inclusive make 59 entries, and entry 0 is the thumbnail object
            // itself.
            for (int i = 0; i <= 58; i++) {
                Bitmap bitmap1 = applyFilterEffect(bitmap,i);
                bitmapList.add(bitmap1);
            }
        }

        public int getCount() {
            return bitmapList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Makes a new ImageView on every call without reusing convertView. It is a 250x200 pixel
         * cell, stretched with FIT_XY and padded by 5 pixels on each side.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageview = new ImageView(context);
            imageview.setImageBitmap(bitmapList.get(position));
            imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            // Gallery.LayoutParams is the layout class the Gallery parent expects for its
            // children.
            imageview.setLayoutParams(new Gallery.LayoutParams(250, 200));
            imageview.setPadding(5, 5, 5, 5);
            return imageview;
        }
    }

    /**
     * Runs the navigation stored by startAfterAd. A positive request code starts the activity for
     * a result, finishAfterAd starts it and then finishes this screen, and otherwise it starts it
     * and preloads the next interstitial. The fields are cleared in each branch, so a second call
     * does nothing. With nothing pending, it only finishes if finishAfterAd is set.
     */
    public void continueAfterAd()
    {
        if (pendingIntent != null)
        {
            // startAfterAd is always called with request code 0 from this screen, so saving takes
            // the branches below.
            if (pendingRequestCode > 0) {
                startActivityForResult(pendingIntent, pendingRequestCode);
                pendingIntent = null;
                pendingRequestCode = 0;
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) { e.printStackTrace();
                }
                return;
            }
            else if(finishAfterAd) {
                // The stored intent is started before finish, so the next screen opens as this one
                // closes.
                startActivity(pendingIntent);
                pendingRequestCode = 0;
                pendingIntent = null;
                finishAfterAd = false;
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) { e.printStackTrace();
                }
                finish();
                return;
            }
            else {
                // Only this branch loads a new interstitial, since the screen stays alive and may
                // show another ad later.
                startActivity(pendingIntent);
                pendingRequestCode = 0;
                pendingIntent = null;
                finishAfterAd = false;
                try {
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    // preloadInterstitial reads Global.cacheInfo, and the try block catches the
                    // exception if that is not set.
                    preloadInterstitial();
                } catch (Exception e) { e.printStackTrace();
                }
                return;
            }
        }
        else {
            // Reached when the ad callbacks fire with no stored navigation, for example after a
            // failed preload. finishAfterAd is false at that point unless startAfterAd set it.
            if(finishAfterAd) finish();
            return;
        }
    }

    /**
     * Loads one interstitial into interstitialAd. A load failure clears it and runs
     * continueAfterAd, so any navigation that is waiting goes ahead without an ad.
     */
    public void loadInterstitial()
    {
        AdRequest adRequest;
        // When Global.nonPersonalizedAds is set, the request carries the bundle from
        // Global.createNpaBundle through the AdMob adapter extras.
        if(Global.nonPersonalizedAds){
            Bundle extras = Global.createNpaBundle();
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }else{
            adRequest = new AdRequest.Builder().build();
        }

        // The load is asynchronous, and interstitialAd stays null until onAdLoaded runs.
        InterstitialAd.load(this, interstitialAdUnitId,adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // With no pending intent, continueAfterAd returns without doing anything,
                        // so a failed preload alone has no visible effect.
                        interstitialAd = null;
                        continueAfterAd();
                    }
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        // Both closing and failing to show continue the stored navigation, so the
                        // user reaches the share screen either way.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                continueAfterAd();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) { continueAfterAd(); }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as the ad is showing, so each loaded ad is shown
                                // at most once and later saves continue without an ad until the
                                // next preload.
                                interstitialAd = null;
                            }
                        });
                    }
                });
    }

    /**
     * Reads Global.cacheInfo without a null check, so callers check it first. The unit id comes
     * from AppUtils.getTrimmedSetting, called with the admob_inter resource string joined to
     * adTag.
     */
    public void preloadInterstitial()
    {
        if(Global.cacheInfo.getAdmobInter() && Global.cacheInfo.getActiveAdmob()) {
            // adTag is this class's simple name, so the key differs per screen.
            interstitialAdUnitId = AppUtils.getTrimmedSetting(getResources()
                            .getString(R.string.admob_inter) + adTag);
            // An empty id sets interstitialReady to false, which makes startAfterAd skip the delay
            // dialog.
            if (!AppUtils.isNullOrEmpty(interstitialAdUnitId))
            {loadInterstitial(); interstitialReady = true;}
            else interstitialReady = false;
        }
    }

    /**
     * Called by AdDelayTask after its wait. If an ad is loaded it is shown, and navigation then
     * continues from the full-screen callback set in loadInterstitial. If not, navigation
     * continues at once.
     */
    public void showInterstitialThenContinue()
    {
        if(Global.cacheInfo.getAdmobInter() && Global.cacheInfo.getActiveAdmob())
        {
            // interstitialAd is null when the load failed, is still in progress, or the last ad
            // was already shown.
            if(interstitialAd != null) interstitialAd.show(this);
            else continueAfterAd();
        }
        else
        {
            continueAfterAd();
        }
    }

    /**
     * Decodes the file with the given sample size, reads the EXIF orientation and returns a
     * rotated copy. A missing or unreadable EXIF block counts as normal orientation, so the copy
     * is then not rotated.
     */
    public Bitmap decodeRotated(String filePath,int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, 4 decodes a 4000x3000 photo at about 1000x750.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
        ExifInterface exif = null;
        // A failed EXIF read is only printed, and exif stays null.
        try { exif = new ExifInterface(filePath);
        } catch (IOException e) { e.printStackTrace();
        }
        String attribute = null;
        if(exif != null) { attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        // Orientation values other than the three rotations, such as mirrored ones, leave degrees
        // at 0.
        int orientation = attribute != null
                ? Integer.parseInt(attribute) : ExifInterface.ORIENTATION_NORMAL;
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { degrees = 270;
        } else if
        (orientation == ExifInterface.ORIENTATION_ROTATE_180) { degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { degrees = 90;
        }
        // Bitmap.createBitmap applies the matrix and places the result at the origin, so the
        // rotated image is returned with its width and height swapped for 90 and 270 degrees.
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) bitmap.getWidth(),
                (float) bitmap.getHeight());
        int width = bitmap.getWidth();
        // filter=true smooths the pixels when rotating.
        return Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the length of a plain file. For a directory, it walks a queue breadth-first and adds
     * the length of every entry, including the entries of subfolders and the length values of the
     * folder entries themselves. A null or missing path gives 0.
     */
    public long folderSize(File folderPath) {
        long length = 0;
        if (folderPath != null && folderPath.exists()) {
            // decodeBitmap passes a single image file, so this branch is the one it uses.
            if (!folderPath.isDirectory()) {
                length = folderPath.length();
            } else {
                // The work list replaces recursion, so deep trees do not grow the call stack.
                List<File> folderList = new LinkedList<File>();
                folderList.add(folderPath);
                while (!folderList.isEmpty()) {
                    File file = folderList.remove(0);
                    if (!file.exists()) continue;
                    File[] entries = file.listFiles();
                    // listFiles returns null for unreadable folders, and these are skipped like
                    // empty ones.
                    if (entries == null || entries.length == 0) continue;
                    for (int c = 0; c < entries.length; c++) {
                        // Only folders are queued, so each file is counted once, when its parent
                        // folder is listed.
                        length += entries[c].length();
                        if (entries[c].isDirectory())
                        folderList.add(entries[c]);
                    }
                }
            }
        }
        return length;
    }

    /**
     * Reload path for the fixed-size banner. It tries again only while bannerRetryCount is below
     * the failure limit from cacheInfo. Once the limit is reached, it resets the count to 0
     * without loading, so a later failure can start a new round. An empty unit id hides the banner
     * holder.
     */
    public void loadBannerWithRetry(LinearLayout layout)
    {
        try {
            if (connectionChecker.isOnline()) {
                // If Global.cacheInfo is null this throws, and the catch below leaves the banner
                // empty.
                if(bannerRetryCount<Global.cacheInfo.getFailedRequest()) {
                    if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                        bannerAdUnitId = AppUtils.getTrimmedSetting(getResources()
                                .getString(R.string.admob_banner) + adTag);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            setupBanner(layout);
                        } else {
                            findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                        }
                    }
                }
                else{
                    // Resetting here means the next call from a failure handler loads again.
                    bannerRetryCount = 0;
                }
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * The picker writes every change into AppConstants.textColor. The button applies that colour
     * and clears the gradient, so solid colour replaces any shader.
     */
    public void showColorPicker() {
        // Colour dialog for the selected text sticker.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_font_color));
        LayoutInflater inflater = getLayoutInflater();
        View colorView = inflater.inflate(R.layout.color_dialog_vertical, null);
        builder.setView(colorView);
        ColorPicker colorPicker = (ColorPicker) colorView.findViewById(R.id.picker);
        SVBar svBar = (SVBar) colorView.findViewById(R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) colorView.findViewById(R.id.opacitybar);
        Button setColorBtn = (Button) colorView.findViewById(R.id.button1);
        // The dialog is shown first so it can be dismissed from the button listener.
        AlertDialog colorAlert = builder.show();
        // The picker opens on the last colour used, since onColorChanged keeps
        // AppConstants.textColor up to date.
        colorPicker.setColor(AppConstants.textColor);
        setColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerView.getCurrentSticker() instanceof TextSticker) {
                    selectedText = (TextSticker) stickerView.getCurrentSticker();
                    selectedText.setTextColor(AppConstants.textColor);
                    AppConstants.gradientShader = null;
                    selectedText.setShader(AppConstants.gradientShader);
                    stickerView.replace(selectedText);
                    stickerView.invalidate();
                }
                colorAlert.dismiss();
            }
        });
        // The saturation/value and opacity bars are linked to the picker, so moving them changes
        // the picked colour, including its alpha.
        colorPicker.addSVBar(svBar);
        colorPicker.addOpacityBar(opacityBar);
        // Colour changes are stored globally even if the dialog is then closed without pressing
        // the button. The stored colour is used by the next new text sticker.
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                AppConstants.textColor = color;
            }
        });
    }

    /**
     * Stores the target intent, the request code and whether to finish, then decides whether to
     * show an ad. Only when the device is online, AdMob and interstitials are enabled and an
     * interstitial unit exists does it run AdDelayTask. Every other case continues at once.
     * Exceptions, such as a null Global.cacheInfo, are only printed, and the navigation does not
     * happen.
     */
    public void startAfterAd(Intent intent,int requestCode,boolean mfinish) {
        try {
            // These fields must be set before any branch below, because continueAfterAd reads
            // them.
            pendingIntent = intent;
            pendingRequestCode = requestCode;
            finishAfterAd = mfinish;
            // Each branch ends in continueAfterAd, either directly or after the delay task and the
            // ad.
            if (connectionChecker.isOnline()) {
                if (Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobInter()) {
                    if (interstitialReady) {
                        // AsyncTask.execute runs the task in the background, so the call returns
                        // at once and navigation waits for the task's onPostExecute.
                        new AdDelayTask().execute();
                    } else {
                        continueAfterAd();
                    }
                } else {
                    continueAfterAd();
                }
             } else {
                continueAfterAd();
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * First banner load from onCreate. It uses an adaptive size fitted to the screen width and
     * does not check the retry counter.
     */
    public void loadBanner(LinearLayout layout)
    {
        try {
            if (connectionChecker.isOnline()) {
                if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                    bannerAdUnitId = AppUtils.getTrimmedSetting(getResources()
                            .getString(R.string.admob_banner) + adTag);
                    if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                        // setupAdaptiveBanner replaces the container's contents with a new AdView.
                        setupAdaptiveBanner(layout);
                    } else {
                        findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * Request code 1 returns text, a font index and a colour, and adds a text sticker with them.
     * Request code 8 returns an image path from EmojiActivity and adds it as a drawable sticker.
     * Other codes are passed to super only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For code 1, data is read without a null check, so a RESULT_OK result must come with an
        // intent.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                overlayText = data.getStringExtra("text");
                // The returned font index becomes the shared selection and must be valid for
                // fontNames on the next line.
                AppConstants.fontIndex = data.getExtras().getInt("textTypeface");
                fontName = fontNames[AppConstants.fontIndex];
                AppConstants.textColor = data.getExtras().getInt("textColor");
                addTextSticker();
            }
        }
        // openEmoji starts EmojiActivity with this request code.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String path = data.getStringExtra("imgPath");
                    if(path!=null) {
                        // Drawable.createFromPath returns null when the file cannot be decoded.
                        Drawable drawable = Drawable.createFromPath(path);
                        stickerView.addSticker(new DrawableSticker(drawable));
                    }
                } catch (Exception e) { e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e); }
            }
        }
        // super is called after both branches, whatever the result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back press has three cases. After a save started it finishes. While canExit is true it only
     * resets the editing state. Otherwise it asks whether to exit without saving or to save.
     */
    @Override
    public void onBackPressed() {
        // imageSaved is checked first, so a saved image closes the screen even when canExit is
        // true.
        if (imageSaved) {
            finish();
        }else if(canExit){
            // After this call canExit is false, so the next back press reaches the dialog branch.
            resetEditState();
        } else {
            // The title and button labels are fixed English strings, not resources.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Won't be able to recover this file?");
            // Exit returns RESULT_OK with an empty intent to whichever screen started this one.
            alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
            // Save is placed on the negative button and runs the same steps as the save toolbar
            // button.
            alertDialog.setNegativeButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    resetEditState();
                    shareImage();
                }
            });
            // The key listener closes the dialog on back, and because it returns true, the key
            // events are consumed by the dialog.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogInterface.dismiss();
                    }
                    // Returning true for every key means no key reaches the dialog's default
                    // handling.
                    return true;
                }
            });
            // Not cancellable, so touches outside the dialog do not close it, and only the key
            // listener or the buttons do.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Sets up the whole screen inside one try block. Any exception is printed and sent to
     * Crashlytics, which can leave later views unassigned.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_foto_dp);
            // The Activity itself is used as the context for the adapters, ads and dialogs.
            appContext = this;
            hostActivity = this;
            connectionChecker = new ConnectivityChecker(this);
            imageUtils = new AppUtils();

            // Frame cache folder, for example frmDir/.packageId, which loadFrame and onItemClick
            // also use.
            folderPath = Global.frmDir + "/." + AppConstants.packageId;
            // Frames for the current package. onItemClick indexes this list by adapter position,
            // so the adapter must be built from this same list.
            frameItems = Global.dataStore.getFrames(0, AppConstants.packageId);

            frameImage = (ImageView) findViewById(R.id.imgFrames);

            // Same cache-or-download check as in onItemClick, applied to a frame chosen before
            // this screen opened.
            if (AppConstants.frameName != null) {
                File imgFile = new File(folderPath, AppConstants.frameName);
                if (!imgFile.exists()) {
                    loadFrame(frameImage);
                } else {
                    long fileSize = (imgFile.length() / 1024);
                    String sizeText = String.valueOf(fileSize);
                    int sizeInKb = Integer.parseInt(sizeText);
                    if (sizeInKb == 0) {
                        loadFrame(frameImage);
                    } else {
                        String path = folderPath + "/" + AppConstants.frameName;
                        AppUtils.loadPreviewImage(this.appContext, AppUtils.previewType, frameImage, path);
                    }
                }
            }

            // The photo area height is screenHeight minus a dp margin. Its width is height divided
            // by aspectRatio, so the area keeps the frame's proportions.
            double widthDouble = AppConstants.screenHeight;
            int height = (int) (widthDouble - AppUtils.dpToPx(appContext, AppConstants.photoMarginDp));

            RelativeLayout lLayout = (RelativeLayout) findViewById(R.id.galleryImageLayout);
            lLayout.getLayoutParams().height = height;
            ViewGroup.LayoutParams params = lLayout.getLayoutParams();

            // For example, screenHeight 2000 with a margin of 100 px gives a height of 1900, and
            // with aspectRatio 1.25 the width is 1900/1.25 = 1520.
            double layWidth = ((double) height / AppConstants.aspectRatio);
            double calWidth = layWidth;

            params.width = (int) calWidth;
            lLayout.requestLayout();

            // The sticker layer drawn over the photo and frame. Text and emoji stickers are added
            // to it.
            stickerView = findViewById(R.id.sticker_view_new);

            // sticker control icons: delete, scale and flip
            BitmapStickerIcon deleteIcon =
                    new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp),
                            BitmapStickerIcon.LEFT_TOP);
            deleteIcon.setIconEvent(new DeleteIconEvent());

            BitmapStickerIcon scaleIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp),
                    BitmapStickerIcon.RIGHT_BOTOM);
            scaleIcon.setIconEvent(new ZoomIconEvent());

            BitmapStickerIcon flipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp),
                    BitmapStickerIcon.RIGHT_TOP);
            flipIcon.setIconEvent(new FlipHorizontallyEvent());

            // Each icon sits at a corner of the selected sticker and runs its event when tapped.
            stickerView.setIcons(Arrays.asList(deleteIcon, scaleIcon, flipIcon));
            stickerView.setBackgroundColor(Color.TRANSPARENT);
            // Starts unlocked so stickers can be moved. resetEditState locks it before a capture.
            stickerView.setLocked(false);
            stickerView.setConstrained(true);

            // Any touch unlocks the sticker view again after resetEditState has locked it.
            stickerView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            stickerView.setLocked(false);
                            // Returning false lets the StickerView handle the touch itself after
                            // unlocking.
                            return false;
                        }
                    });

            // The same layout sized above is the one shareImage captures as the final picture.
            imageContainer = (ViewGroup) findViewById(R.id.galleryImageLayout);
            previewContainer = (FrameLayout) findViewById(R.id.camera_preview1);
            bottomBar = (LinearLayout) findViewById(R.id.bottombar_Main);
            textOptionsBar = (LinearLayout) findViewById(R.id.llTextOptions);
            fontStyleBar = (LinearLayout) findViewById(R.id.llFontStyle);
            fontStyleBar.setVisibility(View.GONE);
            textOptionsBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);

            adContainer = (LinearLayout) findViewById(R.id.llAds);
            // Ads load only when online and with ad settings cached. Offline, the banner holder is
            // hidden.
            if (connectionChecker.isOnline()) {
                if(Global.cacheInfo != null) { loadBanner(adContainer);
                    preloadInterstitial();
                }
            }
            else {
                ((LinearLayout) findViewById(R.id.llShowBanner)).setVisibility(View.GONE);
            }

            // Below KitKat the emoji button is hidden and weightSum 4 spreads the remaining
            // toolbar buttons over the row.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                findViewById(R.id.emoji_smily).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.bottombar_Main)).setWeightSum(4.0f);
            } else {
                findViewById(R.id.emoji_smily).setOnClickListener(v -> openEmoji(v));
            }

            findViewById(R.id.textBack).setOnClickListener(v -> hideTextBars(v));

            findViewById(R.id.btnTextAdd).setOnClickListener(v -> openTextDialog(v));

            findViewById(R.id.btnTextColor).setOnClickListener(v -> openTextColor(v));

            findViewById(R.id.btnFontStyle).setOnClickListener(v -> toggleFontStyle(v));

            findViewById(R.id.flip).setOnClickListener(v -> flipImage(v));

            // The starting intent must carry extras with pic, the photo path or Uri string.
            // Missing extras throw and end setup in the catch.
            Intent i = getIntent();
            imagePath = i.getExtras().getString("pic");
            // An index of 1 means the pic extra is a content Uri rather than a file path, and this
            // is checked only on Q and later.
            int choice = i.getIntExtra("index", 0);

            // On Q and later the photo is loaded from a content Uri or a file path. On older
            // versions only a file path that exists is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(choice==1){
                    Uri mImageCaptureUri = Uri.parse(imagePath);
                    // AppUtils.decodeSampledBitmap is given 1000 as its size argument.
                    sourceBitmap = AppUtils.decodeSampledBitmap(mImageCaptureUri,appContext,1000);
                }
                else if (new File(imagePath).exists()) {
                    sourceBitmap = decodeBitmap(imagePath);
                }
                // The thumbnail for the filter previews is forced to 150x150, whatever the photo's
                // proportions.
                if(sourceBitmap!=null) {
                    thumbnailBitmap = Bitmap.createScaledBitmap(sourceBitmap, 150, 150, true);
                }
            }else if (imagePath != null && new File(imagePath).exists()) {
                // decodeBitmap picks a sample size from the file size before decoding.
                sourceBitmap = decodeBitmap(imagePath);
            }

            // Any failed decode shows a message and finishes the screen.
            if (sourceBitmap == null) {
                Toast.makeText(this, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_LONG).show();
                finish();
            }

            // Until a filter is chosen, the filtered bitmap and the source are the same object.
            filteredBitmap = sourceBitmap;
            // The preview view is created with the full-size photo, and flipImage and applyFilter
            // later replace its bitmap.
            previewView = new PhotoTransformView(this, sourceBitmap);
            previewContainer.addView(previewView);

            // filterGallery is assigned only inside this block, so without a pic path the effect,
            // text colour and flip actions that use it without null checks end in their catch
            // blocks or throw.
            if (imagePath != null) {
                imageSaved = false;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    thumbnailBitmap = loadScaledBitmap(imagePath);
                }
                // The gallery gets an adapter and a click listener only when a thumbnail was
                // produced.
                filterGallery = (Gallery) findViewById(R.id.myGallery1);
                if(thumbnailBitmap!=null) {
                    filterGallery.setAdapter(new FilterAdapter(this, thumbnailBitmap));
                    filterGallery.setOnItemClickListener(
                            (parent, view, position, id) ->
                                applyFilter(parent, view, position, id));
                }
            }

            // Horizontal list of frame thumbnails using CenterZoomLayoutManager.
            frameList = (androidx.recyclerview.widget.RecyclerView)
                    findViewById(R.id.rviewFrame);
            frameList.setHasFixedSize(true);

            frameList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            // The application context is passed to the layout manager, not the Activity.
            androidx.recyclerview.widget.LinearLayoutManager mLayoutManager =
                    new CenterZoomLayoutManager(getApplicationContext());
            mLayoutManager.setOrientation(androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL);

            frameList.setLayoutManager(mLayoutManager);

            // Each frame thumbnail is screenWidth/3.5 tall and that value divided by
            // aspectRatio wide. For example, 1080/3.5 ≈ 308.6, and with a ratio of 1.0 the width
            // is 308.
            final double spaceWidth = AppConstants.screenWidth;
            double imageSize = (spaceWidth / 3.5);
            double hideSize = imageSize;
            double imgWidth = (hideSize / AppConstants.aspectRatio);
            double rviewWidth = imgWidth;
            // Thumbnail width is the derived rviewWidth from above. Clicks go to onItemClick with
            // the adapter position.
            frameAdapter = new EditFramesAdapter(frameItems,
                    FotoDPActivity.this, (int) rviewWidth, 0, this::onItemClick);
            frameList.setAdapter(frameAdapter);

            // Loaded before the font list, and needed by showTextDialog, onActivityResult and
            // onItemSelected, which all index into it.
            fontNames = getResources().getStringArray(R.array.family_names);

            fontList = (androidx.recyclerview.widget.RecyclerView)
                    findViewById(R.id.rvFont);
            fontList.setHasFixedSize(true);

            fontList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            androidx.recyclerview.widget.LinearLayoutManager tLayoutManager =
                    new CenterZoomLayoutManager(getApplicationContext());
            tLayoutManager.setOrientation(androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL);
            fontList.setLayoutManager(tLayoutManager);

            // Font cells are one sixth of screenWidth. For example, 1080 gives 180.
            int size = AppConstants.screenWidth / 6;
            // Each font cell is one sixth of screenWidth, so six fit across the screen.
            fontAdapter = new FontAdapter(
                    fontNames, appContext, size, this::onFontClick);
            fontList.setAdapter(fontAdapter);
            // Opens the list at the font chosen last time, as kept in AppConstants.fontIndex.
            fontList.scrollToPosition(AppConstants.fontIndex);

            // Toolbar buttons for effects, text and save are wired up only after the lists they
            // toggle exist.
            findViewById(R.id.effect).setOnClickListener(v -> toggleEffects(v));

            findViewById(R.id.text).setOnClickListener(v -> showTextOptions(v));

            findViewById(R.id.save).setOnClickListener(v -> saveImage(v));
        } catch (Exception e) { e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e); }
    }

    /**
     * Tint used by applyFilterEffect. The given colour is the multiply term of a
     * LightingColorFilter and 1 is its add term.
     */
    public Bitmap applyColorTint(Bitmap inputBmp,int color)
    {
        Bitmap copyBmp = null;
        // The copy is taken from the top-left corner, with a width and height one pixel less than
        // the input.
        copyBmp = Bitmap.createBitmap(inputBmp, 0, 0,
                inputBmp.getWidth() - 1, inputBmp.getHeight() - 1);
        Paint paint = new Paint();
        // The colour is the multiply term of the LightingColorFilter and 1 is its add term.
        LightingColorFilter filter = new LightingColorFilter(
                color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(copyBmp);
        canvas.drawBitmap(copyBmp, 0, 0, paint);
        canvas.save();
        canvas.restore();
        return copyBmp;
    }

    /**
     * Two-pass thumbnail decode for versions below Q. The first pass reads only the bounds, the
     * sample size is chosen for about 150x120, and the second pass decodes. The result is then
     * rotated by EXIF orientation, and its size and matrix are stored in the static fields.
     */
    public Bitmap loadScaledBitmap(String filePath) {
        Bitmap thumbnailBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // For example, a 4000x3000 photo gives 16 and a thumbnail of about 250x187.
        options.inSampleSize = calculateSampleSize(options, 150, 120);
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds was cleared just above, so this pass returns the pixels.
        thumbnailBitmap = BitmapFactory.decodeFile(filePath, options);
        Matrix m = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // 0 is the default when the tag is missing, and it leaves the matrix as the identity.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                m.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                m.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                m.postRotate(270);
            }
            thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0,
                    thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), m,
                    true);
            // These static values are updated only when the EXIF read succeeds. On an IOException
            // the unrotated thumbnail is returned and the fields keep older values.
            imageWidth = thumbnailBitmap.getWidth();
            imageHeight = thumbnailBitmap.getHeight();
            imageMatrix = m;
        } catch (IOException e) { e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e); }
        return thumbnailBitmap;
    }

    /**
     * Releases the banner, the photo bitmap and the font thread before the base class destroy.
     */
    public void onDestroy() {
        if (bannerAdView != null){
            bannerAdView.destroy();
        }
        // The bitmap is recycled once the screen is gone, so no exiting view draws it.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        // quitSafely lets the font thread finish the messages already queued, then stops its
        // looper.
        if (fontHandler != null) {
            fontHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Font change from a selection widget. It changes the font only while a text sticker is
     * selected and records the index like onFontClick does.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (position >= 0) {
                // Without a selected text sticker the selection is ignored and fontIndex stays as
                // it was.
                if (stickerView.getCurrentSticker() instanceof TextSticker) {
                    AppConstants.fontIndex = position;
                    applyFont(fontNames[position]);
                }
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * The banner is paused along with the activity and resumed in onResume.
     */
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }


    /**
     * Resumes the banner before the base class resume.
     */
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }

    /**
     * Fixed-size banner used on the retry path. A load failure increments bannerRetryCount and
     * tries again through loadBannerWithRetry. The handler stops early once the count is above the
     * limit from cacheInfo.
     */
    public void setupBanner(final LinearLayout layout) {
        // Clearing the container first keeps only one AdView in it after repeated retries.
        // bannerAdView points to the newest one.
        layout.removeAllViews();
        bannerAdView = new AdView(FotoDPActivity.this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(bannerAdUnitId);
        layout.addView(bannerAdView);
        AdRequest adRequest;
        if(Global.nonPersonalizedAds){
            Bundle extras = Global.createNpaBundle();
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }else{
            adRequest = new AdRequest.Builder().build();
        }
        // The listener is attached after loadAd is called.
        bannerAdView.loadAd(adRequest);
        // Only the failure callback has behaviour. The other overrides are empty or just call
        // super.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (Global.cacheInfo != null) {
                    // With cacheInfo missing, this check is skipped and the counter keeps rising,
                    // and loadBannerWithRetry then stops in its own catch.
                    if (bannerRetryCount > Global.cacheInfo.getFailedRequest()) return;
                }
                bannerRetryCount++;
                loadBannerWithRetry(layout);
                super.onAdFailedToLoad(loadAdError);
            }
            @Override
            public void onAdClicked() {
            }
            @Override
            public void onAdClosed() {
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
     * First banner setup with an adaptive size. A no-fill error goes to loadBannerWithRetry, and
     * other errors reload the adaptive banner while the counter is under the limit.
     */
    public void setupAdaptiveBanner(final LinearLayout layout) {
        layout.removeAllViews();
        bannerAdView = new AdView(appContext);
        // Adaptive height depends on the width in dp computed by getBannerAdSize.
        AdSize bannerAdSize = getBannerAdSize();
        bannerAdView.setAdSize(bannerAdSize);
        bannerAdView.setAdUnitId(bannerAdUnitId);
        layout.addView(bannerAdView);
        AdRequest adRequest;
        if(Global.nonPersonalizedAds){
            Bundle extras = Global.createNpaBundle();
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }else{
            adRequest = new AdRequest.Builder().build();
        }
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Error code 3 goes through the counted retry path. Any other code reloads through
                // loadBanner, counted by the same retry counter.
                if(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    loadBannerWithRetry(layout); }
                else if (bannerRetryCount++ < Global.cacheInfo.getFailedRequest()) {
                    loadBanner(layout); }
                super.onAdFailedToLoad(loadAdError);
            }
            @Override
            public void onAdClicked() {
            }
            @Override
            public void onAdClosed() {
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
     * Converts the screen width from pixels to dp for the adaptive banner size. For example, 1080
     * px at density 2.75 gives 392 dp.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Casting to int drops the fraction, so 392.7 becomes 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(appContext, adWidth);
    }

    /**
     * Creates one HandlerThread named fonts on first use and reuses its handler for every later
     * font request. onDestroy quits its looper.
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
     * Picks a sample size from the file length in units of 10,000 bytes. For example, a
     * 3,000,000-byte file gives 300, which falls in the band above 250 and below 1500, so it is
     * decoded with sample size 4.
     */
    public Bitmap decodeBitmap(String filePath) {
        Bitmap bitmap = null;
        // file size in units of 10,000 bytes picks the sample size
        long size = folderSize(new File(filePath)) / 10000;
        // Files up to 50 units, which is below 510,000 bytes because of integer division, are
        // decoded at full size.
        if (size <= 50) {
            bitmap = decodeRotated(filePath, 1);
        }
        else if (size > 50 && size <= 250) {
            bitmap = decodeRotated(filePath, 2);
        }
        else if (size > 250 && size < 1500) {
            bitmap = decodeRotated(filePath, 4);
        }
        else if (size >= 1500 && size < 3000) {
            bitmap = decodeRotated(filePath, 8);
        }
        else if (size >= 3000 && size <= 4500) {
            bitmap = decodeRotated(filePath, 12);
        }
        else {
            bitmap = decodeRotated(filePath, 16);
        }
        return bitmap;
    }
}
