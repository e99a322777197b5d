/*
 * Routes Android location permission results by request code and reacts to grants and denials.
 * onLocationPermissionResult passes the app's granted and denied reactions, with
 * LocationRefreshAction as the completion step, to onLocationPermissionResultImpl, which looks up
 * each permission's result and picks a branch. A granted foreground request that has a background
 * follow-up issues a new request instead of completing. Every other path, including ignored codes,
 * calls onComplete exactly once. Refused coarse or fine location may show a dialog at most once
 * per process, which leads to the app's settings page.
 */
@file:JvmName("OnLocationPermissionResultHandler")

package com.melvero.permissionlocation.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.backgroundLocationPermissionToString
import com.melvero.permissionlocation.backgroundPermissionGranted

import app.location.refreshLocationPermissionState
import app.location.setBackgroundPermissionGiven
import app.location.setForegroundPermissionGiven
import app.location.updateLocationStatus

private const val TAG = "onLocationPermissionResult"
private const val LOC_DISABLE_MSG = "locationsAccessDisabledMessage"

// Falls back to the message from the settings data when none was set.
var locationDisabledMessage: String? = null
    get() = field ?: locationsAccessDisabledMessage
var locationPermissionPromptShown: Boolean = false
/**
 * Private, and set to true only in showLocationDeniedPopup, so the denied popup appears at most
 * once per process.
 */
private var wasTriggeredInSession: Boolean = false

/**
 * Read from the settings data on first use and then cached for the process lifetime, so later
 * settings changes are not seen; a missing entry gives an empty string.
 */
private val locationsAccessDisabledMessage by lazy locationAccessDisabled@{
    val dataManager = CommonInit.dataManager
    val settings = dataManager.get("SettingsData")
    settings.getString(LOC_DISABLE_MSG) ?: ""
}

/**
 * Fills in the app's reactions to a permission result and hands them to
 * onLocationPermissionResultImpl.
 */
fun Activity.onLocationPermissionResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
) {
    onLocationPermissionResultImpl(
        requestCode,
        permissions,
        grantResults,
        onGranted = {
            Log.d(TAG, "Granted " + permissions.joinToString(","))
            val grantedPerm = permissions.first()
            val locationHelper = PermissionLocationInit.locationHelper
            locationHelper.requestOneTimeLocationUpdate()
            updateLocationStatus("true")
            refreshLocationPermissionState()
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
            when (grantedPerm) {
                // Dispatches on the first requested permission; in the foreground branches the
                // result map held a granted entry, so the array is not empty there.
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    setForegroundPermissionGiven()
                }

                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    setForegroundPermissionGiven()
                    EventManager.executeEvent("PRECISE_LOCATION_PERMISSION_TRIGGERAvailable")
                }

                // A when branch may use a runtime value; the background permission name is
                // computed and compared by equality.
                backgroundLocationPermissionToString() -> {
                    setBackgroundPermissionGiven()
                }

                else -> {
                    Log.w(TAG, "Unknown permission `$grantedPerm`!")
                }
            }
            EventManager.executeEvent("LocationUpdateEvent")
        },
        onDenied = {
            Log.d(TAG, "Denied " + permissions.joinToString(","))
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
            if (permissions.isNotEmpty()) {
                // Denials are dispatched on the last requested permission, so a combined request
                // is judged by whichever name came last.
                val permToCheck = permissions.last()
                val backgroundLocationPermission = backgroundLocationPermissionToString()
                when(permToCheck) {
                    // A refused background request is recorded as a foreground grant, with a
                    // one-time update, status "true" and the location update event.
                    backgroundLocationPermission -> {
                        val locationHelper = PermissionLocationInit.locationHelper
                        locationHelper.requestOneTimeLocationUpdate()
                        Log.d(TAG, "Denying background permission, will be triggered next time.")
                        updateLocationStatus("true")
                        setForegroundPermissionGiven()
                        EventManager.executeEvent("LocationUpdateEvent")
                    }
                    Manifest.permission.ACCESS_FINE_LOCATION -> {
                        Log.d(TAG, "Denied approximate location!")
                        // When isJustLocationApproximate returns true, a refused fine request is
                        // handled like a foreground grant; otherwise it goes to the denied popup
                        // with status "false".
                        if (isJustLocationApproximate()) {
                            val locationHelper = PermissionLocationInit.locationHelper
                            locationHelper.requestOneTimeLocationUpdate()
                            Log.d(TAG, "Just approximate location is allowed.")
                            EventManager.executeEvent("LocationUpdateEvent")
                            setForegroundPermissionGiven()
                            updateLocationStatus("true")
                        } else {
                            showLocationDeniedPopup(permToCheck)
                            updateLocationStatus("false")
                        }
                        EventManager.executeEvent("PRECISE_LOCATION_PERMISSION_TRIGGERDenied")
                    }
                    Manifest.permission.ACCESS_COARSE_LOCATION -> {
                        Log.d(TAG, "Denied approximate location!")
                        showLocationDeniedPopup(permToCheck)
                        updateLocationStatus("false")
                    }
                    else -> {
                        Log.w(TAG, "Invalid location permission `$permToCheck`")
                    }
                }
                refreshLocationPermissionState()
            }
        },
        onComplete = LocationRefreshAction
    )
}

