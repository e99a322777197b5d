package app.zipline

import app.action.ActionDispatcher
import app.action.ActionMergerHolder
import app.data.ConfigRegistry
import app.data.DataLoader
import app.data.DataStore
import app.data.JsonData
import app.error.ZipLineDataLoader
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import java.util.concurrent.TimeUnit
import paymentcard.PaymentCard

/**
 * Payment control class.
 *
 * Manages two payment workflows (indoor and outdoor). The shared state lives in the companion
 * object and is read by the event task classes below.
 */
class ZipLinePayment : PaymentCard() {

    /**
     * All flow state lives here because every task and handler builds its own new
     * ZipLinePayment(). A start time of -1 means no timeout clock is running. Timeouts are in
     * minutes.
     */
    companion object {
        private var errored: Boolean = false
        private var cancelled: Boolean = false
        private var indoorStartTime: Long = -1
        private var outdoorStartTime: Long = -1
        private var indoorTimeout: Long = 30
        /**
         * These defaults match the config fallbacks and apply until loadTimeouts first runs in
         * resetPayment.
         */
        private var outdoorTimeout: Long = 5

        /** Returns true if store pump activation data returned an error ID. */
        fun isErrored(): Boolean = errored

        /** Returns true if the current transaction was cancelled. */
        fun isCancelled(): Boolean = cancelled

        /** The system time (millis) when indoor payment tracking was started; -1 if idle. */
        var indoorStart: Long
            get() = indoorStartTime
            set(value) { indoorStartTime = value }

        /** Timeout for indoor payments in minutes. */
        fun getIndoorTimeout(): Long = indoorTimeout

        /** The system time (millis) when outdoor payment tracking was started; -1 if idle. */
        var outdoorStart: Long
            get() = outdoorStartTime
            set(value) { outdoorStartTime = value }

        /** Timeout for outdoor payments in minutes. */
        fun getOutdoorTimeout(): Long = outdoorTimeout

        // Delegates used by the task classes; they swallow ZipLineException

        private fun readStatusOf(payment: ZipLinePayment, type: String?): String? {
            return try {
                payment.readStatus(type)
            } catch (_: ZipLineException) {
                null
            }
        }

        /**
         * If checkStorePumpData throws before assigning errored, errored keeps its value from the
         * previous check.
         */
        private fun checkStorePumpOf(payment: ZipLinePayment, type: String?) {
            try {
                payment.checkStorePumpData(type)
            } catch (_: ZipLineException) {
            }
        }

        private fun checkPaymentTokenOf(payment: ZipLinePayment, type: String?) {
            try {
                payment.checkPaymentToken(type)
            } catch (_: ZipLineException) {
            }
        }

        private fun updateStatus(payment: ZipLinePayment, type: String?, status: String?) {
            try {
                payment.saveStatus(type, status)
            } catch (_: ZipLineException) {
            }
        }
    }

    /**
     * Resets the state of the given payment [type] and records whether a stored user token
     * is available for it.
     */
    fun resetPayment(type: String) {
        // Cleared so that a cancel from an earlier flow does not stop polling in this one.
        cancelled = false
        // Load timeouts from application config
        loadTimeouts()
        // Reset times for specific type
        if (type == "indoorPay") {
            // Only the clock of the type being started is reset. The other flow's clock keeps
            // running.
            indoorStartTime = -1
        }
        if (type == "outdoorPay") {
            outdoorStartTime = -1
        }

        // Query stored user token availability
        val userTokenData = DataStore.getInstance().getData("ZipLineUserTokenData")

        // Only outdoorPay can report UserTokenAvailable. indoorPay always gets
        // UserTokenNotAvailable, so startIndoorPay always requests a new payment auth token.
        val status = if (userTokenData != null && !userTokenData.isEmpty() && type == "outdoorPay") {
            "UserTokenAvailable"
        } else {
            "UserTokenNotAvailable"
        }

        saveStatus(type, status)
    }

    private fun loadTimeouts() {
        val config: JsonData = ConfigRegistry.loader.loadCurrentConfig()

        // A non-numeric config value makes toLong throw NumberFormatException. That exception is
        // not a ZipLineException.
        indoorTimeout = config.getStringOrDefault("zipLineIndoorPayTimeout", "30").toLong()

        outdoorTimeout = config.getStringOrDefault("zipLineOutdoorPayTimeout", "5").toLong()
    }

