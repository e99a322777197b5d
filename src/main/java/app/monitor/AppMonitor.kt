package app.monitor

/**
 * Stand-in for the app monitoring CcmdApplication starts (a host service; its source is not in
 * the project). Nothing is monitored here.
 */
class AppMonitor {
    fun start() {
    }

    companion object {
        val instance = AppMonitor()
    }
}
