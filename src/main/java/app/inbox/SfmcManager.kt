/*
 * Connects the app to Salesforce Marketing Cloud push messaging and to the Salesforce case
 * publisher, with all state held in one process-wide companion object. initSdk reads the SFMC
 * settings from the app configuration. If an application id is present, it configures SFMCSdk so
 * that notifications get their tap action from createPendingIntent. If not, it registers
 * ConfigAvailableTask to run initSdk again later. A successful init, or a later call, reaches
 * setIdentity, which commits the contact key and registers SdkInitTask for logout; on logout,
 * requestSdk and registerLogoutListener overwrite that key. handleCaseAction stores the case
 * configuration in shared fields, which buildHiddenFieldsMap reads when the case SDK asks for
 * data.
 */
package app.inbox

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.scriveneroil.R
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.salesforce.android.cases.core.CaseClientCallbacks
import com.salesforce.android.cases.core.CaseConfiguration
import com.salesforce.android.cases.ui.CaseUI
import com.salesforce.android.cases.ui.CaseUIClient
import com.salesforce.android.cases.ui.CaseUIConfiguration
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity
import com.salesforce.android.service.common.utilities.control.Async
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import app.action.UiHelper
import app.data.DataStore
import app.data.JsonData
import app.util.Logger
import java.util.Random

/**
 * All members live in the companion object, so there is one shared copy per process; the two
 * nested EventTask classes run the deferred init and logout steps when EventManager fires their
 * events.
 */
