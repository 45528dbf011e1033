/*
 * Shows the body of each incoming push notification as a high-priority system notification with a
 * fixed title and icon.
 */
package com.galtatix.mms.services

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.galtatix.mms.R

open class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message without a notification payload or body (data-only) shows nothing.
        val message = remoteMessage.notification?.body ?: return
        "Remote notification received with message: $message"

        // On Android 8 and later the notification appears only if a channel with this id is
        // already registered.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, "mx_channel_id")
            .setSmallIcon(R.drawable.vpn_notification_icon)
            .setContentTitle("MyMobileSecure")
            .setContentText(message)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Every call uses id 0, so a new notification replaces the one still shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
