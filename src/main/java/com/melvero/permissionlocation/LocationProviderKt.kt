@file:JvmName("LocationProviderKt")

package com.melvero.permissionlocation

import android.location.Location
import java.util.concurrent.TimeUnit

/**
 * [Long] used for [LOCATION_TIMEOUT] whenever using [Handler].
 */
internal val LOCATION_TIMEOUT = TimeUnit.SECONDS.toMillis(15)

/**
 * [Long] used for a [LocationRequest].
 *
 * Determines how long one-time requests for updated locations should last.
 */
internal val ONE_TIME_REQUEST_EXPIRATION_DURATION_MS = TimeUnit.SECONDS.toMillis(30)

/**
 * [Long] indicating the maximum age for a [Location] to be accepted.
 */
private val ACCEPTABLE_LOCATION_AGE_MS = TimeUnit.MINUTES.toMillis(30)

/**
 * [String] to print when a `null` [Location] is returned.
 */
private const val NULL_LOCATION: String = "Received an invalid location."

/**
 * [Float] that defines the minimum distance (meters) between location changes (not accurate) to
 * announce a change.
 */
private const val MIN_PROVIDER_DIST = 10F

/**
 * [String] [TAG] used while logging.
 */
internal val TAG = LocationProvider::class.simpleName

/**
 * Checks that a provided [Location] has not exceeded the [ACCEPTABLE_LOCATION_AGE_MS].
 *
 * @param location [Location] to check.
 * @return [Boolean] `true` if the [Location] is **less** than [ACCEPTABLE_LOCATION_AGE_MS] old
 */
fun isFresh(location: Location?): Boolean {
    // A missing location is never fresh.
    if (location == null) {
        return false
    }
    // Both values are wall-clock milliseconds. The limit is 1800000 ms: a fix 29 minutes old
    // passes, one exactly 30 minutes old fails.
    val age = (System.currentTimeMillis() - location.time) < ACCEPTABLE_LOCATION_AGE_MS
    return age
}
