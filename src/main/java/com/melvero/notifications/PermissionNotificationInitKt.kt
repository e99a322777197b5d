/*
 * Checks, requests and reports the notification permission. Results for
 * NOTIFICATION_PERMISSION_CODE become a "true" or "false" flag, which is passed to
 * triggerNotificationPermissionChange. Calling that function with no flag re-reads the current
 * state instead. It then fires one of two EventManager events and stores the status as a boolean
 * system flag.
 */
@file:JvmName("PermissionNotificationInitKt")

package com.melvero.notifications

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.toStringConst

private const val TAG = "Notification Manager"
const val NOTIFICATION_PERMISSION_CODE = 999
private const val NOTIFICATION_PERMISSION_TRIGGER = "NOTIFICATION_PERMISSION_TRIGGER"
private const val AVAILABLE = "AVAILABLE"
private const val DENIED = "DENIED"

/**
 * The event names are the prefix joined directly to the suffix with no separator, for example
 * NOTIFICATION_PERMISSION_TRIGGERAVAILABLE.
 */
const val NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE = "${NOTIFICATION_PERMISSION_TRIGGER}${AVAILABLE}"
const val NOTIFICATION_PERMISSION_TRIGGER_DENIED = "${NOTIFICATION_PERMISSION_TRIGGER}${DENIED}"

fun Context.checkNotificationPermission(): Boolean {
    // On API 33 and above, both the runtime grant and the app-level notification switch must hold.
    // Below that, only the switch is checked.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
        (permissionStatus == PackageManager.PERMISSION_GRANTED
                && NotificationManagerCompat.from(this).areNotificationsEnabled())
    } else {
        NotificationManagerCompat.from(this).areNotificationsEnabled()
    }
}

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun Activity.requestNotificationPermission() {
    // The result is delivered to the activity's permission callback under code 999, which is what
    // isNotificationPermissionResult matches.
    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_CODE)
}

fun Activity.onNotificationPermissionResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
    if (isNotificationPermissionResult(requestCode)) {
        // Only the first permission and grantResults[0] are inspected. An empty result, as from an
        // interrupted request, is logged and ignored.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            Log.w(TAG, "Empty permission result for request code `$requestCode`")
            return
        }
        val perm = permissions.first()
        when {
            // This is a prefix match on the first permission only. Later entries in the array are
            // ignored.
            perm.startsWith(Manifest.permission.POST_NOTIFICATIONS) -> { // results for POST_NOTIFICATIONS
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Granted ${permissions.joinToString(",")}")
                    triggerNotificationPermissionChange("true")
                } else {
                    Log.d(TAG, "Denied ${permissions.joinToString(",")}")
                    triggerNotificationPermissionChange("false")
                }
            }
            else -> Log.w(TAG, "Unknown permission `$perm`!")
        }
    } else {
        Log.w(TAG, "Unknown request code `$requestCode`!")
    }
}

internal fun isNotificationPermissionResult(requestCode: Int): Boolean
        = requestCode == NOTIFICATION_PERMISSION_CODE

fun Context.triggerNotificationPermissionChange(flag: String? = null) {
    // An explicit flag wins over the live check. Any value other than exactly "true" counts as
    // denied.
    val available = flag ?: checkNotificationPermission().toStringConst()
    if (available == "true") {
        EventManager.executeEvent(NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE)
    } else {
        EventManager.executeEvent(NOTIFICATION_PERMISSION_TRIGGER_DENIED)
    }
    setNotificationPermissionStatus(available)
}

fun setNotificationPermissionStatus(status: String) {
    // The status is stored as a boolean, true only for the exact string "true".
    CommonInit.dataManager.updateSystemData("notificationPermissionStatus", status == "true")
}
