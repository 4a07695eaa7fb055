package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.Host;

/**
 * The device's launcher and activity manager for the start, home and close screen tests: starts
 * the manifest's MAIN/LAUNCHER entry and builds each screen an activity opens with its intent.
 */
final class AppLauncher {
    private AppLauncher() {
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry must match; none or a second one fails here.
        assertEquals(1, launchers.size());
        ActivityInfo launcher = launchers.get(0).activityInfo;
        // The flags are the ones a launcher sets when it starts the app's task.
        Intent launch = new Intent(main).setClassName(launcher.packageName, launcher.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Throws ClassNotFoundException when the manifest names a class missing from the test
        // classpath.
        return build(Class.forName(launcher.name).asSubclass(Activity.class), launch);
    }

    /** Waits until from starts a screen, checks it is a T and builds it with from's intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        // Waits up to 30 s; peek leaves the intent in place for getNextStartedActivity to take.
        Host.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", next);
        // Compared by class name, since the intent holds a component rather than a class.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return build(screen, next);
    }

    /** Starts the app from the launcher and follows the splash to the home screen. */
    static ActivityController<BeginWithPolicyActivity> home() throws ClassNotFoundException {
        return follow(launch().get(), BeginWithPolicyActivity.class);
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the work setup posted, so the screen is settled when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
