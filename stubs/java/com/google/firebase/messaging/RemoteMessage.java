// Stands in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served here): a pushed
// message built from its data Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /** The notification payload, or null for a data-only message (no "body" entry). */
    public Notification getNotification() {
        return data.containsKey("body") ? new Notification(data.getString("body")) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
