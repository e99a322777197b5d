/*
 * Keeps a shared registry of API action definitions and a map of actions data per data-manager
 * key, and starts data loads from them. init must run first: it stores the context that every load
 * and the file-based definition fallback need, then reads the JSON asset files. Load methods write
 * actionName and LoadType into loadData and hand it to DataLoadCoroutine. Initial loads also clear
 * the page through DataEvents first. The resolve methods read the same loadData fields to find the
 * definition, its dataManagerKey and its post actions, and to decide whether the cache is cleared.
 */
package app.data

import android.content.Context
import app.api.ApiDefinitions
import app.util.Logger
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.data.DataLoadHelperInterface

/**
 * All state lives in the companion, so every instance sees the same context and maps.
 */
class DataLoader {

    /**
     * The holder object is initialized on first access, so the shared instance is created only
     * when instance is first read.
     */
    private object InstanceHolder {
        val instance = DataLoader()
    }

    companion object {
        val instance : DataLoader
            get() = InstanceHolder.instance

        val context : Context?
            get() = appContext

        /**
         * Stays null until init; loads are then skipped silently, and the file fallback in
         * resolveApiDefinition throws at its !!.
         */
        private var appContext : Context? = null

        /**
         * Keys are always upper-cased; a name seen again overwrites the earlier definition.
         */
        private val apiDefinitions = HashMap<String , JsonData>()

        /**
         * Keys are kept as given, so lookups by data-manager key are case-sensitive.
         */
        private val actionsByDataManagerKey = HashMap<String , JsonData>()
    }

    /**
     * Files are read in list order, and each top-level key becomes one definition, so a later file
     * wins on a duplicate name. A missing or empty file is only logged.
     */
    private fun loadAssetApiFiles(fileNames : ArrayList<String> , appCtx : Context) {
        for(name in fileNames) {
            val text = ExpressionUtils.readAssetText(name , appCtx)
            val data = JsonData(text)
            if(!data.isEmpty()) {
                val keys = data.getKeys()
                while(keys.hasNext()) {
                    val key = keys.next().toString()
                    val apiDef = data.getChild(key)
                    apiDefinitions[key.uppercase()] = apiDef
                }
            }
            else {
                Logger.log("DataLoader" , "$name not found in assets")
            }
        }
    }

    private fun loadDefaultApiFiles(context: Context) {
        val list = ArrayList<String>()
        list.add("ApiActions.json")
        list.add("ZipLineApiActions.json")
        list.add("ArityApiActions.json")
        list.add("FoursquareApiActions.json")
        loadAssetApiFiles(list , context)
    }

    /**
     * Replaces any actions data stored earlier under the same key.
     */
    fun putActionsData(dataManagerKey : String , actionsData : JsonData) {
        actionsByDataManagerKey[dataManagerKey] = actionsData
    }


    /**
     * A ContentRemoteException is swallowed, so the caller never sees a failure.
     */
    fun cancelAction(actionName : String) {
        try {
            DataLoadCoroutine.runCachedAction(actionName)
        }
        catch(err : ContentRemoteException) {
        }
    }

    fun getApiDefinition(apiName : String)  : JsonData {
        // Until definitions are loaded, every lookup yields an empty JsonData rather than null.
        if(apiDefinitions.isEmpty()) {
            return JsonData()  // empty data
        }
        // Names are looked up in upper case, so "getFeed" matches a definition stored under
        // "GETFEED" (definitions are stored upper-cased).
        val name = apiName.uppercase()
        if(apiDefinitions.containsKey(name)) {
            return apiDefinitions[apiName.uppercase()]!!
        }
        return JsonData()   // empty api
    }

