/*
 * Works out which link a launch should open, using the Branch SDK, and hands it to the splash
 * screen. start must run first, because it stores the activity and the intent that the Branch
 * callback, onBranchData, reads later. That callback chooses between the intent's own Uri and the
 * Branch "$deeplink" value and passes the result to SplashActivity.handleLaunchData. It then drops
 * the activity, so a later callback reaches no screen until start or attachActivity sets one
 * again.
 */
package app.data

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import app.util.Logger
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.SplashActivity
import com.quaridor.scriveneroil.R
import org.json.JSONObject
import io.branch.referral.Branch
import io.branch.referral.BranchError

class DeepLinkHandler {
    companion object DeepLinkActions {
        lateinit var intent: Intent
        private var activity: SplashActivity? = null
        private val linkCallback : Branch.BranchReferralInitListener = Branch.BranchReferralInitListener (
            { obj, error -> onBranchData(obj, error) }
        )

        private fun onBranchData(obj: JSONObject?, error: BranchError?) {
            val host = intent.data
            var extra: Uri? = host
            val branchHost = activity?.resources?.getString(R.string.branch_app_link_host)
            // only check the referring parameters if there is no link or its host is "open" or the branch app link host
            if(host == null
                || host.host.equals("open", ignoreCase = true)
                || host.host.equals(branchHost, ignoreCase = true)) {
                if (error == null) {
                    // Debug mode follows the FLAG_DEBUGGABLE bit of the attached activity, and it
                    // is false when no activity is attached.
                    CcmdApplication.instance!!.setDebugMode(
                        activity?.applicationInfo?.let { (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 } == true)
                    val json = JsonData(obj)
                    DataStore.getInstance().store("Internal_BranchReferringParamData", json, "persist")
                    DataUtilKotlin.storeBranchParams(json)
                    // The Branch "$deeplink" parameter replaces the intent Uri. If that parameter
                    // is absent, the launch gets no link, even when the intent had one.
                    extra = if(obj!!.has("\$deeplink")) {
                        Uri.parse(obj.optString("\$deeplink"))
                    } else {
                        null
                    }
                } else {
                    Logger.d(javaClass.name,"Branch Error : " + error.message)
                    extra = null
                }
            }
            val data = JsonData("{}")
            if(extra != null) {
                data.putString("launchDeepLinkUri", extra.toString())
            }
            activity?.handleLaunchData(data)
            activity = null
        }

        fun init(application: Application) {
            Branch.getAutoInstance(application)
        }

        @JvmStatic
        fun start(activity: SplashActivity, intent: Intent) {
            attachActivity(activity)
            this.intent = intent
            // The callback reads intent and activity, so both are set before the session init is
            // requested.
            Branch.sessionBuilder(activity).withCallback(linkCallback).withData(intent.data).init()
        }

        fun clearSession() {
            Branch.getInstance().logout()
        }

        @JvmStatic
        fun endSession(activity: Activity) {
            Branch.sessionBuilder(activity).reInit()
        }

        fun attachActivity(activity: SplashActivity) {
            this.activity = activity
        }

        fun setUserData(userData: JsonData) {
            val branchId = ExpressionUtils.resolveTemplate(
                "|~ Local.accountNumber ~|", userData)
            Branch.getInstance().setIdentity(branchId)
        }
    }
}
