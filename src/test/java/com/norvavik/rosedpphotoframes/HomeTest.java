/*
 * Robolectric tests drive the home screen reached from the splash. The first test checks each home
 * entry: the frame type it stores in preferences and the screen it starts. It also covers the
 * license dialog, re-answering the consent form through the policy button, and the back round-trip
 * through CloseActivity for a result. The second test removes the active network and checks that
 * entries only toast. Each test first resets Host, the static consent flag and the consent form's
 * next answer.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.AppUtils;
import standin.Host;

/** Job 2: the home screen, reached from the launcher through the splash. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Application context used to read preferences and string resources in the assertions.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // The flag starts false so that the later assertTrue can only pass if the consent form on
        // the home screen set it.
        Global.nonPersonalizedAds = false;
        ConsentForm.setNextAnswer(ConsentStatus.NON_PERSONALIZED);
    }

    @Test
    public void homeEntriesOpenTheirScreensAndCloseAnswer11ClosesHome() throws Exception {
        // The splash is launched as the launcher would start it.
        Activity splash = AppLauncher.launch().get();
        // The server's answer is in before the home screen reads is_app_bg.
        Host.idleUntil(() -> AppUtils.getIntPref(AppUtils.isAppBgKey, -1, app) != -1, 15000);
        // AppLauncher.follow builds the activity the splash started, so home gets the splash's own
        // intent.
        BeginWithPolicyActivity home = AppLauncher.follow(splash, BeginWithPolicyActivity.class).get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvWallpaper).getVisibility());
        // The consent status is unknown at the start, so the form shows and the user answers
        // non-personalised.
        assertTrue(Global.nonPersonalizedAds);

        // The photo-frame entry stores 0 under chooseFrmTypeKey and the wallpaper entry stores 1,
        // while both open the categories screen; opened() takes each started intent off the queue
        // so every check sees only its own click.
        home.findViewById(R.id.imgPhotoFrame).performClick();
        assertEquals(0, AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, -1, app));
        assertEquals(CategoryAppListActivity.class.getName(), opened(home));
        home.findViewById(R.id.txtWallpaper).performClick();
        assertEquals(1, AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, -1, app));
        assertEquals(CategoryAppListActivity.class.getName(), opened(home));
        home.findViewById(R.id.btn_saved_photo).performClick();
        assertEquals(DisplayYourWorkActivity.class.getName(), opened(home));

        home.findViewById(R.id.imgPrivacyPolicy).performClick();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        // The dialog's text is the HTML resource after Html.fromHtml, so both sides are compared
        // as plain strings.
        assertEquals(Html.fromHtml(app.getString(R.string.licesense_one)).toString(),
                ((TextView) policy.findViewById(R.id.txtHTML)).getText().toString());
        // Dismissed before continuing so the next dialog lookup does not find this one.
        policy.dismiss();

        assertEquals(View.VISIBLE, home.findViewById(R.id.imgGDPRPolicy).getVisibility());
        // The next form answer is personalised, so after the GDPR button reopens the form the flag
        // must flip back to false.
        ConsentForm.setNextAnswer(ConsentStatus.PERSONALIZED);
        home.findViewById(R.id.imgGDPRPolicy).performClick();
        // Idle the main looper so work the form posted runs before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Global.nonPersonalizedAds);

        // Back opens the close screen for its answer: "12" keeps home, "11" closes it.
        for (int button : new int[]{R.id.txtCancel, R.id.txtOk}) {
            // Back does not finish home; it starts CloseActivity for a result with request code 5.
            // Cancel runs first because home must still be alive for the OK pass.
            home.onBackPressed();
            ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(5, request.requestCode);
            CloseActivity close = AppLauncher.follow(home, CloseActivity.class).get();
            close.findViewById(button).performClick();
            // Robolectric does not hand results between activities, so CloseActivity's result code
            // and intent are fed back to home by hand.
            shadowOf(home).receiveResult(request.intent, shadowOf(close).getResultCode(), shadowOf(close).getResultIntent());
            // Home is finishing only after the OK button; after Cancel it stays open.
            assertEquals(button == R.id.txtOk, home.isFinishing());
        }
    }

    @Test
    public void offlineHomeHidesWallpapersAndEntriesOnlyToast() throws Exception {
        // A null active network is how the app finds itself offline here.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BeginWithPolicyActivity home = AppLauncher.home().get();
        assertEquals(View.GONE, home.findViewById(R.id.cvWallpaper).getVisibility());

        home.findViewById(R.id.imgPhotoFrame).performClick();
        // The click only toasts: nothing is started and chooseFrmTypeKey keeps the absent default
        // of -1.
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(-1, AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, -1, app));
    }

    /**
     * Returns the class name of the next activity the given one started, and removes that intent
     * from the queue; it fails with a NullPointerException if nothing was started.
     */
    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