    /**
     * Clears transaction-specific cached data (payment token, store pump data,
     * transaction result, transaction state).
     */
    fun clearTransactionData() {
        try {
            // Resetting both clocks disables timeout checks for both flows.
            indoorStartTime = -1
            outdoorStartTime = -1
            DataStore.getInstance().removeCache("ZipLinePaymentAuthTokenData")
            DataStore.getInstance().removeCache("ZipLineActivateStorePumpData")
            DataStore.getInstance().removeCache("ZipLineTransactionResultData")
            DataStore.getInstance().removeCache("ZipLineTransactionData")
        } catch (_: ZipLineException) {
        }
    }

    /**
     * Clears all payment data, including the stored user token.
     */
    fun clearAllData() {
        try {
            DataStore.getInstance().removePreference("ZipLineUserTokenData")
            // The stored user token is removed first. clearTransactionData then drops the cached
            // transaction entries and both clocks.
            clearTransactionData()
        } catch (_: ZipLineException) {
        }
    }

    fun startIndoorPay(action: ActionHandler): JsonData {
        resetPayment("indoorPay")

        // Listen for payment auth token on arrival
        EventManager.addEventTask(
            "ZipLinePaymentAuthTokenDataAvailable",
            PaymentTokenTask("indoorPay", action)
        )

        // This reads the status that resetPayment just saved, which for indoorPay is always
        // UserTokenNotAvailable.
        val indoorStatus = readStatus("indoorPay")

        if (indoorStatus == "UserTokenNotAvailable") {
            // Fetch new payment auth token
            var newAction = action.combinedData
            newAction = ActionMergerHolder.mergeActionData(
                JsonData(),
                newAction
            )
            newAction.putString("cmd", "ZipLineGetPaymentAuthToken")
            ActionDispatcher.cloneWith(action, newAction)
        }
        return action.combinedData
    }

    fun startOutdoorPay(action: ActionHandler): JsonData {
        resetPayment("outdoorPay")

        val rememberMe = ExpressionUtils.resolveTemplateNoParams("|~ SessionData.rememberZipLinePinSelected ~|")

        val status = readStatus("outdoorPay")

        if (status == "UserTokenNotAvailable") {
            var newAction = action.combinedData
            newAction = ActionMergerHolder.mergeActionData(JsonData(), newAction)
            newAction.putString("cmd", "ZipLineGetPaymentAuthToken")
            // Tasks are registered before the command is dispatched, so a response arriving right
            // away still finds its listener.
            EventManager.addEventTask(
                "ZipLinePaymentAuthTokenDataAvailable",
                PaymentTokenTask("outdoorPay", action)
            )
            ActionDispatcher.cloneWith(action, newAction)
        } else {
            val paymentClient = ZipLinePaymentClient()
            val isExpired = paymentClient.isTokenExpired()

            // An empty rememberMe, meaning the session value is unset, counts as remembered. An
            // expired token then goes through the transaction-token path with PIN error handling.
            // In every other case the stored user token is dropped and a new auth token is
            // requested.
            if (isExpired && (rememberMe == "" || rememberMe == "true")) {
                var newAction = action.combinedData
                newAction = ActionMergerHolder.mergeActionData(
                    JsonData(),
                    newAction
                )
                newAction.putString("cmd", "ZipLineGetTransactionToken")
                EventManager.addEventTask(
                    "ZipLinePaymentAuthTokenDataAvailable",
                    PaymentTokenCheckTask(
                        "outdoorPay",
                        action
                    )
                )
                EventManager.addEventTask(
                    "ZipLinePaymentAuthTokenDataError",
                    PinErrorTask("outdoorPay", action)
                )
                ActionDispatcher.cloneWith(action, newAction)
            } else {
                clearAllData()
                var newAction = action.combinedData
                newAction = ActionMergerHolder.mergeActionData(
                    JsonData(),
                    newAction
                )
                newAction.putString("cmd", "ZipLineGetPaymentAuthToken")
                EventManager.addEventTask(
                    "ZipLinePaymentAuthTokenDataAvailable",
                    PaymentTokenTask("outdoorPay", action)
                )

                // Request a new payment authentication token
                ActionDispatcher.cloneWith(action, newAction)
            }
        }
        return action.combinedData
    }

