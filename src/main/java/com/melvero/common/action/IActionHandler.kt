package com.melvero.common.action

import android.app.Activity

interface IActionHandler {
    class ArrayOutOfBoundsException : RuntimeException()

    /**
     * The dispatcher always passes a callback and an Activity; an empty result means the handler
     * declined the action.
     */
    fun executeCommand(action: MutableMap<String, Any>, data: MutableMap<String, Any>, callback: (String) -> Unit, context: Activity): Map<String, Any>

    fun executeApiAction(action : MutableMap<String, Any>, data : MutableMap<String, Any>, callback : (String) -> Unit, context : Activity) : Map<String, Any>

}
