package app.data

/**
 * Stand-in for the app-data preparation CcmdApplication runs at start (its source is not in the
 * project). DataStore and CacheManager are set up by their own calls; nothing is done here.
 */
class AppDataManager {
    fun prepare() {
    }

    companion object {
        val instance = AppDataManager()
    }
}
