package com.quaridor.ccmd.data.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import app.action.UiHelper
import app.api.AnalyticsTracker
import app.client.ConfigFetcher
import app.data.ConfigRegistry
import app.data.ContentManager
import app.data.JsonData
import app.data.DataLoader
import app.data.DataStore
import app.data.OfferResponseManipulator
import app.error2.UrlFormatter
import app.http.HttpRequest
import app.util.InputSpec
import app.util.Logger
import app.util.TextStyler
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class contains common data utility methods.
 */
class DataUtilKotlin {
    companion object {

        /**
         * Provides a small fun helper component to resolve [OfferResponseManipulator.manipulateResponse]
         * @param data api action data
         */
        class PageEventTask(private val appPageName: String, private val data: JsonData) : EventTask {

            /**
             * This method will store the formatted data of the API action's output to the data store with the dmKey of the action
             */
            override fun onEvent() {
                val dmKey = data.getStringOrEmpty("dataManagerKey")
                var jd = DataStore.getInstance().getData(dmKey)
                // The stored response is only rewritten when something is already stored under the
                // key.
                if (jd != null) {
                    jd = OfferResponseManipulator.manipulateResponse(data.getStringOrEmpty("apiAction"), jd, null)
                    DataStore.getInstance().saveData(dmKey, jd)
                }
            }
        }

        /**
         * Loads project data from cache
         * If neither exist,
         * Return empty Data
         * @param c a context
         * @return project data is loaded or created: Data (default empty)
         */

        private fun loadCachedData(c: Context): JsonData {
            val result = JsonData()
            var jd = JsonData()
            var cd = JsonData()
            val prefs = PreferenceManager.getDefaultSharedPreferences(c)
            // An empty string stands for no cached value; the same preferences hold both
            // projectData and componentData.
            var jsonString = prefs.getString("projectData", "") ?: ""
            if (!TextUtils.isEmpty(jsonString)) {
                jd = JsonData(jsonString)
                val extra = Bundle()
                extra.putString("JSONVersion", jd.getStringOrDefault("JSON_VERSION", "no json version found"))
                extra.putString("versionInfo", ExpressionUtils.buildAppInfo(c).toString())
                AnalyticsTracker.instance.logEvent("load_local_cached_JSON", extra)
            }
            jsonString = prefs.getString("componentData", "") ?: ""
            if (!TextUtils.isEmpty(jsonString)) {
                cd = JsonData(jsonString)
                val extra = Bundle()
                extra.putString("versionInfo", ExpressionUtils.buildAppInfo(c).toString())
                AnalyticsTracker.instance.logEvent("load_local_cached_JSON", extra)
            }
            // Empty parts are left out, so callers see getData("projectData") return null rather
            // than an empty Data.
            if (!jd.isEmpty) {
                result.putChild("projectData", jd)
            }
            if (!cd.isEmpty) {
                result.putChild("componentData", cd)
            }
            return result
        }

        /**
         * Loads the default project data from the bundled files
         * If neither exist,
         * Return empty Data
         * @param c is a context
         * @return project data if loaded or create: Data (default empty)
         */
        private fun loadDefaultData(c: Context): JsonData {
            val result = JsonData()
            var jd: JsonData
            var cd: JsonData
            jd = JsonData()
            cd = JsonData()
            val s = ExpressionUtils.readAssetText("App.json", c)
            if (!TextUtils.isEmpty(s)) {
                jd = JsonData(s)
                val extra = Bundle()
                extra.putString("JSONVersion", jd.getStringOrDefault("JSON_VERSION", "no json version found"))
                extra.putString("versionInfo", ExpressionUtils.buildAppInfo(c).toString())
                AnalyticsTracker.instance.logEvent("load_local_default_JSON", extra)
            }
            val json = ExpressionUtils.readAssetText("Default_Component.json", c)
            if (!TextUtils.isEmpty(json)) {
                cd = JsonData(json)
                val extra = Bundle()
                extra.putString("versionInfo", ExpressionUtils.buildAppInfo(c).toString())
                AnalyticsTracker.instance.logEvent("load_local_default_component_JSON", extra)
            }
            if (!jd.isEmpty) {
                result.putChild("projectData", jd)
            }
            if (!cd.isEmpty) {
                result.putChild("componentData", cd)
            }
            return result
        }

        /**
         * This method will load the local json file into the data store
         * @param dmKey the key identifying the content within the data store to be returned:  [String]
         * @param fileName the name of the local file
         */
        private fun loadDataFromFile(dmKey: String, fileName:String?): JsonData {
            var jd = JsonData()

            // A null or empty file name stores an empty Data under dmKey, replacing whatever was
            // stored there.
            if (!fileName.isNullOrEmpty()) {
                jd = JsonData(ExpressionUtils.readAssetText(fileName, DataLoader.context))
            }

            DataStore.getInstance().saveData(dmKey, jd)

            return jd
        }

        private fun <T> createKeyComparator(key: String, ascending: Boolean): Comparator<JsonData> {
            return OfferComparator<T>(key, ascending)
        }

        /**
         * This method will evaluate the the provided uri string, determine if it has encoded data and then decode the bas64 data and return it
         * @param value the deep link uri containing the code that needs to be decoded:  [String]
         */
        fun decodeClosedValue(value:String):String{
            var result = value
            // The prefix is trimmed and compared case-insensitively, so " Closed |<base64>" is
            // decoded too; other values are returned unchanged.
            val prefix = value.substringBefore("|")
            val key = prefix.trim().lowercase()
            if (key == "closed") {
                val encodedStr = value.substringAfter("|")
                result = decodeBase64(encodedStr)
            }
            return result
        }

        /**
         * This method will convert the provided string from base64 to UTF8
         * @param value the string that needs to be converted:  [String]
         */
        fun decodeBase64(value: String):String {
            var result = ""
            try {
                // Invalid Base64 throws IllegalArgumentException, which is reported and turned
                // into an empty string, so callers cannot tell bad input from an empty result.
                val data = Base64.decode(value.trim(), Base64.DEFAULT)
                result = String(data, StandardCharsets.UTF_8)
            } catch (ex: IllegalArgumentException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                result = ""
                ex.printStackTrace()
            }
            return result
        }

        /**
         * This method will split the incoming data into discrete partner attributes pivoting on the incoming '_' data:
         * Example incoming Data with 'excPartnerAttributes':
         * excPartnerAttributes_key_getId:<id>
         * excPartnerAttributes_key_getIntegrationType:PTN
         * excPartnerAttributes_key_getName:<name>
         * excPartnerAttributes_key_markUrl:<url>
         * excPartnerAttributes_key_markCode:<code>
         * excPartnerAttributes_key_getPhone:
         * would convert into
         * key, key, key for getId, getIntegrationType, getName, markUrl, markCode and getPhone
         * @param data json data with k = value pairs that need to be extracted
         */

        fun splitPartnerData(data: JsonData):ArrayList<JsonData> {
            val splitId = "excPartnerAttributes"
            val pDataList = ArrayList<JsonData>()
            // Checks the whole serialized data first; if the marker appears nowhere, an empty list
            // is returned without scanning keys.
            if (data.toString().contains(splitId)) {
                // LinkedHashMap keeps groups in first-seen order, so the returned list follows the
                // order the keys were read.
                val partnerMap: MutableMap<String, HashMap<String, String>> = LinkedHashMap()
                for (s in data.getKeys()) {
                    // The second and third underscore pieces are used:
                    // "excPartnerAttributes_key_getId" gives group "key" and inner key "getId";
                    // anything after the third underscore is ignored.
                    if (s.contains(splitId) && s.contains("_")) {
                        val keyPieces = s.split("_")
                        val dmKey = keyPieces[1]
                        val innerKey = if (keyPieces.size > 2) keyPieces[2] else keyPieces[1]
                        val value = data.getStringOrEmpty(s)
                        var innerMap = partnerMap[dmKey]
                        if (innerMap != null) {
                            // A later key with the same group and inner key overwrites the earlier
                            // value.
                            innerMap[innerKey] = value
                        } else {
                            val tmp: HashMap<String, String> = hashMapOf(innerKey to value)
                            partnerMap[dmKey] = tmp
                        }
                    }
                }
                for (jd in partnerMap.values) {
                    val pData = JsonData()
                    for((k,v) in jd) {
                        pData.putString(k, v)
                    }
                    pDataList.add(pData)
                }
            }
            return pDataList
        }

        /**
         * This method will return a Data at the location specified by the DM key and Key Path in the dataManagerKey field
         *
         * @param target dmKey.field path:String
         * @return A Data or an empty Data if not found:Data
         */
        fun getDataByPath(target: String): JsonData {
            var rtnData = JsonData()
            val firstIndex = target.indexOf('.')
            val lastIndex = target.lastIndexOf('.')

            // Requires a dot that is not the first character. Example: "Offers.items[2].detail"
            // gives baseDM "Offers", segments ["items[2]", "detail"] and finalKeyPath "detail".
            if(firstIndex > 0 && lastIndex > 0) {
                var baseDM = target.substring(0, firstIndex)
                var finalKeyPath = target.substring(lastIndex + 1)

                var groomedKeyPath = target.substring(firstIndex + 1)
                var keysList = groomedKeyPath.split('.')

                // Get the dataManager Data and [] data
                var data = DataStore.getInstance().getData(baseDM)
                val size = keysList.size
                for((index, keyString) in keysList.withIndex()) {
                    if(data != null) {
                        // Check for last iteration
                        if(index == size - 1 && keyString == finalKeyPath) {
                            if(keyString.contains(']')) {
                                val startBracket = keyString.indexOf('[')
                                val endBracket = keyString.indexOf(']')
                                val arrayPath = keyString.substring(0, startBracket)
                                val arrayIndex = keyString.substring(startBracket + 1, endBracket)
                                if(data.hasKey(arrayPath)) {
                                    // The bracket content is parsed with toInt, so a non-numeric
                                    // index throws NumberFormatException and an out-of-range index
                                    // throws from the list lookup.
                                    return data.getDataList(arrayPath)[arrayIndex.toInt()]
                                }
                                else {
                                    return JsonData()
                                }
                            }
                            else {
                                // Get json data
                                val valueData = data.getChild(keyString)
                                if(valueData != null) {
                                    return valueData
                                }
                                else {
                                    return JsonData()
                                }
                            }
                        }
                        else {
                            if(keyString.contains(']')) {
                                val startBracket = keyString.indexOf('[')
                                val endBracket = keyString.indexOf(']')
                                val arrayPath = keyString.substring(0, startBracket)
                                val arrayIndex = keyString.substring(startBracket + 1, endBracket)
                                data = data.getDataList(arrayPath)[arrayIndex.toInt()]
                            }
                            else {
                                data = data.getChild(keyString)
                            }
                        }
                    }
                }
            }
            // Normal case of structure to one dmKey
            val dataObj = DataStore.getInstance().getData(target)
            if(dataObj != null) {
                return dataObj
            }
            return rtnData
        }

        /**
         * This method will return a DataList located at the location specified by the DM key and Key Path in the dataManagerKey field
         *
         * @param target dmKey.field path:String
         * @return A DataList or an empty DataList if not found:DataList
         */
        fun getDataListByPath(target: String): MutableList<JsonData> {
            val firstIndex = target.indexOf('.')
            val lastIndex = target.lastIndexOf('.')

            if(firstIndex > 0 && lastIndex > 0) {
                val baseDM = target.substring(0, firstIndex)
                val finalKeyPath = target.substring(lastIndex + 1)

                val groomedKeyPath = target.substring(firstIndex + 1)
                val keysList = groomedKeyPath.split('.')

                // Get the dataManager Data and [] data
                var data = DataStore.getInstance().getData(baseDM)
                val size = keysList.size
                for((index, keyString) in keysList.withIndex()) {
                    if(data != null) {
                        // Check for last iteration
                        if(index == size - 1 && keyString == finalKeyPath) {
                            // Pull into Data and return dataList
                            val dataList = data.getDataList(keyString)
                            return dataList
                        }
                        else {
                            if(keyString.contains(']')) {
                                val startBracket = keyString.indexOf('[')
                                val endBracket = keyString.indexOf(']')
                                val arrayPath = keyString.substring(0, startBracket)
                                val arrayIndex = keyString.substring(startBracket + 1, endBracket)
                                data = data.getDataList(arrayPath)[arrayIndex.toInt()]
                            }
                            else {
                                data = data.getChild(keyString)
                            }
                        }
                    }
                }
            }

            // Empty list when the target has no usable dot, the base key is missing, or an
            // intermediate segment resolves to null.
            return ArrayList()
        }

        /**
         * This method will return a String containing the path of the deep link that launched the application
         *
         * @param launchData containing the launchDeepLinkUri data:Data
         * @return String
         */
        fun getLaunchPath(launchData: JsonData):String {
            // Every slash is removed, not only the leading one: "/home" gives "home" and "/a/b"
            // gives "ab". Throws if the URI has no path.
            return getLaunchDeepLinkUri(launchData).path!!.replace("/", "")
        }

        /**
         * This method will return a String containing the launch deep link uri
         *
         * @param launchData containing the launchDeepLinkUri data:Data
         * @return String
         */
        fun getLaunchDeepLinkUri(launchData: JsonData):Uri {
            return Uri.parse(launchData.getStringOrEmpty("launchDeepLinkUri"))
        }

        /**
         * This method will return default page or route of app
         *
         * @param projectData containing all of the Data:Data
         * @return String
         */
        fun getDefaultPage(projectData: JsonData): String {
            return if (UiHelper.hasCredentials()) {
                UiHelper.getSettings(projectData).getStringOrEmpty("loggedInDefaultPage")
            } else {
                UiHelper.getSettings(projectData).getStringOrEmpty("loggedOutDefaultPage")
            }
        }

        /**
         * This method generates a device tag JSON string, which contains information about the
         * device's operating system version and model. The JSON string is formatted as an array
         *
         * @return the device tag JSON string, or an empty string if a JSONException occurs
         */
        fun getDeviceTagJson (): String{
            var jSonString = ""

            try {
                val tagInfoArray = JSONArray()
                val tagInfo = JSONObject()

                // Values are fixed except the OS release and the model, which is sent under
                // "DeviceID". The result is an array holding one object.
                tagInfo.put("deviceType", "and")
                tagInfo.put("deviceModeType", "cons")
                tagInfo.put("deviceOSVer", Build.VERSION.RELEASE)
                tagInfo.put("DeviceID", Build.MODEL)

                tagInfoArray.put(tagInfo)
                jSonString = tagInfoArray.toString().replace("\n", "")
            }
            catch (e: JSONException) {
                Logger.error("DeviceTag", "Caught JSONException", e)
            }

            return jSonString
        }

        /**
         * Fetches an HTTP response asynchronously using the specified coroutine scope and parameters.
         *
         * @param scope [CoroutineScope] used to control the lifecycle of the coroutine:CoroutineScope
         * @param url [String] URL address of the resource to fetch the HTTP response:String
         * @param contentType [String] Content type of the data to be sent to the server in the HTTP request header:String
         * @param responseType [String] Desired response type for the data returned by the server:String
         * @return [Deferred] [String] A Deferred object (a type of future) that will contain response to the specified URL:Deferred<String>
         */
        fun getHttpResponseAsync(scope: CoroutineScope, url: String, contentType: String, responseType:String?): Deferred<String> {
            return scope.async {
                val newReqt = HttpRequest(HttpRequest.RequestType.GET)
                newReqt.setUrl(url)
                newReqt.putHeader("Content-Type", contentType)
                // The response type is only set when one is given; otherwise the request keeps its
                // default.
                if(!(responseType.isNullOrEmpty())) {
                    newReqt.setResponseType(responseType)
                }
                // A null response becomes "", so the Deferred always completes with a non-null
                // string.
                ConfigFetcher.getInstance().loadConfig(newReqt) ?: ""
            }
        }

        /**
         * @param context - context for all application operations
         * @return Data entire top level scope
         */
        fun loadProjectData(context: Context): JsonData {
            var result = JsonData()
            // result is new here, so the cached load always runs first.
            if (result.isEmpty) {
                // Check for cached data
                result = loadCachedData(context)
            }
            val pd = result.getChild("projectData")
            // Defaults replace the whole result when cached projectData is missing or empty, so
            // any cached componentData is dropped in that case.
            if (pd == null || pd.isEmpty) {
                // Cached data does not exist
                result = loadDefaultData(context)
            }
            return result
        }

        /**
         * Convert bounds to string
         * @param latLng bounds for string
         * @return String value of latitudes and longitudes from bounds
         */
        fun boundsToString(latLng: LatLngBounds): String {
            // Format is "neLat:neLng:swLat:swLng", e.g. "40.0:-73.0:39.0:-74.0"; parseLatLngBounds
            // reads the same order.
            val sb = StringBuilder()
            sb.append(latLng.northeast.latitude)
            sb.append(":")
            sb.append(latLng.northeast.longitude)
            sb.append(":")
            sb.append(latLng.southwest.latitude)
            sb.append(":")
            sb.append(latLng.southwest.longitude)
            return sb.toString()
        }

        /**
         * Attempts to obtain a specific [Data] object identified by its data manager key.
         * If this data is not found in the cache it will be loaded from the specified local file.
         * @param dmKey String containing the identifier for a specific json whose data must be stored into a [Data] object:String
         * @param localFileName (string) containing the name of the local data file of interest:String
         * @return Data
         */
        fun getOrLoadData(dmKey: String, localFileName:String?): JsonData? {
            var data: JsonData? = null
            // A key that is present but holds null or empty data is reloaded from the file, the
            // same as an absent key.
            if (DataStore.getInstance().cache.containsKey(dmKey)) {
                data = DataStore.getInstance().getData(dmKey)
                if (data == null || data.isEmpty) {
                    data = loadDataFromFile(dmKey, localFileName)
                }
            } else {
                data = loadDataFromFile(dmKey, localFileName)
            }
            return data
        }

        /**
         * Parse the string into latitudes and longitudes and return bounds
         * @param latLngString string of bounds
         * @return LatLngBounds
         */
        fun parseLatLngBounds(latLngString: String): LatLngBounds {
            // Fewer than four parts throws IndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException.
            val parts = latLngString.split(":")
            val northEast = LatLng(parts[0].toDouble(), parts[1].toDouble())
            val southWest = LatLng(parts[2].toDouble(), parts[3].toDouble())
            // LatLngBounds takes southwest first, then northeast.
            return LatLngBounds(southWest, northEast)
        }

        /****
         * This method provides Fun Scheduled Actions to update the appropriate data through a Fun event execution.
         * @param appPageName - name of the page triggering the fun action.
         * @param apiActionData - data container for the Fun descriptor [Data]
         */
        fun sendPageAvailableEvent(appPageName: String, apiActionData:JsonData) {
            // The tag is the page name plus "Available", e.g. "HomeAvailable" for page "Home".
            val eventTag = appPageName + "Available"
            val task: EventTask = PageEventTask(appPageName, apiActionData)
            EventManager.addEventTask(eventTag, task)
        }

        /**
         * Loads the formats and styles from the project settings
         * @param projectRootData project root data
         */
        fun loadStaticSettings(projectRootData: JsonData) {
            // Falls back to the settings page content; a null result is replaced by empty Data so
            // the hasKey checks below always have a receiver.
            var settings = if (projectRootData.hasKey("settings")) {
                projectRootData.getChild("settings")
            } else {
                UiHelper.loadPageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
            }
            if (settings == null) {
                settings = JsonData()
            }
            var jdi = if (settings.hasKey("formats")) {
                settings.getChild("formats")
            } else {
                null
            }
            if (jdi != null) {
                InputSpec.loadFormats(jdi)
            }
            jdi = if (settings.hasKey("styles")) {
                settings.getChild("styles")
            } else {
                null
            }
            if (jdi != null) {
                TextStyler.loadStyles(jdi)
            }
            // Runs even when neither formats nor styles were found.
            ConditionEvaluator.refresh()
        }

        /**
         * This function is used to return true if an asset file exists when checking the given file
         * @param context context of the class
         * @param fileName file name to look for
         */
        fun assetExists(context: Context, fileName: String): Boolean {
            val assetManager = context.resources.assets
            // Only the top level of assets is listed, so a name with a subdirectory such as
            // "dir/file" never matches.
            val files = assetManager.list("")!!
            return files.contains(fileName)

        }

        /**
         * This function is used to get the network state
         * @param context context of class to pass as parameter
         * @return networkConnection state (true or false)
         */
        fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val nInfo = connectivityManager.activeNetworkInfo
            // False when there is no active network as well as when it is not connected.
            return nInfo != null && nInfo.isConnected
        }

