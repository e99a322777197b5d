package app.data

import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.AuthTokenHelperI

class DataLoadHelperImpl : DataLoadHelperInterface {
    override fun buildUrl(path: String): String? {
        TODO("Not yet implemented")
    }

    override fun getAuthTokenHelper(): AuthTokenHelperI? {
        TODO("Not yet implemented")
    }

    override fun isHTTPErrorNeeded(): Boolean {
        TODO("Not yet implemented")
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

}
