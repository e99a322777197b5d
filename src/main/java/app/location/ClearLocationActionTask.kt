/*
 * Event task that ends a location permission prompt after denial by clearing the prompt's denied
 * event and its saved action.
 */
package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

internal class ClearLocationActionTask(private val setActionStatus: () -> Unit): EventTask {
    override fun onEvent() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERDenied")
        CommonInit.dataManager.removeSystemData("LOCATION_PERMISSION_ACTION")
        // This runs last, so the callback sees the saved action already removed.
        setActionStatus()
    }
}
