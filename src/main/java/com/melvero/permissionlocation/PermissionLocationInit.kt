/*
 * Connects location permission handling and location lookup to the shared module framework through
 * the permission, action-handler, init and location module interfaces. Each override forwards to
 * extension functions in the permission package or app.location, so this class mostly wires calls
 * together. init creates the shared UserLocationHelper and registers the location-update and
 * window-focus event tasks, and getCurrentLocation needs init to have run first. Activity
 * lifecycle hooks refresh permission and settings state on start and resume.
 */
package com.melvero.permissionlocation

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.ILocationModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module
import com.melvero.permissionlocation.permission.checkLocationPermissions
import com.melvero.permissionlocation.permission.isLocationBackground
import com.melvero.permissionlocation.permission.isLocationPermissionResult
import com.melvero.permissionlocation.permission.isLocationPrecise
import com.melvero.permissionlocation.permission.isLocationProviderEnabled
import com.melvero.permissionlocation.permission.isLocationSettingsEnabled
import com.melvero.permissionlocation.permission.location
import com.melvero.permissionlocation.permission.onLocationPermissionResult
import app.location.LocationUpdateTask
import app.location.WindowFocusTask
import app.location.checkAndRequestLocation
import app.location.checkAndRequestLocationFromFragment
import app.location.handleActivityResume
import app.location.checkLocationSettingsChanged
import app.location.isRequestedLocationGranted
import app.location.refreshLocationPermissionState
import app.location.refreshLocationStatus
import app.location.shouldShowLocationRationale
import app.location.updateBackgroundPermissionStatus

class PermissionLocationInit : Module(), IPermissionModule,  IActionHandlerModule,
    IInitModule, ILocationModule {
    companion object {
        /**
         * Set in init. Reading it before then, for example through getCurrentLocation, throws
         * because the property is lateinit.
         */
        lateinit var locationHelper: UserLocationHelper
        var mEnableLocationPromtShown = false
    }

    /**
     * The activity overload takes the settings-off message first and the optional prompt message
     * second. The fragment overload below takes them in the opposite order.
     */
    override fun checkAndRequestLocationPermission(activity: Activity,locationSettingsTurnedOffMessage: String, message:String?) {
        activity.checkAndRequestLocation(locationSettingsTurnedOffMessage, message)
    }

    override fun checkAndRequestLocationPermission(
        fragment: Fragment,
        message: String,
        locationSettingsTurnedOffMessage:String?
    ) {
        fragment.checkAndRequestLocationFromFragment(message,locationSettingsTurnedOffMessage)
    }
    override fun writeModuleVersion() {
        writeModuleVersion("CCMDLocation","1.1.0")
    }

    /**
     * On each activity start, refreshes the location status first and then checks whether location
     * settings have changed.
     */
    override fun Context.onCcmdActivityStart(){
        refreshLocationStatus()
        checkLocationSettingsChanged()
    }

    /**
     * Resume handling runs before the permission state refresh. The splash screen hook below runs
     * only the resume handling.
     */
    override fun Context.onCcmdActivityResume() {
        handleActivityResume()
        refreshLocationPermissionState()
    }

    override fun Context.onSplashActivityResume() {
        handleActivityResume()
    }

    override fun Context.updateDataOnStart(){
        updateBackgroundPermissionStatus()
    }

    /**
     * Creating the helper also starts a one-time location update. The two tasks are registered by
     * event name, so they run whenever EventManager executes those events.
     */
    override fun init(context: Context) {
        locationHelper = UserLocationHelper.invoke()
        EventManager.addEventTask("LocationUpdateEvent", LocationUpdateTask())
        EventManager.addEventTask("WindowsFocusEvent", WindowFocusTask())
    }

    override fun Activity.onThisPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = onLocationPermissionResult(requestCode, permissions, grantResults)

    override fun isThisPermissionResult(requestCode: Int) = isLocationPermissionResult(requestCode)

    override fun shouldShowRequestPermissionRationaleDefault(activity: Activity): Boolean = shouldShowLocationRationale(activity)

    /**
     * Returns the location value as text through toString, not as a Boolean flag.
     */
    override fun isLocation(context: Context): String = context.location().toString()

    override fun isLocationBackground(context: Context): Boolean = context.isLocationBackground

    override fun isLocationProviderEnabled(context: Context): Boolean = context.isLocationProviderEnabled()
    override fun isLocationPrecise(context: Context): Boolean =  context.isLocationPrecise
    override val actionHandler: IActionHandler get() = PermissionLocationActionHandler
    /**
     * Returns nothing. The result shows up later as the stored CurrentLocation entry and the
     * events fired after it is saved.
     */
    override fun getCurrentLocation() = locationHelper.getCurrentLocation()

    override fun checkLocationPermissions(context: Context, checkPrecise: Boolean, showSettingsDiaLog: Boolean): Boolean = context.checkLocationPermissions(checkPrecise, showSettingsDiaLog)
    override fun isLocationSettingsEnabled(context: Context): Boolean = context.isLocationSettingsEnabled()
    override fun checkRequestedLocation(context: Context): Boolean = context.isRequestedLocationGranted()

    /**
     * These constant flags tell the module framework that this module supplies an action handler,
     * an init step and permission handling.
     */
    override fun hasActionHandler(): Boolean = true
    override fun hasInit(): Boolean = true
    override fun isPermission(): Boolean = true

    /**
     * Nested unchecked exception. Inside this class, the name Exception refers to this type and
     * not to kotlin.Exception.
     */
    class Exception : RuntimeException()

}
