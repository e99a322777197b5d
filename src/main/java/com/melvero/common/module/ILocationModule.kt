/*
 * Declares location permission and state queries on Android. Permissions can be checked and
 * requested from either an Activity or a Fragment, and the current location can be fetched.
 * Callers can also check providers, device settings, precision and background access.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

interface ILocationModule {
    class ParseException : RuntimeException()

    fun checkAndRequestLocationPermission(
        activity: Activity,
        status: String,
        permissions: String? = null
    )

    fun checkAndRequestLocationPermission(
        fragment: Fragment,
        status: String,
        permissions: String? = null
    )

    fun getCurrentLocation()

    fun shouldShowRequestPermissionRationaleDefault(
        activity: Activity
    ): Boolean

    /**
     * The Q members (API 29) and the S member (API 31) need a Build.VERSION.SDK_INT guard at the
     * call site.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isLocationBackground(
        context: Context
    ): Boolean

    /**
     * Unlike the neighbouring checks, this returns a String rather than a Boolean.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isLocation(
        context: Context
    ): String

    @RequiresApi(Build.VERSION_CODES.S)
    fun isLocationPrecise(
        context: Context
    ): Boolean

    fun isLocationProviderEnabled(
        context: Context
    ): Boolean

    fun isLocationSettingsEnabled(
        context: Context
    ): Boolean

    fun checkLocationPermissions(
        context: Context,
        foregroundPermissions: Boolean = true,
        backgroundPermissions: Boolean = false
    ): Boolean

    fun checkRequestedLocation(
        context: Context
    ): Boolean
}
