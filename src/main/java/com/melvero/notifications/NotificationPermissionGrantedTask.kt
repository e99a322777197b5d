package com.melvero.notifications

import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Runs under NOTIFICATION_PERMISSION_TRIGGERAVAILABLE; clears the DENIED event, then reports the
 * status through the callback.
 */
class NotificationPermissionGrantedTask(private val setActionStatus: () -> Unit) : EventTask{
    class NullPointerException : RuntimeException()
    override fun onEvent(){
        EventManager.clearEvent("NOTIFICATION_PERMISSION_TRIGGERDENIED")
        setActionStatus()
    }

}
