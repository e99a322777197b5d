/*
 * Executes the stored action data through a new ActionHandler, bound to the given activity, each
 * time onEvent is called.
 */
package app.data

import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.event.EventTask

class ActionEventTask(private val actionData: JsonData, private val activity: CcmdActivity?) : EventTask {

    override fun onEvent() {
        val actionHandler = ActionHandler(null, actionData, activity, null)
        actionHandler.execute(null)
    }

}
