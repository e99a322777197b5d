/*
 * Application entry point that first publishes itself as the static instance and then starts the
 * app's singletons in a fixed sequence. The sequence runs the shared graph first, then deep links,
 * API and analytics, data and caches, and then the remaining services. It also keeps named
 * Firebase Performance traces in a map so that startTrace and stopTrace can be paired by name, and
 * it offers a package version lookup.
 */
package com.quaridor.ccmd.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.bridge.BindingManagerImpl
import app.bridge.DataManagerImpl
import app.bridge.EvaluatorImpl
import app.bridge.UtilImpl
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.melvero.common.CommonInit
import com.melvero.common.SharedGraph

public class CcmdApplication : Application() {

    private var debugMode: Boolean = false
    private val traces = HashMap<String, Trace>()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so instance is already non-null while the initializers below run.
        instance = this
        initSharedGraph()
        app.data.DeepLinkHandler.init(this)
        app.api.ApiBootstrap.instance.init(this)
        app.api.AnalyticsTracker.instance.initialize(this)
        app.client.ConfigFetcher.getInstance().init(this)
        app.data.DataStore.getInstance().init(this)
        app.data.DataStore.getInstance().resumeNotifications()
        app.data.CacheManager.getInstance().clear()
        app.data.CacheManager.getInstance().resize("page", 1024)
        app.data.CacheManager.getInstance().resize("session", 2048)
        app.api.MemberRequests.getInstance().init(this)
        app.util.ImageLoader.getInstance().setContext(this)
        app.data.ConfigRegistry.loader.init(this, false)
        app.monitor.AppMonitor.instance.start()
        app.util.SizeValue.setDisplayMetrics(resources.displayMetrics)
        app.error2.FontLoader.loadTypefaces(this)
        app.action.ActionCache.getInstance().clear()
        app.data.ContentManager.getInstance().init(this, this)
        app.updatecheck.init()
        app.data.DataLoader.instance.init(this)
        app.inbox.SfmcManager.initSdk(this)
        app.bridge.ModuleRegistry.run { initModules() }
    }

    /**
     * Wraps the four bridge implementations in one SharedGraph and hands it to CommonInit before
     * any other initializer in onCreate runs.
     */
    private fun initSharedGraph() {
        val listener = DataManagerImpl()
        val evaluator = EvaluatorImpl()
        val fonts = UtilImpl()
        val contextUtils = BindingManagerImpl()
        CommonInit.init(SharedGraph(listener, evaluator, fonts, contextUtils))
    }

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }


    public fun startTrace(traceName: String?) {
        // A null traceName throws here, and starting a name twice replaces the earlier map entry,
        // so stopTrace then stops only the newest trace.
        val myTrace: Trace = FirebasePerformance.getInstance().newTrace(traceName!!)
        myTrace.start()
        traces.put(traceName, myTrace)
    }

    public fun stopTrace(traceName: String?) {
        // Stopping a name that was never started does nothing, and a stopped trace stays in the
        // map.
        if (traces.containsKey(traceName)) {
            traces[traceName]!!.stop()
        }
    }

    companion object {
        public var instance: CcmdApplication? = null
            private set
        private val TAG = CcmdApplication::class.java.simpleName

        @JvmStatic
        public fun getVersionName(context: Context): String {
            var versionName = ""

            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // A null versionName becomes an empty string, and so does a failed package lookup
                // in the catch below.
                versionName = pInfo.versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = ""
            }

            return versionName
        }


    }
}
