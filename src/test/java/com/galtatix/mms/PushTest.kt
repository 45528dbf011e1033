/*
 * Checks the two Firebase services, built and created with Robolectric and called directly.
 * FirebaseMessagingService posts a notification with id 0 on mx_channel_id only when the message
 * data holds a body. FirebaseInstanceIDService stores a new token under push_token in ConfigStore.
 */
package com.galtatix.mms

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.galtatix.mms.services.FirebaseInstanceIDService
import com.galtatix.mms.services.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nordanix.meterd.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun messageIsPostedAsNotification() {
        // create() runs the service's onCreate before messages are delivered.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(Bundle())) // data only: nothing to show
        assertNull(manager.getNotification(0))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "Hello") }))
        val shown = manager.getNotification(0)
        // EXTRA_TEXT holds the body as the notification's content text.
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("mx_channel_id", shown.channelId)
    }

    @Test
    fun newTokenIsKept() {
        Robolectric.buildService(FirebaseInstanceIDService::class.java).create().get().onNewToken("t1")
        assertEquals("t1", ConfigStore.getString(app, "push_token"))
    }
}
