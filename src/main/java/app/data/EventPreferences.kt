/*
 * Holds back actions until the verification flags on their preference, taken from the stored
 * "UserData", are dealt with. checkEligibility refuses an action once when its preference has any
 * true flag and remembers the action's id. The next check of that id then passes once and the id
 * is forgotten. scheduleVerification registers one task that reruns the action on
 * "EligibilityVerified" and another that clears that event on "BackEvent".
 */
package app.data

import com.quaridor.ccmd.ui.ActionHandler as UiActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class EventPreferences {
    class VerificationTask(private val action: UiActionHandler) : EventTask {
        override fun onEvent() {
            action.execute(null)
        }
    }

    class ClearEligibilityTask : EventTask {
        override fun onEvent() {
            EventManager.clearEvent("EligibilityVerified")
        }
    }

    companion object ActionHandler {
        /**
         * Holds the ids that were refused once and pass on their next check. It lives in the
         * companion, so every caller shares it.
         */
        val eligibleIds: HashSet<Int> = hashSetOf()

        fun checkEligibility(actionId: Int, preferenceId: String): Boolean {
            // check if the action is already marked as eligible for access
            if(eligibleIds.contains(actionId)) {
                eligibleIds.remove(actionId)
                return true
            }
            val userData = DataStore.getInstance().getData("UserData")
            userData.getDataList("preferences").forEach {
                it as JsonData
                // any set verification flag means the action has to be verified first
                if(it.getStringOrEmpty("id") == preferenceId) {
                    if(!it.hasKey("verification"))
                        return true
                    val verif = it.getChild("verification")
                    // Example: verification {"sms": false, "email": true} adds actionId and
                    // returns false. When all flags are false, or no preference matches, the
                    // result is true.
                    verif.getKeys().forEach { id ->
                        if(verif.getBoolean(id.toString())) {
                            eligibleIds.add(actionId)
                            return false
                        }
                    }
                }
            }
            return true
        }

        fun scheduleVerification(action: UiActionHandler) {
            EventManager.addEventTask("EligibilityVerified", VerificationTask(action))
            EventManager.addEventTask("BackEvent", ClearEligibilityTask())
        }
    }
}
