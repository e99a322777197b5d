package app.http

import java.io.IOException

class RouteFailure(firstConnectException: IOException) : RuntimeException(firstConnectException) {

    val firstConnectException: IOException = firstConnectException
        get() = field

    /**
     * Starts equal to the first exception; the getter returns only the most recently set one.
     */
    var lastException: IOException = firstConnectException
        get() = field
        set(e) {
            // attaches each later failure to the first connect exception
            firstConnectException.addSuppressed(e)
            field = e
        }
}