        /**
         * @param offerData - list of offers
         * @param key - key being sorted on
         * @param ascending = true specifying ascending, else descending
         * @return sorted list of Data offers
         */

        fun sortOffers(offerData: List<JsonData>, key:String, ascending: Boolean): List<JsonData> {
            // sortedWith returns a new list and leaves offerData unchanged.
            return offerData.sortedWith(createKeyComparator<Any>(key, ascending))
        }

        /**
         * Stores the logged in and logged out launch actions
         */
        fun storeLaunchActions() {

            // Starts from the persisted record so that other keys in it are kept.
            val appLALs = DataStore.getInstance().loadFromPreferences("AppLaunchActionsData") ?: JsonData()

            // Handle launch Actions
            val loggedInActions = ExpressionUtils.resolveDelimitedTemplate("|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|", null)
            // An empty resolution stores an empty list, so previously stored actions do not carry
            // over.
            if (loggedInActions.isNotEmpty()) {
                appLALs.putJsonArrayString("AppLoggedInLaunchActions", loggedInActions)
            }
            else {
                appLALs.putList("AppLoggedInLaunchActions", emptyList())
            }
            val loggedOutActions = ExpressionUtils.resolveDelimitedTemplate("|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|", null)
            if (loggedOutActions.isNotEmpty()) {
                appLALs.putJsonArrayString("AppLoggedOutLaunchActions", loggedOutActions)
            }
            else {
                appLALs.putList("AppLoggedOutLaunchActions", emptyList())
            }
            DataStore.getInstance().store("AppLaunchActionsData", appLALs, "persist")
        }

