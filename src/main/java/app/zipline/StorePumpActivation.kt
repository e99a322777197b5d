/*
 * Sends the ZipLineActivateStorePump request through a ZipLineDataLoader and returns the same
 * combined data it filled.
 */
package app.zipline

import app.data.JsonData
import app.error.ZipLineDataLoader
import app.rewards.ActionNode
import com.quaridor.ccmd.ui.ActionHandler

class StorePumpActivation: ActionNode() {

    override fun activateStorePump(action: ActionHandler): JsonData {
        loadData(action.activity, "ZipLineActivateStorePump", action.combinedData, ZipLineDataLoader())

        return action.combinedData
    }
}
