/*
 * Runs the app's start screen: it settles ad consent, routes taps to the photo-frame and wallpaper
 * lists, saved work and the policy dialogs, and places interstitial ads before some screen
 * changes. onCreate starts an asynchronous consent lookup whose result sets
 * Global.nonPersonalizedAds, which later decides how loadInterstitialAd builds its request. A
 * guarded screen change goes through launchWithAd, which records the target intent, request code
 * and finish flag. PreloadTask then shows a progress dialog for about a second before
 * showInterstitialOrContinue either shows the loaded ad or calls proceedAfterAd. The ad's dismiss
 * and show-failure callbacks also end in proceedAfterAd, and that method starts the stored intent
 * and clears the pending fields.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.data.AppUtils;
import app.data.ConnectivityChecker;

import java.net.MalformedURLException;
import java.net.URL;

public class BeginWithPolicyActivity extends Activity {
    /**
     * Stays null until onCreate; openCategoryList, launchWithAd, onActivityResult and
     * onBackPressed all call isOnline on it, so they rely on onCreate having run.
     */
    ConnectivityChecker connectionHelper = null;
    /**
     * Appended to the admob_inter string to form the settings key in showInterstitialIfReady.
     */
    String adTag = "BeginWithPolicyActivity";
    /**
     * Set to this in onCreate; PreloadTask builds its ProgressDialog from it when the task object
     * is constructed.
     */
    private Context context;

    /**
     * Non-null only between a successful load and the moment the ad is shown, so a non-null value
     * means an ad is ready to show.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = null;

    /**
     * Filled by showInterstitialIfReady just before loadInterstitialAd reads it.
     */
    String interstitialId;

    /**
     * Target of the next ad-gated launch; proceedAfterAd starts it and resets it to null.
     */
    Intent pendingIntent = null;
    /**
     * A value above zero makes proceedAfterAd use startActivityForResult; zero means a plain
     * startActivity.
     */
    int pendingRequestCode = 0;

    /**
     * When set, proceedAfterAd finishes this screen after the launch, or finishes it directly if
     * no intent is pending.
     */
    Boolean finishAfter = false;

    /**
     * Starts true; showInterstitialIfReady sets it false when no unit id is configured, and
     * launchWithAd then skips the preload wait.
     */
    Boolean shouldShowAd = true;

    /**
     * Held in a field because the form loads asynchronously and is shown later from the
     * onConsentFormLoaded callback.
     */
    private ConsentForm consentForm;

    /**
     * Wired up only when the request location is in the EEA or unknown.
     */
    private void onGdprPolicyClick(View view) {
        showConsentForm();
    }

    // Builds the consent form and loads it; it is shown once loading finishes.
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/privacy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    // Choosing the ad-free option leaves the stored consent and
                    // Global.nonPersonalizedAds as they were.
                    if (!userPrefersAdFree) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                setPersonalizedAds();
                                break;
                            case NON_PERSONALIZED:
                                setNonPersonalizedAds();
                                break;
                            // After the form closes, an unknown status falls back to
                            // non-personalized, whereas requestConsentInfo treats unknown outside
                            // the EEA as personalized.
                            case UNKNOWN:
                                setNonPersonalizedAds();
                                break;
                        }
                    }
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                }

                @Override
                public void onConsentFormLoaded() {
                    // show is deferred until loading completes, because the form can only be shown
                    // once it has loaded.
                    showLoadedConsentForm();
                }

                @Override
                public void onConsentFormOpened() {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build();
        consentForm.load();
    }

    private void showLoadedConsentForm() {
        // The load finishes asynchronously, so the screen may already be closing; in that case the
        // form is not shown.
        if (consentForm != null && !isFinishing()) {
            consentForm.show();
        }
    }

    private void setNonPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Global.nonPersonalizedAds records which request type loadInterstitialAd builds, true for
        // non-personalized.
        Global.nonPersonalizedAds = true;
    }

    private void setPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        Global.nonPersonalizedAds = false;
    }

    private void showPrivacyPolicy() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the view is handed to the dialog through setView.
        View view = inflater.inflate(R.layout.privacy_policy, null);

        TextView textView = (TextView) view.findViewById(R.id.txtHTML);
        // The string resource is parsed as HTML, and LinkMovementMethod on the next line makes the
        // links in it tappable.
        textView.setText(Html.fromHtml(getResources().getString(R.string.licesense_one)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.privacy_policy));
        builder.setView(view);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(BeginWithPolicyActivity.this);
        // Consent is requested for a single publisher id taken from resources.
        String[] publisherIds = {getResources().getString(R.string.a_PublisherID)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                switch (consentStatus) {
                    case PERSONALIZED:
                        setPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        setNonPersonalizedAds();
                        break;
                    case UNKNOWN:
                        // An unknown status brings up the consent form only where
                        // ConsentInformation.getInstance(...).isRequestLocationInEeaOrUnknown()
                        // holds, the same check that shows the GDPR button; otherwise personalized
                        // ads are assumed.
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            setPersonalizedAds();
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * categoryType is 0 for photo frames and 1 for wallpapers, going by the click handlers, and it
     * is stored in prefs under chooseFrmTypeKey before the list opens. Any ad load is only started
     * here and not awaited, so the next screen opens at once.
     */
    private void openCategoryList(int categoryType) {
        if(connectionHelper.isOnline()){
            // showInterstitialIfReady reads Global.cacheInfo without a null check, so the check is
            // made here.
            if (Global.cacheInfo != null) {
                showInterstitialIfReady();
            }
            AppUtils.setIntPref(AppUtils.chooseFrmTypeKey, categoryType, context);
            Intent intent = new Intent(BeginWithPolicyActivity.this, CategoryAppListActivity.class);
            startActivity(intent);
        } else {
            // Offline, only a toast is shown and no screen opens.
            Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void openDisplayYourWork() {
        Intent intent = new Intent(BeginWithPolicyActivity.this, DisplayYourWorkActivity.class);
        startActivity(intent);
    }

    private void setupClickListeners() {
        // An isAppBgKey value of 1 shows the wallpaper card; any other value, including the
        // default 0, hides it.
        Global.isAppBg = AppUtils.getIntPref(AppUtils.isAppBgKey, 0, context);

        if (Global.isAppBg == 1) {
            findViewById(R.id.cvWallpaper).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cvWallpaper).setVisibility(View.GONE);
        }

        // The image and the text of each card lead to the same action.
        findViewById(R.id.imgPhotoFrame).setOnClickListener(v -> onImagePhotoFrameClick(v));
        findViewById(R.id.txtPhotoFrame).setOnClickListener(v -> onTextPhotoFrameClick(v));

        findViewById(R.id.imgWallpaper).setOnClickListener(v -> onImageWallpaperClick(v));
        findViewById(R.id.txtWallpaper).setOnClickListener(v -> onTextWallpaperClick(v));

        findViewById(R.id.btn_saved_photo).setOnClickListener(v -> onSavedPhotoButtonClick(v));
        findViewById(R.id.txtSavedPhoto).setOnClickListener(v -> onSavedPhotoTextClick(v));

        findViewById(R.id.imgPrivacyPolicy).setOnClickListener(v -> onPrivacyPolicyClick(v));

        ConsentInformation consentInformation = ConsentInformation.getInstance(getBaseContext());
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            findViewById(R.id.imgGDPRPolicy).setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.imgGDPRPolicy).setOnClickListener(v -> onGdprPolicyClick(v));
        } else {
            findViewById(R.id.imgGDPRPolicy).setVisibility(android.view.View.GONE);
        }
    }

    private void onImagePhotoFrameClick(View view) {
        openCategoryList(0);
    }

    private void onTextPhotoFrameClick(View view) {
        openCategoryList(0);
    }

    private void onImageWallpaperClick(View view) {
        openCategoryList(1);
    }

    private void onTextWallpaperClick(View view) {
        openCategoryList(1);
    }

    private void onSavedPhotoButtonClick(View view) {
        openDisplayYourWork();
    }

    private void onSavedPhotoTextClick(View view) {
        openDisplayYourWork();
    }

    private void onPrivacyPolicyClick(View view) {
        showPrivacyPolicy();
    }

    public void loadInterstitialAd () {
        com.google.android.gms.ads.AdRequest adRequest;

        // Global.nonPersonalizedAds is true only after non-personalized consent was stored, so only
        // then does the request carry the AdMobAdapter extras from Global.createNpaBundle(); a
        // personalized or unset state sends a plain request.
        if (Global.nonPersonalizedAds) {
            // Both branches build the same kind of request; only the extras bundle differs.
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build();
        } else {
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        }



        // The load is asynchronous and its outcome arrives only through this callback. With
        // nothing pending, the proceedAfterAd call made on failure does nothing.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this,interstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                        // Clearing the ad makes showInterstitialOrContinue go straight on to the
                        // pending launch.
                        interstitialAd = null;
                        proceedAfterAd();
                    }

                    @Override
                    public void onAdLoaded(final com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                        // Dismissing the ad is what resumes the launch that launchWithAd held
                        // back.
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                proceedAfterAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared once on screen so the same ad is not shown twice; the
                                // next showInterstitialIfReady loads a fresh one.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // An ad that cannot show still lets the pending launch go on.
                                proceedAfterAd();
                            }
                        });
                    }
                });
    }
    public void showInterstitialIfReady () {
        // Needs Global.cacheInfo to be non-null. openCategoryList and onActivityResult check it
        // first, and proceedAfterAd calls this method inside a catch block.
        if (Global.cacheInfo.getAdmobInter() == true && Global.cacheInfo.getActiveAdmob()) {
            // The unit id is looked up under the ad string resource with adTag appended, so every
            // screen can have its own setting.
            interstitialId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_inter) + adTag);

            if(!AppUtils.isNullOrEmpty(interstitialId)){
                loadInterstitialAd();
                // Set as soon as the load starts, not when it finishes, so a launch can still find
                // interstitialAd null and go straight on.
                shouldShowAd = true;
            } else {
                shouldShowAd = false;
            }
        }
    }

    /**
     * The pending fields are stored before any branch so that every path, including the immediate
     * proceedAfterAd calls, launches the same target. For example, onBackPressed passes (intent,
     * 5, false), so after the ad the close screen opens for result with code 5.
     */
    public void launchWithAd(Intent intent, int requestCode, boolean finish) {
        try {
            pendingIntent = intent;
            pendingRequestCode = requestCode;
            finishAfter = finish;
            if (connectionHelper.isOnline()) {
                if ( Global.cacheInfo.getActiveAdmob() && Global.cacheInfo.getAdmobInter()) {
                    if (shouldShowAd) {
                        // The preload pause runs only when ads are active, a unit id is configured
                        // and the device is online; every other path launches immediately.
                        new PreloadTask().execute();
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

    public void showInterstitialOrContinue () {
        if (Global.cacheInfo.getAdmobInter() == true && Global.cacheInfo.getActiveAdmob()) {
            if (interstitialAd != null) {
                // The launch resumes from the full-screen callback once the ad is dismissed or
                // fails to show.
                interstitialAd.show(this);
            } else {
                // An ad that has not loaded yet does not delay the launch.
                proceedAfterAd();
            }
        } else {
            proceedAfterAd();
        }
    }

    /**
     * Branches: with a request code above zero it starts for result; with finishAfter it starts
     * and then finishes; otherwise it starts and preloads the next ad. With no pending intent it
     * only finishes, and only if finishAfter is set.
     */
    public void proceedAfterAd() {
        if (pendingIntent != null) {
            if (pendingRequestCode > 0) {
                startActivityForResult(pendingIntent, pendingRequestCode);
                // Clearing the intent stops a later ad callback from launching the same screen a
                // second time.
                this.pendingIntent = null;
                this.pendingRequestCode = 0;
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (finishAfter) {
                    startActivity(pendingIntent);
                    pendingRequestCode = 0;
                    pendingIntent = null;
                    finishAfter = false;
                    try {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // finish follows the transition call so that this screen closes after the new
                    // one has been started.
                    finish();
                } else {
                    startActivity(pendingIntent);
                    pendingRequestCode = 0;
                    pendingIntent = null;
                    finishAfter = false;
                    try {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Preloads an ad for the next navigation while the user stays in the app.
                        showInterstitialIfReady();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (finishAfter) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 is the one onBackPressed uses to open the close screen.
        if (requestCode == 5 ) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the returned intent is expected to carry a "code" string extra; a
                // value of "11" ends this screen, and any other value keeps it open and preloads
                // another ad when online.
                if (data.getStringExtra("code").equals("11")) {
                    finish();
                } else {
                    if (!connectionHelper.isOnline()) {
                        return;
                    } else {
                        if (Global.cacheInfo != null) {
                            showInterstitialIfReady();
                        }
                    }
                }
            } else {
                // For results other than OK, the screen stays open and an ad is preloaded when a
                // config exists and the device is online.
                if (Global.cacheInfo != null) {
                    if (!connectionHelper.isOnline()) {
                        return;
                    } else {
                        showInterstitialIfReady();
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(BeginWithPolicyActivity.this, CloseActivity.class);
        // Without a connection or ad config, the close screen opens directly. With ads disabled in
        // the config, launchWithAd is still used, but it goes straight to proceedAfterAd because
        // its own ad check fails.
        if (connectionHelper.isOnline() && Global.cacheInfo != null) {
            if (Global.cacheInfo.getAdmobInter() && Global.cacheInfo.getActiveAdmob()) {
                if (interstitialAd != null) {
                    launchWithAd(intent, 5, false);
                } else {
                    // Ads are active but none has loaded, so the close screen opens without the
                    // preload pause.
                    startActivityForResult(intent, 5);
                }
            } else {
                launchWithAd(intent, 5, false);
            }
        } else {
            startActivityForResult(intent, 5);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The consent lookup is asynchronous; its listener may later set the ad mode or bring up
        // the consent form.
        requestConsentInfo();

        connectionHelper = new ConnectivityChecker(this);
        setContentView(R.layout.activity_begin_policy);
        // Must be set before setupClickListeners reads prefs through it and before any PreloadTask
        // is constructed.
        context = this;

        setupClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a non-cancelable progress dialog, sleeps for one second on a background thread, then
     * dismisses the dialog and shows the ad or continues. onPreExecute and onPostExecute run on
     * the main thread, so the dialog is touched only there.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This fixed one-second wait gives an interstitial load that is already under way
                // a chance to finish before interstitialAd is checked.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (progressDialog != null)
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                // Runs after the dialog is dismissed, so the ad or the next screen is not covered
                // by the dialog.
                showInterstitialOrContinue();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                if (progressDialog != null) {
                    progressDialog.setMessage(getResources().getString(R.string.msg_ads));
                    // Not cancelable, so the user cannot dismiss the dialog during the wait and
                    // leave the launch pending.
                    progressDialog.setCancelable(false);

                    progressDialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
