package app.events

import app.api.AnalyticsTracker

/**
 * Starts a fresh analytics session: after init and after each login the views already reported
 * are forgotten, so each is reported once again for the new session.
 */
class EventLogger private constructor() {

    fun refresh() {
        AnalyticsTracker.instance.clearTags()
    }

    companion object {
        @JvmField
        val instance = EventLogger()
    }
}
