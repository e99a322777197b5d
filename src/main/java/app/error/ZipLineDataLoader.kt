/*
 * Adapts ZipLine HTTP calls to the shared data-load framework: it builds URLs, supplies the
 * ZipLine auth helper, passes each parsed response through ZipLineSessionStore so token responses
 * get stored, and rewrites raw responses into a common shape. standardizeResponse tries, in order,
 * a success template keyed by HTTP code, an error template keyed by HTTP code, an HTML fallback
 * that fills the whole errorHandling block, and finally the Error.ID field of the body. Each path
 * merges its result into the parsed response, which is returned as a JSON string.
 */
package app.error

import app.bridge.toDataObject
import app.bridge.toMap
import app.data.JsonData
import app.http.HttpRequest
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.AuthTokenHelperI

class ZipLineDataLoader : DataLoadHelperInterface {

    /**
     * Returns null instead of throwing when the URL cannot be built.
     */
    override fun buildUrl(path: String): String? {
        try {
            return HttpRequest.buildUrl(path).toString()
        } catch (rx: RequestException) {
            return null
        }
    }

    /**
     * Converts the map to JsonData, lets the session store act on it by action name, and returns
     * the result as a mutable map. It returns null when either step yields null.
     */
    override fun manipulateResponse(
        actionName: String,
        mapData: Map<String, Any?>
    ): MutableMap<String, Any?>? {
        val data = mapData.toDataObject()
        val response = ZipLineSessionStore.handler.processAction(actionName, data)
        if (response != null) {
            val res = response.toMap()
            if (res != null) {
                return res.toMutableMap()
            }
        }
        return null
    }

    override fun getAuthTokenHelper(): AuthTokenHelperI {
        try {
            return ZipLineAuthTokenHelper()
        } catch (rx: RequestException) {
            throw rx
        }
    }

    override fun isHTTPErrorNeeded(): Boolean {
        return true
    }

    override fun standardizeResponse(
        mapData: Map<String, Any?>,
        response: String
    ): String {
        val loadData = mapData.toDataObject()
        val standardResponse = JsonData(response)
        // An empty response yields an empty string, not a JSON object.
        if (standardResponse.isEmpty()) return ""

        val httpCode = standardResponse.getStringOrEmpty("httpCode")

        val successHandlingList = loadData.getChild("successHandling")
        if (successHandlingList != null && !successHandlingList.isEmpty() &&
            successHandlingList.hasKey(httpCode)) {

            // The template for the matching code is resolved against the response, and its keys
            // are copied over the response. For example, httpCode "200" with a successHandling
            // entry "200" ends here with responseCode set to SUCCESS.
            val responseTemplate = successHandlingList.getChild(httpCode)
            val responseJson = standardResponse
            val mappedResp = ExpressionUtils.resolveDelimitedTemplate(
                responseTemplate.toString(),
                responseJson
            )
            standardResponse.copyAllFrom(JsonData(mappedResp))

            standardResponse.putString("responseCode", "SUCCESS")
            return standardResponse.toString()
        }

        // first check whether the http code matches one of those listed in errorHandling,
        // if so, use the response received to build the result
        val errorHandlingList = loadData.getChild("errorHandling")
        if (errorHandlingList != null && !errorHandlingList.isEmpty()) {
            if (errorHandlingList.hasKey(
                    standardResponse.getStringOrEmpty("httpCode")
                )
            ) {
                val errorResponseTemplate = errorHandlingList.getChild(
                    standardResponse.getStringOrEmpty("httpCode")
                )
                val errorJson = standardResponse
                val errorResp = ExpressionUtils.resolveDelimitedTemplate(
                    errorResponseTemplate.toString(),
                    errorJson
                )
                standardResponse.copyAllFrom(JsonData(errorResp))
                return standardResponse.toString()
            } else if (loadData.hasKey("responseFormat") && loadData.getStringOrEmpty(
                    "responseFormat"
                ) == "html" && standardResponse.getStringOrEmpty("html").length == 0) {
                // if the response is in HTML and it contains no html, then
                // use the received response to fill in the params set in errorHandling
                val errorResponseTemplate = errorHandlingList
                val errorJson = standardResponse
                val errorResp = ExpressionUtils.resolveDelimitedTemplate(
                    errorResponseTemplate.toString(),
                    errorJson
                )
                val errorResponseData = JsonData(errorResp)
                // When the mapped result has no first error message but the raw body has an error
                // field, that text becomes errors[0].errorMessage.
                if (standardResponse.hasKey("error") && isSuccess(errorResponseData)) {
                    // set the error param if needed from the raw error param
                    errorResponseData.putStringAtPath("errors[0].errorMessage", standardResponse.getPathValue("error"))
                }
                standardResponse.copyAllFrom(errorResponseData)
                return standardResponse.toString()
            }
        }

        if (standardResponse.hasKey("Error")) {
            val errorData = JsonData()
            // Error.ID is parsed with toInt, so an empty or non-numeric ID throws
            // NumberFormatException.
            if (standardResponse.getPathValue("Error.ID").toInt() != 0) {
                var prefix = "26"
                if (loadData.hasKey("defaultErrorPrefix")) {
                    prefix = if (loadData.getStringOrEmpty("defaultErrorPrefix").length > 0) loadData.getStringOrEmpty("defaultErrorPrefix")
                    else "26"
                }
                // The code is the prefix joined to the ID as text, so ID 5 with no
                // defaultErrorPrefix, or an empty one, gives "265". This path adds to errors and
                // leaves responseCode unset.
                errorData.putString("errorCode", prefix + standardResponse.getPathValue("Error.ID"))
                errorData.putString(
                    "errorMessage",
                    standardResponse.getPathValue("Error.Message")
                )
                standardResponse.appendToDataList("errors", errorData)
            } else {
                standardResponse.putString("responseCode", "SUCCESS")
            }
        } else {
            standardResponse.putString("responseCode", "SUCCESS")
        }
        return standardResponse.toString()
    }

    /**
     * Treats the data as successful when its first error message is empty.
     */
    fun isSuccess(data: JsonData): Boolean {
        return data.getPathValue("errors[0].errorMessage").isEmpty()
    }

}
