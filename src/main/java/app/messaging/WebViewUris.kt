/*
 * Prepares the URI the web view starts on, and keeps a stored notification permission flag in line
 * with the system setting. ensureWebViewInitialData saves any URI outside the configured scheme
 * into SessionData.url through a SetData action, then returns the container page URI instead.
 * ensureNotificationPermissionPreference compares the system flag with the value in DataStore and
 * rewrites the stored value when they differ.
 */
package app.messaging

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import app.action.ActionDispatcher
import app.data.JsonData
import app.data.ConfigRegistry
import app.data.DataStore
import com.quaridor.ccmd.ui.CcmdActivity
import org.json.JSONObject

class WebViewUris {
    companion object {
        fun ensureWebViewInitialData(uri: Uri, ccmdActivity: CcmdActivity): Uri {
            var uriStringValue: String = uri.toString()
            val ccmdScheme = ConfigRegistry.loader.getString("ccmdScheme")

            // if the uri we got is not empty and it is not a CCMD specific url, then
            // it is some content, so we want to store it in SessionData.url
            if (uriStringValue.isNotEmpty() && !uriStringValue.startsWith(ccmdScheme)) {
                // JSONObject.quote escapes the URI and wraps it in quotes, so quotes or
                // backslashes inside it still leave valid JSON.
                val msg = "{\"cmd\":\"SetData\",\"key\":\"SessionData.url\",\"value\":${JSONObject.quote(uriStringValue)}}"
                ActionDispatcher.executeAction(JsonData(msg))
                // The SetData action above has already stored the original URI, so replacing it
                // here keeps the content address.
                uriStringValue = "${ccmdScheme}://localhost/WebViewContainer"
            }

            val uri = Uri.parse(uriStringValue)
            return uri
        }

        fun ensureNotificationPermissionPreference(context: Context) {
            try {
                val isUserGrantedPermissionForNotification = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val notificationPermissionInStore = DataStore.getInstance().getSystemDataWithNow().getStringOrDefault("notificationPermissionStatus", "")

                // An update happens only when a value was stored before and it differs from the
                // system flag, ignoring case; an empty stored value leaves everything as it is.
                if (!TextUtils.isEmpty(notificationPermissionInStore) && !isUserGrantedPermissionForNotification.toString().equals(notificationPermissionInStore, ignoreCase = true)) {
                    val permission = if (isUserGrantedPermissionForNotification) "true" else "false"

                    DataStore.getInstance().putSystemString("notificationPermissionStatus", permission)
                    val notificationData = DataStore.getInstance().getData("NotificationData")
                    // NotificationData is written only when it is missing or empty, so existing
                    // content there is not overwritten.
                    if (notificationData == null || notificationData.isEmpty()) {
                        val data = JsonData().apply { putString("isUserGrantedPermissionForNotification", permission) }
                        DataStore.getInstance().store("NotificationData", data, "persist")
                    }
                }
            } catch (e: Exception) {
                // Any failure while reading or writing is printed and swallowed, so the caller
                // never receives an exception.
                e.printStackTrace()
            }
        }
    }
}
