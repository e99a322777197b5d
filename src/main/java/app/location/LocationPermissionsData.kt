package app.location

import android.content.Context
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.permission.checkDefaultLocation
import com.melvero.permissionlocation.permission.checkLocationPermissions
import com.melvero.permissionlocation.permission.isAnyLocationGranted
import com.melvero.permissionlocation.permission.isLocationPrecise
import com.melvero.permissionlocation.permission.isLocationSettingsEnabled
import com.melvero.permissionlocation.permission.location

/**
 * Checks whether the currently requested location permission (foreground / background / precise)
 * has been granted.
 *
 * @return True if the requested permission has been granted, false otherwise.
 */
fun Context.isRequestedLocationGranted(): Boolean {
    // No saved action means nothing was requested, so the result is false without asking the
    // system.
    val dataMap: Map<String, Any?> =
        CommonInit.dataManager.getSystemData().getMap("LOCATION_PERMISSION_ACTION") ?: return false

    val target: String? = dataMap.getString("LOCATION_PERMISSION_TARGET", null)
    // Only the exact string "precise" counts. Any other value, including a missing one, is treated
    // as approximate.
    val accuracy: String? = dataMap.getString("accuracy", "approximate")
    val isPrecise: Boolean = accuracy == "precise"

    var granted: Boolean

    if (target != null) {
        // "always" in any letter case means background. Any other target means while-in-use.
        val isBackground = target.equals("always", ignoreCase = true)

        Log.d("LocationPermissionsDataManager", "Requested permission: $target (precise=$isPrecise)")

        granted = checkLocationPermissions(isBackground, isPrecise)
    } else {
        // Reached when an action is saved without a target. It falls back to checking
        // while-in-use.
        Log.i(
            "LocationPermissionsDataManager",
            "No location permission requested. Checking while-in-use (precise=$isPrecise)"
        )

        granted = checkLocationPermissions(false, isPrecise)
    }
    Log.d("LocationPermissionsDataManager", "checkRequestedLocation(): $granted")

    return granted
}

/**
 * Resets the current location related flags.
 */
fun Context.resetCurrentLocationFlag() {
    // Called before every settings or permission prompt in LocationFlow.
    CommonInit.dataManager.put("CurrentLocation", null, "no")
}

/**
 * Indicates whether the background/“always” location permission was requested.
 */
fun Context.isAlwaysPermissionRequested(): Boolean {
    val permissionActionMap = CommonInit.dataManager.getSystemData().getMap("LOCATION_PERMISSION_ACTION")
    // A missing action map counts as not requested, and a missing target defaults to "inUse".
    return permissionActionMap != null &&
        permissionActionMap.getString("LOCATION_PERMISSION_TARGET", "inUse")
            .equals("always", ignoreCase = true)
}

/**
 * Indicates whether the precise location permission was requested.
 */
fun Context.isPrecisePermissionRequested(): Boolean {
    val permissionActionMap = CommonInit.dataManager.getSystemData().getMap("LOCATION_PERMISSION_ACTION")
    return permissionActionMap != null &&
        permissionActionMap.getString("accuracy", "approximate")
            .equals("precise", ignoreCase = true)
}

/**
 * Marks both the foreground and the background location permission as already given.
 */
fun Context.setBackgroundPermissionGiven() {
    // Background implies foreground, so both flags are written.
    setForegroundPermissionGiven()
    CommonInit.dataManager.updateSystemData("locationBackgroundPermissionGivenAlready", "true")
}

/**
 * Marks the foreground location permission as already given.
 */
fun Context.setForegroundPermissionGiven() {
    try {
        CommonInit.dataManager.updateSystemData("locationForegroundPermissionGivenAlready", "true")
    } catch (e: BasePageView) {
    }
}

/**
 * Saves the permission action metadata into SystemData.
 *
 * @param props Input properties containing "target" and "accuracy" keys.
 */
fun Context.saveLocationPermissionAction(props: Map<String, Any?>?) {
    // Null props, a missing key and an empty string all fall back to the defaults. For example,
    // {"target": ""} saves "inUse" and "approximate".
    val target = props?.getString("target").takeIf { !it.isNullOrEmpty() }
        ?: "inUse"

    val accuracy = props?.getString("accuracy").takeIf { !it.isNullOrEmpty() }
        ?: "approximate"

    val permissionAction = hashMapOf<String, Any?>(
        "LOCATION_PERMISSION_TARGET" to target,
        "accuracy" to accuracy
    )

    // Replaces any previously saved action as a whole.
    CommonInit.dataManager.updateSystemData("LOCATION_PERMISSION_ACTION", permissionAction)
}

/**
 * Triggers a refresh of the internal location permission state.
 */
fun Context.updateLocationStatus(status: String? = null) {
    try {
        updateLocationAuthorization(status)
    } catch (e: BasePageView) {
    }
}

/**
 * Updates accuracy-related SystemData fields.
 */
