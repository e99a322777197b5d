/*
 * Chooses an inbox handler by checking the action's command with ApiDefinitions.matches against
 * GETMESSAGES, READMESSAGE and DELETEMESSAGE, in that order, so only the first match runs.
 */
package app.messaging

import app.api.ApiDefinitions
import app.data.JsonData
import app.inbox.InboxManager
import com.quaridor.ccmd.ui.ActionHandler

class MessageRouter {
    companion object {
        // Routes inbox commands to the inbox handlers; any other command returns the action's data unchanged.
        fun dispatch(action: ActionHandler): JsonData =
            when {
                ApiDefinitions.matches(action.command, "GETMESSAGES") -> {
                    InboxManager.refreshInbox(action)
                }

                ApiDefinitions.matches(action.command, "READMESSAGE") -> {
                    InboxManager.requestRead(action)
                }

                ApiDefinitions.matches(action.command, "DELETEMESSAGE") -> {
                    InboxManager.requestDelete(action)
                }

                else -> {
                    // Commands that match none of these return the action's combined data, so
                    // dispatch gives back a value even when no inbox handler runs.
                    action.combinedData
                }
            }
    }
}
