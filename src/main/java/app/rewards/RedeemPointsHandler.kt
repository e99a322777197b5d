/*
 * Runs a redeem-points flow as a chain of event-driven steps. redeemPoints registers handlers and
 * starts the REDEEMPOINTS load, and each handler dispatches the next request and registers the
 * handlers for its outcome. When the data arrives, a transaction detail request is made for the
 * resolved authId. A successful detail triggers catalog and member balance loads, while detail
 * errors are retried after a delay. The shared companion retryCount counts those retries and is
 * reset whenever a fresh detail request starts.
 */
package app.rewards

import android.os.Handler
import android.os.Looper
import app.action.ActionMergerHolder
import app.action.ActionDispatcher
import app.data.DataLoadHelperImpl
import app.data.DataStore
import app.data.JsonData
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class RedeemPointsHandler : DataNode() {

    fun redeemPoints(action: ActionHandler): JsonData {
        // Both handlers are registered before the load starts, so an event raised by it finds its
        // task.
        EventManager.addEventTask("RedeemPointsDataAvailable", DetailFetchTask(action))
        EventManager.addEventTask("RedeemPointsDataError", SuccessTask(action))
        loadData(action.activity, "REDEEMPOINTS", action.combinedData, DataLoadHelperImpl())
        // Returns combinedData at once; the outcome arrives later through the event tasks.
        return action.combinedData
    }

    /**
     * Handles a REDEEMPOINTS load error by finishing the action as success. A LinearComponent
     * thrown by finish is swallowed.
     */
    class SuccessTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            try { action.finish("success") }
            catch (e: LinearComponent) {
                // ignored
            }
        }
    }

    class DetailFetchTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            // Resets the shared counter so that retries for this new request start from zero.
            retryCount = 0
            val params: JsonData =  JsonData().apply { putString("cmd", "GETTRANSACTIONDETAIL") }.apply {
                val mPathParams =  JsonData().apply {
                    // referenceId comes from resolving the RedeemPointsData authId template at the
                    // time of the request.
                    putString("referenceId", ExpressionUtils.resolveTemplate("|~ RedeemPointsData.authId ~|", null))
                }
                putChild("pathParams", mPathParams)
            }.also { it.putBoolean("suppressProgress", true) }
            EventManager.addEventTask("TransactionDetailDataAvailable", CatalogFetchTask(action))
            EventManager.addEventTask("TransactionDetailDataError", DetailRetryTask(action))
            // The request is dispatched through ActionDispatcher.cloneWith. Its outcome is awaited
            // through the two detail events registered just above.
            ActionDispatcher.cloneWith(action, params)
        }
    }

    class CatalogFetchTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            val result = DataStore.getInstance().getData("TransactionDetailData")
            // The follow-up loads are dispatched only on a SUCCESS responseCode; other results just
            // finish the action.
            if (result != null && result.getStringOrEmpty("responseCode").equals("SUCCESS", ignoreCase = true)) {
                // Each follow-up command starts from a fresh JsonData merged with combinedData, so
                // the catalog and balance requests do not share one parameter object.
                val catalogData =  ActionMergerHolder.mergeActionData(JsonData(), action.combinedData).apply {
                    putString("cmd", "GETCATALOG")
                    putBoolean("skipSelectionIndexClearance", true)
                    putBoolean("suppressProgress", true)
                }
                ActionDispatcher.cloneWith(action, catalogData)

                val balanceParams =  ActionMergerHolder.mergeActionData(JsonData(), action.combinedData).apply {
                    putString("cmd", "GETMEMBERBALANCE")
                    putBoolean("suppressProgress", true)
                }
                ActionDispatcher.cloneWith(action, balanceParams)

                // Both detail events are cleared on either branch before the action finishes.
                EventManager.clearEvent("TransactionDetailDataError")
                EventManager.clearEvent("TransactionDetailDataAvailable")
                action.finish("success")
            } else {
                EventManager.clearEvent("TransactionDetailDataError")
                EventManager.clearEvent("TransactionDetailDataAvailable")
                action.finish("success")
            }
        }
    }

    class DetailRetryTask(private val action: ActionHandler) : EventTask {
        override fun onEvent() {
            retryCount++
            val result = DataStore.getInstance().getData("TransactionDetailData")
            // After six error events (retryCount 6 > 5) it stops, so there are up to five retries.
            // The limit applies whether or not TransactionDetailData is stored.
            if (retryCount > 5 || (result != null && result.getStringOrEmpty("responseCode").equals("SUCCESS", ignoreCase = true))) {
                // A stored SUCCESS detail also ends the loop here, even though an error event was
                // raised.
                action.finish("success")
                return
            }

            val params =  JsonData().apply { putString("cmd", "GETTRANSACTIONDETAIL") }
                .apply { putChild("pathParams",  JsonData().apply { putString("referenceId", ExpressionUtils.resolveTemplate("|~ RedeemPointsData.authId ~|", null)) }) }
                .also { it.putBoolean("suppressProgress", true) }
            // A new DetailRetryTask is registered for the next error event. The Available handler
            // registered earlier by DetailFetchTask is not re-added here.
            EventManager.addEventTask("TransactionDetailDataError", DetailRetryTask(action))
            // The repeated request is posted to the main looper 1000 ms later, so retries are
            // spaced about one second apart.
            Handler(Looper.getMainLooper()).postDelayed({
                ActionDispatcher.cloneWith(action, params)
            }, 1000L)
        }
    }

    /**
     * retryCount lives in the companion, so every DetailRetryTask instance reads and updates the
     * same count.
     */
    companion object {
        // Number of transaction detail retries since the last fresh request
        var retryCount = 0
    }
}
