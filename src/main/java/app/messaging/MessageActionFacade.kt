/*
 * Gives Java callers a static entry point that passes an action on to MessageRouter.dispatch.
 */
package app.messaging

import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler

class MessageActionFacade {
    companion object {
        @JvmStatic
        fun execute(action: ActionHandler): JsonData? =
            MessageRouter.dispatch(action)
    }
}
