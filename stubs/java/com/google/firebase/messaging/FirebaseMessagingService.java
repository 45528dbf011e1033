// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served
// here): a plain Service whose callbacks the messaging host would call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message pushed to this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push token is issued or refreshed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
