/*
 * Builds the project content tree from a remote URL, or, when there is no URL, from stored
 * preferences after asking the member API to update project data. Both paths give the same shape
 * as the local fetcher: projectData, an optional componentData and a dataChanged flag. An empty
 * JsonData is returned when nothing is obtained.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import app.api.MemberRequests
import app.client.ConfigFetcher
import app.data.JsonData
import app.http.HttpRequest
import com.quaridor.ccmd.data.tools.DataUtilKotlin

class RemoteRepoFetcher {

    private final val logTag = RemoteRepoFetcher::class.java.simpleName

    fun fetch(context: Context?, repoUrl: String?): JsonData {

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        var repoCacheData = JsonData()


        if (!TextUtils.isEmpty(repoUrl)) {
            val responseString = loadFromUrl(repoUrl)
            // A null or empty response leaves repoCacheData empty, which makes the caller fall
            // back to stored project data.
            if (!TextUtils.isEmpty(responseString)) {

                        val cacheJTree = JsonData(responseString)
                        val pDetails = cacheJTree.getChild("projectDetails")
                        var cData: JsonData
                        // A response without projectDetails is treated as the project content
                        // itself, and componentData is copied from the previously stored project
                        // data when that holds one; context must be non-null on this path.
                        if (pDetails == null || pDetails.isEmpty()) {
                            val cacheJTreeLast = DataUtilKotlin.loadProjectData(context!!)
                            cData = cacheJTreeLast
                            repoCacheData.putChild("projectData", cacheJTree)
                            if (cData.getChild("componentData") != null) {
                                repoCacheData.putChild("componentData", cData.getChild("componentData"))
                            }

                        } else {
                            val pData = pDetails.getChild("projectContent")
                            cData = pDetails.getChild("components")
                            repoCacheData.putChild("projectData", pData)
                            repoCacheData.putChild("componentData", cData)
                        }

                        // Every non-empty remote response is marked changed, whatever its shape.
                        repoCacheData.putBoolean("dataChanged", true)

                }

        } else {

            // Without a URL the project data comes from the preferences
            val memberRequests = MemberRequests.getInstance()
            val result = memberRequests.updateProjectData()
            var changed = false

            if (result != null) {
                if (result.isSuccess) {
                    // changed stays false unless the result is non-null, successful and carries a
                    // true dataChanged value.
                    changed = if (result.hasKey("dataChanged")) {
                        result.getBoolean("dataChanged")
                    } else {
                        false
                    }
                }
            }

            // Preferences are read after the update call returns; when no projectData string is
            // stored, the result stays empty, and a missing componentData becomes an empty string.
            if (!TextUtils.isEmpty(prefs.getString("projectData", ""))) {

                val pData = JsonData(prefs.getString("projectData", ""))
                val cData =
                    JsonData(prefs.getString("componentData", ""))
                repoCacheData.putChild("projectData", pData)
                repoCacheData.putChild("componentData", cData)
                repoCacheData.putBoolean("dataChanged", changed)

            }
        }

        return  repoCacheData
    }


    private fun loadFromUrl(urlString: String?): String? {

        // Issues a GET with a JSON content type through ConfigFetcher and returns its response
        // text, which fetch treats as absent when it is null or empty.
        val repoReq = HttpRequest(HttpRequest.RequestType.GET)
        repoReq.setUrl(urlString)
        repoReq.putHeader("Content-Type", "application/json")

        return ConfigFetcher.getInstance().loadConfig(repoReq)

    }

}
