/*
 * Routes a UI action to the ZipLine card, payment, token, store-sync or pump-activation handler
 * chosen by the "actionsData.cmd" value of the action's combined data, and returns that handler's
 * JsonData result. The single Dispatcher is reached through the dispatcher field of the
 * ZipLineActions object. Before routing, dispatch writes the name of the API actions file into the
 * data, so that key is present even when no command matches and the data comes back unchanged.
 */
package app.error

import app.api.ApiDefinitions
import app.data.JsonData
import app.zipline.StorePumpActivation
import app.zipline.ZipLineCardActions
import app.zipline.ZipLinePayment
import app.zipline.ZipLinePaymentClient
import app.zipline.ZipLineSyncActions
import com.quaridor.ccmd.ui.ActionHandler

object ZipLineActions {
    val dispatcher = Dispatcher()

    class Dispatcher {

        // Tests the command against each name in turn through ApiDefinitions.loader.isCommand and
        // returns on the first match. The order of the checks therefore decides which handler runs
        // if more than one name could match. Each branch builds a new handler instance for this
        // one call.
        fun dispatch(action: ActionHandler): JsonData {
            val data = action.combinedData
            // The command is read from the combined data before anything is written to it.
            val commandName = data.getPathValue("actionsData.cmd")
            data.putString("apiActionsFileName", "ZipLineApiActions.json")
            val handler = ApiDefinitions.loader

            if (handler.isCommand(commandName, "ZIPLINEACHGETENROLLUSERHTML")) {
                return ZipLineCardActions().enrollCard(action)
            } else if (handler.isCommand(commandName, "ZIPLINEACHGETRESETPINHTML")) {
                return ZipLineCardActions().resetPin(action)
            } else if (handler.isCommand(commandName, "addPayment")) {
                // For addPayment the validation result is returned when it is non-null; a null
                // result means the original data is passed back as is.
                return ZipLineCardActions().validateData(data) ?: data
            } else if (handler.isCommand(commandName, "ZipLineACHValidateCard")) {
                return ZipLineCardActions().validateAchCard(action)
            } else if (handler.isCommand(commandName, "ZipLineACHReplaceCard")) {
                return ZipLineCardActions().replaceAchCard(action)
            } else if (handler.isCommand(commandName, "MWSREPLACEZIPLINECARD")) {
                return ZipLineCardActions().replaceCardWithStatus(action)
            } else if (handler.isCommand(commandName, "ZipLinePreAuthIndoorPay")) {
                return ZipLinePayment().startIndoorPay(action)
            } else if (handler.isCommand(commandName, "ZipLinePreAuthOutdoorPay")) {
                return ZipLinePayment().startOutdoorPay(action)
            } else if (handler.isCommand(commandName, "ZipLineAuthOutdoorPay")) {
                return ZipLinePayment().continuePayment(action)
            } else if (handler.isCommand(commandName, "ZipLineGetPaymentAuthToken")) {
                return ZipLinePaymentClient().fetchPaymentAuthToken(action)
            } else if (handler.isCommand(commandName, "ZipLineGetUserToken")) {
                return ZipLinePaymentClient().fetchUserToken(action)
            } else if (handler.isCommand(commandName, "ZipLineGetTransactionToken")) {
                return ZipLinePaymentClient().fetchTransactionToken(action)
            } else if (handler.isCommand(commandName, "ZipLineGetStores")) {
                return ZipLineSyncActions().fetchZipLineStores(action)
            } else if (handler.isCommand(commandName, "GETLOCATIONSWITHZIPLINE")) {
                return ZipLineSyncActions().syncZipLine(action)
            } else if (handler.isCommand(commandName, "ZipLineActivateStorePump")) {
                return StorePumpActivation().activateStorePump(action)
            } else if (handler.isCommand(commandName, "ZipLineCancelTransaction")) {
                return ZipLinePayment().cancelOutdoorPay(action)
            } else if (handler.isCommand(commandName, "ZipLineGetTransactionResultIndoorPay")) {
                return ZipLinePayment().checkIndoorPayResult(action)
            } else if (handler.isCommand(commandName, "ZipLineGetTransactionResult")) {
                return ZipLinePayment().requestTransactionResult(action)
            } else if (handler.isCommand(commandName, "ZipLineStopPolling")) {
                return ZipLinePayment().cancelIndoorPay(action)
            }
            // A command that matches none of the names falls through to here.
            return data
        }
    }

}
