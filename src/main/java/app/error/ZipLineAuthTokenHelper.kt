/*
 * Supplies Basic authentication for requests whose auth type is exactly "ZipLine", building the
 * credential from two app config values and attaching it as an Authorization header.
 */
package app.error

import android.util.Base64
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.melvero.common.network.AuthTokenHelperI
import com.melvero.common.network.BaseHttpRequest

/*
 * this class is responsible for returning the auth token and auth header
 */
class ZipLineAuthTokenHelper : AuthTokenHelperI {

    override fun addAuthToken(request: BaseHttpRequest, authToken: String, authType: String): BaseHttpRequest {
        if (authType == "ZipLine") {
            request.putHeader("Authorization", "Basic $authToken")
        }
        return request
    }

    /**
     * Joins the resolved key and value with a colon and encodes the UTF-8 bytes as Base64 with
     * NO_WRAP, so no line break ends up inside the header. It returns an empty string for any
     * other auth type.
     */
    override fun getNewAuthToken(authType: String): String {
        var token = ""
        if (authType == "ZipLine") {
            val authString = ExpressionUtils.resolveTemplateNoParams(
                "|~ CurrentAppConfig.zipLineApiAuthKey ~|" + ":" +
                        "|~ CurrentAppConfig.zipLineApiAuthValue ~|"
            )
            val bytes = authString.toByteArray(charset("UTF-8"))
            token = Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        return token
    }

    override fun isTokenValid(authType: String, token: String): Boolean {
        // consider no AuthType or AuthType != Zipline tokens as valid
        if (authType == "ZipLine") {
            return true
        }
        return true
    }
}
