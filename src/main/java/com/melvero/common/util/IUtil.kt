/*
 * Declares application-wide services used by common code: login state, exception reporting, and
 * data loading through a DataLoadHelperInterface. It also covers action execution, system popups,
 * state abbreviations, and opening app, location and notification settings.
 */
package com.melvero.common.util

import android.app.Activity
import android.content.Context

import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.exception.InvalidActionException
import com.melvero.common.module.IBackgroundLocationModule

interface IUtil {
    class NullPointerException : RuntimeException()

    fun isUserLoggedIn(): Boolean
    fun reportFirebaseException(e: InvalidActionException)
    fun loadData(
        prompt: String,
        params: Map<String, Any?>,
        dataLoadHelper: DataLoadHelperInterface
    )

    /**
     * The Context, the Activity and the background-location module are all nullable, so callers
     * must handle their absence.
     */
    fun getApplicationContext(): Context?
    fun executeAction(action: Map<String, Any?>, params: Map<String, Any?>? = null)
    fun handleSystemPopup(params: Map<String, Any?>): Boolean
    fun getStateAbbreviation(state: String): String?

    fun getActivity(): Activity?
    fun isDebugging(): Boolean
    fun getBackgroundLocationI(): IBackgroundLocationModule?
    fun openAppSettings()
    fun openDeviceLocationSettings()
    fun openNotificationSettings()
}
