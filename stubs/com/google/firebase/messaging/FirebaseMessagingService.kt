/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService and RemoteMessage
 * (com.google.firebase:firebase-messaging), whose messages come from Google's servers; they can't
 * be reached here. A message is delivered by starting the service with its data as the intent's
 * extras.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val data = HashMap<String, String>()
        extras?.keySet()?.forEach { key -> extras.getString(key)?.let { data[key] = it } }
        // Main thread here; the library uses a background thread.
        onMessageReceived(RemoteMessage(data))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>)
