package app.inbox

import android.content.Context
import app.api.ApiDefinitions
import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler

class ActionRouter {

    companion object Dispatcher {
        /**
         * The snap-in result replaces the action's load data only when the command is supported
         * for SNAPINSUPPORT. A null context is passed through unchanged.
         */
        fun dispatchAction(action: ActionHandler, context: Context?): JsonData {
            var actionPack = action.combinedData
            var command = action.command
            // Snap-in commands are handled by the snap-in dispatcher instead of the plain load data
            if (ApiDefinitions.loader.isSupported(
                    command,
                    "SNAPINSUPPORT"
                )
            ) {
                actionPack = SfmcManager.handleCaseAction(action, context)
            }
            return actionPack
        }
    }
}
