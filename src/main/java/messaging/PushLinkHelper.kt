package messaging

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.net.Uri

/**
 * The link of a tapped push notification, and the notifications once the app is open.
 */
class PushLinkHelper {
    companion object {
        /**
         * A notification whose link wraps the app link in a "deepLink" query parameter opens that
         * app link; any other link is the deep link itself.
         */
        fun resolveUri(uri: Uri, context: Context): Uri {
            val inner = if (uri.isHierarchical) uri.getQueryParameter("deepLink") else null
            return if (inner.isNullOrEmpty()) uri else Uri.parse(inner)
        }

        /**
         * The app is in front, so the notifications it posted are cleared.
         */
        fun resume(activity: Activity) {
            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancelAll()
        }
    }
}
