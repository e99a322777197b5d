/*
 * Declares hooks for loading data: an HTTP-error opt-in, response standardizing and reshaping per
 * call ID, URL building, and the auth-token helper.
 */
package com.melvero.common.data

import com.melvero.common.network.AuthTokenHelperI

interface DataLoadHelperInterface {
    class IOException : RuntimeException()

    fun isHTTPErrorNeeded() : Boolean

    fun standardizeResponse(data : Map<String, Any?>, callId: String) : String?
    fun manipulateResponse(callId: String, data : Map<String, Any?>) : Map<String, Any?>?

    fun buildUrl(url: String) : String?

    fun getAuthTokenHelper() : AuthTokenHelperI
}
