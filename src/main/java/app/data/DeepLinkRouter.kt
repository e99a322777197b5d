/*
 * Decides, when the page named pageName becomes available, whether to report the finished fetch
 * now or to defer it until the launch or default page exists, and then fires this page's
 * availability event. Deferred work is a UserDataChangedTask queued with EventManager under a page
 * name plus ContentManager.availabilityTag.
 */
package app.data

import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.melvero.common.event.EventManager

object DeepLinkRouter {

    @JvmStatic
    fun routeLaunch(pageName: String, contentData: JsonData, dataChangeFlag: Boolean?, launchData: JsonData) {
        val pageData = contentData.getChild("projectData")
        val launchPath = DataUtilKotlin.getLaunchPath(launchData)
        if (pageData != null) {
            val defaultPage = DataUtilKotlin.getDefaultPage(pageData)

            // endsWith ignores case, so "Home" matches a default page "app/home".
            if (launchPath.isEmpty() && defaultPage.endsWith(pageName, true)) {

                val contentManager: ContentManager = ContentManager.getInstance()
                contentManager.broadcastFetchFinished(dataChangeFlag, launchData)
            }
            if (launchPath.isNotEmpty() && launchPath.endsWith(pageName, true)) {
                val contentManager: ContentManager = ContentManager.getInstance()
                if (contentManager.hasPage(launchPath)) {
                    // The deep-link path is recorded only when the launch page is already present.
                    launchData.putString("launchDeepLinkUri", launchPath)
                    if (contentManager.hasPage(defaultPage)) {
                        contentManager.broadcastFetchFinished(dataChangeFlag, launchData)
                    } else {
                        EventManager.addEventTask(
                            defaultPage + ContentManager.availabilityTag,
                            UserDataChangedTask(dataChangeFlag, launchData, null)
                        )
                    }
                } else {
                    EventManager.addEventTask(
                        launchPath + ContentManager.availabilityTag,
                        UserDataChangedTask(dataChangeFlag, launchData, null)
                    )

                }
            }

        }
        // Runs on every call, even without projectData, so any tasks queued under this page's tag
        // run here.
        EventManager.executeEvent(pageName + ContentManager.availabilityTag)
    }
}
