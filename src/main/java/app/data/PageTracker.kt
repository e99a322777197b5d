package app.data

/**
 * The pages cached for the activity; CcmdActivity clears them when it is destroyed.
 */
class PageTracker {
    fun clear() {
        CacheManager.getInstance().evictCache("page")
    }

    companion object {
        private val instance = PageTracker()

        fun getInstance(): PageTracker = instance
    }
}
