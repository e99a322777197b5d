/*
 * Reads the bundled App.json asset and reshapes it into the projectData/componentData layout used
 * for fetched content.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import app.data.JsonData
import com.quaridor.ccmd.data.tools.ExpressionUtils

class LocalRepoFetcher {

    fun loadLocal(context: Context?, repoUrl: String?): JsonData {

        return loadedFromAsset("App.json", context)

    }


    /**
     * Returns an empty JsonData with no dataChanged flag if the asset text is empty. If the asset
     * has a non-empty projectDetails node, its projectContent and components children become
     * projectData and componentData; otherwise the whole tree becomes projectData and no
     * componentData is set.
     */
    private fun loadedFromAsset(filePath: String, context: Context?): JsonData {

        var repoCacheData = JsonData()
        val assetData = ExpressionUtils.readAssetText(filePath, context)
        if (assetData.length > 0) {
            val cacheJTree = JsonData(assetData)
            val pDetails = cacheJTree.getChild("projectDetails")
            if (pDetails == null || pDetails.isEmpty()) {
                repoCacheData.putChild("projectData", cacheJTree)

            } else {

                val pData = pDetails.getChild("projectContent")
                val cData = pDetails.getChild("components")
                repoCacheData.putChild("projectData", pData)
                repoCacheData.putChild("componentData", cData)

            }

            repoCacheData.putBoolean("dataChanged", true)

        }

        return repoCacheData
    }
}
