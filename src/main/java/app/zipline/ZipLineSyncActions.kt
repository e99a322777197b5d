package app.zipline

import app.action.ActionDispatcher
import app.data.JsonData
import app.data.DataList
import app.data.DataLoader
import app.data.DataStore
import app.data.IndexedPathTracker
import app.error.ZipLineDataLoader
import app.rewards.NoOpTaskB
import com.quaridor.ccmd.ui.ActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Actions that sync ZipLine stores and merge them into the locations data.
 */
class ZipLineSyncActions : NoOpTaskB() {
    
    /**
     * Sync ZipLine data
     */
    fun syncZipLine(action: ActionHandler): JsonData {
        // the local combinedData and action.combinedData are the same object, and it is what this method
        // returns.
        val combinedData = action.combinedData
        
        // Clear cache if required
        DataLoader.instance.clearCacheIfRequired(combinedData)
        
        // Resolve data manager key
        val dmKey = DataLoader.instance.resolveDataManagerKey(combinedData)
        
        // Store combined data as actionsData
        DataLoader.instance.putActionsData(dmKey, combinedData)
        
        // Build sync action data
        val actionData = JsonData()
        // Both fetches run under one SYNC command, and each gets a copy of postParams when the
        // request has one.
        actionData.putString("cmd", "SYNC")
        
        // ZipLineGetStores action
        val getStorers = JsonData().apply {
            putString("cmd", "ZipLineGetStores")
            
            // Copy postParams if exists
            if (combinedData.getChild("actionsData").getChild("postParams") != null) {
                putChild("postParams", combinedData.getChild("actionsData").getChild("postParams"))
            }
            
            // Store API actions filename
            putString("apiActionsFileName", combinedData.getStringOrEmpty("apiActionsFileName"))
        }
        
        // GETLOCATIONS action
        val getLocations = JsonData().apply {
            putString("cmd", "GETLOCATIONS")
            
            // Copy postParams if exists
            if (combinedData.getChild("actionsData").getChild("postParams") != null) {
                putChild("postParams", combinedData.getChild("actionsData").getChild("postParams"))
            }
        }
        
        // Add to syncActions list
        actionData.appendToDataList("syncActions", getStorers)
        // Appended in this order, so ZipLineGetStores comes before GETLOCATIONS in syncActions.
        actionData.appendToDataList("syncActions", getLocations)
        
        // Execute the sync actions
        ActionDispatcher.executeOne(action.getPage(), actionData, action.getActivity())
        
        // Register event for stores merge
        EventManager.addEventTask("LocationsDataAvailable", StoresMergeTask(action.combinedData))
        
        return action.combinedData
    }
    
    /**
     * Fetch ZipLine stores
     */
    fun fetchZipLineStores(action: ActionHandler): JsonData {
        // Load ZipLine stores data
        loadData(
            action.getActivity(),
            "ZipLineGetStores",
            action.combinedData,
            ZipLineDataLoader()
        )
        
        return action.combinedData
    }
    
    /**
     * EventTask to merge stores data
     */
    class StoresMergeTask(
        private val loadData: JsonData
    ) : EventTask {
        
        /**
         * If either dataset is missing or empty, this returns early: nothing is stored and the
         * state is not set to success.
         */
        override fun onEvent() {
            // Merge stores with locations
            val zipLineStoresData = DataStore.getInstance().getData("ZipLineStoresData")
            if (zipLineStoresData == null || zipLineStoresData.isEmpty()) {
                return
            }
            
            // Get locations data
            val storesData = DataStore.getInstance().getData("LocationsData")
            if (storesData == null || storesData.isEmpty()) {
                return
            }
            
            // Build stores map by store code
            val zipLineStores = zipLineStoresData.getChildList("Stores").associate { child ->
                child.getStringOrEmpty("StoreCode") to child
            }
            
            // Build locations map by udk
            val storesLocations = storesData.getChildList("locations").associate { child ->
                child.getStringOrEmpty("udk") to child
            }
            
            // Merge - find locations that match zipline stores
            val zipLineStoresList = app.data.DataList()
            // associate keeps the last entry for a duplicate StoreCode or udk, so each location is
            // matched to at most one store.
            zipLineStores.forEach { (storeCode, zipLineStore) ->
                if (storesLocations.containsKey(storeCode)) {
                    // This is non-null because of the containsKey check, unless the map holds a
                    // null value.
                    val storeDetail = storesLocations[storeCode]
                    storeDetail?.putString("zipLinePay", "true")
                    
                    // An existing derivedData is reused so its other keys survive, and a new one
                    // is made only when it is absent.
                    val derivedData = (storeDetail?.getChild("derivedData") ?: JsonData())
                    derivedData.putChild("zipLine", zipLineStore)
                    storeDetail?.putChild("derivedData", derivedData)
                    storeDetail?.let { zipLineStoresList.add(it) }
                }
            }
            
            // Calculate derived data
            val originalDerivedData = storesData.getChild("derivedData")
            // An empty derivedData is replaced by a new instance rather than written into.
            val derivedData = if (originalDerivedData != null && !originalDerivedData.isEmpty()) {
                originalDerivedData
            } else {
                JsonData()
            }
            
            // This is written even when no store matched, which leaves an empty list.
            derivedData.putDataListFrom("zipLineStores", zipLineStoresList)
            
            // Merge stores and derivedData
            storesData.putChild("derivedData", derivedData)
            
            // Save
            val dataManagerKey = DataLoader.instance.resolveDataManagerKey(loadData)
            // This is an empty string when the request has no cacheType.
            val cacheType = loadData.getStringOrEmpty("cacheType")
            // The key comes from the same loadData as in syncZipLine, so it matches the key used
            // for putActionsData.
            DataStore.getInstance().store(dataManagerKey, storesData, cacheType)
            
            // Remove values containing key
            IndexedPathTracker.getInstance().removeValuesContaining(dataManagerKey)
            
            // Clear transaction data
            ZipLinePayment().clearTransactionData()
            
            // Update state to success
            ActionDispatcher.updateState(loadData.getChild("actionsData"), "success")
        }
    }
}
