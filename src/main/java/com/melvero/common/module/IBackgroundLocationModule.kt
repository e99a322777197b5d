/*
 * Declares support for the background location permission. Callers can check it, request it with a
 * request code, decide whether to show a rationale, read grant results from a String-to-Int map,
 * and get a String form of the permission.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context

interface IBackgroundLocationModule {
    class ParseException : RuntimeException()

    fun checkBackgroundLocationPermission(context: Context): Boolean

    fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int)

    fun shouldShowBackgroundLocationPermissionRationale(activity: Activity): Boolean

    fun backgroundLocationPermissionGranted(grantResults: Map<String, Int>): Boolean

    fun backgroundLocationPermissionToString(): String
}
