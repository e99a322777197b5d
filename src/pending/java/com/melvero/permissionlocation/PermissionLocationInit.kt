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
import com.melvero.permissionlocation.permission.LocationPermissionManager
import com.melvero.permissionlocation.permission.OnLocationPermissionResultHandler
import app.location.LocationUpdateTask
import app.location.WindowFocusTask
import location.checkAndRequestLocation
import location.checkAndRequestLocationFromFragment
import location.handleActivityResume
import location.isLocationSettingsChanged
import location.isRequestedLocationGranted
import location.refreshLocationPermissionState
import location.refreshLocationStatus
import location.shouldShowLocationRationale
import location.updateBackgroundPermissionStatus

/**
 * Links location permission, settings and position queries into the shared module interfaces. Most
 * members delegate directly.
 */
class PermissionLocationInit : Module(), IPermissionModule,  IActionHandlerModule,
    IInitModule, ILocationModule {
    companion object {
        /**
         * Assigned in init(). Reading it earlier, for example through getCurrentLocation, throws
         * UninitializedPropertyAccessException.
         */
        lateinit var locationHelper: UserLocationHelper
        var mEnableLocationPromtShown = false
    }

    /**
     * The activity overload takes the settings-off message first. The fragment overload below
     * takes the general message first.
     */
    override fun checkAndRequestLocationPermission(activity: Activity,locationSettingsTurnedOffMessage: String, message:String?) {
        checkAndRequestLocation(activity, locationSettingsTurnedOffMessage, message)
    }

    override fun checkAndRequestLocationPermission(
        fragment: Fragment,
        message: String?,
        locationSettingsTurnedOffMessage:String?
    ) {
        checkAndRequestLocationFromFragment(fragment, message,locationSettingsTurnedOffMessage)
    }
    override fun writeModuleVersion() {
        writeModuleVersion("CCMDLocation","1.1.0")
    }

    /**
     * Runs at every activity start, so the status and the settings-change check are refreshed each
     * time.
     */
    override fun Context.onCcmdActivityStart(){
        refreshLocationStatus()
        isLocationSettingsChanged()
    }

    /**
     * Splash resume runs only the first step and skips the permission-state refresh.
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

    override fun init(context: Context) {
        // Creating the helper immediately requests a one-time location update.
        locationHelper = UserLocationHelper.invoke()
        EventManager.addEventTask("UpdateLocation", LocationUpdateTask())
        EventManager.addEventTask("WindowsFocusEvent", WindowFocusTask())
    }

    override fun Activity.onThisPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = OnLocationPermissionResultHandler.onLocationPermissionResult(this, requestCode, permissions, grantResults)

    override fun isThisPermissionResult(requestCode: Int) = LocationPermissionManager.isLocationPermissionResult(requestCode)

    override fun shouldShowRequestPermissionRationaleDefault(activity: Activity?): Boolean = shouldShowLocationRationale(activity)

    /**
     * Returns the string form of whatever location() yields, not a boolean.
     */
    override fun isLocation(context: Context): String = LocationPermissionManager.location(context).toString()

    override fun isLocationBackground(context: Context): Boolean = LocationPermissionManager.isLocationBackground(context)

    override fun isLocationProviderEnabled(context: Context): Boolean = LocationPermissionManager.isLocationProviderEnabled(context)
    override fun isLocationPrecise(context: Context): Boolean =  LocationPermissionManager.isLocationPrecise(context)
    override fun getActionHandler(): IActionHandler = PermissionLocationActionHandler
    override fun getCurrentLocation() = locationHelper.getCurrentLocation()

    override fun checkLocationPermissions(context: Context, checkPrecise: Boolean, showSettingsDiaLog: Boolean): Boolean = LocationPermissionManager.checkLocationPermissions(context, checkPrecise, showSettingsDiaLog)
    override fun isLocationSettingsEnabled(context: Context): Boolean = LocationPermissionManager.isLocationSettingsEnabled(context)
    /**
     * Checks only the requested permission level, not whether location settings are switched on.
     */
    override fun checkRequestedLocation(context: Context): Boolean = isRequestedLocationGranted(context)

    override fun hasActionHandler(): Boolean = true
    override fun hasInit(): Boolean = true
    override fun isPermission(): Boolean = true

    /**
     * Inside this class the nested type shadows kotlin.Exception.
     */
    class Exception : RuntimeException()

}
