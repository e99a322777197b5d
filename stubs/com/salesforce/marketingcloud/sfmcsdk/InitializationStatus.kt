// Stand-in for Salesforce Marketing Cloud's InitializationStatus (sfmcsdk): the outcome of SFMCSdk.configure.
package com.salesforce.marketingcloud.sfmcsdk

class InitializationStatus(val status: Int) {
    companion object {
        const val SUCCESS = 1
        const val FAILURE = 2
    }
}
