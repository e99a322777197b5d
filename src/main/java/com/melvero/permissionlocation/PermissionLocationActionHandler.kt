/*
 * Routes location-permission commands to prompt flows, reporting progress through setActionStatus
 * and returning a result map. The precise prompt requests precise access when some location access
 * is granted but not precise. Otherwise it falls through to the general prompt with accuracy set
 * to "precise". The general prompt marks the prompt as shown in session data, saves the action
 * data and records the current status. It then checks location settings, opens app settings, or
 * succeeds at once, depending on the type field.
 */
package com.melvero.permissionlocation

import android.app.Activity
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.isAnyLocationGranted
import com.melvero.permissionlocation.permission.isLocationPrecise
import com.melvero.permissionlocation.permission.isLocationSettingsEnabled
import com.melvero.permissionlocation.permission.locationDisabledMessage
import com.melvero.permissionlocation.permission.requestLocationPermissions
import app.location.LocationPermission
import app.location.isRequestedLocationGranted
import app.location.saveLocationPermissionAction

/**
 * Handler class for processing system-specific Location actions in the app.
 */
class PermissionLocationActionHandler {

    companion object : IActionHandler{

        override fun executeCommand(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> {
            // A missing actionsData entry gives an empty map, so cmd becomes "" and neither branch
            // matches.
            val data = loadData.getMap("actionsData") ?: mutableMapOf()
            val cmd = data.getString("cmd", "")!!

            // Matching is a case-insensitive substring test, so any cmd containing the keyword is
            // accepted.
            return if (cmd.contains("TRIGGERLOCATIONPERMISSIONPROMPT", true)) {
                triggerLocationPermissionPrompt(activity, setActionStatus, resultData, data, loadData)
            } else if (cmd.contains("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT", true)) {
                activity.triggerPreciseLocationPermissionPrompt(setActionStatus, resultData, data, loadData);
            } else {
                hashMapOf()
            }
        }

        override fun executeApiAction(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> {
            // API actions are not handled here; the result is always an empty map.
            return hashMapOf()
        }

    }
}

fun Activity.triggerPreciseLocationPermissionPrompt(
    setActionStatus: (String) -> Unit,
    resultData: MutableMap<String, Any>,
    aMap: MutableMap<String, Any?>?,
    loadData: MutableMap<String, Any>
): MutableMap<String, Any> {
    if (isAnyLocationGranted()) {
        if (!isLocationPrecise) {
            // The action stays "waiting" until one of the two event tasks registered below
            // completes it.
            setActionStatus.invoke("waiting")
            requestLocationPermissions(false,true)
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERAvailable",LocationAvailableTask(setActionStatus))
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERDenied",LocationDeniedTask(setActionStatus))

        }else{
            Log.w(TAG_PRECISE,"Precise location allowed already")
            setActionStatus.invoke("success")
            resultData["status"] = "success"
        }
        // This is set in both granted branches, including while the request is still waiting.
        resultData["status"] = "success"
    }else{
        Log.w(TAG_PRECISE,"Location is not allowed at all!")
        // When a map is passed in, the caller's map itself gets the accuracy entry.
        val map = aMap ?: mutableMapOf()
        map["accuracy"] = "precise"
        // The general prompt returns resultData, so both paths hand back the same map.
        return triggerLocationPermissionPrompt(this,setActionStatus,resultData,map,loadData)
    }
        return resultData
}

private const val TAG_PRECISE = "TriggerPreciseLocationPermissionPromptAction"
internal fun triggerLocationPermissionPrompt(
    context: Activity,
    setActionStatus: (String) -> Unit,
    actionData: MutableMap<String, Any>,
    locationActionData: MutableMap<String, Any?>?,
    loadData: MutableMap<String, Any>
): MutableMap<String, Any> {
    val dataManager = CommonInit.dataManager
    // The session data is copied, the prompt flag is set as {"value": true}, and the copy is
    // written back.
    val sessionData = dataManager["Internal_SessionData"].toMutableMap()
    val locationPrompt = HashMap<String,Any>()
    locationPrompt["value"] = true
    sessionData["isLocationPromptShown"] = locationPrompt
    dataManager.put("Internal_SessionData", sessionData, "no")
    setActionStatus("waiting")
    context.saveLocationPermissionAction(locationActionData)
    // Cleared first so that action data without a message leaves no stale text behind.
    locationDisabledMessage = null
    // Allowed only when location settings are enabled and the requested permission is granted.
    val locationAllowed = context.isLocationSettingsEnabled() && context.isRequestedLocationGranted()
    dataManager.updateSystemData("locationPermissionStatus", locationAllowed.toStringConst())
    // With null action data, no further status call is made here, so the status stays "waiting".
    locationActionData?.let {
        locationDisabledMessage = it.getString("message",null)
        // The type defaults to "Allow" and is compared case-insensitively. For example, with
        // location not allowed and type "Allow", the settings check runs. With location allowed
        // and type "Settings", app settings open. With location allowed and type "Allow", the
        // action succeeds at once.
        val type = it.getString("type","Allow")
        if (!locationAllowed && "Allow".equals(type, true)) {
            LocationPermission.checkLocationSettings(setActionStatus,loadData)
        } else if (locationAllowed && !"Allow".equals(type, true)) {
            // Finished by the event handleActivityResume fires on the way back from settings.
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERAvailable",LocationAvailableTask(setActionStatus))
            EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERDenied",LocationDeniedTask(setActionStatus))
            CommonInit.util.openAppSettings()
        } else {
            setActionStatus("success")
        }
    }
    // The returned status reports that the flow was dispatched, not its outcome.
    actionData["status"] = "success"
    return actionData
}
