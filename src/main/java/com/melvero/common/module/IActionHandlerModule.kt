/*
 * Declares a module that exposes its IActionHandler through actionHandler.
 */
package com.melvero.common.module

import com.melvero.common.action.IActionHandler

interface IActionHandlerModule {
    val actionHandler: IActionHandler
    class ParseException : RuntimeException()

}
