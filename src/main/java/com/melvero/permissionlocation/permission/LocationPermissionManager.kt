/*
 * Checks and requests Android location permissions, and picks a strategy by API level. Below Q
 * only fine location is checked or requested. On Q, fine location is combined with a separate
 * background grant. From R, fine or coarse location is chosen and background access is offered
 * through an in-app dialog once the foreground permission is held. Each request function first
 * runs the matching check and stops if it passes; otherwise it calls requestPermissions with one
 * of the codes that isLocationPermissionResult recognises. The file-level isAlwaysOnDialogShown
 * flag persists between calls so repeated requests cannot stack background dialogs.
 */
@file:JvmName("LocationPermissionManager")

package com.melvero.permissionlocation.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.location.refreshLocationPermissionState
import app.location.updateLocationStatus
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.quaridor.scriveneroil.R
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.checkBackgroundLocationPermission
import com.melvero.permissionlocation.requestBackgroundLocation
import com.melvero.permissionlocation.shouldShowBackgroundLocationPermissionRationale

/**
 * Each code tells a result handler which permission was asked for and whether background access
 * was also wanted; isLocationPermissionResult lists all five.
 */
const val LOCATION_REQUEST_PRECISE_CODE = 119
const val LOCATION_REQUEST_APPROXIMATE_CODE = 911
const val LOCATION_REQUEST_BG_CODE = 53
const val LOCATION_REQUEST_PRECISE_BG_CODE = 174
const val LOCATION_REQUEST_APPROXIMATE_BG_CODE = 471
private const val TAG = "LocationPermissionManager"
/**
 * Set to true once the always-on dialog is shown and cleared by either of its buttons, so a
 * request made while the dialog is open returns without opening a second one.
 */
private var isAlwaysOnDialogShown = false

/**
 * Key looked up in the "SettingsData" store for the dialog message; the default text is passed in
 * case the key gives nothing.
 */
private const val LOCATION_BG_MESSAGE = "locationAlwaysOnSettingsTurnedOffMessage"
private const val DEFAULT_LOCATION_BG_MESSAGE = "Please, allow always-on location"

/**
 * Foreground only, default accuracy: this needs fine location up to API 30 and coarse location
 * from API 31.
 */
fun Context.checkDefaultLocation() = checkLocationPermissions(false, false)

@JvmOverloads
fun Context.checkLocationPermissions(checkBackground: Boolean = true,
                                     isPrecise: Boolean = false
): Boolean {
    // Q is matched exactly, before the >= R branch; anything below Q falls to the API 28 path,
    // which ignores both flags.
    return when {
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ->
            checkLocationPermissionsAPI29(this, checkBackground)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            checkLocationPermissionsAPI30(this, checkBackground, isPrecise)
        else ->
            checkLocationPermissionsAPI28(this)
    }
}

@JvmOverloads
fun Activity.requestLocationPermissions(requestBackground: Boolean = true,
                                        isPrecise: Boolean = false
) {
    // Same API split as the check; below Q only fine location is requested, whatever the flags.
    when {
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ->
            requestLocationPermissionsAPI29(this, requestBackground)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            requestLocationPermissionsAPI30(this, requestBackground, isPrecise)
        else ->
            requestLocationPermissionsAPI28(this)
    }
}

@TargetApi (Build.VERSION_CODES.S)
/**
 * True when the user granted only approximate location, since coarse is held without fine.
 */
fun Context.isJustLocationApproximate(): Boolean {
    return checkPermission(this, ACCESS_COARSE_LOCATION)
            && !checkPermission(this, ACCESS_FINE_LOCATION)
}

private fun checkAccuracy(
    context: Context,
    isPrecise: Boolean
): Boolean {
    // For example, with isPrecise false, API 31 checks coarse but API 30 checks fine, because
    // checkRequirePrecise is true up to R.
    return if (checkRequirePrecise(isPrecise)) checkPermission(context, ACCESS_FINE_LOCATION)
    else checkPermission(context, ACCESS_COARSE_LOCATION)
}

// APIs below 31 require precise location permission
private fun checkRequirePrecise(isMorePreciseNeeded: Boolean) =
    isMorePreciseNeeded || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R

