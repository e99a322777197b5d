package app.data

import app.http.HttpRequest
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.AuthTokenHelperI
import com.melvero.common.network.BaseHttpRequest

class DataLoadHelperImpl : DataLoadHelperInterface {
    /**
     * The action's url is a path on the member API, as for the other member calls.
     */
    override fun buildUrl(path: String): String? {
        return HttpRequest.buildUrl(path).toString()
    }

    override fun getAuthTokenHelper(): AuthTokenHelperI {
        return MemberAuthTokenHelper()
    }

    /**
     * Error bodies are kept, so a failed action still reaches its Error event.
     */
    override fun isHTTPErrorNeeded(): Boolean {
        return true
    }

    /**
     * Every action's data is returned unchanged.
     */
    override fun manipulateResponse(actionName: String, data: Map<String, Any?>): Map<String, Any?>? {
        return data
    }

    override fun standardizeResponse(loadData: Map<String, Any?>, response: String): String? {
        val contentData = JsonData(response)
        // An empty parsed response becomes an empty string; anything else is re-serialized through
        // JsonData.
        return if(contentData.isEmpty()) ""
        else contentData.toString()
    }

    /**
     * Member API tokens are not fetched here: a token category names the auth type that the
     * request applies when it is sent.
     */
    class MemberAuthTokenHelper : AuthTokenHelperI {
        override fun addAuthToken(request: BaseHttpRequest, authToken: String, scheme: String): BaseHttpRequest {
            if (request is HttpRequest) {
                request.setAuthType(scheme)
            }
            return request
        }

        override fun getNewAuthToken(authToken: String): String? {
            return ""
        }

        override fun isTokenValid(newAuthToken: String, authToken: String): Boolean {
            return true
        }
    }

}
