/*
 * Receives push messages and shows each as a notification with a custom layout, using the app name
 * for any missing title or body.
 */
package com.norvavik.rosedpphotoframes;

import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NorvaVikNotifications extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Both fields come from the message's notification part; a null title or body is replaced
        // by the app_name string, so no null reaches the layout.
        String title=remoteMessage.getNotification().getTitle();
        String body=remoteMessage.getNotification().getBody();
        if(remoteMessage.getNotification().getTitle()==null){
            title=getResources().getString(R.string.app_name);
        }
        if(remoteMessage.getNotification().getBody()==null){
            body=getResources().getString(R.string.app_name);
        }

        showNotification(title,body);
    }



    public void showNotification(String title,String body){
        RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.app_notification);

        // The notification uses the custom app_notification layout, on the app's notification
        // channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,AppConstants.notificationChannelName).setContent(remoteViews).setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentText(body);
        // The texts go into the same RemoteViews object passed to setContent, so they still appear
        // although they are set after the builder is made; build at the end reads them.
        remoteViews.setTextViewText(R.id.txtTitle,title);
        remoteViews.setTextViewText(R.id.txtBody,body);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The fixed id 0 makes each new message replace the notification already shown.
        notificationManager.notify(0, builder.build());

    }
}
