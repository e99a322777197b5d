package app.http

import j8.e0_2

/**
 * Each method is synchronized on this instance, so threads sharing one tracker see a consistent
 * set of failed routes.
 */
class FailedRouteTracker {
    private val failedRoutes = mutableSetOf<e0_2>()

    @Synchronized
    fun clearFailure(route: e0_2) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailure(failedRoute: e0_2) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailed(route: e0_2): Boolean {
        return failedRoutes.contains(route)
    }
}
