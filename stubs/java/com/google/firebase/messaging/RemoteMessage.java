// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: built, as
// the real one, from the message bundle; its notification's title and body are the bundle's
// "gcm.n.title" and "gcm.n.body" (null when the bundle holds no "gcm.n." key).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification(bundle.getString("gcm.n.title"), bundle.getString("gcm.n.body"));
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
