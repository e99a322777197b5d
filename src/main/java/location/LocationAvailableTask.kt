/*
 * Event task queued for location and permission events; when it fires, it runs the stored action
 * through a bare ActionHandler.
 */
package location

import android.util.Log
import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventTask

class LocationAvailableTask(private val actionData: JsonData) : EventTask {
    override fun onEvent() {
        Log.d("CoreLocationManager", "LocationAvailableTask $actionData")
        ActionHandler(null, actionData, null, null).execute(null)
    }
}