    fun cancelIndoorPay(action: ActionHandler): JsonData {
        cancelled = true
        DataLoader.instance.cancelAction("ZipLineGetTransactionResult")
        saveStatus("indoorPay", "Canceled")
        clearTransactionData()
        return action.combinedData
    }

    /**
     * Continue payment handler.
     * When PreAuthorized, sends store pump command with payment parameters.
     */
    fun continuePayment(action: ActionHandler): JsonData {
        val status = readStatus("outdoorPay")

        // Any other status returns the load data without sending anything.
        if (status == "PreAuthorized") {
            runPreAuthorizedPay(action)
        }
        return action.combinedData
    }

    /**
     * Cancel outdoor pay handler.
     * Updates status to Canceled and executes cancel transaction command.
     */
    fun cancelOutdoorPay(action: ActionHandler): JsonData {
        cancelled = true
        // Unlike cancelIndoorPay, this leaves the cached transaction data in place.
        saveStatus("outdoorPay", "Canceled")

        // Cancel any in-progress transaction result requests
        DataLoader.instance.cancelAction("ZipLineGetTransactionResult")

        // Notify the server of the cancellation
        loadData(
            action.getActivity(),
            "ZipLineCancelTransaction",
            action.combinedData,
            ZipLineDataLoader()
        )
        return action.combinedData
    }

    /**
     * Request transaction result handler.
     * Fetches the current result of a ZipLine transaction.
     */
    fun requestTransactionResult(action: ActionHandler): JsonData {
        loadData(
            action.getActivity(),
            "ZipLineGetTransactionResult",
            action.combinedData,
            ZipLineDataLoader()
        )
        return action.combinedData
    }

    /**
     * Check indoor pay result data.
     * Checks pay status and initiates transaction result polling.
     */
    fun checkIndoorPayResult(action: ActionHandler): JsonData {
        // A new instance reads the same shared DataStore entry that this instance would.
        val payment = ZipLinePayment()
        val status = payment.readStatus("indoorPay")

        if ((status == "PreAuthorized") || (status == "InProgress")) {
            // Fetch the current result of the transaction
            var newAction = action.combinedData
            newAction = ActionMergerHolder.mergeActionData(
                JsonData(),
                newAction
            )
            newAction.putString("cmd", "ZipLineGetTransactionResult")

            // Setup polling: success and error tasks
            EventManager.addEventTask(
                "ZipLineTransactionResultDataAvailable",
                TransactionPollTask("indoorPay", action)
            )

            EventManager.addEventTask(
                "ZipLineTransactionResultDataError",
                ResultErrorTask("indoorPay", action)
            )

            ActionDispatcher.executeOne(action.getPage(), newAction, action.getActivity())
        }
        return action.combinedData
    }

    /**
     * Clears all payment data when triggered.
     */
    class ResetTask : EventTask {
        override fun onEvent() {
            try {
                val payment = ZipLinePayment()
                payment.clearAllData()
            } catch (_: ZipLineException) {
                // Silently handle reset errors
            }
        }
    }

    /**
     * Restarts the outdoor payment flow when store pump activation fails.
     */
    class OutdoorPayTask(type: String, private var action: ActionHandler) : EventTask {

        override fun onEvent() {
            try {
                val payment = ZipLinePayment()
                payment.startOutdoorPay(action)
            } catch (_: ZipLineException) {
                // Silently handle failures
            }
        }
    }

