/*
 * Finds the device location and stores it as "CurrentLocation" in the data manager, falling back
 * to geocoding the zip code of the user's first stored address. It creates a LocationProvider and
 * receives its callbacks: a fix is saved directly, while a timeout or failure switches to the zip
 * code path. If no zip code is stored yet, it registers a task on USER_DATA_AVAILABLE and retries
 * when that event fires. Each successful save fires the CurrentLocationAvailable and LocationWait
 * events.
 */
package com.melvero.permissionlocation

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.melvero.common.extensions.getList
import com.melvero.common.extensions.getString
import com.melvero.permissionlocation.permission.isAnyLocationGranted
import com.melvero.permissionlocation.permission.isLocationProviderEnabled
import java.io.IOException

/**
 * Name of the event on which the zip code lookup is retried once user data is available.
 */
const val USER_DATA_AVAILABLE = "UserDataAvailable"
private val HELPER_TAG = UserLocationHelper::class.simpleName
class UserLocationHelper private constructor() : LocationUpdateReceiver {

    private val locationProvider: LocationProvider

    /**
     * Construction needs a non-null application context. It also starts a one-time location update
     * right away, so callbacks may arrive before the caller first uses the instance.
     */
    init {
        val context = CommonInit.util.getApplicationContext()!!
        locationProvider = LocationProvider(context, this)
        requestOneTimeLocationUpdate()
    }

    companion object {
        /**
         * The constructor is private, so this operator is what lets callers write
         * UserLocationHelper() or UserLocationHelper.invoke().
         */
        @JvmStatic
        operator fun invoke() = UserLocationHelper()
    }

    /**
     * An inner class, so the retry can reach the enclosing helper's private zip code lookup.
     */
    inner class GetZipCodeBasedLatLong : EventTask {
        override fun onEvent() {
            log("getZipCodeBasedLatLong")
            getZipCodeBasedLatLong()
        }
    }

    class NullPointerException : RuntimeException()

    private fun getPlayServicesAvailability(): Int {
        return GoogleApiAvailability
            .getInstance()
            .isGooglePlayServicesAvailable(CommonInit.util.getApplicationContext()!!)
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        return getPlayServicesAvailability() == ConnectionResult.SUCCESS
    }

    /**
     * With Play Services ready, it sends the latest location only when the provider is enabled and
     * some location permission is granted, and geocodes the zip code otherwise. Without Play
     * Services it only logs the result code.
     */
    fun getCurrentLocation() {

        if (isGooglePlayServicesAvailable()) {

            val context = CommonInit.util.getApplicationContext()!!
            val isEnabled = context.isLocationProviderEnabled()
            val isPermitted = context.isAnyLocationGranted()

            if (isEnabled && isPermitted) {
                locationProvider.sendLatestLocation()
            }
            else {
                requestLocationByZipCode()
            }
        }else {
            log("Location services are unavailable, result code: " + getPlayServicesAvailability())
        }
    }

    fun requestOneTimeLocationUpdate() {
        locationProvider.requestOneTimeLocationUpdate()
    }

    // Without a stored zip code, retries once the user data becomes available
    private fun requestLocationByZipCode() {
        CommonInit.dataManager["UserData"].getList("address")?.let { address ->
            (address.firstOrNull() as? Map<String, Any?>).getString("zipCode", null)?.let {
                getZipCodeBasedLatLong()
                return
            }
        }
        // Each call that finds no zip code adds another task for the same event.
        EventManager.addEventTask(USER_DATA_AVAILABLE, GetZipCodeBasedLatLong())
    }

    /**
     * Same lookup as requestLocationByZipCode, but a zip code that is found gets geocoded. When
     * none is found, the task registers itself again, so retries continue on each user-data event.
     */
    private fun getZipCodeBasedLatLong() {
        CommonInit.dataManager["UserData"].getList("address")?.let { address ->
            (address.firstOrNull() as? Map<String, Any?>).getString("zipCode", null)?.let{
                checkLocationDataAvailability(it)
                return
            }
        }
        EventManager.addEventTask(USER_DATA_AVAILABLE, GetZipCodeBasedLatLong())
    }

    // Geocodes the zip code and stores the first match as the current location
    private fun checkLocationDataAvailability(aZipCode: String) {
        if (aZipCode.isBlank() || aZipCode.isEmpty()) {
            return
        }

        val dm = CommonInit.dataManager

        dm["CurrentLocation"]?.let { location ->
            if (location.containsKey("latitude") && (location.containsKey("longitude")) && aZipCode.isEmpty()) {
                return
            }
        }

        val context = CommonInit.util.getApplicationContext()!!
        val geocoder = Geocoder(context)
        try {
            // Asks for up to ten matches and saves only the first. A null or empty result leaves
            // the stored location unchanged.
            val zipcodeLoc = geocoder.getFromLocationName(aZipCode, 10)
            if(zipcodeLoc != null && zipcodeLoc.isNotEmpty()) {
                val location = zipcodeLoc[0]
                saveAddress(location)
            }
        } catch (e: IOException) {
            log("Can't covert zip `$aZipCode` to lat-long",e)

        }
    }

    private fun saveLocation(location: Location) {
        Log.d(HELPER_TAG, "saveLocation: $location")
        saveCurrentLocation(location.latitude.toString(), location.longitude.toString())
    }

    private fun saveAddress(address: Address) {
        Log.d(HELPER_TAG, "saveAddress: $address")
        saveCurrentLocation(address.latitude.toString(), address.longitude.toString())
    }

    /**
     * Stores latitude and longitude as strings twice: at the top level and inside a nested latlong
     * map. For example, 12.5 and 77.25 give {latitude=12.5, longitude=77.25,
     * latlong={latitude=12.5, longitude=77.25}}.
     */
    private fun saveCurrentLocation(latitude: String, longitude: String) {
        val latlong = HashMap<String,Any>()
        latlong["latitude"] = latitude
        latlong["longitude"] = longitude

        val currentLocation = HashMap<String,Any>()
        currentLocation["latitude"] = latitude
        currentLocation["longitude"] = longitude
        currentLocation["latlong"] = latlong

        Log.d(HELPER_TAG,"Current location: $currentLocation")

        val dataManager = CommonInit.dataManager

        dataManager.put("CurrentLocation", currentLocation, "no")
        // The events fire after the put call, so their handlers can read the new entry.
        EventManager.executeEvent("CurrentLocationAvailable")
        EventManager.executeEvent("LocationWait")
    }

    /**
     * Writes nothing unless debugging is on. With a throwable it logs an error, and otherwise a
     * warning.
     */
    private fun log(aString: String,throwable: Throwable? = null){
        if(CommonInit.util.isDebugging()){
            throwable?.let {
                Log.e(HELPER_TAG,aString,it)
            } ?: let {
                Log.w(HELPER_TAG,aString)
            }
        }
    }

    /**
     * A timeout and a failure both fall back to the zip code path.
     */
    override fun onLocationTimeout() {
        log("Location timeout, requesting zip code location!")
        requestLocationByZipCode()
    }

    override fun onLocationUpdateSuccess(location: Location) {
        log("Location success: $location")
        saveLocation(location)
    }

    override fun onLocationUpdateFailure(reason: String) {
        log(reason)
        requestLocationByZipCode()
    }

}
