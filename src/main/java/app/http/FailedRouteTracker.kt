/*
 * Keeps a set of routes marked as failed; each method synchronizes on the tracker, so concurrent
 * adds, clears and lookups don't interleave.
 */
package app.http

import okhttp3.Route

class FailedRouteTracker {
    private val failedRoutes = mutableSetOf<Route>()

    @Synchronized
    fun clearFailure(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailure(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailed(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
