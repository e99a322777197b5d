package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Removes the available event and the saved action first, so setActionStatus runs against the
 * cleared state.
 */
internal class ResetLocationActionTask(private val setActionStatus: () -> Unit): EventTask {

    override fun onEvent() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERAvailable")
        CommonInit.dataManager.removeSystemData("LOCATION_PERMISSION_ACTION")
        setActionStatus()
    }
}
