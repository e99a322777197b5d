package app.rewards

import app.data.JsonData
import com.quaridor.ccmd.ui.ActionHandler

/**
 * A DataNode whose subclass runs one ZipLine action for an ActionHandler.
 */
abstract class ActionNode : DataNode() {
    abstract fun activateStorePump(action: ActionHandler): JsonData
}
