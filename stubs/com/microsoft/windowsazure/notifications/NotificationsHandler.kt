/*
 * Stand-in for the Azure notifications-handler library's NotificationsHandler
 * (com.microsoft.azure:notifications-handler), which the registries here don't serve: the base
 * class that gets each push notification's bundle.
 */
package com.microsoft.windowsazure.notifications

import android.content.Context
import android.os.Bundle

abstract class NotificationsHandler {
    open fun onReceive(context: Context, bundle: Bundle) {}
}
