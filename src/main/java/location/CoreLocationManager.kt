/*
 * Serves as a static front for location features. Most calls look up the first registered
 * ILocationModule and forward to it, returning false or "0" when none is registered. Other calls
 * read DataStore system values: "locationPermissionStatus" decides whether a WebView geolocation
 * request is answered at once, and "SHOULD_UPDATE_CURRENT_LOCATION" is a flag that
 * LocationWaitTask clears. The register methods queue tasks with EventManager under named events,
 * and each task runs its work when that event fires.
 */
package location

import android.app.Activity
import android.util.Log
import android.webkit.GeolocationPermissions
import androidx.fragment.app.Fragment
import app.bridge.ModuleStore
import app.data.DataStore
import app.data.JsonData
import com.melvero.common.event.EventManager
import com.melvero.common.module.ILocationModule

object CoreLocationManager {

    // Returns the first registered module that implements location support.
    private fun getLocationModule(): ILocationModule? {
        // The type check comes before the cast, so if several modules implement the interface, the
        // first in getModules order wins. The lookup is repeated on every call and never cached.
        return ModuleStore.getModules().firstOrNull { it is ILocationModule } as? ILocationModule
            ?: run {
                Log.e(
                    "CoreLocationManager",
                    "getCurrentLocation() requested but ILocationModule was not implemented by any library"
                )
                System.currentTimeMillis()
                null
            }
    }


    @JvmStatic
    fun requestLocationPermission(
        fragment: Fragment,
        locationSettingsTurnedOffMessage: String,
        rationaleMessage: String? = null
    ) {
        // With no module registered, nothing happens and the caller gets no signal.
        getLocationModule()?.checkAndRequestLocationPermission(
            fragment,
            locationSettingsTurnedOffMessage,
            rationaleMessage
        )
    }


    @JvmStatic
    fun isRequestedLocation(context: android.content.Context): Boolean {
        // Reports false when no module is registered, so the caller cannot tell this apart from a
        // real negative answer.
        return getLocationModule()?.checkRequestedLocation(context) ?: false
    }


    @JvmStatic
    fun requestCurrentLocation() {
        // Any value the module returns is discarded here.
        getLocationModule()?.getCurrentLocation()
    }


    @JvmStatic
    fun getLocation(context: android.content.Context): String {
        // The string "0" stands in for a missing module.
        return getLocationModule()?.isLocation(context) ?: "0"
    }


    @JvmStatic
    fun isPreciseLocation(context: android.content.Context): Boolean {
        return getLocationModule()?.isLocationPrecise(context) ?: false
    }

    @JvmStatic
    fun isLocationSettingsEnabled(context: android.content.Context): Boolean {
        return getLocationModule()?.isLocationSettingsEnabled(context) ?: false
    }


    // Grants a WebView geolocation request right away when permission is known,
    // otherwise waits for the permission event and asks the user.
    @JvmStatic
    fun showGeolocationPrompt(
        activity: Activity,
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        val systemData = DataStore.getInstance().getSystemDataWithNow()
        val locationPermissionStatus = systemData.getStringOrEmpty("locationPermissionStatus")

        // Only "true", ignoring case, grants at once; an empty or any other value takes the
        // deferred path. The third argument false means WebView does not retain the decision for
        // this origin.
        if (locationPermissionStatus.equals("true", ignoreCase = true)) {
            callback.invoke(origin, true, false)
        } else {
            // The task is queued before the permission request, so the pending WebView callback is
            // answered when LocationPermissionAvailable later fires.
            EventManager.addEventTask(
                "LocationPermissionAvailable",
                WebViewLocationTask(origin, callback)
            )

            val allowLocationAccessAlreadyGreaterGrantedMessage = DataStore.getInstance()
                .getData("SettingsData")
                ?.getStringOrEmpty("locationsAccessAlreadyGrantedMessage")

            // The fallback text applies only when the chain yields null, for example when no
            // SettingsData entry exists.
            val allowLocationAccessMessage = DataStore.getInstance()
                .getData("SettingsData")
                ?.getStringOrEmpty("locationSettingsTurnedOffMessage")
                ?: "Please turn on your locations"

            // Uses the module's Activity overload, unlike requestLocationPermission, which passes
            // a Fragment.
            requestPermissionWithMessage(
                activity,
                allowLocationAccessMessage,
                allowLocationAccessAlreadyGreaterGrantedMessage
            )
        }
    }


    fun requestPermissionWithMessage(
        activity: Activity,
        locationSettingsTurnedOffMessage: String,
        rationaleMessage: String?
    ) {
        getLocationModule()?.checkAndRequestLocationPermission(
            activity,
            locationSettingsTurnedOffMessage,
            rationaleMessage
        )
    }


    fun hasCurrentLocation(): Boolean {
        val currentLocation = DataStore.getInstance().getData("CurrentLocation")
        // True only when the entry exists and has both keys; their values are not checked.
        return currentLocation != null && currentLocation.hasKey("latitude") && currentLocation.hasKey("longitude")
    }


    fun hasLocationPermissionStatus(): Boolean {
        val systemData = DataStore.getInstance().getSystemDataWithNow()
        val locationPermissionStatus = systemData.getStringOrEmpty("locationPermissionStatus")
        // Any non-empty value counts, including "false", so this tells whether a status was
        // recorded, not whether it was granted.
        return locationPermissionStatus.isNotEmpty()
    }


    fun shouldShowPermissionRationale(activity: Activity): Boolean {
        return getLocationModule()?.shouldShowRequestPermissionRationaleDefault(activity) ?: false
    }


    fun shouldUpdateCurrentLocation(): Boolean {
        // Defaults to false when unset; LocationWaitTask sets it back to false after running its
        // action.
        return DataStore.getInstance().getSystemDataWithNow()
            .getBooleanOrDefault("SHOULD_UPDATE_CURRENT_LOCATION", false)
    }


    fun registerCurrentLocationAvailable(actionData: JsonData) {
        EventManager.addEventTask(
            "CurrentLocationAvailable",
            LocationAvailableTask(actionData)
        )
    }


    fun registerLocationPermissionAvailable(actionData: JsonData) {
        // Shares its event name with the WebView tasks queued by showGeolocationPrompt.
        EventManager.addEventTask(
            "LocationPermissionAvailable",
            LocationAvailableTask(actionData)
        )
    }


    fun registerLocationRationale(actionData: JsonData) {
        EventManager.addEventTask(
            "LocationRationale",
            LocationRationaleTask(actionData)
        )
    }


    fun registerLocationWait(actionData: JsonData) {
        EventManager.addEventTask(
            "LocationWait",
            LocationWaitTask(actionData)
        )
    }


    @JvmStatic
    fun checkAndRequestLocationPermission(
        fragment: Fragment,
        locationSettingsTurnedOffMessage: String
    ) {
        // Forwards with the rationale left at its null default.
        requestLocationPermission(fragment, locationSettingsTurnedOffMessage)
    }
}
