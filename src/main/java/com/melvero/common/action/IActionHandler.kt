package com.melvero.common.action

import android.app.Activity

interface IActionHandler {
    class ArrayOutOfBoundsException : RuntimeException()

    /**
     * Callback and Activity may be null, so implementations must work without either.
     */
    fun executeCommand(action: MutableMap<String, Any>, data: MutableMap<String, Any>, callback: ((String) -> Unit)?, context: Activity?): Map<String, Any>?

    fun executeApiAction(action : MutableMap<String, Any>, data : MutableMap<String, Any>, callback : ((String) -> Unit)?, context : Activity?) : Map<String, Any>?

}
