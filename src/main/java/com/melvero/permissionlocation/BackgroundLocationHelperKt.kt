/*
 * Forwards background-location checks and requests to an IBackgroundLocationModule, fetched once
 * and lazily from CommonInit.util. If no module exists, each call logs an error and falls back to
 * an empty string or false, and requestBackgroundLocation does nothing. Only
 * requestBackgroundLocation asks for a debug popup.
 */
@file:JvmName("BackgroundLocationHelperKt")

package com.melvero.permissionlocation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.module.IBackgroundLocationModule

private const val BG_TAG = "BackgroundLocationHelper"

/**
 * Kotlin's lazy caches a null result too, so a module that becomes available after the first
 * access is never picked up.
 */
private val backgroundLocationI: IBackgroundLocationModule? by lazy {
    CommonInit.util.getBackgroundLocationI()
}

/**
 * Starting at 0 makes the first five-second gap check pass.
 */
private var errorLastShownTimestamp: Long = 0


private fun getBackgroundLocationInterface(showDebugError: Boolean = false): IBackgroundLocationModule? {
    if (backgroundLocationI == null) {
        Log.e(BG_TAG, "IBackgroundLocationModule was not implemented by any library");
        val systemTimestamp = System.currentTimeMillis()

        // Trigger error to screen if in debugging mode and it has been more than 5s since last one
        if (showDebugError && (CommonInit.util.isDebugging() && ((systemTimestamp - errorLastShownTimestamp) > 5000))) {
            CommonInit.util.handleSystemPopup(hashMapOf(
                "title" to "Error",
                "message" to (when (CommonInit.util.isDebugging()) {
                    true -> "BackgroundLocationModule is not included"
                    false -> "System Error"
                })
            ))
            // Updated only when the popup is shown. For example, a popup at t=0 blocks one at 3000
            // ms but allows one at 5001 ms.
            errorLastShownTimestamp = systemTimestamp;
        }
    }
    return backgroundLocationI
}

fun backgroundLocationPermissionToString(): String {
    return getBackgroundLocationInterface()?.backgroundLocationPermissionToString() ?: ""
}

fun backgroundPermissionGranted(permissions: Map<String, Int>): Boolean {
    return getBackgroundLocationInterface()?.backgroundLocationPermissionGranted(permissions) ?: false
}

fun Context.checkBackgroundLocationPermission(): Boolean {
    return getBackgroundLocationInterface()?.checkBackgroundLocationPermission(this) ?: false
}

fun Activity.requestBackgroundLocation(requestCode: Int) {
    getBackgroundLocationInterface(showDebugError = true)?.requestBackgroundLocationPermission(this, requestCode)
}

fun Activity.shouldShowBackgroundLocationPermissionRationale(): Boolean {
    return getBackgroundLocationInterface()?.shouldShowBackgroundLocationPermissionRationale(this) ?: false
}