@TargetApi(Build.VERSION_CODES.P)
private fun checkLocationPermissionsAPI28(context: Context) =
    checkPermission(context, ACCESS_FINE_LOCATION)

@TargetApi(Build.VERSION_CODES.Q)
private fun checkLocationPermissionsAPI29(context: Context,
                                          checkBackground: Boolean
) = checkWithBackground(context, checkBackground)

@TargetApi(Build.VERSION_CODES.R)
private fun checkLocationPermissionsAPI30(context: Context,
                                          checkBackground: Boolean,
                                          isPrecise: Boolean
) = checkWithBackground(context, checkBackground, isPrecise)

/**
 * Foreground accuracy must pass first; with checkBackground false the result is just
 * checkAccuracy.
 */
private fun checkWithBackground(context: Context,
                                checkBackground: Boolean,
                                isMorePreciseNeeded: Boolean = false
): Boolean {
    var isLocationPermitted =
        checkAccuracy(context, isMorePreciseNeeded)
    if (checkBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        isLocationPermitted = isLocationPermitted && context.checkBackgroundLocationPermission()
    }
    return isLocationPermitted
}

private fun checkPermission(activity: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
}

@TargetApi(Build.VERSION_CODES.P)
private fun requestLocationPermissionsAPI28(activity: Activity) {
    if (!checkLocationPermissionsAPI28(activity)) {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
        activity.requestPermissions(arrayOf(ACCESS_FINE_LOCATION), LOCATION_REQUEST_PRECISE_CODE)
    } else {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location permitted.")
    }
}

@TargetApi(Build.VERSION_CODES.Q)
private fun requestLocationPermissionsAPI29(activity: Activity,
                                            requestBackground: Boolean
) {
    when {
        // Passing here means fine location is held, plus background when requestBackground is
        // true.
        checkLocationPermissionsAPI29(activity, requestBackground) ->
            Log.d(TAG, "${Build.VERSION.SDK_INT}: fine and background " +
                    "location permissions permitted.")
        requestBackground -> {
            // Background can only be asked for while fine location is held, so otherwise fine is
            // requested first under the PRECISE_BG code to set it apart from a plain fine request.
            if (checkPermission(activity, ACCESS_FINE_LOCATION)) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location permitted. " +
                        "Asking for background.")
                activity.requestBackgroundLocation(LOCATION_REQUEST_BG_CODE)

            } else {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location NOT permitted, " +
                        "has to be permitted before asking for background.")
                activity.requestPermissions(arrayOf(ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_PRECISE_BG_CODE)
            }
        }
        else -> {
            Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
            activity.requestPermissions(arrayOf(ACCESS_FINE_LOCATION), LOCATION_REQUEST_PRECISE_CODE)
        }
    }
}

