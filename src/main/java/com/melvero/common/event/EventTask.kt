/*
 * Declares the callback that EventManager runs once when its trigger fires.
 */
package com.melvero.common.event

interface EventTask {
    class NullPointerException : RuntimeException()
    fun onEvent()
}
