/*
 * Displays a saved photo and lets the user share it to other apps, hand it to another app through
 * ACTION_ATTACH_DATA, or delete it, with an AdMob native or banner ad placed below it. The intent
 * extra "choice" picks the mode. A value of 1 shows one picture found by name: a content Uri from
 * Q on, a file path before. Any other value shows a ViewPager over the lists held statically in
 * DisplayYourWorkActivity, starting at the extra "position". The share and attach actions get a
 * Uri for the current picture from getImageUri, which also updates selectedIndex and, in pager
 * mode on Q and later, imageUri. On Q and later, deleting goes through MediaStore and may need a
 * system consent prompt, whose result comes back to onActivityResult to retry the delete. The ad
 * chain starts from onCreate only when the device is online and Global.cacheInfo is set, and moves
 * from native ads to banners as loads fail.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.data.AdConfig;
import app.data.AppUtils;
import app.data.ConnectivityChecker;
import app.data.MediaItem;

import java.io.File;
import java.util.ArrayList;

public class SharePhotoActivity extends AppCompatActivity {
    /**
     * Request code for the system delete-consent prompt launched in deleteFromMediaStore.
     * onActivityResult matches results against it, so the two places must use the same value.
     */
    private static int deleteRequestCode = 4147;
    LinearLayout whatsappButton, setWallpaperButton;
    LinearLayout facebookButton, shareButton, instagramButton, deleteButton;
    String filePath;
    /**
     * shareChoice is 1 for single-image mode; any other value selects pager mode. imageWidth is
     * the on-screen width of the image frame in pixels, worked out in onCreate.
     */
    int shareChoice, imageWidth;
    ViewPager pager;
    Bundle extras;
    Uri imageUri;
    String shareText;
    WallpaperManager wallpaperManager;
    ConnectivityChecker connectivityChecker = null;
    /**
     * swipeCount counts settled swipes and wraps when it equals swipeAdInterval, so with 6 it goes
     * 0, 1, ..., 6 and then back to 0. selectedIndex is refreshed from the pager before each share
     * or delete.
     */
    private int pagerPosition = 0, selectedIndex = 0, swipeCount = 0, swipeAdInterval = 6;
    private NativeAd nativeAd;
    FrameLayout nativeAdLayout;
    private AdView bannerAdView = null;
    Context context;
    String bannerAdUnitId, nativeAdUnitId;
    String screenName = "SharePhotoActivity";
    /**
     * Failed-load counters for native ads and standard banners. Each is compared with
     * Global.cacheInfo.getFailedRequest() and reset to 0 when it reaches that limit.
     */
    int bannerFailCount = 0, nativeFailCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_dp_pager);
        context = this;
        // Builds shareText from Global.cacheInfo. It must run before any share button can be used,
        // because the WhatsApp and generic shares send shareText as their text.
        buildShareText();
        // getIntExtra falls back to 1, so an intent without "choice" opens in single-image mode.
        shareChoice = getIntent().getIntExtra("choice", 1);
        String fileName = getIntent().getStringExtra("filename");
        if (shareChoice == 1) {
            findViewById(R.id.pager).setVisibility(View.GONE);
            // From Q on, the "filename" extra is a display name that AppUtils resolves to a
            // content Uri. Before Q, the same extra is used directly as a file system path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageUri = AppUtils.getImageUriByName(fileName, context);
                loadImageFromUri(imageUri);
            } else {
                filePath = fileName;
                loadImageFromFile();
            }
        } else {
            setupPager();
        }

        // Must be created before showNativeAd runs, because showNativeAd and the banner methods
        // all call isOnline on it.
        connectivityChecker = new ConnectivityChecker(getApplicationContext());
        // check for ad configuration and access
        nativeAdLayout = findViewById(R.id.native_adplaceholder);
        if (connectivityChecker.isOnline()) {
            // Ads are requested only once the ad configuration is cached. Offline, the placeholder
            // is hidden. Online without a configuration, it is left as the layout defines it.
            if (Global.cacheInfo != null) {
                showNativeAd(nativeAdLayout);
            }
        } else {
            nativeAdLayout.setVisibility(View.GONE);
        }


        // The frame takes the screen width divided by 1.4, and its height follows
        // AppConstants.aspectRatio. For example, a 1080 px screen gives 1080 / 1.4 = 771.4,
        // truncated to 771. With an aspectRatio of 1.25, the height is 771 × 1.25 = 963.75,
        // truncated to 963.
        imageWidth = (int) ((double) AppConstants.screenWidth / 1.4);

        RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.img_share);
        shareLayout.getLayoutParams().width = imageWidth;
        shareLayout.getLayoutParams().height = (int) (((double) imageWidth) * ((double) AppConstants.aspectRatio));
        shareLayout.requestLayout();
        setWallpaperButton = (LinearLayout) findViewById(R.id.imgSetWall);
        facebookButton = (LinearLayout) findViewById(R.id.imgFb);
        instagramButton = (LinearLayout) findViewById(R.id.imgIg);
        whatsappButton = (LinearLayout) findViewById(R.id.imgWp);
        shareButton = (LinearLayout) findViewById(R.id.imgShare);
        deleteButton = (LinearLayout) findViewById(R.id.imgDel);

        wallpaperManager = WallpaperManager.getInstance(this);

        setWallpaperButton.setOnClickListener((view) -> setAsProfilePicture(view));
        facebookButton.setOnClickListener((view) -> onFacebookClick(view));
        instagramButton.setOnClickListener((view) -> onInstagramClick(view));
        whatsappButton.setOnClickListener((view) -> onWhatsAppClick(view));
        shareButton.setOnClickListener((view) -> onShareClick(view));
        findViewById(R.id.llBack).setOnClickListener((view) -> onBackClick(view));
        // The lambda captures the "filename" extra read above. In pager mode onDeleteConfirmed
        // ignores it and uses the current page instead.
        deleteButton.setOnClickListener((view) -> showDeleteDialog(fileName, view));
    }


    /**
     * Switches to pager mode: the single ImageView is hidden, and the adapter wraps the static
     * lists of DisplayYourWorkActivity. These are Uri items from Q on and file paths before.
     * getImageUri and onDeleteConfirmed later index the same lists with getCurrentItem, so the
     * adapter and the lookups must use the same list for each SDK level.
     */
    private void setupPager() {

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        findViewById(R.id.imgImage).setVisibility(View.GONE);
        extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when "position" is missing, so the pager opens at the first
            // item.
            pagerPosition = extras.getInt("position");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            UriPagerAdapter mAdapter = new UriPagerAdapter(this, DisplayYourWorkActivity.photoList);
            pager.setAdapter(mAdapter);
        } else {
            FilePagerAdapter mAdapter = new FilePagerAdapter(this, DisplayYourWorkActivity.photoPaths);
            pager.setAdapter(mAdapter);
        }

        pager.setCurrentItem(pagerPosition, true);
        // Returning false leaves the touch unconsumed, so the ViewPager still handles its own
        // swiping.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                event.getAction();
                return false;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // notDragging and settling form a small state machine fed by onPageScrollStateChanged.
            // scrollOffsets collects the pixel offsets of one scroll run and is emptied after that
            // run has settled.
            private boolean notDragging = true;
            private boolean settling = false;
            ArrayList<Integer> scrollOffsets = new ArrayList<>();

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Each scroll callback appends its offset, so the list grows with every frame
                // until a settle is handled below.
                scrollOffsets.add(positionOffsetPixels);
                selectedIndex = position;
                try {
                    if (settling) {

                        // Compares the third recorded offset with the newest one to decide the
                        // direction. If fewer than three offsets have been collected, get(2)
                        // throws, the catch swallows it and settling stays true. The next callback
                        // then tries again with a longer list.
                        if (scrollOffsets.get(2) < scrollOffsets.get(scrollOffsets.size() - 1)) {
                            //Up
                            pagerPosition = pager.getCurrentItem();
                            // Post-increment: the pager is given its current item, and
                            // pagerPosition is left one higher afterwards. The decrement in the
                            // other branch works the same way.
                            pager.setCurrentItem(pagerPosition++);
                        } else if (scrollOffsets.get(2) > scrollOffsets.get(scrollOffsets.size() - 1)) {
                            //Down
                            pagerPosition = pager.getCurrentItem();
                            pager.setCurrentItem(pagerPosition--);
                        }
                        // Clearing the flag and the list ends this scroll run, so the next swipe
                        // starts from an empty offset list.
                        settling = false;
                        scrollOffsets = new ArrayList<>();

                        if (swipeCount == swipeAdInterval) {
                            swipeCount = 0;
                        } else
                            swipeCount++;
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A SETTLING state that follows any state which set notDragging to false marks a
                // settle. For example, DRAGGING clears notDragging, SETTLING then sets settling
                // and notDragging, and IDLE clears notDragging again for the next swipe.
                if (!notDragging && state == ViewPager.SCROLL_STATE_SETTLING) {
                    notDragging = true;
                    settling = true;
                } else
                    notDragging = false;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 11 from the share and attach choosers are not handled here. In
        // pager mode, the retried delete acts on whichever page is current when the result
        // arrives, not on the name read from the intent.
        super.onActivityResult(requestCode, resultCode, data);
        // The user allowed the delete of a picture the app does not own: it runs again now.
        if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK)
            onDeleteConfirmed(getIntent().getStringExtra("filename"), null, 0);
    }

    /**
     * Used in single-image mode before Q. The file at filePath is decoded in full on the main
     * thread. If the file does not exist, the ImageView is left untouched. Any exception during
     * decoding is only printed.
     */
    private void loadImageFromFile() {
        try {
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                Bitmap image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                ImageView imageView = (ImageView) findViewById(R.id.imgImage);
                imageView.setImageBitmap(image);
                imageView.setVisibility(View.VISIBLE);

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Single-image mode from Q on. The ImageView resolves and decodes the content Uri itself, and
     * errors are only printed.
     */
    private void loadImageFromUri(Uri fileUri) {
        try {
            ImageView imageView = (ImageView) findViewById(R.id.imgImage);
            imageView.setImageURI(fileUri);
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return an adaptive ad size for that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
    }

    /**
     * Offers the current picture to apps that accept ACTION_ATTACH_DATA, with a read grant on the
     * Uri. When getImageUri returns null, which happens for an out-of-range page or an unresolved
     * single image, nothing is launched.
     */
    private void setAsProfilePicture(View view) {
        try {
            Uri imageUri = getImageUri();
            if (imageUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(imageUri, "image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Request code 11 is shared by every share and attach chooser in this
                    // activity.
                    startActivityForResult(Intent.createChooser(intent, "Set as Profile Pic"), 11);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "Failed to take action.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry! An error occurred.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a short hashtag caption made from the app name, not shareText, so no download link is
     * included.
     */
    private void onFacebookClick(View view) {
        Uri imageUri = getImageUri();
        if (imageUri != null) {
            String msg = "Made with #" + getResources().getString(R.string.app_name);
            shareToFacebook("image/*", imageUri, msg);
        }
    }

    private void onInstagramClick(View view) {
        Uri imageUri = getImageUri();
        if (imageUri != null) {
            String msg = "Made with #" + getResources().getString(R.string.app_name);
            shareToInstagram("image/*", imageUri, msg);
        }
    }

    private void onWhatsAppClick(View view) {
        Uri imageUri = getImageUri();
        if (imageUri != null) {
            shareToWhatsApp("image/*", imageUri, shareText);
        }
    }

    /**
     * setPackage limits the send to the one package named here. The read flag lets that app open
     * the content Uri. If no activity can be started, a toast is shown instead. shareToInstagram
     * and shareToWhatsApp follow the same steps with their own package names.
     */
    private void shareToFacebook(String type, Uri media_path, String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, media_path);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setPackage("com.facebook.katana");
        try {
            startActivityForResult(Intent.createChooser(share, "Share to Facebook"), 11);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Failded to Share", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareToInstagram(String type, Uri media_path, String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, media_path);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setPackage("com.instagram.android");
        try {
            startActivityForResult(Intent.createChooser(share, "Share to Instagram"), 11);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Failded to Share", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareToWhatsApp(String type, Uri media_path, String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, media_path);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setPackage("com.whatsapp");
        try {
            startActivityForResult(Intent.createChooser(share, "Share to WhatsApp"), 11);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Failded to Share", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the targeted shares, no package is set, so the chooser lists every app that accepts
     * an image/jpg send. The app name goes in as the subject and shareText as the body. Nothing
     * happens when getImageUri returns null.
     */
    private void onShareClick(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpg");
        String shareMsg = getResources().getString(R.string.app_name);
        Uri imageUri = getImageUri();

        if (imageUri != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, shareMsg);
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivityForResult(Intent.createChooser(share, "Share Via"), 11);
        }
    }

    /**
     * Returns RESULT_OK with the string extra "code" set to "12". This lets the caller tell a
     * plain back press apart from a delete, which returns RESULT_OK with no extras.
     */
    private void onBackClick(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("code", "12");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Single-image mode deletes by the display name from the intent, using imageUri set in
     * onCreate. Pager mode deletes the current page's item. In both modes the activity finishes
     * with RESULT_OK once the item is deleted; while a recoverable permission prompt is pending,
     * or when nothing was deleted, it stays open. dialog is null when onActivityResult retries.
     */
    private void onDeleteConfirmed(String fileName, DialogInterface dialog, int which) {
        if (shareChoice == 1) {
            // Greater than P is the same cut-off as at least Q, so this matches the Uri lookup
            // done in onCreate.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (!deleteFromMediaStore(fileName))
                    return;
            } else {
                // Before Q, the file is removed by its path. The boolean from File.delete is not
                // checked, so the toast and finish below follow whatever it returns.
                File fdelete = new File(filePath);
                fdelete.delete();
            }
        } else {
            // The current page is read again here, because selectedIndex may still hold an older
            // position from a scroll or an earlier share.
            selectedIndex = pager.getCurrentItem();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Guards against the static list being shorter than the pager position, for
                // example after it has changed in another screen.
                if (selectedIndex >= DisplayYourWorkActivity.photoList.size()) {
                    Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                MediaItem mItem = DisplayYourWorkActivity.photoList.get(selectedIndex);
                // imageUri must be set before deleteFromMediaStore is called, because that method
                // deletes under this field rather than under a Uri passed to it.
                imageUri = DisplayYourWorkActivity.photoList.get(selectedIndex).getUri();
                if (!deleteFromMediaStore(mItem.getName()))
                    return;
            } else {
                if (selectedIndex >= DisplayYourWorkActivity.photoPaths.size()) {
                    Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                File fdelete = new File(DisplayYourWorkActivity.photoPaths.get(selectedIndex));
                fdelete.delete();
            }
        }
        // On the retry path from onActivityResult there is no dialog to dismiss, and the consent
        // screen has already closed the original dialog.
        if (dialog != null)
            dialog.dismiss();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_delete), Toast.LENGTH_SHORT).show();
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The positive button carries the cancel label and only dismisses the dialog. The negative
     * button carries the OK label and runs the delete.
     */
    private void showDeleteDialog(String fileName, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_confirm));
        builder.setMessage(getResources().getString(R.string.msg_sure_delete));

        builder.setPositiveButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.action_ok), (dialog, which) -> onDeleteConfirmed(fileName, dialog, which));
        // Cancelable: Back or a tap outside closes the dialog without deleting anything.
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Deletes rows under the imageUri field that match the display name and returns whether any
     * was deleted. On Q and later, a RecoverableSecurityException for media the app does not own
     * launches the system consent prompt under deleteRequestCode and returns false. Other security
     * exceptions, or no row deleted, show the error message and return false.
     */
    private boolean deleteFromMediaStore(String displayName) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // The ? placeholder binds displayName as an argument, so a row is deleted only when it
            // sits under imageUri and its DISPLAY_NAME equals the given name. If the names differ,
            // 0 rows are deleted and the error toast follows.
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            String[] selectionArgs = new String[]{displayName};
            // imageUri is null when no gallery row had the picture's name: nothing to delete.
            if (imageUri != null && resolver.delete(
                    imageUri,
                    selection,
                    selectionArgs
            ) > 0)
                return true;
        } catch (SecurityException e) {
            // RecoverableSecurityException exists only from Q, so the SDK check must come before
            // the instanceof test and the cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                IntentSender intentSender =
                        recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                try {
                    // Shows the system consent screen. Its result reaches onActivityResult with
                    // deleteRequestCode, which then repeats the whole delete.
                    startIntentSenderForResult(
                            intentSender, deleteRequestCode, null, 0, 0, 0, null);
                    return false;
                } catch (Exception ex) {
                    // If the prompt cannot be launched, control falls through to the error toast
                    // and false.
                    ex.printStackTrace();
                }
            }
        }
        Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Fills the inflated ad layout from the ad's assets. The headline is set in every case. A
     * missing body is made INVISIBLE so it keeps its space, while a missing call-to-action or icon
     * is made GONE. Each view that is filled is registered with the NativeAdView so the SDK can
     * track it. setNativeAd must come last, after every view is assigned.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        TextView bodyView = (TextView) adView.findViewById(R.id.ad_body);
        Button callToActionView = (Button) adView.findViewById(R.id.ad_call_to_action);
        ImageView iconView = (ImageView) adView.findViewById(R.id.ad_app_icon);

        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        // These assets aren't guaranteed to be in every native ad, so check before trying to display them.
        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);
        }

        if (nativeAd.getCallToAction() == null) {
            callToActionView.setVisibility(View.GONE);
        } else {
            callToActionView.setVisibility(View.VISIBLE);
            callToActionView.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(callToActionView);
        }

        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
            adView.setIconView(iconView);
        }

        // Set the media view.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Returns the Uri to share for the current picture, or null. From Q on, single-image mode
     * returns the Uri resolved in onCreate, which may itself be null. Pager mode reads the current
     * page's item and stores its Uri in imageUri. Before Q, a FileProvider Uri is built from the
     * file path.
     */
    private Uri getImageUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (shareChoice == 1) {
                return imageUri;
            } else {

                // An out-of-range page shows the error toast and returns null. Every caller treats
                // null as a signal to do nothing.
                selectedIndex = pager.getCurrentItem();
                if (selectedIndex >= DisplayYourWorkActivity.photoList.size()) {
                    Toast.makeText(this, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    return null;
                }
                imageUri = DisplayYourWorkActivity.photoList.get(selectedIndex).getUri();
                return imageUri;
            }

        } else {
            Uri media_path = null;
            File imgFile;
            if (shareChoice == 1) {
                imgFile = new File(filePath);
            } else {
                selectedIndex = pager.getCurrentItem();
                if (selectedIndex >= DisplayYourWorkActivity.photoPaths.size()) {
                    Toast.makeText(this, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    return null;
                }
                imgFile = new File(DisplayYourWorkActivity.photoPaths.get(selectedIndex));
            }

            // imgFile is always assigned above, so this check never fails. getUriForFile needs the
            // authority, which is the package name plus AppConstants.fileProviderSuffix, to match the
            // declared provider.
            if (imgFile != null)
                media_path = FileProvider
                        .getUriForFile(this, getApplicationContext().getPackageName() + AppConstants.fileProviderSuffix, imgFile);

            return media_path;
        }
    }

    /**
     * Builds the text sent by the WhatsApp and generic shares. When the cached configuration has a
     * short link, that link is used. Otherwise a store link is built from this package name.
     */
    private void buildShareText() {
        String shareMessage;
        AdConfig adConfig = Global.cacheInfo;
        if (adConfig != null) {
            String tinyURL = adConfig.getTinyUrl();
            if (tinyURL != null) {
                shareMessage = "Made with #" + getResources().getString(R.string.app_name)
                        + " \n Download now " + tinyURL;
            } else {
                shareMessage = "Made with #" + getResources().getString(R.string.app_name)
                        + " \n Download now https://play.google.com/store/apps/details?id="
                        + getPackageName();
            }
        } else {
            shareMessage = "Made with #" + getResources().getString(R.string.app_name)
                    + "  \n Download now https://play.google.com/store/apps/details?id="
                    + getPackageName();
        }
        shareText = shareMessage;
    }

    /*Ad Start*/

    public void showNativeAd(FrameLayout adContainer) {
        // Picks the ad for the container. A native ad is loaded while the failure count is below
        // the limit and native ads are enabled. Otherwise the adaptive banner is used. With a
        // limit of 3, native loads fail three times, and the third failure resets the count and
        // switches to the banner. With a limit of 0, the banner is used straight away. A null
        // Global.cacheInfo throws here, and the catch leaves the container as it is.
        try {
            if (connectivityChecker.isOnline()) {
                // Too many failed native requests: fall back to the adaptive banner
                if (nativeFailCount >= Global.cacheInfo.getFailedRequest()) {
                    nativeFailCount = 0;
                    showAdaptiveBanner(adContainer);
                } else {
                    if (Global.cacheInfo.getAdmobNative() && Global.cacheInfo.getActiveAdmob()) {
                        // The ad unit id is looked up under a key made of the string resource
                        // followed by screenName. A null or empty result hides the container.
                        nativeAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_native) + screenName);
                        if (!AppUtils.isNullOrEmpty(nativeAdUnitId)) {
                            adContainer.setVisibility(View.VISIBLE);
                            loadNativeAd(adContainer);
                        } else
                            adContainer.setVisibility(View.GONE);
                    } else showAdaptiveBanner(adContainer);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the nativeAdUnitId field, so it must only run after showNativeAd has set that field.
     * Video ads start with sound on, and the AdChoices icon is placed at the top right.
     */
    private void loadNativeAd(FrameLayout adContainer) {
        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(false)
                        .build();

        NativeAdOptions adOptions =
                new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build();

        AdLoader adLoader =
                new AdLoader.Builder(context, nativeAdUnitId)
                        .forNativeAd(
                                new NativeAd.OnNativeAdLoadedListener() {
                                    @Override
                                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                        // You must call destroy on old ads when you are done with them,
                                        // otherwise you will have a memory leak.
                                        if (nativeAd != null) {
                                            nativeAd.destroy();
                                        }
                                        // The old ad was destroyed above, so nativeAd now holds
                                        // only the newest ad. onDestroy destroys it later.
                                        nativeAd = unifiedNativeAd;
                                        NativeAdView adView =
                                                (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                                        populateNativeAdView(nativeAd, adView);
                                        adContainer.removeAllViews();
                                        adContainer.addView(adView);

                                    }
                                })
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdClicked() {
                                        super.onAdClicked();
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        super.onAdFailedToLoad(loadAdError);
                                        // Each failure raises the count and runs the selection
                                        // again. This gives repeated native attempts until the
                                        // limit switches to the banner.
                                        nativeFailCount++;
                                        showNativeAd(adContainer);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        super.onAdOpened();
                                    }
                                })
                        .withNativeAdOptions(adOptions)
                        .build();

        // When Global.nonPersonalizedAds is set, the request carries the bundle from
        // Global.createNpaBundle() through the AdMob adapter. Otherwise a plain request is sent.
        adLoader.loadAd(Global.nonPersonalizedAds ? new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build()
                : new AdRequest.Builder().build());
    }

    /**
     * Loads an adaptive banner when banners are enabled and an ad unit id exists. This path keeps
     * no failure count of its own, and when banners are disabled the container is left unchanged.
     */
    public void showAdaptiveBanner(FrameLayout adContainer) {
        try {
            if (connectivityChecker.isOnline()) {
                if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                    bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + screenName);
                    if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                        adContainer.setVisibility(View.VISIBLE);
                        loadAdaptiveBanner(adContainer);
                    } else
                        adContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Standard-banner fallback with its own counter. Starting from 0 with a limit of 3, it makes
     * three load attempts. The third failure resets the count and loads nothing more, so the last
     * failed AdView stays in the container.
     */
    public void showBannerAd(FrameLayout adContainer) {
        try {
            if (connectivityChecker.isOnline()) {
                if (bannerFailCount >= Global.cacheInfo.getFailedRequest()) {
                    bannerFailCount = 0;
                } else {
                    if (Global.cacheInfo.getAdmobBanner() && Global.cacheInfo.getActiveAdmob()) {
                        bannerAdUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + screenName);
                        if (!AppUtils.isNullOrEmpty(bannerAdUnitId)) {
                            adContainer.setVisibility(View.VISIBLE);
                            loadStandardBanner(adContainer);
                        } else
                            adContainer.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as loadAdaptiveBanner but with the fixed AdSize.BANNER. The previous AdView is
     * destroyed before it is replaced, so the lifecycle methods act only on this new one.
     */
    public void loadStandardBanner(FrameLayout adContainer) {
        /* Load Banner Ad*/
        adContainer.removeAllViews();
        if (bannerAdView != null)
            bannerAdView.destroy();
        bannerAdView = new AdView(SharePhotoActivity.this);

        //Set AdSize
        bannerAdView.setAdSize(AdSize.BANNER);
        //Set AdUnitId
        bannerAdView.setAdUnitId(bannerAdUnitId);
        //Add to Container
        adContainer.addView(bannerAdView);

        //Build Request
        AdRequest adRequest = Global.nonPersonalizedAds ? new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build()
                : new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                bannerFailCount++;
                showBannerAd(adContainer);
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

    public void loadAdaptiveBanner(FrameLayout adContainer) {
        /* Load Banner Ad*/
        adContainer.removeAllViews();
        // A fresh AdView replaces the field; the earlier one is destroyed first. Only the latest is
        // paused, resumed and destroyed by the lifecycle methods below.
        if (bannerAdView != null)
            bannerAdView.destroy();
        // context is this activity, the same as the SharePhotoActivity.this used by the standard
        // banner.
        bannerAdView = new AdView(context);

        //Set AdSize
        AdSize adSize = getAdSize();
        // The width comes from getAdSize in dp, and the SDK picks a matching height for the
        // current orientation.
        bannerAdView.setAdSize(adSize);
        //Set AdUnitId
        bannerAdView.setAdUnitId(bannerAdUnitId);
        //Add to Container
        adContainer.addView(bannerAdView);

        //Build Request
        AdRequest adRequest = Global.nonPersonalizedAds ? new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build()
                : new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                // Error code 3 falls back to the standard banner, anything else retries the adaptive one
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)showBannerAd(adContainer);
                else showAdaptiveBanner(adContainer);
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

    @Override
    public void onPause() {
        // Pausing the banner before super.onPause stops its refresh while the screen is not
        // visible. onResume restarts it after returning.
        if (bannerAdView != null)
            bannerAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAdView != null)
            bannerAdView.resume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (bannerAdView != null)
            bannerAdView.destroy();

        // Releases the native ad kept in the field. Earlier ads were already destroyed as they
        // were replaced in onNativeAdLoaded.
        if (nativeAd != null)
            nativeAd.destroy();
        super.onDestroy();
    }

    /*Ad End*/
}