    /**
     * The name comes from actionName, or from cmd when that is empty. If no definition is found
     * and apiActionsFileName is present, the definition is loaded from that file and cached
     * upper-cased, so the next lookup hits the map. Returns null only on ContentRemoteException.
     */
    fun resolveApiDefinition(loadData : JsonData): JsonData? {
        try {
            var apiName = loadData.getStringOrEmpty("actionName")
            if(apiName.isEmpty()) {
                apiName = loadData.getStringOrEmpty("cmd")
            }
            var apiDef = getApiDefinition(apiName)
            if(apiDef.isEmpty() && loadData.hasKey("apiActionsFileName")) {
                val fileName = loadData.getStringOrEmpty("apiActionsFileName")
                apiDef = ApiDefinitions.load(apiName , fileName , appContext!!)
                apiDefinitions[apiName.uppercase()] = apiDef
            }
            return apiDef
        }
        catch(errv4 : ContentRemoteException) {
            return null
        }
    }

    /**
     * Returns "" for empty loadData or when no cmd is found. A blank actionName is replaced by
     * actionsData.cmd and written back into loadData. A dataContainer starting with CUSTOM_ in any
     * case overrides the definition's key, e.g. "custom_feed" yields "custom_feed" unchanged.
     */
    fun resolveDataManagerKey(loadData : JsonData) : String {
        if(loadData.isEmpty()) {
            return ""
        }
        var dataManagerKey = ""
        var actionName = loadData.getStringOrEmpty("actionName")
        if(actionName.isEmpty() || actionName.isBlank()) {
            val actionsData = loadData.getChild("actionsData")
            if(actionsData == null || !actionsData.hasKey("cmd")) {
                return ""
            }
            actionName = actionsData.getStringOrEmpty("cmd")
            loadData.putString("actionName" , actionName)
        }
        // Throws if resolveApiDefinition returned null after a ContentRemoteException.
        val apiDef = resolveApiDefinition(loadData)!!
        dataManagerKey = apiDef.getStringOrEmpty("dataManagerKey")
        val actionsData = loadData.getChild("actionsData")
        val dataContainer = actionsData.getStringOrEmpty("dataContainer")
        if(dataContainer.length > 0) {
            val containerName = dataContainer.uppercase()
            if(containerName.startsWith("CUSTOM_")) {
                dataManagerKey = dataContainer
            }
        }
        return dataManagerKey
    }

    /**
     * Returns null when the resolved definition has no postApiAction entry.
     */
    fun getPostApiActions(loadData : JsonData) : List<JsonData>?  {
        val apiDef = resolveApiDefinition(loadData)!!
        if(apiDef.hasKey("postApiAction")) {
            return apiDef.getDataList("postApiAction")
        }
        return null
    }

    /**
     * The key is resolved before the check, so actionName may be written into loadData even when
     * nothing is cleared. Clearing happens only when clearCacheOnLoad is true and LoadType equals
     * "Load" ignoring case.
     */
    fun clearCacheIfRequired(loadData: JsonData) {
        val dataManager = DataLoader.instance
        val dmKey = dataManager.resolveDataManagerKey(loadData)
        val cacheType = loadData.getStringOrEmpty("cacheType")
        val doClear = loadData.getBoolean("clearCacheOnLoad")
        if(doClear && "Load".equals(loadData.getStringOrEmpty("LoadType") , true)) {
            DataStore.getInstance().store( dmKey , null , cacheType)
            IndexedPathTracker.getInstance().removeValuesContaining(dmKey)
        }
    }

    /**
     * The context is stored before the files load, so it is set even if loading throws.
     */
    fun init(context: Context) {
        appContext = context
        loadDefaultApiFiles(context)
        DataEvents.get()?.init(context)
    }

    /**
     * A missing or empty dataContainer counts as custom. For example, "Custom_List" gives true and
     * "main" gives false.
     */
    fun isCustomDataContainer(loadData : JsonData) : Boolean {
        try {
            val actionsData = loadData.getPathValue("actionsData.dataContainer")
            if(actionsData.isNullOrEmpty()) {
                return true
            }
            val containerName = actionsData.uppercase()
            return containerName.startsWith("CUSTOM_")
        }
        catch(errv4 : ContentRemoteException) {
            return false
        }
    }

