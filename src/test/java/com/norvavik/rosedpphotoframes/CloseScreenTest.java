/*
 * Drives CloseActivity, the screen that home opens when back is pressed, and checks its
 * promoted-app list and the result it returns. Tests either launch the app through home, so the
 * splash has stored the promoted apps, or build the close screen directly. Every answer is
 * RESULT_OK with a "code" extra: "11" after OK or a second back press, "12" after cancel or the
 * back row. setUp empties Global.ourApps so each test sees only the apps its own run stores.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.data.Banner;
import standin.Host;

/** Job 3: the close screen home opens on back. */
@RunWith(RobolectricTestRunner.class)
public class CloseScreenTest {
    /**
     * The application supplies system services, strings and intents to the helpers below.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // As in a fresh process: no promoted apps read yet.
        Global.ourApps = new ArrayList<>();
    }

    @Test
    public void listsPromotedAppsAndOkAnswers11() throws Exception {
        CloseActivity close = closeFromHome(true);
        // The list container shows because closeFromHome(true) leaves the network on.
        assertEquals(View.VISIBLE, close.findViewById(R.id.llAppList).getVisibility());
        RecyclerView apps = close.findViewById(R.id.recycler_view_our_apps);
        List<String> names = new ArrayList<>();
        // Reads each laid-out row's title in row order; with three apps, every row is expected to
        // be a child of the RecyclerView.
        for (int i = 0; i < apps.getChildCount(); i++) {
            names.add(((TextView) apps.getChildAt(i).findViewById(R.id.txt_category_name)).getText().toString());
        }
        List<String> stored = new ArrayList<>();
        for (Banner app : Global.dataStore.getApps()) {
            stored.add(app.getTitle());
        }
        // Fixing the stored count at three means the comparison below checks both count and order
        // against the rows.
        assertEquals(3, stored.size());
        assertEquals(stored, names);

        // OK must answer "11"; answer also insists on RESULT_OK.
        close.findViewById(R.id.txtOk).performClick();
        assertEquals("11", answer(close));
    }

    @Test
    public void offlineListsNoApps() throws Exception {
        // The network is cleared after the apps are stored, so a GONE list comes from the
        // connection state and not from an empty store.
        assertEquals(View.GONE, closeFromHome(false).findViewById(R.id.llAppList).getVisibility());
    }

    @Test
    public void cancelAndBackRowAnswer12AndSecondBackPressAnswers11() {
        // Each button gets a freshly built screen, so one button's result cannot stand in for the
        // other's.
        for (int button : new int[]{R.id.txtCancel, R.id.llBack}) {
            CloseActivity close = open();
            close.findViewById(button).performClick();
            assertEquals("12", answer(close));
        }
        CloseActivity close = open();
        // The first back press only warns: the screen stays and the msg_exit toast shows; the
        // second press answers "11".
        close.onBackPressed();
        assertFalse(close.isFinishing());
        assertEquals(app.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        close.onBackPressed();
        assertEquals("11", answer(close));
    }

    /** Starts the app online (the splash stores the promoted apps), then presses back on home. */
    private CloseActivity closeFromHome(boolean online) throws Exception {
        BeginWithPolicyActivity home = AppLauncher.home().get();
        // The splash stores the promoted apps asynchronously, so this waits up to 15000 ms for
        // getApps to stop being null.
        Host.idleUntil(() -> Global.dataStore.getApps() != null, 15000);
        if (!online) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        home.onBackPressed();
        return AppLauncher.follow(home, CloseActivity.class).get();
    }

    private CloseActivity open() {
        // Built without home, this screen sees the empty Global.ourApps that setUp installed.
        return Robolectric.buildActivity(CloseActivity.class, new Intent(app, CloseActivity.class)).setup().get();
    }

    private static String answer(CloseActivity close) {
        // Only the "code" extra tells the buttons apart, because every answer must carry
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(close).getResultCode());
        return shadowOf(close).getResultIntent().getStringExtra("code");
    }
}
