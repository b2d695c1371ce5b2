/*
 * Builds and posts a system notification for an incoming push message, which arrives either
 * through the NotificationsHandler callback or by a direct call from the Firebase service.
 * onReceive stores the context, reads the "message" string from the bundle and calls the shared
 * sendNotification. sendNotification sets up the notification channel on Android O and later,
 * builds a big-text notification that opens MainActivity when tapped, and posts it under a
 * time-based id.
 */
package com.rendavan.praktiske.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.rendavan.praktiske.R
import com.rendavan.praktiske.presentation.MainActivity
import com.microsoft.windowsazure.notifications.NotificationsHandler

import kotlin.jvm.JvmStatic

class MyHandler: NotificationsHandler() {
    /**
     * Holds the context from the latest onReceive, which passes it to sendNotification immediately
     * after setting it.
     */
    var ctx: Context? = null

    override fun onReceive(context: Context, bundle: Bundle) {
        ctx = context
        val nhMessage = bundle.getString(MESSAGE_TAG)

        sendNotification(ctx, nhMessage)
    }

    companion object {
        private const val CHANNEL_ID = "all" // The id of the channel.
        private const val TAG = "NotificationsHandler"
        /**
         * This is the bundle key read in onReceive, and the Firebase service reads the same
         * "message" key from its data payload.
         */
        const val MESSAGE_TAG = "message"

        @JvmStatic
        fun sendNotification(ctx: Context?, description: String?) {
            var builder: NotificationCompat.Builder
            // A null context throws here, before any system service is looked up.
            if (ctx == null) throw NullPointerException()

            val ns = Context.NOTIFICATION_SERVICE
            val notificationManager = ctx.getSystemService(ns) as NotificationManager
            val intent = Intent(ctx.applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The flags end up as SINGLE_TOP plus CLEAR_TOP, so a tap brings an existing
            // MainActivity to the top and clears activities above it instead of starting another
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The request code is the current time truncated to an Int, so each notification
            // usually gets its own PendingIntent. FLAG_UPDATE_CURRENT updates the extras of a
            // matching one.
            val contentIntent = PendingIntent.getActivity(ctx.applicationContext, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH

                // Create the NotificationChannel
                val name = ctx.resources.getString(R.string.notification_channel_title)
                // This local description shadows the parameter only inside this block, and the
                // notification body below still uses the message text.
                val description = ctx.resources.getString(R.string.notification_channel_desc)
                val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
                mChannel.description = description
                mChannel.enableVibration(true)
                mChannel.enableLights(true)
                mChannel.setBypassDnd(true)
                mChannel.lightColor = Color.GREEN

                // Deleting and recreating channel "all" on every call makes the settings above
                // replace any earlier ones for that id.
                notificationManager.deleteNotificationChannel(CHANNEL_ID)
                notificationManager.createNotificationChannel(mChannel)

                builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            } else {
                // Before O there are no channels, so the builder takes only the context, and the
                // priority, sound and lights set below control how the notification behaves.
                builder = NotificationCompat.Builder(ctx)
            }

            builder.setDefaults(NotificationCompat.DEFAULT_ALL)

            builder.setContentTitle(ctx.getResources().getString(R.string.notification_title));
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
            builder.setSound(soundUri);
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(description));
            builder.setLights(Color.GREEN, 1000, 500);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_stat_name);
            builder.setContentText(description);
            builder.setAutoCancel(true);

            // The notification id is also time-based, so a new message adds a notification rather
            // than replacing the previous one unless the truncated times collide.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build());
        }
    }
}
