/*
 * Answers a deferred WebView geolocation request when LocationPermissionAvailable fires, rereading
 * the permission status at that moment.
 */
package location

import android.util.Log
import android.webkit.GeolocationPermissions
import app.data.DataStore
import com.melvero.common.event.EventTask

class WebViewLocationTask(
    private val origin: String,
    private val callback: GeolocationPermissions.Callback
) : EventTask {
    override fun onEvent() {
        Log.d("CoreLocationManager", "LocationAvailableForWebViewTask $origin")
        val isWebViewLocationAllowed =
            DataStore.getInstance()
                .getSystemDataWithNow()
                .getStringOrEmpty("locationPermissionStatus")
                .equals("true", ignoreCase = true)

        // Only "true", ignoring case, allows; anything else denies, and neither answer is
        // retained.
        if (isWebViewLocationAllowed) {
            callback.invoke(origin, true, false)
        } else {
            callback.invoke(origin, false, false)
        }
    }
}
