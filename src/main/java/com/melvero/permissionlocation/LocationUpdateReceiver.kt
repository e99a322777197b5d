package com.melvero.permissionlocation

import android.location.Location

/**
 * Interface used to handle the status of the [LocationProvider].
 *
 * @see LocationProvider
 */
interface LocationUpdateReceiver {
    /**
     * @param location Valid [Location].
     */
    fun onLocationUpdateSuccess(location: Location)

    /**
     * @param message Reason for the failure.
     */
    fun onLocationUpdateFailure(message: String)

    /**
     * [LocationProvider] has exceeded its timeout limit.
     */
    fun onLocationTimeout()
}
