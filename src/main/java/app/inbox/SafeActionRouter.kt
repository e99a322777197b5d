/*
 * Forwards an action and nullable context to ActionRouter's dispatcher, which may reroute snap-in
 * commands, and returns its JsonData directly.
 */
package app.inbox

import android.content.Context
import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler

class SafeActionRouter {

    companion object SafeDispatcher {
        /**
         * JvmStatic lets Java callers invoke this on the class without going through the companion
         * instance.
         */
        @JvmStatic
        fun dispatchSafely(
            action: ActionHandler,
            context: Context?
        )
                : JsonData {
            return ActionRouter.dispatchAction(action, context)
        }
    }
}
