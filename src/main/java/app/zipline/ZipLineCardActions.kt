/*
 * Runs the ZipLine card actions for a single-swipe configuration whose paths are set in init. Most
 * actions write post parameters into action.combinedData, start loadData under a command name with
 * a ZipLineDataLoader, and return that same combinedData. Card replacement is event-driven.
 * replaceAchCard listens for ZipLineReplaceCardDataAvailable and then re-dispatches the action
 * with cmd MWSREPLACEZIPLINECARD. replaceCardWithStatus listens for MWSReplaceCardDataAvailable
 * and finishes the action from the stored MWSReplaceCardData.
 */
package app.zipline

import android.util.Base64
import app.action.ActionDispatcher
import app.api.ApiDefinitions
import app.data.DataStore
import app.data.JsonData
import app.error.ZipLineDataLoader
import app.error.ZipLineEnrollmentForm
import app.rewards.UserDataAccount
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import paymentcard.SingleSwipeConfig

class ZipLineCardActions : SingleSwipeConfig() {
    /**
     * Email of the current account, or empty if none is available. The ACH replace and validate
     * calls send it as the email post parameter.
     */
    private val keyName: String
    private val pinKey: String

    init {
        keyName = UserDataAccount().getEmailAddress() ?: ""
        pinKey = "ZipLineCardData.pin"
        setPrimaryPath("ZipLineCardData.cardNumber")
        setSecondaryPath("ZipLineCardData.cardType")
        setTertiaryPath("ZipLineCardData.enrollmentStatus.Zipline")
    }

    fun validateData(d: JsonData): JsonData? {
        try {
            return d
        } catch (e: ZipLineException) {
            return null
        }
    }

    /**
     * Unlike enrollCard and replaceAchCard, this never calls finish on the action.
     */
    fun resetPin(action: ActionHandler): JsonData {
        val loader = ZipLineDataLoader()
        loadData(action.activity, "ZIPLINEACHGETRESETPINHTML", action.combinedData, loader)
        return action.combinedData
    }

    /**
     * The form HTML is encoded as UTF-8 bytes, then as Base64 without padding. For example, 5
     * bytes give 7 characters instead of 8. The result is stored under ZiplineEnrollUserHTMLData
     * without any network load.
     */
    fun enrollCard(action: ActionHandler): JsonData {
        val b64 = Base64.encodeToString(
            ZipLineEnrollmentForm.builder.html().toByteArray(Charsets.UTF_8),
            Base64.NO_PADDING
        )
        val map = JsonData()
        map.putString("html", b64)
        DataStore.getInstance().saveData("ZiplineEnrollUserHTMLData", map)

        action.finish("success")
        return action.combinedData
    }

    fun replaceAchCard(action: ActionHandler): JsonData {
        ApiDefinitions.putNestedValue(action.combinedData, "postParams", "email", keyName)
        ApiDefinitions.putNestedValue(
            action.combinedData, "postParams", "oldcardnumber",
            getPrimaryPath()
        )

        // The listener is registered before loadData starts, so it is already in place when the
        // load can raise the event. finish("waiting") marks the action as pending until then.
        EventManager.addEventTask(
            "ZipLineReplaceCardDataAvailable",
            ReplaceCardRequestTask(action)
        )
        action.finish("waiting")

        val loader = ZipLineDataLoader()
        loadData(action.activity, "ZipLineACHReplaceCard", action.combinedData, loader)

        return action.combinedData
    }

    fun replaceCardWithStatus(action: ActionHandler): JsonData {
        ApiDefinitions.putNestedValue(
            action.combinedData, "postParams",
            "oldCardNumber", getPrimaryPath()
        )
        ApiDefinitions.putNestedValue(
            action.combinedData, "postParams",
            "cardType", getSecondaryPath()
        )
        ApiDefinitions.putNestedValue(
            action.combinedData, "postParams",
            "cardStatus", getTertiaryPath()
        )

        // ReplaceCardResultTask turns this load's outcome into success or failed on the same
        // action.
        EventManager.addEventTask("MWSReplaceCardDataAvailable", ReplaceCardResultTask(action))
        val loader = ZipLineDataLoader()
        loadData(action.activity, "MWSREPLACEZIPLINECARD", action.combinedData, loader)

        return action.combinedData
    }

    fun validateAchCard(action: ActionHandler): JsonData {
        ApiDefinitions.putNestedValue(action.combinedData, "postParams", "email", keyName)

        val loader = ZipLineDataLoader()
        loadData(action.activity, "ZipLineACHValidateCard", action.combinedData, loader)
        return action.combinedData
    }

    /**
     * Read-only access to the email and pin path set in init.
     */
    val kn: String
        get() = keyName

    val pk: String
        get() = pinKey

    class ReplaceCardRequestTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            val data = JsonData()
            // This is the same command name that replaceCardWithStatus passes to loadData.
            data.putString("cmd", "MWSREPLACEZIPLINECARD")
            ActionDispatcher.cloneWith(action, data)
        }
    }

    class ReplaceCardResultTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            val rawResult = DataStore.getInstance().getData("MWSReplaceCardData")

            // A missing entry and any responseCode other than SUCCESS, including an absent one,
            // both finish as failed.
            if (rawResult == null ||
                rawResult.getPathValue("responseCode") != "SUCCESS"
            ) {
                action.finish("failed")
            } else {
                action.finish("success")
            }
        }
    }
}