    /**
     * The page is removed before the load starts; nothing loads if init has not run.
     */
    fun loadApi(activity : CcmdActivity , apiName : String , loadData : JsonData) {
        loadData.putString("actionName" , apiName)
        loadData.putString("LoadType" , "Load")  // assume its intial load
        DataEvents.get()?.removePage(loadData)
        appContext?.let {
            DataLoadCoroutine.load(it , activity , loadData)
        }
    }

    /**
     * Unlike loadApi, activity may be null and a ContentRemoteException is swallowed.
     */
    fun loadApiWithHelper(activity : CcmdActivity? , apiName : String , loadData : JsonData , dataLoadHelper: DataLoadHelperInterface) {
        try {
            loadData.putString("actionName" , apiName)
            loadData.putString("LoadType" , "Load")  // assume its intial load
            DataEvents.get()?.removePage(loadData)
            appContext?.let {
                DataLoadCoroutine.load(it , activity , loadData, dataLoadHelper)
            }
        }
        catch(errv4 : ContentRemoteException) {
        }
    }

    /**
     * Uses actions data stored by putActionsData. If its own cmd is blank, the nested
     * actionsData.cmd is used as given, not upper-cased. All stored fields are then copied into
     * loadData, and actionsData is replaced by the nested child. For example, stored
     * {"actionsData":{"cmd":"getFeed"}} loads with actionName "getFeed".
     */
    fun loadDataManagerAction(activity: CcmdActivity , dataManagerKey : String , loadData : JsonData) {
        if(dataManagerKey.isEmpty()) {
            return
        }
        val actionsData = actionsByDataManagerKey[dataManagerKey]
        if(actionsData == null || actionsData.isEmpty()) {
            return
        }
        var cmd = actionsData.getStringOrEmpty("cmd").uppercase()
        loadData.putChild("actionsData" , actionsData)
        if(cmd.isEmpty() || cmd.isBlank()) {
            // fall back to the command of the nested actionsData
            if(actionsData.getChild("actionsData").hasKey("cmd")) {
                cmd = actionsData.getChild("actionsData").getStringOrEmpty("cmd")
                loadData.copyAllFrom(actionsData)
                loadData.putChild("actionsData" , actionsData.getChild("actionsData"))
            }
        }
        // Stops when neither level has a cmd.
        if(cmd.isEmpty()) {
            return
        }
        loadData.putString("actionName" , cmd)
        loadData.putString("LoadType" , "Load")  // assume its intial load
        DataEvents.get()?.removePage(loadData)
        appContext?.let {
            DataLoadCoroutine.load(it , activity , loadData)
        }
    }

    /**
     * Follows the same steps as loadDataManagerAction, but sets LoadType to "LoadMore" and does
     * not remove the current page.
     */
    fun loadMoreApi(activity : CcmdActivity , dataManagerKey : String , loadData : JsonData) {
        if(dataManagerKey.isEmpty()) {
            return
        }
        val actionsData = actionsByDataManagerKey[dataManagerKey]
        if(actionsData == null || actionsData.isEmpty()) {
            return
        }
        var cmd = actionsData.getStringOrEmpty("cmd").uppercase()
        loadData.putChild("actionsData" , actionsData)
        if(cmd.isEmpty() || cmd.isBlank()) {
            // fall back to the command of the nested actionsData
            if(actionsData.getChild("actionsData").hasKey("cmd")) {
                cmd = actionsData.getChild("actionsData").getStringOrEmpty("cmd")
                loadData.copyAllFrom(actionsData)
                loadData.putChild("actionsData" , actionsData.getChild("actionsData"))
            }
        }
        if(cmd.isEmpty()) {
            return
        }
        loadData.putString("actionName" , cmd)
        loadData.putString("LoadType" , "LoadMore")
        appContext?.let {
            DataLoadCoroutine.load(it , activity , loadData)
        }
    }
}
