package com.melvero.notifications

import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Runs under NOTIFICATION_PERMISSION_TRIGGERDENIED; clears the AVAILABLE event, then reports
 * through the callback.
 */
class NotificationPermissionDeniedTask(private val setActionStatus: () -> Unit) : EventTask {
    class Exception : RuntimeException()
    override fun onEvent() {
        EventManager.clearEvent("NOTIFICATION_PERMISSION_TRIGGERAVAILABLE")
        setActionStatus()
    }

}
