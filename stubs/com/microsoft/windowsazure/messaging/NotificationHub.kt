/*
 * Stand-in for the Azure Notification Hubs SDK's NotificationHub
 * (com.microsoft.azure:notification-hubs-android-sdk), which the registries here don't serve and
 * whose service can't be reached. A registration gets a new id; a blank handle is refused by
 * throwing, as the service does.
 */
package com.microsoft.windowsazure.messaging

import android.content.Context
import java.util.UUID

class NotificationHub(notificationHubPath: String, connectionString: String, context: Context) {

    fun register(pnsHandle: String?, vararg tags: String): Registration {
        if (pnsHandle.isNullOrBlank()) {
            throw IllegalArgumentException("pnsHandle")
        }
        // Returns at once; the real call waits on the network.
        return Registration(UUID.randomUUID().toString())
    }
}

class Registration(val registrationId: String)
