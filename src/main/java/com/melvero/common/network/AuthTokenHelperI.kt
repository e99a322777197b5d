/*
 * Declares auth-token handling for a BaseHttpRequest: adding a token under a scheme, fetching a
 * replacement that may be null, and checking validity.
 */
package com.melvero.common.network

interface AuthTokenHelperI {
    fun addAuthToken(request: BaseHttpRequest, authToken: String, scheme: String): BaseHttpRequest
    fun getNewAuthToken(authToken: String): String?
    fun isTokenValid(newAuthToken: String, authToken: String): Boolean
    class Exception : RuntimeException()

}
