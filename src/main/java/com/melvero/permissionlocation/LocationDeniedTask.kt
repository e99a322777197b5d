/*
 * Event task for a denied location permission: clears the pending "Available" event and the stored
 * permission action, then reports "success" through the supplied callback.
 */
package com.melvero.permissionlocation

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

internal class LocationDeniedTask(private val setActionStatus : (String) -> Unit) : EventTask {
    override fun onEvent() {
                EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERAvailable")
                val dataManager = CommonInit.dataManager
                dataManager.removeSystemData("LOCATION_PERMISSION_ACTION")
                setActionStatus.invoke("success")
    }

}
