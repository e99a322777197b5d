/*
 * An Exception built from nothing, a message, a message plus cause, a cause alone, or a map whose
 * toString text becomes the message.
 */
package com.melvero.common.exception

class InvalidActionException : Exception {
    class ParseException : RuntimeException()
    constructor()
    constructor(message: String,cause: Throwable): super(message, cause)
    constructor(message: String): super(message)
    constructor(message: Map<String, Any>): super(message.toString())
    constructor(aThrowable: Throwable): super(aThrowable)


}
