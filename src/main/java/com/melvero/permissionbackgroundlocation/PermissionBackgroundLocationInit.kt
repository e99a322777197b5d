/*
 * Answers the background location calls of IBackgroundLocationModule for the one permission
 * ACCESS_BACKGROUND_LOCATION, each with a single platform call: a check against a context, a
 * request or rationale query on an activity, or a lookup in a grant map. It keeps no state, so
 * these calls may come in any order. The Module lifecycle hooks do nothing.
 */
package com.melvero.permissionbackgroundlocation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melvero.common.module.IBackgroundLocationModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

/**
 * Background ("allow all the time") location permission, found by UtilImpl among the permission
 * modules. Requests go out with the location module's request code, so the location module handles
 * their results and this module claims none.
 */
@Keep
class PermissionBackgroundLocationInit : Module(), IPermissionModule, IBackgroundLocationModule {

    override fun checkBackgroundLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult, under the same
     * requestCode.
     */
    override fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode)
    }

    /**
     * True once the user has denied the permission without choosing not to be asked again. False
     * before the first request and after a permanent denial.
     */
    override fun shouldShowBackgroundLocationPermissionRationale(activity: Activity): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * A map with no entry for the permission gives null, which does not equal PERMISSION_GRANTED,
     * so that case counts as not granted.
     */
    override fun backgroundLocationPermissionGranted(grantResults: Map<String, Int>): Boolean =
        grantResults[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == PackageManager.PERMISSION_GRANTED

    /**
     * Gives the permission's manifest name, android.permission.ACCESS_BACKGROUND_LOCATION, for
     * callers that build their own permission lists.
     */
    override fun backgroundLocationPermissionToString(): String = Manifest.permission.ACCESS_BACKGROUND_LOCATION

    override fun Context.onSplashActivityResume() {
    }

    override fun Context.onCcmdActivityStart() {
    }

    override fun Context.onCcmdActivityResume() {
    }

    override fun Activity.onThisPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
    }

    override fun isThisPermissionResult(requestCode: Int): Boolean = false

    override fun Context.updateDataOnStart() {
    }

    override fun writeModuleVersion() {
        // Same version as the location module it extends.
        writeModuleVersion("CCMDBackgroundLocation", "1.1.0")
    }

    /**
     * Marks this as a permission module. With no init and no action handler, it adds only the
     * permission calls above.
     */
    override fun isPermission(): Boolean = true

    override fun hasInit(): Boolean = false

    override fun hasActionHandler(): Boolean = false
}
