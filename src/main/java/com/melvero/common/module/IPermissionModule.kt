/*
 * Declares permission-module hooks as Context and Activity extensions, so they are called inside a
 * receiver scope. isThisPermissionResult pairs with onThisPermissionResult for a given request
 * code.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context

interface IPermissionModule {
    class Exception : RuntimeException()
    fun Context.onSplashActivityResume()
    fun Context.onCcmdActivityStart()
    fun Context.onCcmdActivityResume()
    fun Activity.onThisPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )

    fun isThisPermissionResult(requestCode: Int): Boolean
    fun Context.updateDataOnStart()
}
