/*
 * Manages the signed-in user's session data: initializeSession clears cached member data and nulls
 * stored tokens and user data, then registers a task that re-sends stored user data whenever a
 * UserDataUpdate event fires. saveUserData hands one JsonData to both deep-link handling and the
 * SFMC identity, and the task calls it with whatever UserData is stored when the event fires.
 */
package app.rewards

import app.data.DataStore
import app.data.DeepLinkHandler
import app.data.JsonData
import app.inbox.SfmcManager
import app.util.Logger
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class UserDataAccount : DataNode() {
    private val emailAddressPath = "UserData.emailAddress"

    /**
     * Resolves the UserData email path as a template expression, returning null if
     * AccountException is raised.
     */
    fun getEmailAddress(): String? {
        return try {
            resolveAttribute(emailAddressPath)
        } catch (unused: AccountException) {
            null
        }
    }

    companion object {
        fun initializeSession() {
            // Drops cached member, rewards, transaction, card and check-in data.
            DataStore.getInstance().removePreference("MemberAttributesData")
            DataStore.getInstance().removePreference("MemberBalanceData")
            DataStore.getInstance().removePreference("RewardsInProgressData")
            DataStore.getInstance().removePreference("TransactionsHistoryData")
            DataStore.getInstance().removePreference("EarnedRewardsData")
            DataStore.getInstance().removePreference("MemberBalanceDetailsData")
            DataStore.getInstance().removePreference("RetailerCardsData")
            DataStore.getInstance().removePreference("CheckInSubmission")

            // Tokens and user data are overwritten with null in secure storage rather than removed
            // as preferences.
            DataStore.getInstance().store("ApiAccessTokenContainer", null, "secure")
            DataStore.getInstance().store("MemberAccessTokenContainer", null, "secure")
            DataStore.getInstance().store("UserData", null, "secure")

            // re-sends the stored user data on each UserDataUpdate event
            EventManager.addEventTask("UserDataUpdate", UserDataUpdateTask())
            DataStore.getInstance().store("Internal_BranchReferringParamData", null, "persist")
            DeepLinkHandler.clearSession()
        }

        fun saveUserData(userData: JsonData) {
            DeepLinkHandler.setUserData(userData)
            SfmcManager.setIdentity(userData)
        }
    }


    class UserDataUpdateTask : EventTask {
        override fun onEvent() {
            Logger.e("SFMC_TAG", "SetSDKIdentityTask")
            val userData = DataStore.getInstance().getData("UserData")
            saveUserData(userData)
        }
    }
}
