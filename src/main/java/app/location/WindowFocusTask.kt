/*
 * On each focus event, refreshes and rechecks location settings on the current activity, then
 * registers a new instance for the next "WindowsFocusEvent".
 */
package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class WindowFocusTask : EventTask {
    override fun onEvent() {
        CommonInit.util.getActivity()?.let { activity ->
            activity.refreshLocationStatus()
        }
        CommonInit.util.getActivity()?.let { activity ->
            activity.checkLocationSettingsChanged()
        }
        EventManager.addEventTask("WindowsFocusEvent", WindowFocusTask())
    }
}
