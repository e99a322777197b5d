/*
 * Routes commands to the notification prompt. The companion object is the IActionHandler, so the
 * bare class name serves as the handler that PermissionNotificationInit returns. API actions are
 * not handled and always yield a new empty map.
 */
package com.melvero.notifications

import android.app.Activity

import com.melvero.common.action.IActionHandler
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString


class NotificationActionHandler {
    class ParseException : RuntimeException()

    companion object : IActionHandler {
        override fun executeApiAction(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> = hashMapOf()

        override fun executeCommand(
            loadData: MutableMap<String, Any>,
            resultData: MutableMap<String, Any>,
            setActionStatus: (status: String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any> {
            val actionsData = loadData.getMap("actionsData") ?: mutableMapOf()
            // A null cmd makes !! throw NullPointerException out to the caller.
            val cmd = actionsData.getString("cmd")!!
            // Case-insensitive substring match, so "triggernotificationpermissionprompt" or a
            // longer command containing it triggers the prompt; anything else returns a new empty
            // map.
            return if (cmd.contains(ACTION_TRIGGER_NOTIFICATION, true)) {
                activity.triggerNotificationPrompt(setActionStatus, resultData, actionsData)
            } else hashMapOf()
        }
    }

}
