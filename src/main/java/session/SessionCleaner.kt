package session

import app.data.CacheManager
import app.data.DataStore

/**
 * On logout: the session cache and the stored session values are dropped.
 */
class SessionCleaner {
    companion object {
        fun clear() {
            CacheManager.getInstance().evictCache("session")
            DataStore.getInstance().store("Internal_SessionData", null, "no")
        }
    }
}
