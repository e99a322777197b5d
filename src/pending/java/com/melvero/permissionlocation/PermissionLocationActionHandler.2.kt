package com.melvero.permissionlocation

import android.app.Activity
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.MapExtension
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.LocationPermissionManager
import com.melvero.permissionlocation.permission.OnLocationPermissionResultHandler
import location.checkLocationSettings
import location.isRequestedLocationGranted
import location.saveLocationPermissionAction

/**
 * Asks for precise location when some location is already granted. With no location granted at
 * all, it falls through to the general prompt and requests precise accuracy.
 */
fun Activity.triggerPreciseLocationPermissionPrompt(
    setActionStatus: (String) -> Unit,
    resultData: MutableMap<String, Any?>,
    aMap: MutableMap<String, Any?>?,
    loadData: MutableMap<String, Any?>
): MutableMap<String, Any?> {
    if (LocationPermissionManager.isAnyLocationGranted(this)) {
        if (!LocationPermissionManager.isLocationPrecise(this)) {
            setActionStatus.invoke("waiting")
            LocationPermissionManager.requestLocationPermissions(this,false,true)
            // The status stays "waiting" until one of these events fires. Each task then reports
            // the final status.
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERAvailable",LocationAvailableTask(setActionStatus))
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERDenied",LocationDeniedTask(setActionStatus))

        }else{
            Log.w(TAG,"Precise location allowed already")
            setActionStatus.invoke("success")
            resultData["status"] = "success"
        }
        // The returned map says success even while the prompt is pending. The real outcome only
        // arrives through setActionStatus.
        resultData["status"] = "success"
    }else{
        Log.w(TAG,"Location is not allowed at all!")
        // A non-null aMap is written into directly, so the caller's map also gains
        // accuracy=precise.
        val map = aMap ?: mutableMapOf()
        map["accuracy"] = "precise"
        return triggerLocationPermissionPrompt(this,setActionStatus,resultData,map,loadData)
    }
        return resultData
}

private const val TAG = "TriggerPreciseLocationPermissionPromptAction"
/**
 * Records that the prompt was shown, stores the action, and then chooses a path by comparing the
 * current permission state with the requested type.
 */
internal fun triggerLocationPermissionPrompt(
    context: Activity,
    setActionStatus: (String) -> Unit,
    actionData: MutableMap<String, Any?>,
    locationActionData: MutableMap<String, Any?>?,
    loadData: MutableMap<String, Any?>
): MutableMap<String, Any?> {
    val dataManager = CommonInit.dataManager
    val sessionData = dataManager["Internal_SessionData"].toMutableMap()
    val locationPrompt = HashMap<String,Any>()
    locationPrompt["value"] = true
    sessionData["isLocationPromptShown"] = locationPrompt
    dataManager.put("Internal_SessionData", sessionData, "no")
    setActionStatus("waiting")
    saveLocationPermissionAction(context, locationActionData)
    // Clear any earlier message first, so a null locationActionData leaves no stale message
    // behind.
    OnLocationPermissionResultHandler.setLocationDisabledMessage(null)
    val locationAllowed = LocationPermissionManager.isLocationSettingsEnabled(context) && isRequestedLocationGranted(context)
    dataManager.updateSystemData("locationPermissionStatus", locationAllowed.toStringConst())
    // With null locationActionData the status stays "waiting" from above.
    locationActionData?.let {
        OnLocationPermissionResultHandler.setLocationDisabledMessage(MapExtension.getString(it,"message",null))
        // The type defaults to "Allow" and is compared case-insensitively. So "allow" and "ALLOW"
        // take the same path.
        val type = MapExtension.getString(it,"type","Allow")
        if (!locationAllowed && "Allow".equals(type, true)) {
            checkLocationSettings(setActionStatus,loadData)
        } else if (locationAllowed && !"Allow".equals(type, true)) {
            CommonInit.util.openAppSettings()
        } else {
            setActionStatus("success")
        }
    }
    // Always success, whichever branch ran.
    actionData["status"] = "success"
    return actionData
}
