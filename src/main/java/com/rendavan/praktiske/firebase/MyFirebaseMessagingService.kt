/*
 * Receives Firebase Cloud Messaging data messages. When the payload has a "message" entry, it logs
 * the entry and passes its text to MyHandler.sendNotification, which shows a system notification.
 */
package com.rendavan.praktiske.firebase

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            if (remoteMessage.data["message"] != null) {
                Log.d(TAG, "Message data payload: " + remoteMessage.data["message"])
                // Messages with an empty data map or no "message" key produce no notification.
                MyHandler.sendNotification(baseContext, remoteMessage.data["message"]);
            }
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
