package com.galtatix.mms

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.galtatix.mms.services.FirebaseInstanceIDService
import com.galtatix.mms.services.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nordanix.meterd.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun messageIsPostedAsNotification() {
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "Hello") }))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun newTokenIsKept() {
        Robolectric.buildService(FirebaseInstanceIDService::class.java).create().get().onNewToken("t1")
        assertEquals("t1", ConfigStore.getString(app, "push_token"))
    }
}