@TargetApi(Build.VERSION_CODES.R)
private fun requestLocationPermissionsAPI30(activity: Activity, requestBackground: Boolean = true,
                                            isPrecise: Boolean = false) {
    // Returns without prompting when everything asked for is already granted.
    if (checkLocationPermissionsAPI30(activity, requestBackground, isPrecise)) {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: foreground and background " +
                "location permissions permitted.")
        return
    }
    // For example, with requestBackground true and isPrecise false, API 31 yields coarse with 471,
    // while API 30 yields fine with 174.
    val (foregroundPermission, requestCode) = if (checkRequirePrecise(isPrecise)) {
        ACCESS_FINE_LOCATION to (if (requestBackground) LOCATION_REQUEST_PRECISE_BG_CODE
            else LOCATION_REQUEST_PRECISE_CODE)
    } else {
        ACCESS_COARSE_LOCATION to (if (requestBackground) LOCATION_REQUEST_APPROXIMATE_BG_CODE
            else LOCATION_REQUEST_APPROXIMATE_CODE)
    }

    Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ${foregroundPermission} (precise=$isPrecise)")
    // Background is offered only once the foreground permission chosen above is held; otherwise
    // the else branch requests that foreground permission with the matching code.
    if (checkPermission(activity, foregroundPermission) && requestBackground) {

        // Stops here when an earlier call's dialog is still open.
        if (isAlwaysOnDialogShown) {
            Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location dialog shown")
            return
        }

        Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($foregroundPermission) " +
            "permitted, asking for background.")
        Log.d(TAG, "${Build.VERSION.SDK_INT}: Should show label " +
            "{${activity.shouldShowBackgroundLocationPermissionRationale()}}")

        // The title is the system's label for the background ("all the time") option, so the
        // dialog matches the settings wording.
        val title = activity.packageManager.backgroundPermissionOptionLabel.toString()
        val message = CommonInit.dataManager.get("SettingsData").getString(LOCATION_BG_MESSAGE,
            DEFAULT_LOCATION_BG_MESSAGE)

        // Made non-cancelable so the dialog can only be closed by a button, which is what clears
        // isAlwaysOnDialogShown.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.yes)) { _, _ ->
                isAlwaysOnDialogShown = false
                // "Yes" moves on to the system background-permission request under the BG code.
                activity.requestBackgroundLocation(LOCATION_REQUEST_BG_CODE)
            }
            .setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                isAlwaysOnDialogShown = false
                // "No" continues with foreground-only location: it updates the status, refreshes
                // the state, fires the denied event, asks for a single location update and then
                // fires the update event, in that order.
                activity.updateLocationStatus("true")
                activity.refreshLocationPermissionState()
                dialog.dismiss()
                EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
                PermissionLocationInit.locationHelper.requestOneTimeLocationUpdate()
                EventManager.executeEvent("LocationUpdateEvent")
            }
            .setCancelable(false)
            .create()
            .show()

        // show() does not block, so the flag is set while the dialog is on screen and is cleared
        // only by a button handler.
        isAlwaysOnDialogShown = true

    } else {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($foregroundPermission) location NOT permitted.")
        activity.requestPermissions(arrayOf(foregroundPermission), requestCode)
    }
}

/**
 * True for any of the five request codes this file uses, so callers can route permission results
 * here.
 */
fun isLocationPermissionResult(requestCode: Int) = requestCode in arrayOf(
    LOCATION_REQUEST_PRECISE_CODE, LOCATION_REQUEST_APPROXIMATE_CODE,
    LOCATION_REQUEST_BG_CODE, LOCATION_REQUEST_APPROXIMATE_BG_CODE, LOCATION_REQUEST_PRECISE_BG_CODE)

val Context.isLocationPrecise: Boolean
    get() = checkPermission(this, ACCESS_FINE_LOCATION)

// Before API 29 there is no separate background permission, fine location is enough
val Context.isLocationBackground: Boolean
    get() = when {
        // Up to P, fine location is treated as background access.
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> checkPermission(this, ACCESS_FINE_LOCATION)
        else -> checkBackgroundLocationPermission()
    }

/**
 * Check foreground access for fine & coarse location
 */
fun Context.isAnyLocationGranted() = location() != 0

/**
 * Here are possible values:
 * 2: background location granted (Always)
 * 1: coarse or fine location granted (foreground only)
 * 0: location permissions rejected
 */
fun Context.location(): Int = when {
    // Background is tested first, so any background grant gives 2. Up to API 28, fine location
    // alone also gives 2, so 1 there means coarse only.
    isLocationBackground -> 2
    checkPermission(this, ACCESS_FINE_LOCATION) || checkPermission(this, ACCESS_COARSE_LOCATION) -> 1
    else -> 0
}

/**
 * Check location provider enabled
 */
fun Context.isLocationProviderEnabled(): Boolean {
    (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let {
        with(it) {
            // Either the GPS or the network provider is enough; if LOCATION_SERVICE is not a
            // LocationManager, the function falls through to false.
            if (isProviderEnabled(GPS_PROVIDER)
                || isProviderEnabled(NETWORK_PROVIDER)) {
                return true
            }
        }
    }

    return false
}

/**
 * Check location settings
 */
fun Context.isLocationSettingsEnabled(): Boolean {
    // Falls back to false when the system service is not a LocationManager; otherwise the compat
    // call reports the device-wide location switch.
    val isLocationSettingsEnabled = (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
        ?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false
    Log.d(TAG, "isLocationSettingsEnabled $isLocationSettingsEnabled")
    return isLocationSettingsEnabled
}
