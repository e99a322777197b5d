/*
 * Implements IUtil for shared modules by reaching into the host app's singletons: the current
 * CcmdActivity, CcmdApplication and ApiClient. Incoming maps are converted with toDataObject
 * before they are handed to the loader, action handler or popup. Several calls swallow ApiRegistry
 * and either return null or do nothing. Callers must therefore tolerate a missing context or a
 * settings screen that never opens.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.util.Log
import app.action.UiHelper
import app.api.ApiDefinitions
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.ApiClient
import com.quaridor.ccmd.ui.CcmdActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.exception.InvalidActionException
import com.melvero.common.module.IBackgroundLocationModule
import com.melvero.common.util.IUtil

class UtilImpl : IUtil {
    override fun getApplicationContext(): Context? =
        try {
            // Prefers the activity's context and falls back to the application's context when no
            // activity instance exists.
            CcmdActivity.instance?.applicationContext ?: CcmdApplication.instance?.applicationContext
        } catch (e: ApiRegistry) {
            null
        }

    override fun getActivity(): Activity? =
        try {
            CcmdActivity.instance
        } catch (e: ApiRegistry) {
            null
        }

    override fun isDebugging(): Boolean = false

    override fun loadData(
        apiName: String,
        loadData: Map<String, Any?>,
        dataLoadHelper: DataLoadHelperInterface,
    ) {
        // A new ApiDataLoader is created on every call, and a null current activity is passed
        // through unchanged.
        ApiDataLoader().loadData(
            CcmdActivity.instance,
            apiName,
            loadData.toDataObject(),
            dataLoadHelper,
        )
    }

    override fun executeAction(actionData: Map<String, Any?>, cachedData: Map<String, Any?>?) {
        ActionHandler(
            null,
            actionData.toDataObject(),
            CcmdActivity.instance,
            null,
        ).apply {
            // Cached data is pushed before execute so the action runs with it. A null or empty map
            // is not pushed.
            if (!cachedData.isNullOrEmpty()) {
                pushData(cachedData.toDataObject())
            }
            execute(null)
        }
    }

    override fun reportFirebaseException(exception: InvalidActionException) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception)
        } catch (e: ApiRegistry) {
            // do nothing
        }
    }

    override fun getStateAbbreviation(zipcode: String): String? =
        try {
            CcmdApplication.instance?.applicationContext?.let {
                ApiDefinitions.getStateAbbreviation(
                    it,
                    zipcode,
                )
            } ?: ""
        } catch (e: ApiRegistry) {
            null
        }

    override fun openAppSettings() {
        try {
            ApiClient.getInstance().openAppSettings()
        } catch (e: ApiRegistry) {
            // nothing
        }
    }

    override fun openNotificationSettings() {
        try {
            ApiClient.getInstance().openNotificationSettings()
        } catch (e: ApiRegistry) {
            // nothing
        }
    }

    override fun openDeviceLocationSettings() {
        try {
            ApiClient.getInstance().openLocationSettings()
        } catch (e: ApiRegistry) {
            // nothing
        }
    }

    override fun isUserLoggedIn(): Boolean = UiHelper.hasCredentials()

    override fun handleSystemPopup(actionData: Map<String, Any?>): Boolean =
        CcmdActivity.instance?.showSystemPopup(actionData.toDataObject()) ?: false

    override fun getBackgroundLocationI(): IBackgroundLocationModule? {
        // Returns the first permission module that implements IBackgroundLocationModule. If there
        // are several, which one is returned depends on HashSet iteration order.
        ModuleStore.getPermissionModules().forEach {
            if (it is IBackgroundLocationModule) {
                return it
            }
        }
        // This is also reached if the method runs before initModules has filled the permission
        // set.
        Log.e(
            "UtilImpl",
            "getBackgroundLocationI() requested but IBackgroundLocationModule was not implemented by any library",
        )
        return null
    }
}
