/*
 * Runs a background job that fetches the app's content tree, either from bundled assets or from a
 * remote or stored source, and passes it to the content layer. Callers use enqueue, which packs
 * the repo type, URL and launch data into an intent. onHandleWork unpacks them, and
 * handleActionFetchContent fetches the data and falls back to stored project data when the result
 * is empty. loadApplication then stores the result, clears the cache, registers event tasks and
 * starts content loading. A dataChanged flag travels with the data so loading can tell fresh
 * content from reused content.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.data.CacheManager
import app.data.ContentManager
import app.data.DataStore
import app.data.JsonData
import app.util.Utilities
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.melvero.common.event.EventManager

class ContentRepoServiceKotlin : JobIntentService() {

    private val TAG = ContentRepoServiceKotlin::class.java.simpleName

    /**
     * Set at the start of each job from applicationContext and read by getFromServer;
     * handleActionFetchContent returns early if it is still null.
     */
    private var mContext: Context? = null

    override fun onHandleWork(intent: Intent) {

        mContext = applicationContext
        val action = intent.action
        if (ACTION_FETCH_CONTENT == action) {
            val repoType = intent.getStringExtra(EXTRA_REPO_TYPE)
            val remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA)
            // Work is dropped without notice when the repo type or URL extra is missing, while
            // absent launch data is still passed on to JsonData.
            if(repoType != null && remoteUrl != null) {
                handleActionFetchContent(repoType, remoteUrl, JsonData(launchData))
            }
        }



    }


    private fun getFromServer(repoType: String, remoteUrl: String): JsonData {
        // Only the two literal type strings select a fetcher; any other value yields an empty
        // JsonData, which handleActionFetchContent then replaces with stored project data.
        return when (repoType) {
            "RepoTypeLocal" -> {
                LocalRepoFetcher().loadLocal(mContext, null)
            }
            "RepoTypeRemote" -> {
                RemoteRepoFetcher().fetch(mContext, remoteUrl)
            }
            else -> JsonData()
        }

    }


    private fun handleActionFetchContent(repoType: String, remoteUrl: String, launchData: JsonData) {

        if (mContext == null) {
            return
        }
        val cApp = application as CcmdApplication
        cApp.startTrace("FetchingContentJSON")

        var isChanges = false
        var repoCacheData = getFromServer(repoType, remoteUrl)
        // isChanges starts false and becomes true only if the fetcher marked the data as changed
        // or the empty-result fallback below is taken.
        if (repoCacheData.getBoolean("dataChanged")) {
            isChanges = true
        }

        // Nothing fetched: fall back to the stored project data
        if((repoCacheData.isEmpty())) {
            repoCacheData = DataUtilKotlin.loadProjectData(applicationContext)
            isChanges = true
        }

        cApp.stopTrace("FetchingContentJSON")
        cApp.startTrace("loadApplication")

        loadApplication(repoCacheData, isChanges, launchData)
    }

      private fun loadApplication(repoCacheData: JsonData, isChanges: Boolean, launchData: JsonData) {

        val ds = DataStore.getInstance()
        // The fetched tree is stored under ContentRepoData before the cache is evicted and before
        // loadContent runs.
        ds.store("ContentRepoData", repoCacheData, "no")
        val cacheManager: CacheManager = CacheManager.getInstance()
        cacheManager.evictAll()

        Utilities.initialize(applicationContext)


        // Each task is registered under its name joined with the current
        // ContentManager.availabilityTag, so all four share one tag, and all are registered before
        // loadContent is called.
        var key: String = "AppFormats" + ContentManager.availabilityTag
        EventManager.addEventTask(key, DataUtilKotlin.FormatsTask())

        key = "AppStyles" + ContentManager.availabilityTag
        EventManager.addEventTask(key, DataUtilKotlin.StylesTask())

        key = "AppImageCDN" + ContentManager.availabilityTag
        EventManager.addEventTask(key, DataUtilKotlin.ImageCdnTask(applicationContext))

        key = "ExternalizedCode" + ContentManager.availabilityTag
        EventManager.addEventTask(key, DataUtilKotlin.ExternalizedCodePageAvailableTask())

        ContentManager.getInstance().loadContent(repoCacheData, isChanges, launchData)

        DataUtilKotlin.storeLaunchActions()
    }

    companion object {

        private const val JOB_ID = 2002

        private const val ACTION_FETCH_CONTENT = "com.quaridor.ccmd.data.action.FETCH_CONTENT"
        private const val EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE"
        private const val EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL"
        private const val EXTRA_LAUNCH_DATA = "com.quaridor.ccmd.data.extra.LAUNCH_DATA"

        /**
         * launchData travels as text because it is put into the intent as a string, and
         * onHandleWork rebuilds it with JsonData. Every job uses the same JOB_ID, because
         * JobIntentService expects one fixed id per service.
         */
        fun enqueue(context: Context, repoType: String, remoteUrl: String, launchData: JsonData) {

            val intent = Intent()
            intent.action = ACTION_FETCH_CONTENT
            intent.putExtra(EXTRA_REPO_TYPE, repoType)
            intent.putExtra(EXTRA_REMOTE_URL, remoteUrl)
            intent.putExtra(EXTRA_LAUNCH_DATA, launchData.toString())
            enqueueWork(context, ContentRepoServiceKotlin::class.java, JOB_ID, intent)

        }

    }



}
