package com.quaridor.ccmd.ui;

import android.net.Uri;
import android.view.View;
import com.melvero.common.exception.InvalidActionException;
import com.quaridor.ccmd.data.tools.ConditionEvaluator;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.api.DeepLinkHandler;
import app.bridge.JsonMapConverter;
import app.data.ConfigRegistry;
import app.data.DataList;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.ServiceException;
import app.analytics.EventLogger;
import app.messaging.MessageActionFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/*
 * Handler for any ccmd action declared in the layout tree.
 */

public class ActionHandler {
    private static final String logTag = CcmdActivity.class.getSimpleName();

    JsonData actionData;
    private JsonData formData;
    private String pageName;
    UiElement currentPage;
    private String stateName;
    private String label = "";
    private String viewId = "";
    private String bindingKey;
    private HashMap<String, ActionHandler> childPages;
    CcmdActivity activity;
    private String command;
    private View view;
    private ConditionEvaluator conditionEvaluator;
    private ActionHandler parentAction;
    /**
     * Keyed by command name. verifyEligibility and generateAchCard use it to avoid sending their
     * API request twice from the same handler.
     */
    private Map<String, Boolean> flags = new HashMap<>();
    private UiElement child;
    private String description;
    private boolean loading;
    private JsonData pendingData;
    /**
     * Starts empty and builds up across commands on this handler. The default branch of
     * dispatchCommand may replace it outright.
     */
    private JsonData requestData = new JsonData();

    private int index = -1;
    private Stack<JsonData> actionStack = new Stack<>();




    public ActionHandler(UiElement page, JsonData data, CcmdActivity activity, View view){

        initialize(null, page, data, activity, view);

    }



    /*
     *  Stores a value under a key in a stored list and puts the updated list into the data container
     *  @returns returns same input result
     */
    @SuppressWarnings("unchecked")
    private JsonData storeDataValue(JsonData currentData, JsonData result){



        try {
            // store the extracted data [key,target,value] for process in temp stage
            String key = actionData.getStringOrEmpty("key");
            String value = ExpressionUtils.evaluate(actionData.getStringOrEmpty("value"));
            String dataContainer = actionData.getStringOrEmpty("dataContainer"); // dotted path of the container that receives the updated list
            // The |~ and ~| markers are stripped and the rest is trimmed, so "|~ cart ~|" becomes
            // the store list name "cart".
            String target = (actionData.getStringOrEmpty("target")).replace("|~", "").replace("~|", ""); // the temp target where data is stored

            target = target.trim(); // trim the target to remove extra spaces


            // get the already stored (if exists) list with the given target
            DataList originalList = new DataList(DataStore.getInstance().getList(target));



            // update the value of key
            JsonData newList;

            newList = originalList.findByKey(key, value); // update the value in list

            //get the container which should hold the updated list

            ArrayList<String> path = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));

            // For dataContainer "profile.prefs.list", the store key is "profile" and ["prefs",
            // "list"] goes to wrapInPath. A name without dots is used as the key as it stands.
            if (path.size() > 1) {
                String root = path.remove(0);
                newList.wrapInPath(path);
                DataStore.getInstance().put(root, newList);
            } else {
                DataStore.getInstance().put(path.get(0), newList);
            }

