/*
 * Declares a keyed store of maps, with cache, system, session, persistent, secure and project
 * data, path lookups that return a string or a list, and puts and removes that either update views
 * or skip UI change.
 */
package com.melvero.common.data

interface IDataManager {
    class ParseException : RuntimeException()
    fun getCache(): Map<String, Map<String, Any?>?>

    fun getSystemData() : Map<String, Any?>?

    /**
     * Enables dataManager[tag] indexing; an absent entry comes back as an empty map.
     */
    operator fun get(tag: String): Map<String, Any?>

    fun put(key: String, data: Map<String, Any?>?, changeType: String = "no")

    /**
     * A two-argument put call binds here rather than to the changeType overload, because Kotlin
     * prefers the overload that needs no default values.
     */
    fun put(key: String, data: Map<String, Any?>?)
    fun putWithoutUiChange(key: String, data: Map<String, Any?>?)

    fun remove(key: String)

    fun removeAndUpdateViews(key: String, tag: String)

    fun getGenericPathValue(path : String) : String

    fun getPathDataList(path : String) : List<Any?>

    fun getSessionDataValue(key : String) : String

    fun getPersistentData(key : String) : Map<String, Any?>?

    fun removePersistentData(key : String)

    fun removeSystemData(key : String)

    fun updateSystemData(key : String, value : Any)

    fun getSecureData(key: String): Map<String, Any?>?

    fun getProjectData(data : Map<String,Any?>?) : Map<String,Any?>?

}
