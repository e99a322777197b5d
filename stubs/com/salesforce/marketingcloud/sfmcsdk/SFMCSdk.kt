// Stand-in for Salesforce Marketing Cloud's SFMCSdk (sfmcsdk): configure() makes the push module stand-in ready
// on the main looper and reports SUCCESS; requestSdk() answers once configured.
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener

class SFMCSdk private constructor(private val pushModuleConfig: MarketingCloudConfig?) {

    fun mp(readyListener: PushModuleReadyListener) {
        if (pushModuleConfig != null) {
            MarketingCloudSdk.requestSdk { readyListener.ready(it) }
        }
    }

    companion object {
        private var instance: SFMCSdk? = null
        private val waiting = mutableListOf<(SFMCSdk) -> Unit>()

        @JvmStatic
        fun configure(context: Context, config: SFMCSdkModuleConfig, listener: (InitializationStatus) -> Unit) {
            val appContext = context.applicationContext
            Handler(Looper.getMainLooper()).post {
                config.pushModuleConfig?.let { MarketingCloudSdk.init(appContext, it) }
                val sdk = SFMCSdk(config.pushModuleConfig)
                instance = sdk
                listener(InitializationStatus(InitializationStatus.SUCCESS))
                val ready = waiting.toList()
                waiting.clear()
                ready.forEach { it(sdk) }
            }
        }

        @JvmStatic
        fun requestSdk(listener: (SFMCSdk) -> Unit) {
            val sdk = instance
            if (sdk != null) listener(sdk) else waiting.add(listener)
        }
    }
}
