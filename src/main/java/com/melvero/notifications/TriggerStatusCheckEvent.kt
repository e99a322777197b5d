package com.melvero.notifications

import com.melvero.common.CommonInit
import com.melvero.common.event.EventTask

/**
 * [EventTask] that re-checks the notification permission status.
 */
class TriggerStatusCheckEvent : EventTask {
    /**
     * The event implementation.
     */
    override fun onEvent() {
        // Does nothing when no application context is available, leaving the stored status
        // unchanged.
        CommonInit.util.getApplicationContext()?.also { it.triggerNotificationPermissionChange() }
    }
}
