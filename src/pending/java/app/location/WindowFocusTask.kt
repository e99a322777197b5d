package app.location

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Refreshes location status before checking for changed settings.
 */
class WindowFocusTask : EventTask {
    override fun onEvent() {
        CommonInit.util.activity?.let { activity ->
            LocationPermissionsData.refreshLocationStatus(activity)
        }
        // Each step skips independently when no activity is set.
        CommonInit.util.activity?.let { activity ->
            LocationPermissionsData.checkLocationSettingsChanged(activity)
        }
        // Re-registers for the next "WindowsFocusEvent".
        EventManager.addEventTask("WindowsFocusEvent", WindowFocusTask())
    }
}
