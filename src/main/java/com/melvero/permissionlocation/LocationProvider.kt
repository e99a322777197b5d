package com.melvero.permissionlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.melvero.permissionlocation.permission.isAnyLocationGranted
import com.melvero.permissionlocation.permission.isLocationPrecise
import com.melvero.permissionlocation.permission.isLocationProviderEnabled
import app.location.isPrecisePermissionRequested

/**
 * Gets one or many [Location]s.
 *
 * @param context Activity [Context] used when requesting **GPS & Network** [Location]s.
 * @param receiver [LocationUpdateReceiver] that receives the [Location]s.
 */
class LocationProvider(private val context: Context, private val receiver: LocationUpdateReceiver) {
    /**
     * [FusedLocationProviderClient] responsible for returning [Location] information.
     */
    private val fusedLocationProviderClient = LocationServices
            .getFusedLocationProviderClient(context)
    /**
     * System [LocationManager] used alongside the [fusedLocationProviderClient].
     */
    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * System [String] determined to be the provider.
     */
    private val systemProvider: String by lazy {
        // Computed once per instance. Network is used when GPS is off or precise location was not
        // requested. Later setting changes are not picked up.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !context.isPrecisePermissionRequested()) {
            LocationManager.NETWORK_PROVIDER
        } else {
            LocationManager.GPS_PROVIDER
        }
    }
    /**
     * Used as a fall back.
     */
    private val locationListener: LocationListener = object : LocationListener {
        // The first fix from either source unregisters both, so the other source's later fixes are
        // not delivered.
        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "Location received: $location")
            receiver.onLocationUpdateSuccess(location)
            locationManager.removeUpdates(this)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }

        override fun onProviderDisabled(provider: String) { Log.d(TAG, "onProviderDisabled: $provider") }

        override fun onProviderEnabled(provider: String) { Log.d(TAG, "onProviderEnabled: $provider") }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
                { Log.d(TAG, "onStatusChanged: $provider, $status") }
    }
    /**
     * Callback used mainly by the [fusedLocationProviderClient] as *Location* updates progress.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        // Both sources are removed after the first result, even though the request allows two
        // updates.
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation
            if (location != null) {
                Log.d(TAG, "Location received: $location")
                receiver.onLocationUpdateSuccess(location)
            } else {
                Log.w(TAG, "No locations!")
                // A result with no location is reported as a failure, not as a timeout.
                receiver.onLocationUpdateFailure("Received an invalid location.")
            }
            fusedLocationProviderClient.removeLocationUpdates(this)
            locationManager.removeUpdates(locationListener)
        }
    }
    /**
     * Handler responsible for tracking whether the
     * [locationCallback] failed to return a [Location] within the [LOCATION_TIMEOUT] interval.
     */
    private val handler: Handler by lazy {
        // Posted on the main looper, so the timeout runnable runs on the main thread.
        Handler(Looper.getMainLooper())
    }
    /**
     * [Runnable] triggered as a fail safe for [locationCallback]. See [handler].
     *
     * Passes the last known location off as a valid location update.
     */
    @SuppressLint("MissingPermission")
    private val locationTimeout = Runnable {
        Log.w(TAG, "Location timeout!")
        // Permission is checked again when the timer fires, since it can be revoked during the 15
        // s wait.
        val lastLocation = if (locationAllowed) {
            Log.i(TAG, "Requesting LocationManager updates")
            locationManager.getLastKnownLocation(systemProvider)
        } else {
            null
        }
        if (lastLocation != null) {
            Log.d(TAG, "Fallback successful: $lastLocation")
            receiver.onLocationUpdateSuccess(lastLocation)
        } else {
            Log.w(TAG, "Fallback failed!")
            receiver.onLocationTimeout()
        }
    }
    /**
     * @return Boolean, false when no location permission has been granted or location screen is off.
     */
    private val locationAllowed: Boolean get() = (context
            .isLocationProviderEnabled() && context.isAnyLocationGranted())

    /**
     * Clears the previous [locationTimeout] timer and schedules a new one.
     */
    private fun scheduleTimeoutHandler() {
        // Removing first keeps at most one pending timeout per instance.
        cancelTimeoutHandler()
        handler.postDelayed(locationTimeout, LOCATION_TIMEOUT)
    }
    /**
     * Clears [locationTimeout] scheduler from [handler].
     */
    private fun cancelTimeoutHandler() = handler.removeCallbacks(locationTimeout)

    /**
     * Requests a *Location* call back from [fusedLocationProviderClient].
     */
    @SuppressLint("MissingPermission")
    fun requestOneTimeLocationUpdate() {
        // This path schedules no [locationTimeout], so a receiver may get neither success nor
        // timeout.
        Log.d(TAG, "One-time location update")
        // Without permission or with location off, the method returns without any receiver
        // callback.
        if (!locationAllowed) {
            Log.w(TAG, "No location permission granted!")
            return
        }
        val request = LocationRequest.create().apply {
            priority = when {
                context.isLocationPrecise -> {
                    LocationRequest.PRIORITY_HIGH_ACCURACY
                }
                else -> {
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                }
            }
            numUpdates = 2
            setExpirationDuration(ONE_TIME_REQUEST_EXPIRATION_DURATION_MS)
            isWaitForAccurateLocation = context.isLocationPrecise
        }
        fusedLocationProviderClient.requestLocationUpdates(request, locationCallback,
                Looper.getMainLooper())
        // Minimum interval of 15000 ms and minimum distance of 10 m between LocationManager
        // updates.
        locationManager.requestLocationUpdates(systemProvider, LOCATION_TIMEOUT, 10F,
                locationListener)
        // The LocationManager updates end with the fused request's expiry if no fix arrives; a new
        // request replaces the pending end, as it replaces the registration.
        handler.removeCallbacksAndMessages(locationListener)
        HandlerCompat.postDelayed(handler, { locationManager.removeUpdates(locationListener) },
                locationListener, ONE_TIME_REQUEST_EXPIRATION_DURATION_MS)
    }

    /**
     * Sends the last known location if it is fresh (see [isFresh]); otherwise the
     * [locationTimeout] fallback runs after [LOCATION_TIMEOUT].
     */
    @SuppressLint("MissingPermission")
    fun sendLatestLocation() {
        // Without permission or with location off, the method returns without any receiver
        // callback.
        Log.d(TAG, "sendLatestLocation")
        if (!locationAllowed) {
            Log.w(TAG, "No location permission granted!")
            return
        }
        // A fresh cached fix is delivered and cancels the timer. A stale or null fix leaves the
        // timer to run the LocationManager fallback after 15 s.
        fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->
            // Note that location can be `null`
            location?.also { loc ->
                if (isFresh(loc)) {
                    Log.d(TAG, "Last location: $loc")
                    receiver.onLocationUpdateSuccess(loc)
                    cancelTimeoutHandler()
                    return@addOnSuccessListener
                }
            }

            Log.w(TAG, "Last location is NULL!")
        }
        // A failed lookup runs the fallback at once instead of waiting for the timer.
        fusedLocationProviderClient.lastLocation.addOnFailureListener { e ->
            Log.w(TAG, "No location: ${e.stackTrace}")
            locationTimeout.run()
        }
        // Armed on every call. It is cancelled only by a fresh cached fix.
        scheduleTimeoutHandler()
    }
}
