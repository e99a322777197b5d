package com.melvero.permissionlocation

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Clears the pending permission action and the denied event, then reports success once location
 * becomes available.
 */
internal class LocationAvailableTask(private val setActionStatus : (String) -> Unit) : EventTask {
    override fun onEvent() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERDenied")
        val dataManager = CommonInit.dataManager
        dataManager.removeSystemData("LOCATION_PERMISSION_ACTION")
        setActionStatus.invoke("success")
    }
}
