/*
 * Runs an app action's network load in the background and stores the result. `load` checks
 * connectivity and merges in the API definition. It then either hands inner actions to
 * `ActionDispatcher` or starts a `GlobalScope` job that runs `handleActionLoad`, then `loadData`,
 * then `processLoadedData`. That chain can stop early for location or paging, merges or stores the
 * response in `DataStore`, and fires named events such as key+"Available" or action+"FAILURE".
 * Every started load that reaches the API ends with a local DATA_LOAD_FINISHED broadcast. The only
 * shared state is `actionCache`, the map from action name to its last started job.
 */
package app.data

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action.ActionDispatcher
import app.api.MemberRequests
import app.util.Logger
import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.event.EventManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import location.CoreLocationManager
import org.json.JSONException

class DataLoadCoroutine {

    /**
     * All members live in the companion, so callers use them without an instance and every caller
     * shares the one job map.
     */
    companion object {

        private val TAG = DataLoadCoroutine::class.java.simpleName

        // Running load jobs, keyed by action name
        private val actionCache: HashMap<String, Job>                 = hashMapOf()

        /**
         * Runs on the background job, after `load` has copied the request; returning early here
         * sends no finished broadcast.
         */
        private fun handleActionLoad(requestData: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (requestData.getStringOrEmpty("actionName").isNullOrEmpty()) return
            if (DataLoader.instance.isCustomDataContainer(requestData) == false) return

            val actionsData = requestData.getChild("actionsData")

            // Merging lets flags such as locationRequired and requiredAppPage come from
            // actionsData as well as from the top level.
            requestData.merge(actionsData)

            if(requestData.isEmpty() == false) {
                // The checks run in order and only the first one that matches applies: it hands
                // actionsData to the location manager and skips the load on this call.
                if(requestData.getBoolean("locationRequired")) {
                    val locationManager = CoreLocationManager
                    if (locationManager.shouldUpdateCurrentLocation()) {
                        locationManager.registerLocationWait(actionsData!!)
                        return
                    } else if (activity != null && locationManager.shouldShowPermissionRationale(activity)) {
                        locationManager.registerLocationRationale(actionsData!!)
                        return
                    }else if (locationManager.hasLocationPermissionStatus() == false) {
                        locationManager.registerLocationPermissionAvailable(actionsData!!)
                        return
                    }else if (locationManager.hasCurrentLocation() == false) {
                        locationManager.registerCurrentLocationAvailable(actionsData!!)
                        return
                    }
                }

                // A missing page only triggers a page-available event; the load does not wait for
                // it and carries on below.
                val requiredPages = requestData.getStringList("requiredAppPage").iterator()

                while (requiredPages.hasNext()) {
                    val page = requiredPages.next()
                    if (ContentManager.getInstance().hasPage(page) == false) {
                        DataUtilKotlin.sendPageAvailableEvent(page!!, requestData)
                    }
                }
            }
            // Blocks the calling thread until the load has been processed
            runBlocking {
                loadData(requestData, activity, dlhi)
            }
        }

        /**
         * Fires the event named by completedEvent, only when that key is present.
         */
        private fun fireCompletedEvent(apiDefinitionData: JsonData) {
            if(apiDefinitionData.hasKey("completedEvent")) {
                val s1 = apiDefinitionData.getStringOrEmpty("completedEvent")
                EventManager.executeEvent(s1)
            }
        }

        /**
         * Extras are JSON strings so receivers can rebuild them; without an activity there is no
         * context for `LocalBroadcastManager`, so only a warning is logged.
         */
        private fun sendLoadFinishedBroadcast(activity: CcmdActivity?, actionData: JsonData?, responseData: ApiResponse?, suppressError: Boolean) {
            if (activity != null) {
                val it = Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                if (actionData != null) {
                    it.putExtra("actionData", actionData.toString())
                }
                if (responseData != null) {
                    it.putExtra("responseData", responseData.toString())
                }

                it.putExtra("suppressError", shouldSuppressError(suppressError, responseData, actionData))

                val broadcastManager = LocalBroadcastManager.getInstance(activity.applicationContext)
                broadcastManager.sendBroadcast(it)
            } else {
                Logger.warn(
                    TAG, "ccmdActivity" +
                            " is null - not able to send data load finished event."
                )
            }
        }

        /**
         * Example: suppressError false, suppressCodes ["401"] and a response error code "401" give
         * true; the caller's flag is returned when either object is null, there is no code list,
         * or no code matches.
         */
        private fun shouldSuppressError(suppressError: Boolean, responseData: ApiResponse?, actionData: JsonData?): Boolean {
            if (suppressError) {
                return true
            } else if (responseData != null && actionData != null) {
                val suppressCodes = actionData.getStringList("suppressCodes") ?: return suppressError
                val errorCode = responseData.getErrorCode()
                for (code in suppressCodes) {
                    if (errorCode == code) {
                        return true
                    }
                }
            }
            return suppressError
        }

        fun hideProgress(activity: CcmdActivity?) {
            activity?.hideProgress()
        }

        /**
         * Just delegates to `hideProgress`, whose safe call already makes a null activity a no-op.
         */
        fun hideProgressSafely(activity: CcmdActivity?) {
            hideProgress(activity)
        }

        /**
         * Any exception other than `JSONException` goes up to the catch in the job started by
         * `load`, which also hides progress and broadcasts with no response.
         */
        private fun loadData(requestData: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (requestData.isEmpty()) return
            if (requestData.getStringOrEmpty("actionName").isNullOrEmpty()) return

            // Progress shows unless suppressProgress is explicitly true; `processLoadedData` hides
            // it again as its first step.
            val suppressProgress = if (requestData.hasKey("suppressProgress")) requestData.getBoolean("suppressProgress") else false
            if (activity != null && suppressProgress == false) {
                activity.showProgressDelayed()
            }

            try {
                val response = MemberRequests.getInstance().dispatch(
                    requestData,
                    dlhi
                )
                processLoadedData(requestData, response, activity)
            } catch (e: JSONException) {
                Logger.error(TAG, "JSONException on loading the API : ${e.message}")
                hideProgress(activity)
                sendLoadFinishedBroadcast(activity, requestData.getChild("actionsData"), null, requestData.getBoolean("suppressError"))
            }
        }

        // Appends a further page of offers to the cached category it belongs to
        private fun mergeMoreOffers(responseData: JsonData, apiActionsData: JsonData) {
            // Handles a follow-up GETFROFFERS page: the new offers are appended to the matching
            // category inside the data already stored under frOffersDataManagerKey.
            val moreOffersList = responseData.getListAtPath("offers")

            val actionsData = apiActionsData.getChild("actionsData")

            val dataManagerKey = actionsData.getPathValue("frOffersDataManagerKey")

            val categoryIds = actionsData.getPathValue("queryParams.categoryIds")

            val frOffersData = DataStore.getInstance().getData(dataManagerKey)
            val categories = frOffersData.getDataList("categories")

            val iterator = categories.iterator()
            while (iterator.hasNext()) {
                val category = iterator.next()
                // Ids match case-insensitively, and the `break` means only the first matching
                // category is extended. If none matches, the categories are written back and
                // stored unchanged.
                if(category.hasKey("id") && category.getStringOrEmpty("id").equals(categoryIds, ignoreCase = true)) {
                    val offersData = category.getChild("OffersData")
                    val offers = offersData.getListAtPath("offers")
                    offers.addAll(moreOffersList)
                    offersData.putListAtPath("offers", offers)

                    offersData.putStringAtPath("moreRecordsAvailable", responseData.getPathValue("moreRecordsAvailable"))
                    break
                }
            }
            frOffersData.putListAtPath("categories", categories)

            // The cache type comes from the GETFROFFERS API definition, not from the request.
            val cacheType = DataLoader.instance.getApiDefinition("GETFROFFERS").getStringOrEmpty("cacheType")


            DataStore.getInstance().store(dataManagerKey, frOffersData, cacheType)

            val dataEvents = DataEvents.get()!!
            dataEvents.recordPage(apiActionsData, frOffersData)

            // Example: a key of "frOffers" fires "frOffersAvailable".
            val availableEvent = dataManagerKey + "Available"
            EventManager.executeEvent(availableEvent)
        }

        private fun processLoadedData(requestData: JsonData, responseData: ApiResponse?, activity: CcmdActivity?) {
            // Stays false on the GETFROFFERS paging path, so there only the caller's flag is not
            // consulted and suppressCodes alone can suppress.
            var suppressError = false

            activity?.hideProgress()

            if (requestData.isEmpty()) return

            val sApiActionName = requestData.getStringOrEmpty("actionName")

            val apiActionsData = requestData.getChild("actionsData")

            // The check is case-sensitive on the action name. Any LoadType other than "Load",
            // including an empty one, counts as a further page, and a failed page fires no events.
            if(sApiActionName.contains("GETFROFFERS", false) && !("Load".equals(requestData.getStringOrEmpty("LoadType"), ignoreCase = true))) {

                if (responseData != null && responseData.isSuccess()) {
                    mergeMoreOffers(responseData, apiActionsData)
                }

            }else {
                val dataLoader = DataLoader.instance

                val dataManagerKey = dataLoader.resolveDataManagerKey(requestData)


                // The actionsData is registered under the key before the response is checked, so
                // it is kept even when the call fails.
                dataLoader.putActionsData(dataManagerKey, apiActionsData)

                val cacheType = requestData.getStringOrEmpty("cacheType")

                val dataMergeType = requestData.getStringOrEmpty("dataMergeType")

                val skipSelectionIndexClearance = requestData.getBooleanOrDefault("skipSelectionIndexClearance", false)

                suppressError = requestData.getBoolean("suppressError")

                // Clearing happens before the response is looked at, so a failed first load leaves
                // no cached data unless writeErrorToCache stores the error.
                if (requestData.getBoolean("clearCacheOnLoad") && "Load".equals(requestData.getStringOrEmpty("LoadType"), ignoreCase = true)) {
                    DataStore.getInstance().store(dataManagerKey, null, cacheType)
                }

                if (responseData != null && responseData.isSuccess()) {

                    if (TextUtils.isEmpty(dataManagerKey) == false) {
                        val currentData = DataStore.getInstance().getData(dataManagerKey)
                        if (currentData != null) {

                            // "Normal" copies the response into the cached object with
                            // `copyAllFrom`; any other value, including an empty one, goes through
                            // `merge`, as used for pagination.
                            if (TextUtils.isEmpty(dataMergeType) == false && "Normal" == dataMergeType) {
                                currentData.copyAllFrom(responseData)
                            } else {
                                Logger.debug("paginationDebugging", "deepMerging  currentData  :" + currentData)
                                Logger.debug("paginationDebugging", "deepMerging  responseData  :" + responseData)
                                currentData.merge(responseData)
                            }
                            OfferResponseManipulator.processUserData(dataManagerKey, currentData)
                            DataStore.getInstance().store(dataManagerKey, currentData, cacheType)
                            EventManager.executeEvent(
                                dataManagerKey + "Available"
                            )
                            val dataEvents = DataEvents.get()!!
                            dataEvents.recordPage(requestData, currentData)

                        } else {
                            // With nothing cached, the response object itself is stored, and
                            // selection indexes under the key are cleared unless
                            // skipSelectionIndexClearance is true.
                            OfferResponseManipulator.processUserData(dataManagerKey, responseData)

                            if (!skipSelectionIndexClearance) {
                                IndexedPathTracker.getInstance().removeValuesContaining(dataManagerKey)
                            }
                            DataStore.getInstance().store(dataManagerKey, responseData, cacheType)
                            EventManager.executeEvent(
                                dataManagerKey + "Available"
                            )
                            val dataEvents = DataEvents.get()!!
                            dataEvents.recordPage(requestData, responseData)

                        }
                    }

                    // These success steps run even when no data manager key resolved and nothing
                    // was stored.
                    fireCompletedEvent(requestData)

                    ActionDispatcher.handleSignUp(sApiActionName, responseData, requestData.getInt("actionId", -1))

                    val actionData = requestData.getChild("actionsData")

                    ActionDispatcher.updateState(actionData, "success")

                    EventManager.executeEvent(sApiActionName + "SUCCESS")

                } else if (responseData != null && responseData.isValid()) {
                    if (!skipSelectionIndexClearance) {
                        IndexedPathTracker.getInstance().removeValuesContaining(dataManagerKey)
                    }

                    val writeErrorToCache = requestData.getBoolean("writeErrorToCache")

                    // writeErrorToCache takes precedence over clearCacheOnError; with neither set,
                    // the earlier cached data is left as it was.
                    if (writeErrorToCache) {
                        DataStore.getInstance().store(dataManagerKey, responseData, cacheType)
                    }else if (requestData.getBoolean("clearCacheOnError")) {
                        DataStore.getInstance().store(dataManagerKey, JsonData("{}"), cacheType)
                    }

                    EventManager.executeEvent(dataManagerKey + "Error")

                    EventManager.executeEvent(sApiActionName + "FAILURE")
                }

            }

            // Reached on every path except an empty request, so listeners learn the load ended
            // whether it succeeded, failed or was a further page.
            sendLoadFinishedBroadcast(activity, requestData.getChild("actionsData"), responseData, suppressError)

        }

        // Cancels the running load of the given action, if any
        fun runCachedAction(actionName: String) {
            // Cancels the job last stored under this name; an unknown name does nothing.
            actionCache[actionName]?.cancel()
        }

        /**
         * The explicit activity takes precedence; otherwise the context is used only when it is a
         * `CcmdActivity`, and progress and broadcasts are skipped without one.
         */
        fun load(context: Context, ccmdActivity: CcmdActivity?, loadData: JsonData, dlhi: DataLoadHelperInterface?=null){
            val activity: CcmdActivity?
            if (ccmdActivity == null) {
                activity = if (context is CcmdActivity) context else null
            }else {
                activity = ccmdActivity
            }

            val isConnected = DataUtilKotlin.isNetworkConnected(context)

            if (isConnected == false) {

                Toast.makeText(context, "You are not connected.", Toast.LENGTH_SHORT).show()
                return
            }

            // Values from the API definition are copied into the caller's object, so the caller's
            // `JsonData` is changed by this call.
            val apiDefinition = DataLoader.instance.resolveApiDefinition(loadData)

            loadData.copyAllFrom(apiDefinition)

            // Inner actions bypass the network: actionsData is lifted to the top level and run at
            // once through `ActionDispatcher`, with no job or broadcast.
            if (loadData.hasKey("innerActions") && loadData.getBoolean("innerActions")) {
                val actionsData = loadData.getChild("actionsData")
                loadData.copyAllFrom(actionsData)
                ActionDispatcher.executeAction(loadData)
                return
            } else if (activity != null) {
                hideProgressSafely(activity)
            }

            // A PageNumber of -1 from `applyPage` stops the load before any job starts.
            val pageData = DataEvents.get()!!.applyPage(loadData)

            if (pageData.getInt("PageNumber", 0) == -1) {
                return
            }

            val job = GlobalScope.async {
                // The job works on a copy made from the serialized request, so merges during
                // loading do not alter the caller's object.
                val requestData = JsonData(loadData.toString())
                try {
                    handleActionLoad(requestData, activity, dlhi)
                } catch (e: Exception) {
                    Logger.error(TAG, "Exception on loading the API : ${e.message}")
                    hideProgress(activity)
                    sendLoadFinishedBroadcast(activity, requestData.getChild("actionsData"), null, requestData.getBoolean("suppressError"))
                }
            }
            // A later load with the same action name replaces the entry without cancelling the
            // earlier job.
            actionCache[loadData.getStringOrEmpty("actionName")] = job
        }
    }
}
