// The start (stands in for the device's launcher): with the host's stand-ins up, launches the
// app's MAIN/LAUNCHER activity as Android would, follows the screens it opens to the home screen,
// prints what each screen shows, writes target/home.png and prints what the data store holds.
// Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavik.rosedpphotoframes.BeginWithPolicyActivity;
import com.norvavik.rosedpphotoframes.Global;

import app.data.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class StartApp {
    private static final long SCREEN_TIMEOUT_MS = 15000;

    @Test
    public void start() throws Exception {
        BackendServer server = Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Server stand-in at " + server.baseUrl());

        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            throw new AssertionError("The manifest names no MAIN/LAUNCHER activity");
        }
        ActivityInfo launcher = launchers.get(0).activityInfo;
        Intent launch = new Intent(main);
        launch.setClassName(launcher.packageName, launcher.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        ActivityController<? extends Activity> screen = launch(launch);
        while (!(screen.get() instanceof BeginWithPolicyActivity)) {
            Activity current = screen.get();
            printScreen(current);
            Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, SCREEN_TIMEOUT_MS);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError(current.getClass().getSimpleName() + " opened no screen within " + SCREEN_TIMEOUT_MS + " ms");
            }
            screen.pause();
            ActivityController<? extends Activity> nextScreen = launch(next);
            screen.stop();
            if (current.isFinishing()) {
                screen.destroy();
            }
            screen = nextScreen;
        }

        // The splash's request for the ad config may still be on its way; a device keeps running.
        Host.idleUntil(() -> Global.dataStore.getAdConfig() != null, SCREEN_TIMEOUT_MS);
        shadowOf(Looper.getMainLooper()).idle();
        Activity home = screen.get();
        printScreen(home);
        writeScreenshot(home.getWindow().getDecorView(), new File("target/home.png"));
        printDataStore();
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // Each intent gets a fresh activity instance, and its launch flags such as
        // FLAG_ACTIVITY_CLEAR_TOP are ignored, whereas Android applies them and may reuse or clear
        // existing activities. Earlier screens are never resumed.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void printScreen(Activity activity) {
        System.out.println();
        System.out.println("== Screen " + activity.getClass().getSimpleName() + " shows:");
        if (printViews(activity.getWindow().getDecorView(), activity.getResources(), 1) == 0) {
            System.out.println("  (no text, only its window background)");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), activity.getResources(), 2);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Prints the shown views that carry text, a description or a click listener; returns how many.
     */
    private static int printViews(View view, Resources resources, int depth) {
        if (!view.isShown()) {
            return 0;
        }
        int printed = 0;
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" description=\"").append(view.getContentDescription()).append('"');
        }
        if (view.hasOnClickListeners()) {
            line.append(" (clickable)");
        }
        if (line.length() > 0) {
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                indent.append("  ");
            }
            System.out.println(indent + view.getClass().getSimpleName() + idName(view, resources) + line);
            printed++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printed += printViews(group.getChildAt(i), resources, depth + 1);
            }
        }
        return printed;
    }

    private static String idName(View view, Resources resources) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + resources.getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private static void writeScreenshot(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println();
        System.out.println("Screenshot of the home screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + file.getAbsolutePath());
    }

    private static void printDataStore() {
        System.out.println();
        System.out.println("== Data store");
        AdConfig config = Global.dataStore.getAdConfig();
        if (config == null) {
            System.out.println("ad config: none");
        } else {
            System.out.println("ad config: active_admob=" + config.getActiveAdmob()
                    + " banner=" + config.getAdmobBanner()
                    + " interstitial=" + config.getAdmobInter()
                    + " native=" + config.getAdmobNative()
                    + " auto_time=" + config.getAutoTime()
                    + " failed_request=" + config.getFailedRequest()
                    + " tiny_url=" + config.getTinyUrl()
                    + " updated=" + config.getUpdateTime());
        }
        System.out.println("is_app_bg: " + Global.isAppBg);
        SQLiteDatabase db = Global.dataStore.getReadableDatabase();
        try (Cursor placements = db.query("placement_master", new String[]{"placement_name", "placement_id"}, null, null, null, null, null)) {
            System.out.println("placements: " + placements.getCount());
            while (placements.moveToNext()) {
                System.out.println("  " + placements.getString(0) + " = " + placements.getString(1));
            }
        }
        System.out.println("promoted apps: " + DatabaseUtils.queryNumEntries(db, "app_master"));
        db.close();
    }
}
