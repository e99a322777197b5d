package app.messaging

import app.data.ApiData
import com.quaridor.ccmd.ui.ActionHandler

class MessageActionFacade {
    companion object {
        /**
         * Lets Java callers invoke execute without going through Companion.
         */
        @JvmStatic
        fun execute(action: ActionHandler): ApiData? =
            MessageRouter.dispatch(action)
    }
}
