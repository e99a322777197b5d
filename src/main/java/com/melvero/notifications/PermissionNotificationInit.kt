/*
 * Plugs the notification module into the common module framework as a Module, a permission module
 * and an action-handler module. Its flags report a permission and an action handler but no init,
 * matching the interfaces it implements. Permission results are delegated to
 * isNotificationPermissionResult and onNotificationPermissionResult, and commands go to
 * NotificationActionHandler's companion object.
 */
package com.melvero.notifications

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

@Keep
class PermissionNotificationInit : Module(), IPermissionModule, IActionHandlerModule{
    class IOException : RuntimeException()
    override fun Context.onSplashActivityResume() {
    }

    override fun Context.onCcmdActivityStart() {
    }

    override fun Context.onCcmdActivityResume() {
        // Runs the TRIGGER_STATUS_CHECK task that goToNotificationSettings registers before
        // opening the settings; the splash and start hooks do nothing.
        EventManager.executeEvent(TRIGGER_STATUS_CHECK)
    }

    override fun isThisPermissionResult(requestCode: Int): Boolean {
        return isNotificationPermissionResult(requestCode)
    }

    override fun Activity.onThisPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        onNotificationPermissionResult(requestCode, permissions, grantResults)
    }

    override fun Context.updateDataOnStart() {
    }

    override val actionHandler: IActionHandler
        get() {
            return NotificationActionHandler
        }

    override fun writeModuleVersion() {
        // Stores "0.1" at InstallData, then ModuleData, then CCMDNotifications, then version,
        // through Module's helper.
        writeModuleVersion("CCMDNotifications", "0.1")
    }

    override fun isPermission(): Boolean {
        return true
    }

    override fun hasInit(): Boolean {
        return false
    }

    override fun hasActionHandler(): Boolean {
        return true
    }

}