        /**
         *
         * @param data branch parameters to store
         */
        fun storeBranchParams(data: JsonData) {
            val branchParam = DataStore.getInstance().getData("BranchParamData") ?: JsonData()
            // Loop through getting whatever is in param and put to branch param Data
            for (key in data.getKeys()) {
                // The first character is stripped from keys starting with $, + or ~:
                // "$canonical_url" becomes "canonical_url". Keys that differ only by that prefix
                // collide, and the later one wins.
                if (key.startsWith("$") || key.startsWith("+") || key.startsWith("~")) {
                    branchParam.putString(key.substring(1), data.getStringOrEmpty(key))
                } else {
                    branchParam.putString(key, data.getStringOrEmpty(key))
                }
            }
            // Stored with the "no" mode, unlike the launch actions and external code, which use
            // "persist".
            DataStore.getInstance().store("BranchParamData", branchParam, "no")
        }

        fun getVersion():String {
            return "1.28.0"
        }

        internal class OfferComparator<T>(private val key:String, private val ascending: Boolean) : Comparator<JsonData> {
            /**
             * Numeric values sort before non-numeric ones in both directions: "2.5" against "abc"
             * gives -1, and a non-numeric left value gives 1 against a numeric one and 0 against
             * another non-numeric one. Ascending "1" against "3"
             * gives -1; descending gives 1.
             */
            override fun compare(offer1: JsonData, offer2: JsonData): Int {

                // Get the value represented by key
                val s = offer1.getStringOrEmpty(key)
                val s2 = offer2.getStringOrEmpty(key)
                var result = if (s2.isNotEmpty() && ExpressionUtils.isFloat(s2)) 1 else 0
                if (s.isNotEmpty() && ExpressionUtils.isFloat(s)) {
                    if (s2.isNotEmpty() && ExpressionUtils.isFloat(s2)) {
                        result = if (ascending) {
                            s.toFloat().compareTo(s2.toFloat())
                        } else {
                            s2.toFloat().compareTo(s.toFloat())
                        }
                    } else {
                        result = -1
                    }
                }
                return result
            }
        }
    }

    /**
     * Runs the registered config of a page once the page is available
     * @param pageName identifying value for the page
     */
    class PageAvailableTask(private val pageName: String) : EventTask {

        /**
         * This method will check the data store to determine if a page exists and execute the stored action
         */
        override fun onEvent() {
            val cm = ContentManager.getInstance()
            if (cm.hasPage(pageName)) {
                ConfigRegistry.loader.loadPage(pageName)
            }
        }
    }

    /**
     * This task is added when any input's format (or styles page) is available.  When the task runs, it loads the content of the corresponding page (only one container)
     */
    class FormatsTask : EventTask {
        /**
         * This method will update entries to comply with the newly loaded formats and styles data
         */
        override fun onEvent() {
            val cm = ContentManager.getInstance()
            if (cm.hasPage("AppFormats")) {
                val appData = DataStore.getInstance().getProjectData(null)
                // Nothing is loaded until project data is present.
                if (!appData.isEmpty) {
                    val jdi = UiHelper.loadPageData("|~ StaticContent.AppFormats.Container.FormatsContainer ~|")
                    jdi?.let {
                        InputSpec.loadFormats(it)
                    }
                    // Only the formats task refreshes conditions; the styles task below does not.
                    ConditionEvaluator.refresh()
                }
            }
        }

    }

    /**
     * This task is added when the styles page is available.  When the task runs, it loads the content of the corresponding page (only one container)
     */
    class StylesTask : EventTask {

        /**
         * This method will update entries to comply with the newly loaded formats and styles data
         */
        override fun onEvent() {
            val cm = ContentManager.getInstance()
            if (cm.hasPage("AppStyles")) {
                val appData = DataStore.getInstance().getProjectData(null)
                if (!appData.isEmpty) {
                    val jdi = UiHelper.loadPageData("|~ StaticContent.AppStyles.Container.StylesContainer ~|")
                    jdi?.let {
                        TextStyler.loadStyles(it)
                    }
                }
            }
        }

    }

    /**
     * Sets up the image CDN once the AppImageCDN page is available
     */
    class ImageCdnTask(private val context:Context) : EventTask {

        override fun onEvent() {
            val cm = ContentManager.getInstance()
            if (cm.hasPage("AppImageCDN")) {
                UrlFormatter.initialize(context)
            }
        }
    }

    /**
     * Downloads every externalized code entry once the ExternalizedCode page is available,
     * stores the successful ones and removes the ones that could not be loaded
     */
    class ExternalizedCodePageAvailableTask() : EventTask {

        override fun onEvent() {
            val cm = ContentManager.getInstance()

            if (cm.hasPage("ExternalizedCode")) {
                val staticContent = UiHelper.loadPageData("|~ StaticContent.ExternalizedCode ~|") ?: JsonData()
                val cache = DataStore.getInstance().getData("ExternalCodeData") ?: JsonData()

                val tempCache = JsonData()

                // Merging the previously stored keys in means that keys no longer listed on the
                // page still get a coroutine; since staticContent lacks them, they fall through to
                // removal below.
                cache.merge(staticContent)

                // The latch is sized to the merged key set, so every key from the stored record
                // and from the page gets exactly one coroutine, and each must count down once
                // before the await below returns.
                val doneSignal = CountDownLatch(cache.getKeyCount())
                for (key in cache.getKeys()) {
                    // Each key gets its own scope on the IO dispatcher, so the downloads run
                    // concurrently rather than one after another.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        var loadConfig = false
                        if (staticContent.hasKey(key)) {
                            val url = staticContent.getStringOrEmpty(key)
                            val result = getHttpResponseAsync(this, url, "application/json", null).await()
                            if (result.isNotEmpty() && result.last() == '}') {
                                val payload = JsonData(result)
                                if (!payload.isEmpty()) {
                                    // The stored payload never carries an httpCode entry.
                                    payload.remove("httpCode")
                                    DataStore.getInstance().store(key, payload, "persist")
                                    // tempCache records the URL only for keys whose payload was
                                    // stored, so the saved record lists successful downloads only.
                                    synchronized(tempCache) {
                                        tempCache.putString(key, staticContent.getStringOrEmpty(key))
                                    }
                                    loadConfig = true
                                }
                            }
                        }
                        // Any key that was not downloaded and stored, including keys only present
                        // in the old record, is dropped from both the cache and the preferences.
                        if (!loadConfig) {
                            DataStore.getInstance().removeCache(key)
                            DataStore.getInstance().removePreference(key)
                        }
                        // Reached on both the success and the removal paths, so the latch count
                        // matches the number of launched coroutines.
                        doneSignal.countDown()
                    }
                }
                try {
                    // Blocks the thread running onEvent until all downloads finish; only then is
                    // ExternalCodeData replaced with the keys that succeeded.
                    doneSignal.await()
                    DataStore.getInstance().store("ExternalCodeData", tempCache, "persist")
                } catch (ex: InterruptedException) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
