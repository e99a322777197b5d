package com.melvero.common

import android.app.Activity
import android.content.Context
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.event.EventManager
import com.melvero.common.exception.InvalidActionException
import com.melvero.common.module.IBackgroundLocationModule
import com.melvero.common.util.IUtil
import com.melvero.permissionbackgroundlocation.PermissionBackgroundLocationInit

/** In-memory host for module tests: data in a map, the activity given, settings screens recorded. */
class TestGraph(private val host: Activity) : IDataManager, IUtil {
    val data = HashMap<String, Map<String, Any?>?>()
    val opened = ArrayList<String>()

    init {
        EventManager.clearEvents()
        CommonInit.init(SharedGraph(this, object : IEvaluator {
            override fun evaluate(expression: String) = expression
            override fun evaluate(expression: String, bindingContext: Map<String, Any>) = expression
            override fun evaluateToBool(expression: String) = false
            override fun evaluateToBool(expression: String, bindingContext: Map<String, Any>) = false
        }, this, object : IBindingManager {
            override fun getSelectedIndexFoArrayItem(name: String) = ""
        }))
    }

    fun system(key: String): Any? = data["SystemData"]?.get(key)

    override fun getCache(): Map<String, Map<String, Any?>?> = data
    override fun getSystemData(): Map<String, Any?>? = data["SystemData"]
    override fun get(tag: String): Map<String, Any?> = data[tag] ?: HashMap()
    override fun put(key: String, data: Map<String, Any?>?, changeType: String) { this.data[key] = data }
    override fun put(key: String, data: Map<String, Any?>?) { this.data[key] = data }
    override fun putWithoutUiChange(key: String, data: Map<String, Any?>?) { this.data[key] = data }
    override fun remove(key: String) { data.remove(key) }
    override fun removeAndUpdateViews(key: String, tag: String) { data.remove(key) }
    override fun getGenericPathValue(path: String) = ""
    override fun getPathDataList(path: String): List<Any?> = emptyList()
    override fun getSessionDataValue(key: String) = ""
    override fun getPersistentData(key: String): Map<String, Any?>? = null
    override fun removePersistentData(key: String) {}
    override fun removeSystemData(key: String) { data["SystemData"] = get("SystemData") - key }
    override fun updateSystemData(key: String, value: Any) { data["SystemData"] = get("SystemData") + (key to value) }
    override fun getSecureData(key: String): Map<String, Any?>? = null
    override fun getProjectData(data: Map<String, Any?>?): Map<String, Any?>? = null

    override fun isUserLoggedIn() = false
    override fun reportFirebaseException(e: InvalidActionException) {}
    override fun loadData(prompt: String, params: Map<String, Any?>, dataLoadHelper: DataLoadHelperInterface) {}
    override fun getApplicationContext(): Context? = host.applicationContext
    override fun executeAction(action: Map<String, Any?>, params: Map<String, Any?>?) {}
    override fun handleSystemPopup(params: Map<String, Any?>) = false
    override fun getStateAbbreviation(state: String): String? = null
    override fun getActivity(): Activity? = host
    override fun isDebugging() = false
    override fun getBackgroundLocationI(): IBackgroundLocationModule? = PermissionBackgroundLocationInit()
    override fun openAppSettings() { opened.add("app") }
    override fun openDeviceLocationSettings() { opened.add("location") }
    override fun openNotificationSettings() { opened.add("notifications") }
}
