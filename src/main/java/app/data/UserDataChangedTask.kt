/*
 * An event task that, when fired, passes its change flag, which may be null, and its launch data
 * to ContentManager's broadcastFetchFinished.
 */
package app.data

import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.event.EventTask

class UserDataChangedTask(private val dataChangeFlag: Boolean?, private val launchData: JsonData, private val ccmdActivity: CcmdActivity?) : EventTask {
    override fun onEvent() {
        ContentManager.getInstance().broadcastFetchFinished(dataChangeFlag, launchData)
    }
}
