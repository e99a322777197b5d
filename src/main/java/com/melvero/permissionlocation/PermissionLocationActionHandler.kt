package com.melvero.permissionlocation

import android.app.Activity
import com.melvero.common.action.IActionHandler
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString

/**
 * Handler class for processing system-specific Location actions in the app.
 */
class PermissionLocationActionHandler {

    /**
     * Implemented by the companion so the class name itself can be passed wherever an
     * IActionHandler is expected.
     */
    companion object : IActionHandler{

        override fun executeCommand(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> {
            // Missing actionsData becomes an empty map, so cmd is empty and neither branch
            // matches.
            val data = loadData.getMap("actionsData") ?: mutableMapOf()
            val cmd = data.getString("cmd", "")!!

            // The match is a case-insensitive substring test, so surrounding text in cmd still
            // matches.
            return if (cmd.contains("TRIGGERLOCATIONPERMISSIONPROMPT", true)) {
                triggerLocationPermissionPrompt(activity, setActionStatus, resultData, data, loadData)
            } else if (cmd.contains("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT", true)) {
                activity.triggerPreciseLocationPermissionPrompt(setActionStatus, resultData, data, loadData);
            } else {
                // Unrecognised commands return an empty map and never call setActionStatus.
                hashMapOf()
            }
        }

        override fun executeApiAction(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> {
            // No API actions are handled here. The result is always an empty map.
            return hashMapOf()
        }

    }
}