class SfmcManager {
    companion object {
        private val TAG = SfmcManager::class.java.simpleName


        /**
         * Builds the tap action for a push notification: a message with a URL opens that URL
         * through ACTION_VIEW, any other message opens CcmdActivity, and both carry the launchFrom
         * extra so the receiver can tell the launch came from a push.
         */
        private fun createPendingIntent(context: Context, message: NotificationMessage): PendingIntent? {
            val random = Random()
            // A fresh random request code keeps this PendingIntent apart from ones made for
            // earlier notifications, so FLAG_UPDATE_CURRENT does not overwrite their intents and
            // extras when their Intents would otherwise match.
            val rnd = random.nextInt()
            val pendingIntent: PendingIntent
            val url = message.url()

            Logger.e("SFMC","PushNotification url = $url")

            // isNullOrEmpty covers both a message without a URL and an empty one; either case
            // falls through to the in-app launch.
            if (!url.isNullOrEmpty()) {
                val webpageIntent = Intent(Intent.ACTION_VIEW,Uri.parse(url))
                webpageIntent.data = Uri.parse(url)
                webpageIntent.putExtra("launchFrom", "PushNotification")
                // Android 12 and later require PendingIntents to state mutability, so both
                // branches pass FLAG_IMMUTABLE together with FLAG_UPDATE_CURRENT.
                pendingIntent = PendingIntent.getActivity(context, rnd, webpageIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                val intent = Intent(context, CcmdActivity::class.java)
                intent.putExtra("launchFrom", "PushNotification")

                pendingIntent = PendingIntent.getActivity(context, rnd, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            return pendingIntent
        }

        /**
         * The message is not inspected, so every notification goes to the SDK's default channel,
         * whose id is returned here.
         */
        private fun createNotificationChannel(context: Context, notificationMessage: NotificationMessage): String? {
            return NotificationManager.createDefaultNotificationChannel(context)
        }

        /**
         * Both fields are assigned only in handleCaseAction, and buildHiddenFieldsMap reads
         * hiddenFieldsConfig. Reading either field before its first assignment throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var generalConfig: JsonData
        private lateinit var hiddenFieldsConfig: JsonData

        /**
         * Initializes the SFMC SDK from the app configuration, or waits for the config to become available.
         * @param[application] Application
         */
        fun initSdk(application: Application) {
            // The JsonData passed to resolveTemplate is empty, so every value here comes from the
            // CurrentAppConfig templates and none from local data.
            var jd= JsonData()
            var templateStr=ExpressionUtils.resolveTemplate("|~ CurrentAppConfig.SFMCApplicationId ~|",jd)
            val sFMCApplicationId: String = templateStr
            templateStr=ExpressionUtils.resolveTemplate("|~ CurrentAppConfig.SFMCAccessToken ~|",jd)
            val sFMCAccessToken: String = templateStr
            templateStr=ExpressionUtils.resolveTemplate("|~ CurrentAppConfig.SFMCSenderId ~|",jd)
            val sFMCSenderId: String = templateStr
            templateStr=ExpressionUtils.resolveTemplate("|~ CurrentAppConfig.SFMCMarketingCloudServerUrl ~|",jd)
            val sFMCMarketingCloudServerUrl: String = templateStr
            templateStr=ExpressionUtils.resolveTemplate("|~ CurrentAppConfig.SFMCMid ~|",jd)
            val sFMCMid: String = templateStr
            Logger.e("SFMC","sFMCApplicationId = $sFMCApplicationId")
            // Only whether the access token is set gets logged, never its value.
            Logger.e("SFMC","sFMCAccessToken = ${if (sFMCAccessToken.isEmpty()) "" else "****"}")
            Logger.e("SFMC","sFMCSenderId = $sFMCSenderId")
            Logger.e("SFMC","sFMCMarketingCloudServerUrl = $sFMCMarketingCloudServerUrl")
            Logger.e("SFMC","sFMCMid = $sFMCMid")

            // Only the application id decides whether to configure now; the token, sender id,
            // server URL and MID are passed on as resolved, without their own checks.
            if(sFMCApplicationId.isNotEmpty()){
                val moduleConfig = SFMCSdkModuleConfig.Builder()
                val pushConfig = MarketingCloudConfig.builder()
                        .apply {
                            setApplicationId(sFMCApplicationId)
                            setAccessToken(sFMCAccessToken)
                            setSenderId(sFMCSenderId)
                            setMarketingCloudServerUrl(sFMCMarketingCloudServerUrl)
                            setMid(sFMCMid)
                            // The launcher icon is the small notification icon, and the two
                            // function references supply the per-message tap intent and channel id
                            // described above.
                            setNotificationCustomizationOptions(
                                    NotificationCustomizationOptions.create(
                                            R.mipmap.ic_launcher,
                                            ::createPendingIntent,
                                            ::createNotificationChannel
                                    )
                            )
                            setInboxEnabled(true)
                            setAnalyticsEnabled(true)
                            setDelayRegistrationUntilContactKeyIsSet(true)
                            // registration waits until setIdentity sets the contact key
                        }
                        .build(application)

                // The push settings are attached to the module builder, and moduleConfig.build()
                // below turns them into the single config passed to SFMCSdk.configure.
                moduleConfig.pushModuleConfig = pushConfig

                // The lambda runs once the SDK reports its init status. Statuses other than
                // SUCCESS and FAILURE fall through the when and nothing happens.
                SFMCSdk.configure(application, moduleConfig.build()) { initStatus ->

                    when (initStatus.status) {
                        InitializationStatus.SUCCESS -> {
                            Logger.e("SFMC_TAG", "SetIdentity after SFMC initialization success.")
                            // If the user was already stored before init finished, the contact key
                            // is set now. Without this, registration would stay delayed until the
                            // next setIdentity call.
                            DataStore.getInstance().getData("UserData")?.let{ userData->
                                if (!userData.isEmpty()) {
                                    setIdentity(userData)
                                }
                            }
                            Logger.e("SFMC", "Marketing Cloud initialization successful." )
                        }

                        InitializationStatus.FAILURE -> {
                            Logger.fatal("SFMC",
                                    "Marketing Cloud initialization failed.  Exiting Learning App with exception." )
                            // The exception is thrown inside the SDK's status callback, not to the
                            // caller of initSdk.
                            throw RuntimeException("Init failed")
                        }
                    }
                }
            }else{
                Logger.e("SFMC","SFMCApplicationId not available. SFMC SDK not initialized. Will initialize when SFMC config available. ")
                // The task holds the Application so it can call initSdk again when the
                // configuration event fires. Until then, push is not configured.
                EventManager.addEventTask("AppConfigurationSFMCConfigAvailable",
                        ConfigAvailableTask(application))
            }
        }

        /**
         * Opens the Salesforce case publisher when the case configuration is available.
         * @param[action] ActionHandler action handler for the action
         * @param[context] Context caller's context
         * @return JsonData combined action data
         */
        fun handleCaseAction(action: ActionHandler, context: Context?): JsonData {

            if (context != null) {
                // Both configs are reloaded on every call and overwrite the shared fields that the
                // case SDK callback later reads.
                generalConfig = UiHelper.loadPageData("|~ StaticContent.SalesforceConfiguration.GeneralConfiguration.Settings ~|")
                hiddenFieldsConfig = UiHelper.loadPageData("|~ StaticContent.SalesforceConfiguration.SalesforceHiddenFields.Settings ~|")

                val communityURL: String = ExpressionUtils.resolveTemplateNoParams("|~ CurrentAppConfig.salesforceCommunityURL ~|")
                val snapinActionName: String = ExpressionUtils.resolveTemplateNoParams("|~ CurrentAppConfig.salesforceSnapinActionName ~|")

                // This returns before the failure check below, so a missing community URL marks
                // the action failed here.
                if(communityURL.isEmpty() ){
                    action.finish("failed")
                    return action.getCombinedData()
                }
                // If either config is empty, no case UI is set up, the status stays empty, and the
                // check at the end marks the action failed.
                if (!generalConfig.isEmpty() && !hiddenFieldsConfig.isEmpty()) {
                    // The case SDK calls this when it needs the hidden field values, so the map
                    // reflects hiddenFieldsConfig as it stands at that moment.
                    val getdataCallback = CaseClientCallbacks {
                        buildHiddenFieldsMap()
                    }
                    val configExtras = CaseConfiguration.Builder(communityURL, snapinActionName)
                            .callbacks(getdataCallback)
                            .build()
                    val config = CaseUIConfiguration.create(configExtras)
                    CaseUI.with(context).configure(config)

                    // The result, error and completion handlers run when the client request
                    // resolves. Only onResult acts, by opening the publisher.
                    CaseUI.with(context).uiClient()
                            .onResult { async, caseUIClient ->
                                openCasePublisher(context, async, caseUIClient)
                            }
                            .onError { async, throwable ->
                                onCaseError(async, throwable)
                            }
                            .onComplete { async ->
                                onCaseComplete(async)
                            }

                    // Success is recorded as soon as the client request is set up, without waiting
                    // for any of the handlers above.
                    action.finish("success")
                }
            }
            // This catches a null context and empty configs, so every path returns with a status
            // set.
            if(action.getStatus().isEmpty()){
                action.finish("failed")
            }
            return action.getCombinedData()
        }

        /**
         * Builds hidden fields map from hiddenFieldsConfig
         * @return Map<String, CharSequence>
         */
        private fun buildHiddenFieldsMap(): Map<String, CharSequence> {
            // Example: {"FP_Account_ID__c": "", "Origin": "App", "Note": ""} becomes
            // {FP_Account_ID__c: "N/A", Origin: "App"}. The empty account field takes its default,
            // while Note has no default and is left out.
            val map = HashMap<String, CharSequence>()
            val keys = hiddenFieldsConfig.getKeys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value = hiddenFieldsConfig.getStringOrEmpty(key)
                if(value.isEmpty()){
                    value = defaultFieldValue(key)
                }
                if(value.isNotEmpty()){
                    map[key] = value
                }
            }
            return map
        }

        /**
         * Returns the default value for a hidden field key. Used for case action
         * @param[key] String key
         * @return String value
         */
        private fun defaultFieldValue(key: String): String {
            // Only FP_Account_ID__c has a default. Every other key gets an empty string, which the
            // caller then drops.
            return when(key){
                "FP_Account_ID__c" -> "N/A"
                else -> ""
            }
        }

        /**
         * Opens Case Publisher UI. Used for case action.
         * @param[context] Context calling context
         * @param[async]  Async<*> (sdk caller)
         * @param[caseUIClient] CaseUIClient
         * @return Unit
         */
        private fun openCasePublisher(context: Context, async: Async<*>, caseUIClient: CaseUIClient) {
            val caseIntent = Intent(context, CasePublisherActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context passed in is not an
            // Activity, for example an application context.
            caseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(caseIntent)
        }

        /**
         * Ignores errors from the case UI client. Used in case action.
         * @param[async]  Async<*> (sdk caller)
         * @param[throwable] Throwable
         * @return nothing
         */
        private fun onCaseError(async: Async<*>, throwable: Throwable) {
        }

        /**
         * Does nothing on completion. Used in case action.
         * @param[async]  Async<*> (sdk caller)
         * @return nothing
         */
        private fun onCaseComplete(async: Async<*>) {
        }

        /**
         * Sets a dummy contact key on logout and logs the resulting SDK state.
         * @param[sdk] SFMCSdk
         * @return nothing
         */
        private fun registerLogoutListener(sdk: SFMCSdk) {
            // Once the push module is ready, the listener replaces the contact key with the fixed
            // value set here, commits it, and logs the resulting registration and manager state.
            val logoutReadyListener: PushModuleReadyListener = object : PushModuleReadyListener {
                override fun ready(mp: PushModuleInterface) {
                    // The cast assumes the push module handed back is a MarketingCloudSdk, which
                    // is needed to reach the registration manager and SDK state.
                    val pushModule = mp as MarketingCloudSdk
                    val registrationManager = pushModule.getRegistrationManager()
                    val regEditor =  registrationManager.edit()
                    regEditor.setContactKey("000000")
                    val result = regEditor.commit()
                    Logger.e("SFMC","Logout Dummy Registration Status = "+result)
                    val sdkState = pushModule.getSdkState()
                    // optJSONObject returns null when a key is missing, so registerObj may be null
                    // and is then logged as the text null.
                    val registrationManagerState = sdkState.optJSONObject("RegistrationManager")
                    val registerObj = registrationManagerState?.optJSONObject("current_registration")
                    Logger.e("SFMC","Logout Dummy Registration = "+registerObj.toString())
                    pushModule.getSdkState().toString()
                    // The SDK state is reparsed into JsonData so getChild can pull out the
                    // notification and push manager sections for the debug logs.
                    val jd=  JsonData(pushModule.getSdkState().toString())
                    val jdNotManager= jd.getChild("NotificationManager")
                    Logger.debug("SFMC", "Logout SDK state Notification Manager = : $jdNotManager")
                    val jdPushManager= jd.getChild("PushMessageManager")
                    Logger.debug("SFMC", "Logout SDK state Push Message Manager = : $jdPushManager")
                }
            }
            sdk.mp(logoutReadyListener)
        }

        /**
         * Sets contact key (AccountNumber)
         * @param[userData] JsonData user data
         * @return nothing
         */
        fun setIdentity(userData: JsonData) {
            var accountNumber =""
            var lastName =""
            // Both values resolve from the Local scope against the given user data, not from the
            // app configuration.
            ExpressionUtils.resolveTemplate("|~ Local.accountNumber ~|",userData).let { accountNumber=it }
            ExpressionUtils.resolveTemplate("|~ Local.lastName ~|",userData).let { lastName=it }
            Logger.e("SFMC","accountNumber = $accountNumber")
            Logger.e("SFMC","LastName = $lastName")
            // With no account number, no contact key is set and no logout task is registered, so
            // registration stays delayed.
            if(accountNumber.isNotEmpty()) {
                // requestSdk delivers the SDK instance once it is available, so this also works if
                // setIdentity runs before configure has finished.
                SFMCSdk.requestSdk { sdk : SFMCSdk ->
                    sdk.mp(object : PushModuleReadyListener {
                    override fun ready(mp: PushModuleInterface) {
                        val iSdk = mp as MarketingCloudSdk
                        val registrationManager = iSdk.getRegistrationManager()
                        val regEditor =  registrationManager.edit()
                        // Setting the contact key is what lets the delayed registration go ahead,
                        // and LastName is sent as a registration attribute in the same commit.
                        regEditor.setContactKey(accountNumber)
                        regEditor.setAttribute("LastName",lastName)
                        val result = regEditor.commit()
                        Logger.e("SFMC","Registration Status = "+result)
                        val sdkState = iSdk.getSdkState()
                        val registrationManagerState = sdkState.optJSONObject("RegistrationManager")
                        val registerObj = registrationManagerState?.optJSONObject("current_registration")
                        Logger.e("SFMC","Current Registration = "+registerObj.toString())
                        iSdk.getSdkState().toString()
                        val sdkStateData=  JsonData(iSdk.getSdkState().toString())
                        val sdkNotificationManagerData= sdkStateData.getChild("NotificationManager")
                        Logger.e("SFMC", "SDK state Notification Manager = : $sdkNotificationManagerData")
                        val pushMessageManagerData= sdkStateData.getChild("PushMessageManager")
                        Logger.e("SFMC", "SDK state Push Message Manager = : $pushMessageManagerData")
                    }
                })
                }
                // The logout handler is registered only after an identity has been set, so a
                // logout resets the key only for a registered user.
                EventManager.addEventTask("LogoutEvent",
                        SdkInitTask())
            }else {
                Logger.e("SFMC", "account number is empty - not setting the contact key." )
            }
        }
        /**
         * This is the entry point SdkInitTask uses. Once the SDK is available, it installs the
         * logout listener that overwrites the contact key.
         */
        fun requestSdk() {
            SFMCSdk.requestSdk { sdk : SFMCSdk ->
                registerLogoutListener(sdk)
            }
        }

    }
    /**
     * Registered by initSdk when the application id is missing; when the configuration event
     * fires, it runs initSdk again with the stored Application.
     */
    class ConfigAvailableTask(private val application: Application): EventTask{
        override fun onEvent() {

            Logger.e("SFMC","SFMC config available now. Initializing SFMC SDK...")
            initSdk(application)
        }
    }
    /**
     * Registered by setIdentity on LogoutEvent; on that event it calls requestSdk, which replaces
     * the contact key with the fixed value.
     */
    class SdkInitTask(): EventTask{
        override fun onEvent() {

            requestSdk()
        }
    }
}
