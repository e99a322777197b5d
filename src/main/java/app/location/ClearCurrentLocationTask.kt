/*
 * Event task that clears the SHOULD_UPDATE_CURRENT_LOCATION system flag by writing false; a
 * TaskException thrown by that write is ignored.
 */
package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventTask

class ClearCurrentLocationTask : EventTask {

    override fun onEvent() {
        try {
            CommonInit.dataManager.updateSystemData(
                "SHOULD_UPDATE_CURRENT_LOCATION",
                false
            )
        } catch (e: TaskException) {
        }
    }
}