private fun updateLocationAccuracyData(context: Context) {
    try {
        CommonInit.dataManager.updateSystemData(
            "locationAccuracy",
            if (context.isLocationPrecise)
                "precise"
            else "approximate"
        )

        CommonInit.dataManager.updateSystemData(
            "locationPrecisePermissionStatus",
            if (context.isLocationPrecise) "true" else "false"
        )
    } catch (e: BasePageView) {
    }
}

/**
 * Updates permission status fields stored in SystemData.
 */
private fun updateLocationPermissionData(context: Context) {
    try {
        CommonInit.dataManager.updateSystemData(
            "locationPermission",
            when (context.location()) {
                1 -> "foreground"
                2 -> "background"
                else -> "denied"
            }
        )
    } catch (e: BasePageView) {
    }
}

/**
 * Updates the location authorization status when the default location permission is granted.
 */
fun Context.refreshLocationStatus() {
    // Without the default permission, the stored authorization is left unchanged.
    if (checkDefaultLocation()) {
        updateLocationAuthorization()
    }
}

/**
 * Updates whether location services are enabled on the device.
 */
fun Context.updateLocationServicesStatus() {
    val isEnabled = isLocationSettingsEnabled()
    // Stored as a Boolean. checkLocationSettingsChanged reads it back as the previous state.
    CommonInit.dataManager.updateSystemData("locationServices", isEnabled)

    EventManager.executeEvent(
        if (isEnabled) "locationServicesAllowed" else "locationServicesDenied"
    )
}

/**
 * Updates the location authorization status in SystemData.
 */
fun Context.updateLocationAuthorization(
    status: String? = null,
    callback: ((String) -> Unit)? = null
) {
    // An explicit status overrides the live check. Both keys always receive the same value, and
    // the callback runs after they are written.
    val finalStatus = status ?: isAnyLocationGranted().toStringConst()

    CommonInit.dataManager.updateSystemData("locationPermissionStatus", finalStatus)
    CommonInit.dataManager.updateSystemData("locationAuthorization", finalStatus)

    callback?.invoke(finalStatus)
}

/**
 * Loads location-related permission state into SystemData.
 */
fun Context.refreshLocationPermissionState() {
    // The Boolean is stored here directly, not converted through toStringConst.
    CommonInit.dataManager.updateSystemData(
        "locationAuthorization",
        isAnyLocationGranted()
    )
    updateLocationPermissionData(this)
    updateLocationAccuracyData(this)
}

/**
 * Refreshes the stored permission and accuracy data and rewrites the
 * foreground/background permission given flags.
 */
fun Context.updateBackgroundPermissionStatus() {
    try {
        val permissionData = CommonInit.dataManager.getSystemData().getString("locationPermission", null)
        // Permission and accuracy fields are refreshed only if locationPermission was stored
        // earlier.
        if (permissionData != null) {
            updateLocationPermissionData(this)
            updateLocationAccuracyData(this)
        }
        val dataManager = CommonInit.dataManager
        val foregroundGiven = dataManager.getSystemData().getString(
            "locationForegroundPermissionGivenAlready", "false"
        )!!
        val backgroundGiven = dataManager.getSystemData().getString(
            "locationBackgroundPermissionGivenAlready", "false"
        )!!

        // Writing back the values read with a "false" default makes both flags exist afterwards
        // while keeping any stored value.
        dataManager.updateSystemData("locationForegroundPermissionGivenAlready", foregroundGiven)
        dataManager.updateSystemData("locationBackgroundPermissionGivenAlready", backgroundGiven)
    } catch (e: BasePageView) {
    }
}

/**
 * Detects if location settings were changed from OFF to ON.
 */
fun Context.checkLocationSettingsChanged(): Boolean {
    val currentState =
        isLocationSettingsEnabled()

    // Defaults to false when never stored, so the first call with services on counts as a change.
    val previousState = CommonInit.dataManager.getSystemData().getBoolean("locationServices", false)

    // Only an OFF to ON change sets the flag. It is not cleared here otherwise.
    if (previousState.not() && currentState) {
        CommonInit.dataManager.updateSystemData("SHOULD_UPDATE_CURRENT_LOCATION", true)
    }

    // Must follow the comparison, because it overwrites the stored previous state.
    updateLocationServicesStatus()
    return currentState
}

/**
 * Runs when the app comes back to the foreground, e.g. from the settings screens a prompt opened:
 * stores the current services and permission status and, while a prompt's action is still saved,
 * ends it with the granted or denied event, fetching the location when granted.
 */
fun Context.handleActivityResume() {
    checkLocationSettingsChanged()
    updateLocationAuthorization()
    if (CommonInit.dataManager.getSystemData().getMap("LOCATION_PERMISSION_ACTION") != null) {
        if (isLocationSettingsEnabled() && isRequestedLocationGranted()) {
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
            PermissionLocationInit.locationHelper.getCurrentLocation()
        } else {
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
        }
    }
}
