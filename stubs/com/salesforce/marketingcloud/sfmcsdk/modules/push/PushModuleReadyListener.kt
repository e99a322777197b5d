// Stand-in for Salesforce Marketing Cloud's PushModuleReadyListener (sfmcsdk).
package com.salesforce.marketingcloud.sfmcsdk.modules.push

interface PushModuleReadyListener {
    fun ready(mp: PushModuleInterface)
}
