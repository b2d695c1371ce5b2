/*
 * Sets up the app's singletons when the process starts, then registers the device for push
 * notifications. PersistenceManager is initialised first because the token callback later reads
 * and writes through PersistenceManager.instance. After Firebase starts, an asynchronous instance
 * ID request delivers a token. A worker thread then registers that token with the notification hub
 * under the "all" tag, but only when no registration ID is stored or the stored token differs. It
 * then saves the new registration ID and token.
 */
package com.rendavan.praktiske

import android.app.Application
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.BillingServiceBroker
import com.rendavan.praktiske.presentation.BillingUtils
import com.microsoft.windowsazure.messaging.NotificationHub
import kotlin.concurrent.thread

class EncyclopediaAppContext : Application() {

    companion object {
        private const val TAG = "EncyclopediaAppContext"
        /**
         * Tag sent with every hub registration, so this device receives notifications addressed to
         * that tag.
         */
        private const val ALL = "all"
    }

    override fun onCreate() {
        super.onCreate()

        // Must run before anything touches PersistenceManager.instance, a lateinit property that
        // throws if read before initInstance.
        PersistenceManager.initInstance(this.applicationContext)
        // The ?. calls skip initialisation without error when getInstance returns null.
        BillingServiceBroker.getInstance()?.init(applicationContext)
        BillingUtils.getInstance()?.init(applicationContext)
        BillingUtils.getInstance()?.initialiseBilling(applicationContext)

        FirebaseApp.initializeApp(this)

        // The listener runs once the token request completes; a failed task is only logged and no
        // registration happens on this launch.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.d(TAG, "!task.isSuccessful()")
                        return@OnCompleteListener
                    }

                    // Registration with the notification hub is a network call, so run it off the main thread
                    thread {
                        try {
                            // Get new Instance ID token
                            val token = task.result!!.token
                            Log.d(TAG, "Received new registration token: $token")

                            // If the token is null, the stored token is used instead; getFCMToken
                            // returns an empty string, not null, when nothing is stored.
                            val fcmToken: String? = token
                                    ?: PersistenceManager.instance.getFCMToken()

                            val hub = NotificationHub("<NOTIFICATION_HUB_NAME>", "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultFullSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>", applicationContext)

                            var regid = ""
                            Log.d(TAG, "FCM Registration Token: $fcmToken")
                            // First branch: never registered. Second: registered, but the token
                            // changed, e.g. stored "abc" and new "xyz". Otherwise nothing is sent.
                            if (PersistenceManager.instance.getRegistrationId() == null) {
                                Log.d(TAG, "Attempting a new registration with NH using FCM token : $fcmToken")
                                regid = hub.register(fcmToken, ALL).registrationId
                                Log.d(TAG, "New NH Registration Successfully - RegId : $regid")
                                // ID and token are stored only after register returns, so a
                                // failing call leaves the old values and the next launch retries.
                                PersistenceManager.instance.storeRegistrationId(regid)
                                PersistenceManager.instance.storeFCMToken(fcmToken)
                            } else if (PersistenceManager.instance.getFCMToken() != fcmToken) {
                                Log.d(TAG, "NH Registration refreshing with token : $fcmToken")
                                regid = hub.register(fcmToken, ALL).registrationId
                                Log.d(TAG, "New NH Registration Successfully - RegId : $regid")
                                PersistenceManager.instance.storeRegistrationId(regid)
                                PersistenceManager.instance.storeFCMToken(fcmToken)
                            } else {
                                Log.d(TAG, "FCM Registration success: Previously Registered Successfully - RegId : $regid")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to complete registration", e)
                        }
                    }
                })
    }
}
