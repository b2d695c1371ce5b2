/*
 * Checks that a push data message becomes a system notification. Messages reach
 * MyFirebaseMessagingService as intent extras or MyHandler as a Bundle, and in these tests only
 * one carrying a "message" value leads to a notification, which is read back from
 * NotificationManager.
 */
package com.rendavan.praktiske

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.rendavan.praktiske.firebase.MyFirebaseMessagingService
import com.rendavan.praktiske.firebase.MyHandler
import com.rendavan.praktiske.presentation.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Builds the messaging service with the intent as its start intent and runs one start command,
     * which is how the data extras reach it here.
     */
    private fun deliver(data: Intent) = Robolectric.buildService(MyFirebaseMessagingService::class.java, data).create().startCommand(0, 1)

    @Test
    fun aDataMessageWithAMessagePostsANotificationThatOpensTheApp() {
        deliver(Intent().putExtra("message", "Ny artikel om kompost"))
        val notification = notifications.single()
        // The channel id is "all" and the title is the app name, with the message as text.
        assertEquals("all", notification.channelId)
        assertEquals("Praktiske Opslag", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ny artikel om kompost", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aDataMessageWithoutAMessagePostsNone() {
        // A title alone is not enough; no notification is posted.
        deliver(Intent().putExtra("title", "Nyhed"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aBundleReachingMyHandlerPostsANotification() {
        // The message goes under MyHandler's own MESSAGE_TAG key.
        MyHandler().onReceive(app, Bundle().apply { putString(MyHandler.MESSAGE_TAG, "Husk førstehjælpskurset") })
        assertEquals("Husk førstehjælpskurset", notifications.single().extras.getString(Notification.EXTRA_TEXT))
    }
}
