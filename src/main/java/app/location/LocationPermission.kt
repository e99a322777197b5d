/*
 * Asks the current activity to check and request location access using configured messages. It
 * then registers tasks for both the available and denied triggers, each given the same success
 * callback. The input data is returned unchanged.
 */
package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString

object LocationPermission {

    @JvmStatic
    fun checkLocationSettings(
        setActionStatus: (String) -> Unit,
        resultData: Map<String, Any>,
    ): Map<String, Any> {
        val locationsAllowed = CommonInit.dataManager.get("SettingsData").getString("locationsAccessAlreadyGrantedMessage")
        // Only the denied message has a fallback, so the allowed message may stay null.
        val locationsDenied = CommonInit.dataManager.get("SettingsData").getString("locationSettingsTurnedOffMessage") ?: "Please turn on your locations"

        // With no activity nothing is requested, but both tasks below are still registered.
        CommonInit.util.getActivity()?.let { activity ->
            activity.checkAndRequestLocation(
                locationsDenied,
                locationsAllowed,
            )
        }

        val action = { setActionStatus("success") }
        EventManager.addEventTask("LOCATION_PERMISSION_TRIGGER" + "Available", ClearLocationActionTask(action))
        EventManager.addEventTask("LOCATION_PERMISSION_TRIGGER" + "Denied", ResetLocationActionTask(action))
        return resultData
    }
}
