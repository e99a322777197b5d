/*
 * Event task for LocationWait: it runs the stored action, then clears
 * SHOULD_UPDATE_CURRENT_LOCATION so shouldUpdateCurrentLocation returns false afterwards.
 */
package location

import android.util.Log
import app.data.DataStore
import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventTask

class LocationWaitTask(private val actionData: JsonData) : EventTask {
    override fun onEvent() {
        Log.d("CoreLocationManager", "LocationWaitTask $actionData")
        ActionHandler(null, actionData, null, null).execute(null)
        DataStore.getInstance().putSystemBool("SHOULD_UPDATE_CURRENT_LOCATION", false)
    }
}
