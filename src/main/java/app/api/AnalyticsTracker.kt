/*
 * Sends Firebase Analytics events for UI elements through one shared instance, and logEvent does
 * nothing until initialize sets the analytics handle. trackElement logs every Tap, but logs each
 * View tag only once until clearTags empties the viewed set, and other event types log nothing.
 */
package app.api

import android.content.Context
import android.os.Bundle
import com.quaridor.ccmd.ui.UiElement
import com.google.firebase.analytics.FirebaseAnalytics

public class AnalyticsTracker {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private val viewedTags = HashSet<String>()

    private object InstanceHolder {
        val instance : AnalyticsTracker = AnalyticsTracker()
    }

    companion object {
        val instance: AnalyticsTracker
            get() = InstanceHolder.instance
    }

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(eventName: String, map: Bundle) {
        firebaseAnalytics?.logEvent(eventName, map)
    }

    fun clearTags() {
        viewedTags.clear()
    }

    fun trackElement(eventType: String, element: UiElement) {
        val param = element.getTapValue(eventType)
        if (param.isEmpty()) {
            return
        }
        val analyticsTag = element.getTapValue(eventType)
        if (analyticsTag.isNotEmpty()) {
            val map = Bundle()
            // An element under root "Home" with tag "banner" is logged with analyticsTag
            // "Home-banner".
            map.putString("analyticsTag", element.root.name + "-" + analyticsTag)
            map.putString(FirebaseAnalytics.Param.ITEM_NAME, element.name)
            if (eventType == "Tap") {
                logEvent("Tap", map)
            } else if (eventType == "View") {
                // The check uses the bare tag, so the same tag under different roots logs View
                // only once.
                if (viewedTags.isNotEmpty() && viewedTags.contains(analyticsTag)) {
                    return
                }
                logEvent("View", map)
                viewedTags.add(analyticsTag)
            }
        }
    }
}