            // Success is reported only if every step, including the store writes, completed
            // without an exception. Any exception, such as a missing key, reports "failed"
            // instead. Either way the result passed in is returned unchanged.
            this.finish("success");
        }catch (Exception e){
            this.finish("failed");
        }

        return result;
    }

    /*
     * Used for execute event on UI MAIN thread
     */
    private JsonData runOnMainThread(JsonData currentData, JsonData result){
    	try
    	{
            // reportResult is queued to the UI thread, so this returns before reporting has run
            // and the caller must not expect its effects yet.
            activity.runOnUiThread(() -> this.reportResult(result));
            return result;
    	}catch(ServiceException e){
            return null;
        }
    }

    private JsonData verifyEligibility(JsonData currentData, JsonData result) {

        if (flags.containsKey("VERIFYELIGIBILITY") && flags.get("VERIFYELIGIBILITY")) {

            return result;
        }
        // requestData is one object shared by every command on this handler. Once formData is put
        // here, later loadApi calls from this handler send it as well.
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().loadApi(activity, "VERIFYELIGIBILITY", requestData);
            result.putString("status", "success");
        }else{

            result.putString("status","failed");
        }


        // The flag is set whether validation passed or failed, so after the first call this
        // handler never repeats the eligibility request and later calls return result without a
        // status.
        flags.put("VERIFYELIGIBILITY", true);

        return result;
    }


    private JsonData generateAchCard(JsonData currentData, JsonData result) {

        // Repeat calls report success without a second GENERATEACHCARD request. The flag is set
        // only after loadApi has been handed the request.
        if (flags.containsKey("GENERATEACHCARD") && flags.get("GENERATEACHCARD")) {
            result.putString("status", "success");

            return result;
        }

        DataLoader.companion.getInstance().loadApi(activity, "GENERATEACHCARD", requestData);
        flags.put("GENERATEACHCARD", true);
        result.putString("status", "success");

        return result;
    }


    private JsonData checkLoggedIn(JsonData currentData, JsonData result) {

        // The login state is reported twice, through finish and through the result status, so both
        // kinds of caller see the same outcome.
        if(ApiClient.getInstance().isLoggedIn()) {
            finish("success");
            result.putString("status", "success");

        } else {
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData generateSecurityCodeEmail(JsonData currentData, JsonData result) {

        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().loadApi(activity, "GENERATESECURITYCODEEMAIL", requestData);
            result.putString("status", "success");
        } else {
            // Only the failure path calls finish here. On success, completion is left to the
            // queued GENERATESECURITYCODEEMAIL request.
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData handleSchemeLink(JsonData currentData, JsonData result) {


        // The target is resolved as an expression before parsing. Only a link whose scheme equals
        // the configured ccmdScheme, ignoring case, is opened. Every other link still reports
        // success.
        Uri deepLink = Uri.parse(ExpressionUtils.resolve(actionData.getStringOrEmpty("target"), null));
        String protocol = deepLink.getScheme();

        if(protocol.equalsIgnoreCase(ConfigRegistry.getValue("ccmdScheme"))) {
            if(deepLink.getScheme() != null) {
                DeepLinkHandler.getInstance().open(activity, "", deepLink, null);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toJsonString(actionData)));
            }
        }

        result.putString("status", "success");


        return result;
    }

    @SuppressWarnings("unchecked")
    private JsonData dispatchCommand(JsonData currentData, JsonData result) {

        try {
            if (currentData != null) {
                // A page that is being reloaded, with isFirstTimePageLoad present and false, skips
                // the command and gets "failed". A null currentData, or one without the key, goes
                // on to dispatch.
                if (currentData.hasKey("isFirstTimePageLoad") && !currentData.getBoolean("isFirstTimePageLoad")) {
                    result.putString("status", "failed");
                    return result;
                }
            }

            // A GOTO is queued only when a target exists and passes hasInvalidChars. The source
            // and target effects are copied only when they are present.
            if (actionData.hasKey("target") && (!hasInvalidChars(actionData.getStringOrEmpty("target")))) {
                JsonData gotoAction = new JsonData();

                gotoAction.putString("cmd", "GOTO");
                gotoAction.putString("target", actionData.getStringOrEmpty("target"));

                if (actionData.hasKey("sourceEffect")) {
                    gotoAction.putString("sourceEffect", actionData.getStringOrEmpty("sourceEffect"));
                }
                if (actionData.hasKey("targetEffect")) {
                    gotoAction.putString("targetEffect", actionData.getStringOrEmpty("targetEffect"));
                }

                // Inserting at index 0 puts the GOTO at the bottom of the Stack, so pop() returns
                // it last, after every action already queued. Navigation therefore runs only after
                // the command's follow-up actions.
                actionStack.add(0, gotoAction);

            }

            String cmd = command;


            // Command names match regardless of case, because the command is upper-cased before
            // the switch.
            switch (cmd.toUpperCase()) {

                case "SETUSERPREFERENCES":

                    return syncUserPreference(currentData, result);

                case "GETUSERPREFERENCES":

                    return fetchUserPreferences(currentData, result);

                case "SUBMITPASSWORDCHANGE":

                    return submitPasswordChange(currentData, result);

                case "ORDERFRCARD":

                    return submitOrderForm(currentData, result);

                case "SUBMITREWARDCODEACTIVATION":

                    return submitRewardCode(currentData, result);

                // TOGGLEMEMBERIDSTATUS falls through and is handled exactly like
                // SUBMITMEMBERIDSTATUS.
                case "TOGGLEMEMBERIDSTATUS":

                case "SUBMITMEMBERIDSTATUS":

                    return submitMemberId(currentData, result);

                case "GENERATESECURITYCODESMS":

                    return sendSecurityCodeSms(currentData, result);

                case "SELECTBINDINGINDEX":

                    return checkTarget(result);

                case "UPDATEOFFERREQUIREMENTSTATUS":

                    return updateOfferRequirementStatus(currentData, result);

                case "GETPERSONALPRICE":

                    return fetchPersonalPrice(currentData, result);

                case "VALIDATEREWARDCODE":

                    return validateRewardCode(currentData, result);

                case "GETAPISETTINGS":

                    return fetchApiSettings(currentData, result);

                case "GETPAYMENTTERMS":

                    return fetchPaymentTerms(currentData, result);

                case "VALIDATEEMAIL":

                    return validateEmail(currentData, result);

                case "VALIDATEPHONE":

                    return validatePhone(currentData, result);

                case "GETSECURITYQUESTIONS":

                    return fetchSecurityQuestions(currentData, result);

                case "VALIDATESECURITYANSWERS":

                    return validateSecurityAnswers(currentData, result);

                case "OPENNOTIFICATIONSETTINGS":

                    return checkSessionState(currentData,result);

                case "GETFROFFERS":

                    return fetchOffers(currentData,result);

                case "SUBMITLOGIN":

                    return submitLogin(currentData, result);

                case "VERIFYELIGIBILITY":

                    return verifyEligibility(currentData, result);

                case "GETJSONFROMURL":

                    return fetchJsonFromUrl(currentData, result);

                case "GENERATEACHCARD":

                    return generateAchCard(currentData, result);

                case "SUBMITSWEEPSTAKE":

                    return submitSweepstakes( result);

                case "SUBMITCHECKIN":

                    return submitCheckIn( result);

                case "OPTPAYMENTCARD":

                    return submitPaymentCard2(currentData, result);

                case "UPDATERETAILERRULES":

                    return updateRetailerRules(currentData, result);

                case "GETRETAILERRULES":

                    return fetchRetailerRules(currentData, result);

                case "GETMOREDATA":

                    return fetchMoreData(currentData, result);

                case "DELETEACCOUNT":

                    return deleteAccount(currentData, result);

                case "LINKPAYMENTCARD":

                    return linkPaymentCard(currentData, result);

                case "UNLINKPAYMENTCARD":

                    return unlinkPaymentCard(currentData, result);

                case "SUBMITPAYMENTCARD":

                    return submitPaymentCard(currentData, result);

                case "GETLOCATIONS":

                    return fetchLocations(currentData, result);

                case "LOCATIONCLICK":

                    return handleLocationClick(result);

                case "REPORTPERMISSIONS":

                    return reportPermissions(result);

                case "GETTRANSACTIONSHISTORY":

                    return fetchTransactionsHistory(currentData, result);

                case "GETLOCATIONSFOREARNEDOFFER":

                    return fetchLocationsForEarnedOffer(currentData, result);

                case "GETLOCATIONSFORINPROGRESSOFFER":

                    return fetchLocationsForInProgressOffer(currentData, result);

                case "GETLOCATIONOFFERS":

                    return fetchLocationOffers(currentData, result);

                case "GETEARNEDREWARDS":

                    return fetchEarnedRewards(currentData, result);

                case "GETREWARDSINPROGRESS":

                    return fetchRewardsInProgress(currentData, result);

                case "GETOFFERSBYCATEGORY":

                    return fetchOffersByCategory(currentData, result);

                case "GETOFFERSBYRETAILER":

                    return fetchOffersByRetailer(currentData, result);

                case "LINKRETAILERCARD":

                    return linkRetailerCard(currentData, result);

                case "UNLINKRETAILERCARD":

                    return unlinkRetailerCard(currentData, result);

                case "LINKRETAILERCARDFORFR":

                    return linkRetailerCardForFr(currentData, result);

                case "UNLINKRETAILERCARDFORFR":

                    return unlinkRetailerCardForFr(currentData, result);

                case "GETMEMBERPROFILE":

                    return fetchMemberProfile(currentData, result);

                case "GETOFFERDETAILS":

                    return fetchOfferDetails(currentData, result);

                case "SUBMITPROFILEUPDATE":

                    return submitProfileUpdate(currentData, result);

                case "GETCATEGORIES":

                    return fetchCategories(currentData, result);

                case "GETRETAILERCARDS":

                    return fetchRetailerCards(currentData, result);

                case "GETLOYALTYCARDS":

                    return fetchLoyaltyCards(currentData, result);

                case "GENERATESECURITYCODEEMAIL":

                    return generateSecurityCodeEmail(currentData, result);

                case "SUBMITSIGNUP":

                    return submitSignup(currentData, result);

                case "GETMEMBERATTRIBUTES":

                    return fetchMemberAttributes(currentData, result);

                case "UPDATEMEMBERATTRIBUTES":

                    return updateMemberAttributes(currentData, result);

                case "GETMEMBERBALANCE":

                    return fetchMemberBalance(currentData, result);

                case "GETMEMBERBALANCEDETAILS":

                    return fetchMemberBalanceDetails(currentData, result);

                case "GETCATALOG":

                    return fetchCatalog(result);

                case "GETCATALOGREWARDS":

                    return fetchCatalogRewards(result);

                case "REDEEMPOINTS":

                    return redeemPoints(result);

                case "GETTRANSACTIONDETAIL":

                    return fetchTransactionDetail(currentData, result);

                case "GETRETAILERS":

                    return fetchRetailers(currentData, result);

                case "GETRETAILERDETAILS":

                    return fetchRetailerDetails(currentData, result);

                default:
                    // Unknown commands go to the shared dispatcher first, and any non-empty result
                    // from it is final. Only an empty result falls through to the event logger and
                    // messaging paths below.
                    result = ActionDispatcherHolder.ActionDispatcher.runCommand(this, result);

                    if (!result.isEmpty()) {
                        return result;
                    }

                    if (validateCurrentPage(view) && formData != null) {
                        requestData.putChild("formData", formData);
                        requestData = EventLogger.create(this);
                    }

                    // While the status is "running", requestData is replaced by the messaging
                    // dispatch. The method then returns requestData, not the result passed in.
                    if (getStatus().equalsIgnoreCase("running")) {
                        requestData = MessageActionFacade.execute(this);
                    }

                    return requestData;
            }
        } catch (ServiceException e) {
            return null;
        }

    }


}
