/*
 * Declares a module's single setup entry point, init, taking a Context.
 */
package com.melvero.common.module

import android.content.Context

interface IInitModule {
    class IOException : RuntimeException()
    fun init(context: Context)
}