@JvmOverloads
fun Activity.onLocationPermissionResultImpl(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
    onGranted: (() -> Unit)? = null,
    onDenied: (() -> Unit)? = null,
    onComplete: (() -> Unit)? = null
) {
    // Pairs names with codes by index; zip stops at the shorter array and a repeated name keeps
    // its last code. Example: [FINE, COARSE] with [0, -1] gives {FINE=0, COARSE=-1}, so FINE reads
    // as granted. A cancelled request has empty arrays and gives an empty map.
    val permWithResult = permissions.zip(grantResults.toList()).toMap()
    when (requestCode) {
        // Foreground request that continues with the background request once granted
        LOCATION_REQUEST_PRECISE_BG_CODE,
        LOCATION_REQUEST_APPROXIMATE_BG_CODE -> {
            val permToCheck = if(requestCode == LOCATION_REQUEST_PRECISE_BG_CODE) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            // A missing key yields null and counts as a denial, as does any code other than
            // PERMISSION_GRANTED.
            val boolResult = permWithResult[permToCheck]
            if (boolResult != null && boolResult == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permToCheck) granted, asking for background.")
                // On this grant onGranted is not called; requestLocationPermissions(true) runs and
                // the method returns without onComplete.
                requestLocationPermissions(
                    true
                )
            } else {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permToCheck) NOT granted, asking for background.")
                onDenied?.invoke()
                onComplete?.invoke()
            }
            // Returning skips the final onComplete, so the denied path, which already called it,
            // completes once.
            return
        }


        // Foreground-only request
        LOCATION_REQUEST_PRECISE_CODE,
        LOCATION_REQUEST_APPROXIMATE_CODE -> {
            val permToCheck = if(requestCode == LOCATION_REQUEST_PRECISE_CODE) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            val boolResult = permWithResult[permToCheck]
            if (boolResult != null && boolResult == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "FG ($permToCheck) granted.")
                onGranted?.invoke()
            } else {
                Log.d(TAG, "FG ($permToCheck) NOT granted!")
                onDenied?.invoke()
            }
        }


        // Background request
        LOCATION_REQUEST_BG_CODE -> {
            // The whole map goes to backgroundPermissionGranted, which decides the result for this
            // code.
            if(backgroundPermissionGranted(permWithResult)) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location granted.")
                onGranted?.invoke()
            } else {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location NOT granted.")
                onDenied?.invoke()
            }
        }

        else -> {
            Log.d(TAG, "Request code `$requestCode` ignored.")
        }
    }
    // Reached by the foreground-only, background and ignored-code paths, so onComplete runs even
    // when no handler fired.
    onComplete?.invoke()
}

private fun Activity.showLocationDeniedPopup(
    permToCheck: String
) {
    // On API level 30 the rationale check is skipped and treated as true; on other levels it
    // defers to ActivityCompat.
    val shouldShowRationale = Build.VERSION.SDK_INT == 30 ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, permToCheck)
    // All three must hold: location settings enabled, rationale allowed and no popup yet in this
    // process.
    val shouldShow =
        isLocationSettingsEnabled()
                && shouldShowRationale
                && !wasTriggeredInSession
    if (shouldShow) {
        wasTriggeredInSession = true
        val posBtnText = "OK"
        val negBtnText = "Cancel"
        val message = locationDisabledMessage ?: locationsAccessDisabledMessage
        DialogUtil.showDialogOKCancel(
            this,
            posBtnText,
            negBtnText,
            message
        ) { _, _ ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // ACTION_APPLICATION_DETAILS_SETTINGS takes a package: URI, so this opens this app's
            // own details page.
            val uri: Uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }
}
