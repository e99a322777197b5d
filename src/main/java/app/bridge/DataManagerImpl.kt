/*
 * Adapts the map-based IDataManager interface onto the DataStore singleton, converting each
 * incoming map to JsonData with toDataObject and each outgoing JsonData back with toMap. Writes
 * take three forms: saveData, store with a cache type, and putInMemory behind putWithoutUiChange.
 * Reads, preference and repository loads, and removals are direct delegations, while system data
 * has its own typed setters.
 */
package app.bridge

import app.data.DataStore
import com.melvero.common.data.IDataManager

class DataManagerImpl : IDataManager {

    override fun put(
        key: String,
        map: Map<String, Any?>?,
    ) {
        DataStore.getInstance().saveData(key, map.toDataObject())
    }

    override fun put(
        key: String,
        map: Map<String, Any?>?,
        cacheType: String,
    ) {
        DataStore.getInstance().store(key, map.toDataObject(), cacheType)
    }

    override fun putWithoutUiChange(
        key: String,
        map: Map<String, Any?>?,
    ) {
        DataStore.getInstance().putInMemory(key, map.toDataObject())
    }

    /**
     * A missing key gives a fresh empty map, so this method never returns null.
     */
    override fun get(key: String): Map<String, Any?> =
        DataStore.getInstance().getData(key)?.toMap() ?: HashMap()

    /**
     * Builds a new map on each call, but each value is whatever toMap produced for that cache
     * entry and may be null.
     */
    override fun getCache(): Map<String, Map<String, Any?>?> {
        val result = mutableMapOf<String, Map<String, Any?>?>()
        DataStore.getInstance().cache.forEach {
            result[it.key] = it.value.toMap()
        }
        return result
    }

    override fun getPathDataList(path: String): List<Any?> =
        DataStore.getInstance().getList(path)

    override fun getGenericPathValue(path: String): String =
        DataStore.getInstance().getValue(path)

    override fun getSessionDataValue(path: String): String =
        DataStore.getInstance().getSessionValue(path)

    override fun getSecureData(key: String): Map<String, Any?>? =
        DataStore.getInstance().loadFromRepository(key).toMap()

    override fun getPersistentData(key: String): Map<String, Any?>? =
        DataStore.getInstance().loadFromPreferences(key).toMap()

    override fun getProjectData(contentData: Map<String, Any?>?): Map<String, Any?>? =
        DataStore.getInstance().getProjectData(contentData.toDataObject()).toMap()

    override fun removePersistentData(key: String) {
        DataStore.getInstance().removePreference(key)
    }

    override fun remove(key: String) {
        DataStore.getInstance().removeCache(key)
    }

    override fun removeAndUpdateViews(key: String, cacheType: String) {
        DataStore.getInstance().removeData(key, cacheType)
    }

    override fun getSystemData(): Map<String, Any?>? =
        get("SystemData")?.toMutableMap() ?: HashMap()

    /**
     * Boolean, String and Map values go to dedicated DataStore setters. Any other type, such as an
     * Int 5, is written by copying the whole SystemData entry, setting the key and saving the
     * entry back with put.
     */
    override fun updateSystemData(key: String, value: Any) {
        when (value) {
            is Boolean -> DataStore.getInstance().putSystemBool(key, value)
            is String -> DataStore.getInstance().putSystemString(key, value)
            is Map<*, *> -> DataStore.getInstance()
                .putSystemData(key, (value as Map<String, Any?>?).toDataObject())
            else -> {
                // The !! cannot throw here because get falls back to an empty map.
                val systemData = get("SystemData")!!.toMutableMap()
                systemData[key] = value
                put("SystemData", systemData)
            }
        }
    }

    override fun removeSystemData(key: String) {
        DataStore.getInstance().removeSystemField(key)
    }
}
