package app.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.permission.checkDefaultLocation
import com.melvero.permissionlocation.permission.isLocationProviderEnabled
import com.melvero.permissionlocation.permission.isLocationSettingsEnabled
import com.melvero.permissionlocation.permission.requestLocationPermissions

/**
 * Shared by every caller. It is set once a settings dialog is shown and cleared when that
 * dialog is answered or cancelled, so requests made while the dialog is up show nothing.
 */
private var dialogShowing = false

/**
 * Public entry point - checks location services, requests permissions if needed,
 * or fetches current location.
 */
fun Activity.checkAndRequestLocation(
    locationSettingsTurnedOffMessage: String,
    getLocationMessage: String?
) {
    // Order matters: device location services are checked before permission, because asking for
    // permission is pointless while services are off. Each prompting branch clears the
    // CurrentLocation flag first.
    if (!isLocationSettingsEnabled()) {
        resetCurrentLocationFlag()
        showLocationSettingsDialog(this, locationSettingsTurnedOffMessage)
    } else if (!isRequestedLocationGranted()) {
        resetCurrentLocationFlag()
        // Follows the target and accuracy saved by saveLocationPermissionAction. With nothing
        // saved, both flags are false.
        requestLocationPermissions(
            isAlwaysPermissionRequested(),
            isPrecisePermissionRequested()
        )
    } else {
        // Location is fetched only when services are on and the requested permission is granted.
        showLocationMessage(this, getLocationMessage)
        PermissionLocationInit.locationHelper.getCurrentLocation()
    }
}
fun Fragment.checkAndRequestLocationFromFragment(
    locationSettingsOffMessage: String?,
    getLocationMessage: String?
) {
    // A detached fragment does nothing at all, not even clearing the flag.
    val context = this.context ?: return

    if (!context.isLocationSettingsEnabled()) {
        context.resetCurrentLocationFlag()
        activity?.let {
            showLocationSettingsDialog(
                it,
                locationSettingsOffMessage ?: "Please turn on your locations"
            )
        }
    } else if (activity?.let {
            // A null activity counts as not granted, so the flag is reset but no request is made.
            it.checkDefaultLocation()
        } != true) {
        context.resetCurrentLocationFlag()
        activity?.let {
            // This path always asks for while-in-use, approximate permission, whatever action was
            // saved.
            it.requestLocationPermissions(false, false)
        }
    } else {
        activity?.let { showLocationMessage(it, getLocationMessage) }
        PermissionLocationInit.locationHelper.getCurrentLocation()
    }
}

/**
 * Determines if the location-required dialog should be shown.
 */
fun shouldShowLocationRationale(activity: Activity?): Boolean {
    return try {
        // The stored flag is set once a rationale is due and then stays set.
        val dataMap = CommonInit.dataManager.get("LOCATION_REQUIRED_FLOW_DIALOG").toMutableMap()
        val alreadyShown = dataMap.getBoolean("LOCATION_REQUIRED_FLOW_DIALOG_SHOWN", false)
        dataMap["LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"] = alreadyShown ||
                activity?.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) == true
        CommonInit.dataManager.put("LOCATION_REQUIRED_FLOW_DIALOG", dataMap)

        // True only when the system would show a rationale for coarse location and the stored flag
        // was false before this call. A null activity gives false.
        activity?.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) == true &&
                !alreadyShown
    } catch (e: LocationException) {
        false
    }
}

/**
 * Shows a simple informational dialog.
 */
private fun showLocationMessage(activity: Activity, message: String?) {
    try {
        // A null or empty message shows no dialog.
        if (message.isNullOrEmpty().not()) {
            message?.let {
                DialogUtil.showDialogOKCancel(activity, "OK", null, message, null)
            }
        }
    } catch (e: LocationException) {
    }
}

/**
 * Shows a dialog asking the user to enable device location settings.
 */
private fun showLocationSettingsDialog(activity: Activity, message: String?) {
    // Keeps a second settings dialog from stacking over one already shown.
    if (dialogShowing) return
    AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton("OK") { dialog, _ -> onLocationSettingsConfirmed(dialog) }
        .setNegativeButton("Cancel") { dialog, _ -> onLocationSettingsDeclined(dialog) }
        .setOnCancelListener { dialogShowing = false }
        .create()
        .show()

    dialogShowing = true
}

/**
 * Opens the system location settings when user confirms dialog.
 */
private fun onLocationSettingsConfirmed(dialog: DialogInterface) {
    // Cleared first so that a later request can show the dialog again.
    dialogShowing = false
    CommonInit.util.openDeviceLocationSettings()
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    // When "LocationWait" runs, this task sets SHOULD_UPDATE_CURRENT_LOCATION to false.
    EventManager.addEventTask(
        "LocationWait",
        ClearCurrentLocationTask()
    )
    dialog.dismiss()
}

/**
 * Called when user declines location settings popup.
 */
private fun onLocationSettingsDeclined(dialog: DialogInterface) {
    dialogShowing = false
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    // Location is still requested after the user declines.
    PermissionLocationInit.locationHelper.getCurrentLocation()
}

/**
 * Shows the location settings dialog once when the location provider is disabled, then fetches
 * the current location.
 */
fun promptLocationSettingsIfNeeded() {
    // Without an application context, the dialog is skipped, but location is still fetched below.
    val context = CommonInit.util.getApplicationContext()
    if (context != null) {
        if (!context.isLocationProviderEnabled()) {
            if (!PermissionLocationInit.mEnableLocationPromtShown) {
                PermissionLocationInit.mEnableLocationPromtShown = true
                CommonInit.util.getActivity()?.let {
                    showLocationSettingsDialog(
                        it,
                        CommonInit.dataManager.get("SettingsData").getString(
                            "locationSettingsTurnedOffMessage",
                            "Please turn on your locations"
                        )!!
                    )
                }
            }
        }
    }

    // Runs on every path, whether or not a dialog was shown.
    PermissionLocationInit.locationHelper.getCurrentLocation()
}
