package app.location

import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class LocationUpdateTask : EventTask {
    override fun onEvent() {
        promptLocationSettingsIfNeeded()
        // Registers a fresh instance for the next "LocationUpdateEvent", which the permission
        // results fire.
        EventManager.addEventTask("LocationUpdateEvent", LocationUpdateTask())
    }
}
