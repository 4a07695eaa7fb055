/*
 * Tests find the service this app's manifest registers for the Firebase MESSAGING_EVENT action and
 * build it with Robolectric. Each test hands the service RemoteMessages made from notification
 * payload keys. The single posted notification is then checked twice: once in its title and text
 * extras, and once in its custom content view. One test first builds the categories screen so the
 * notification's channel exists. The other checks that a missing title or body falls back to the
 * app name.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Host;

/** Job 13: a push message reaches the manifest's messaging service, which posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Application app;
    /**
     * The service instance created in setUp and shared by the test methods of one run.
     */
    private FirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Setting the package limits the query to services of this app.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        // Exactly one service must answer the action, so get(0) below is that service.
        assertEquals(1, services.size());
        // The class name comes from the manifest entry; asSubclass throws ClassCastException if it
        // is not a Service.
        Class<? extends Service> messaging = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        // create() runs the service's onCreate before any message is delivered.
        service = (FirebaseMessagingService) Robolectric.buildService(messaging, event).create().get();
    }

    /** The categories screen creates the app's channel; the notification is posted on it. */
    @Test
    public void messageShowsItsTitleAndBody() {
        Host.setUp();
        // setup() takes the screen through create, start and resume, the steps in which it creates
        // the channel.
        Robolectric.buildActivity(CategoryAppListActivity.class).setup();
        service.onMessageReceived(message("New frames", "Fresh rose frames are in"));
        Notification notification = assertShows("New frames", "Fresh rose frames are in");
        // The channel id carried by the notification must name a channel that exists in the
        // NotificationManager.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void missingTitleOrBodyShowsAppName() {
        String appName = app.getString(R.string.app_name);
        // assertShows requires exactly one notification after each message, so the second message
        // must replace the first rather than add a second one.
        service.onMessageReceived(message(null, "Body only"));
        assertShows(appName, "Body only");
        service.onMessageReceived(message("Title only", null));
        assertShows("Title only", appName);
    }

    /**
     * Builds a message from the gcm.n.title and gcm.n.body keys. A null argument leaves the key
     * out entirely instead of storing an empty string.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle data = new Bundle();
        if (title != null) {
            data.putString("gcm.n.title", title);
        }
        if (body != null) {
            data.putString("gcm.n.body", body);
        }
        return new RemoteMessage(data);
    }

    /**
     * Checks the title and text extras, then inflates the notification's RemoteViews against the
     * app to read txtTitle and txtBody. It returns the notification so the caller can check its
     * channel.
     */
    private Notification assertShows(String title, String body) {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View content = notification.contentView.apply(app, null);
        assertEquals(title, ((TextView) content.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(body, ((TextView) content.findViewById(R.id.txtBody)).getText().toString());
        return notification;
    }
}