    /**
     * Runs when store pump activation data is available.
     * Starts polling the transaction result once the pump is authorized.
     */
    class ReauthTask(
        private val type: String,
        private val action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            val payment = ZipLinePayment()
            checkStorePumpOf(payment, type)

            // This read follows checkStorePumpOf, so it sees the "Authorized" status that the
            // check just saved on success. A swallowed exception yields null, which falls through
            // to the else branch.
            var status = readStatusOf(ZipLinePayment(), type)
            if (status == "Authorized") {
                // Can proceed to transaction result polling
            } else if (status == "InProgress") {
                // Continue polling
            } else {
                // errored is true only when the pump data was missing or its Error.ID was not "0".
                // Any other status, such as Canceled, simply ends the chain without a restart.
                if (isErrored()) {
                    // Store pump activation failed; restart the outdoor payment flow
                    val newPayment = ZipLinePayment()
                    newPayment.startOutdoorPay(action)
                }
                return
            }

            // Fetch transaction result
            var newAction = action.combinedData
            newAction = ActionMergerHolder.mergeActionData(
                JsonData(),
                newAction
            )
            newAction.putString("cmd", "ZipLineGetTransactionResult")

            EventManager.addEventTask(
                "ZipLineTransactionResultDataAvailable",
                TransactionPollTask(type, action)
            )

            EventManager.addEventTask(
                "ZipLineTransactionResultDataError",
                ResultErrorTask(type, action)
            )

            ActionDispatcher.executeOne(action.getPage(), newAction, action.getActivity())
        }
    }

    /**
     * Checks the payment auth token once the transaction token request succeeded.
     */
    class PaymentTokenCheckTask(
        private val type: String,
        private val action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            try {
                val tokenData = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
                // Acts only on Error.ID "0". PinErrorTask handles the non-zero case for the same
                // token data.
                if (tokenData != null && tokenData.getPathValue("Error.ID") == "0") {
                    val payment = ZipLinePayment()
                    checkPaymentTokenOf(payment, type)
                }
            } catch (_: ZipLineException) {
                // Silently handle failures
            }
        }
    }

    /**
     * Handles a failed payment auth token request: drops the stored user token and
     * marks the status as a PIN error.
     */
    class PinErrorTask(
        private val type: String,
        private val action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            val tokenData = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            // Runs on the error event but still checks the data. With no token data, nothing
            // changes and the action is not finished.
            if (tokenData != null && tokenData.getPathValue("Error.ID") != "0") {
                // PIN error occurred
                DataStore.getInstance().removePreference("ZipLineUserTokenData")
                // Removes both the preference and the cached copy, so the next resetPayment
                // reports UserTokenNotAvailable.
                DataStore.getInstance().removeCache("ZipLineUserTokenData")
                ZipLinePayment.updateStatus(ZipLinePayment(), type, "PINError")
                action.finish("success")
            }
        }
    }

    /**
     * Checks payment timeouts and the transaction result, and keeps polling while
     * the transaction is in progress.
     */
    class TransactionPollTask(
        private val type: String,
        private val action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            // Check if the transaction was cancelled
            if (ZipLinePayment.isCancelled()) {
                return
            }

            // Check indoor pay timeout
            if (type == "indoorPay" && ZipLinePayment.indoorStart != -1L) {
                val currentTime = System.currentTimeMillis()
                val indoorStart = ZipLinePayment.indoorStart
                // Converts the configured minutes to millis. With the default 30, the window is
                // 1,800,000 ms. A start of 1,000,000 therefore expires once the clock passes
                // 2,800,000.
                val indoorElapsed = TimeUnit.MINUTES.toMillis(
                    ZipLinePayment.getIndoorTimeout()
                )
                // Strictly greater, so a poll landing exactly on the deadline still counts as in
                // time.
                if (currentTime > (indoorStart + indoorElapsed)) {
                    // Payment has timed out
                    val payment = ZipLinePayment()
                    updateStatus(payment, type, "Expired")
                    // Setting the start back to -1 disables further timeout checks for this type
                    // until checkPaymentToken restarts the clock.
                    ZipLinePayment.indoorStart = -1L
                    return
                }
            }

            // Check outdoor pay timeout
            if (type == "outdoorPay" && ZipLinePayment.outdoorStart != -1L) {
                val currentTime = System.currentTimeMillis()
                val outdoorStart = ZipLinePayment.outdoorStart
                val outdoorElapsed = TimeUnit.MINUTES.toMillis(
                    ZipLinePayment.getOutdoorTimeout()
                )
                if (currentTime > (outdoorStart + outdoorElapsed)) {
                    // Payment has timed out
                    val payment = ZipLinePayment()
                    updateStatus(payment, type, "Expired")
                    ZipLinePayment.outdoorStart = -1L
                    return
                }
            }

            // Get transaction result
            val resultData = DataStore.getInstance().getData("ZipLineTransactionResultData")
            if (resultData != null && !resultData.isEmpty()) {
                // Check for error
                val errorId = resultData.getPathValue("Error.ID")
                // A non-zero Error.ID leaves the status unchanged and registers no further poll,
                // so polling ends here.
                if (errorId == "0") {
                    // Check transaction status
                    val transactionStatus = resultData.getPathValue("TransactionResult.TransactionStatus")
                    // Only status "1" keeps polling. "2" and "3" both map to Completed, and any
                    // other value maps to Error.
                    if (transactionStatus == "1") {
                        // Transaction in progress - continue polling
                        val payment = ZipLinePayment()
                        // Each round registers a fresh pair of tasks before it dispatches. This
                        // branch is the only place the polling chain continues.
                        updateStatus(payment, type, "InProgress")

                        // Fetch transaction result
                        var newAction = action.combinedData
                        newAction = ActionMergerHolder.mergeActionData(
                            JsonData(),
                            newAction
                        )
                        newAction.putString("cmd", "ZipLineGetTransactionResult")

                        // Setup polling tasks
                        EventManager.addEventTask(
                            "ZipLineTransactionResultDataAvailable",
                            TransactionPollTask(type, action)
                        )

                        EventManager.addEventTask(
                            "ZipLineTransactionResultDataError",
                            ResultErrorTask(type, action)
                        )

                        ActionDispatcher.executeOne(action.getPage(), newAction, action.getActivity())
                    } else if (transactionStatus == "2") {
                        val payment = ZipLinePayment()
                        updateStatus(payment, type, "Completed")
                    } else if (transactionStatus == "3") {
                        val payment = ZipLinePayment()
                        updateStatus(payment, type, "Completed")
                    } else {
                        // Error or unknown status
                        val payment = ZipLinePayment()
                        updateStatus(payment, type, "Error")
                    }
                }
            } else {
                // No result data - error
                val payment = ZipLinePayment()
                updateStatus(payment, type, "Error")
            }
        }
    }

    /**
     * Marks the transaction as errored when no transaction result data was loaded.
     */
    class ResultErrorTask(
        private val type: String,
        action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            try {
                val resultData = DataStore.getInstance().getData("ZipLineTransactionResultData")
                // Marks Error only when no result data exists. Present data is left for
                // TransactionPollTask to interpret.
                if (resultData == null || resultData.isEmpty()) {
                    // Error loading result data
                    ZipLinePayment.updateStatus(ZipLinePayment(), type, "Error")
                }
            } catch (_: ZipLineException) {
                // Silently handle failures
            }
        }
    }

    /**
     * Checks the payment auth token once it is available.
     */
    class PaymentTokenTask(
        private val type: String,
        action: ActionHandler
    ) : EventTask {
        override fun onEvent() {
            try {
                ZipLinePayment.checkPaymentTokenOf(ZipLinePayment(), type)
            } catch (_: ZipLineException) {
                // Silently handle failures
            }
        }
    }

    // ================================================================
    // INSTANCE METHODS
    // ================================================================

    /** Updates the individual status for a specific transaction [type] in stored cache data. */
    private fun saveStatus(type: String?, status: String?) {
        var data = DataStore.getInstance().getData("ZipLineTransactionData")
        if (data == null) {
            data = JsonData()
        }

        // putChild replaces the whole entry for this type with a fresh object, so only "status"
        // survives for that type. Entries for other types are kept because the existing data
        // object is reused.
        data.putChild(type, JsonData())
        val transaction = data.getChild(type)
        transaction.putString("status", status)

        DataStore.getInstance().saveData("ZipLineTransactionData", data)
    }

    /** Starts transaction on store pump once the pre-authorized transaction token exists. */
    private fun runPreAuthorizedPay(action: ActionHandler) {
        // Guards again, so the pump is only activated from the PreAuthorized state.
        if (readStatus("outdoorPay") == "PreAuthorized") {
            // Execute store pump with transaction parameters from form inputs

            val useRewards =
                ExpressionUtils.resolveTemplate("|~ Local.formData.UseRewardsInputToggle ~|", action.combinedData)
            val fullTank =
                ExpressionUtils.resolveTemplate("|~ Local.formData.FullTankInputToggle ~|", action.combinedData)
            val amount =
                ExpressionUtils.resolveTemplate("|~ Local.formData.AmountInput ~|", action.combinedData)

            // Create activate store pump command
            var data = action.combinedData
            data = ActionMergerHolder.mergeActionData(
                JsonData(),
                data
            )
            data.putString("cmd", "ZipLineActivateStorePump")

            // Build customer preferences
            val preferences = JsonData()

            // Set loyalty selection based on the rewards toggle
            preferences.putInt("LoyaltySelection", 0)
            // Example: toggle unresolved ("") gives 0, "true" gives 2, and "false" or any other
            // text gives 1.
            if (useRewards.length > 0) {
                if (useRewards == "true") {
                    preferences.putInt("LoyaltySelection", 2)
                } else {
                    preferences.putInt("LoyaltySelection", 1)
                }
            }

            // A full tank sends no AuthAmount. Otherwise the amount is passed on as the raw form
            // string.
            if (fullTank != "true") {
                preferences.putString("AuthAmount", amount)
            }

            // Merge customer parameters with post params
            val customerParams = JsonData()
            customerParams.putChild("CustomerPreferences", preferences)

            val postParams = data.getChild("postParams")
            if (postParams != null) {
                if (!postParams.isEmpty()) {
                    customerParams.merge(postParams)
                }
            }

            // The rebuilt object replaces postParams. Any non-empty existing postParams are merged
            // into it alongside CustomerPreferences.
            data.putChild("postParams", customerParams)

            // Activate store pump data available or error
            EventManager.addEventTask(
                "ZipLineActivateStorePumpDataAvailable",
                ReauthTask("outdoorPay", action)
            )

            EventManager.addEventTask(
                "ZipLineActivateStorePumpDataError",
                OutdoorPayTask("outdoorPay", action)
            )

            ActionDispatcher.executeOne(action.getPage(), data, action.getActivity())
        }
    }

    /** Reads the individual saved [type] specific transaction status from cached data. */
    private fun readStatus(type: String?): String? {
        return try {
            val data = DataStore.getInstance().getData("ZipLineTransactionData")
            // Returns "" when there is no data or no entry for the type, and null when a
            // ZipLineException is caught. Neither value matches any status that callers compare
            // against.
            if (data == null || data.isEmpty()) {
                ""
            } else {
                val transaction = data.getChild(type)
                if (transaction == null || transaction.isEmpty()) {
                    ""
                } else {
                    transaction.getStringOrEmpty("status")
                }
            }
        } catch (_: ZipLineException) {
            // Silently handle errors
            null
        }
    }

    /** Validates store pump activation response and updates state if errored. */
    private fun checkStorePumpData(type: String?) {
        val pumpData = DataStore.getInstance().getData("ZipLineActivateStorePumpData")
        if (pumpData != null) {
            val errorCode = pumpData.getPathValue("Error.ID")
            if (errorCode == "0") {
                // Success - mark the transaction as authorized
                val payment = ZipLinePayment()
                payment.saveStatus(type, "Authorized")

                // Start the outdoor payment timeout
                if (type == "outdoorPay") {
                    // The outdoor clock starts when the pump is authorized. The indoor clock
                    // starts earlier, when the auth token is PreAuthorized.
                    outdoorStartTime = System.currentTimeMillis()
                }

                errored = false
                return
            }
        }
        // Error state
        errored = true
    }

    /** Validates pre-authorized payment token data and records status/timing state. */
    private fun checkPaymentToken(type: String?) {
        val tokenData = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
        if (tokenData != null) {
            val errorCode = tokenData.getPathValue("Error.ID")
            if (errorCode == "0") {
                // Success - update timing for indoor pay
                if (type == "indoorPay") {
                    // The indoor clock starts here, so TransactionPollTask times indoor payments
                    // from token pre-authorization.
                    indoorStartTime = System.currentTimeMillis()
                }
                val payment = ZipLinePayment()
                payment.saveStatus(type, "PreAuthorized")
            }
        }
    }

}
