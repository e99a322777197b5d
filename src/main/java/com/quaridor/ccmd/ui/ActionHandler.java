/*
 * Runs the UI actions a screen declares: each action is a JSON map that names a command, and it is
 * carried out on the page and its views, or handed to the shared DataLoader as a named service
 * request. execute(JsonData, JsonData) picks a handler method by the upper-cased command. Commands
 * it does not list go to the module dispatcher and then to dispatchCommand, which holds the load
 * and submit commands. Handlers report through finish: it records the status in ResponseCache,
 * runs the next queued action in actionStack on success, and only when that queue is empty passes
 * success or failed to the parent handler. Form commands call validateCurrentPage first, which
 * rebuilds formData from the page's input fields before the form is attached to the shared
 * requestData. A handler keeps its flags, its cached target element and its child handlers across
 * repeated execute calls, so running the same instance again skips service loads it already sent.
 */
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
import app.error.ZipLineActions;
import app.messaging.MessageActionFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import android.text.TextUtils;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import app.rewards.RedeemPointsHandler;
import android.app.Activity;
import kotlin.Unit;
import app.util.StateValue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.data.ContentManager;
import app.data.IndexedPathTracker;
import app.util.TimeInterval;
import app.util.Logger;
import app.action.UiHelper;
import androidx.appcompat.widget.SwitchCompat;
import com.quaridor.scriveneroil.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import app.action.ActionDispatcher;
import app.client.EventBridge;
import app.data.EventPreferences;
import app.action.ActionMergerHolder;
import app.util.CryptoUtils;
import java.util.Iterator;
import java.util.List;
import android.os.Handler;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.method.PasswordTransformationMethod;
import android.view.animation.Animation;
import android.widget.EditText;
import app.error2.AnimationUtilsKt;
import app.util.ResponseCache;
import android.Manifest;
import app.api.LoginDataHelper;
import app.data.ActionEventTask;
import app.failure.CommonActionHandler;
import kotlin.jvm.functions.Function0;
import location.CoreLocationManager;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import app.action.ActionCache;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.google.android.gms.maps.model.LatLngBounds;
import app.data.ActionRunner;
import app.inbox.SafeActionRouter;
import app.rewards.CardRangeMatcher;

/*
 * Handler for any ccmd action declared in the layout tree.
 *
 * Runs a page's actions. Most handlers write "success" or "failed" under "status" in resultData
 * and return it. Most also call finish with the same outcome.
 *
 * Runs named actions for one screen and records each outcome in a "status" field of the returned
 * report. The flags map stops the same API load from being sent twice by this instance.
 *
 * Runs one UI action against the current activity and page, writing "success" or "failed" into the
 * "status" of the response it returns.
 *
 * Runs one action definition held in actionData. It reports the outcome both through finish and
 * through the "status" key on the returned data, as "success", "failed" or "waiting".
 *
 * Executes screen actions; each handler reports its outcome under "status" in the returned data.
 *
 * Runs one action described by actionData against the current page or a view. Each handler method
 * reports through finish() and returns the action map with a "status" of success, failed or
 * waiting.
 */

public class ActionHandler {
    /**
     * Used only as the tag of the log line setPropertyValue writes when a property needs no
     * conversion; it takes the simple name of the activity class, not of this class.
     */
    private static final String logTag = CcmdActivity.class.getSimpleName();

    /**
     * The action definition this handler runs, built in initialize from the string form of the
     * definition: the whole map when it has a "cmd" key, otherwise the child stored under the
     * command name. Several handlers write into it (postParams, target, actionId), and initialize
     * attaches it to requestData under "actionsData".
     */
    JsonData actionData;
    // Form data can be null if no form
    private JsonData formData;
    /**
     * Taken from the definition's "targetEffect", or empty when that key is absent.
     */
    private String pageName;
    /**
     * The UI element the action is bound to. It may be null; validateCurrentPage then passes with
     * an empty form, and getTargetPage can return only null or a child element that was set
     * earlier.
     */
    UiElement currentPage;
    /**
     * The last status finish stored, which excludes a success that started a queued action
     * instead. getStatus returns it, and dispatchCommand and matchPaymentCard compare it with
     * "running" or "continue".
     */
    private String stateName;
    private String label = "";
    /**
     * Copied from the definition's "target" in initialize. getTargetPage looks up the element by
     * this name, and the select, show, hide, collapse, enable and disable handlers fall back to
     * activity.findViewByTag(viewId) when no element matches.
     */
    private String viewId = ""; // for selectCurrentView
    /**
     * Taken from the definition's "sourceEffect", or empty when that key is absent.
     */
    private String bindingKey;
    /**
     * Child handlers keyed by the string form of their action definition. dispatchToChild and
     * evaluateConditions create the map lazily, so an identical definition reuses one handler,
     * together with its flags and its cached target element.
     */
    private HashMap<String, ActionHandler> childPages;
    /**
     * Set by initialize from the constructor argument or, when that is null, from
     * CcmdActivity.instance; every service load and UI call made here goes through it.
     */
    CcmdActivity activity;
    /**
     * Taken from the definition's "cmd", else its first key, else the parent's command. execute
     * and dispatchCommand match it without regard to case, and finish uses it as the ResponseCache
     * key.
     */
    private String command;
    /**
     * The Android view that triggered the action, or null for handlers built from a parent.
     * syncUserPreference reads its tag and checked state, and matchLoyaltyCard uses its window
     * token to hide the keyboard.
     */
    private View view;
    /**
     * Built in initialize from the resolved "expression" text when that text is non-empty.
     */
    private ConditionEvaluator conditionEvaluator;
    /**
     * The handler that started this one from its own queue. finish forwards a final success or
     * failed to it, so the parent can move on to its next queued action or complete.
     */
    private ActionHandler parentAction;
    /**
     * Keyed by command name. verifyEligibility and generateAchCard use it to avoid sending their
     * API request twice from the same handler.
     *
     * The key is an API name. The value is true once that request has been sent.
     *
     * Service name mapped to whether that service has been called. A true entry makes the matching
     * fetch return success without calling it again.
     */
    //if one of these actions have occurred no need to do it again
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * Cached result of getTargetPage. Once it is non-null it is returned without another lookup;
     * selectTab and applyMapBounds may also set it directly.
     */
    private UiElement child;
    /**
     * The definition's "scope". The value "page" makes startTimedRepeat use the activity's post
     * handler and lets resetPageStack clear the queue.
     */
    private String description;
    /**
     * Set to true when the command was taken from the parent because the definition named none.
     */
    private boolean loading;
    /**
     * The input given to the latest execute call, or to pushSyncActions. finish passes it to
     * queued child actions and to any action ActionCache holds under this handler's id, and
     * RepeatRunnable uses it for later repeats.
     */
    private JsonData pendingData;
    /**
     * Starts empty and builds up across commands on this handler. The default branch of
     * dispatchCommand may replace it outright.
     *
     * The same request object is sent to every service call made by this handler.
     */
    // payload for this request - typically a JSON object
    private JsonData requestData = new JsonData();

    /**
     * Stays -1 until initialize registers the handler with ActionCache; finish uses it to find an
     * action tracked under this handler.
     */
    private int actionId = -1;
    /**
     * Actions run one at a time after this one succeeds: finish("success") pops the top entry
     * instead of completing. Entries come from the post-API list in initialize, from the GOTO that
     * dispatchCommand puts at the bottom, and from pushes by the sync, login, signup and friction
     * handlers.
     */
    private Stack<JsonData> actionStack = new Stack<>();
    private String status = "";




    /**
     * Builds a top-level handler with no parent. initialize does all the setup, which includes
     * registering the handler and recording the "initialized" status.
     */
    public ActionHandler(UiElement page, JsonData data, CcmdActivity activity, View view){

        initialize(null, page, data, activity, view);

    }



    /*
     *  Stores a value under a key in a stored list and puts the updated list into the data container
     *  @returns returns same input result
     */
    @SuppressWarnings("unchecked")
    private JsonData filterFirstMatch(JsonData currentData, JsonData result){



        // Looks up an entry by key and value in the list stored under target and saves the result
        // at the dataContainer path. The target may be written as a template; its |~ and ~|
        // markers are removed so the bare path can be read from DataStore. Any exception, such as
        // a missing list, finishes "failed". No status is written into result, which is returned
        // as it came in.
        try {
            // store the extracted data [key,target,value] for process in temp stage
            String key = actionData.getStringOrEmpty("key");
            // The value may hold template expressions; resolveTemplateNoParams resolves them
            // without page parameters before the lookup.
            String value = ExpressionUtils.resolveTemplateNoParams(actionData.getStringOrEmpty("value"));
            String dataContainer = actionData.getStringOrEmpty("dataContainer"); // dotted path of the container that receives the updated list
            String target = (actionData.getStringOrEmpty("target")).replace("|~", "").replace("~|", ""); // the temp target where data is stored

            target = target.trim(); // trim the target to remove extra spaces


            // get the already stored (if exists) list with the given target
            DataList originalList = new DataList(DataStore.getInstance().getList(target));



            // update the value of key
            JsonData newList;

            newList = originalList.findByKey(key, value); // update the value in list

            //get the container which should hold the updated list

            ArrayList<String> path = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));

            // For "Offers.selected" the first segment "Offers" becomes the DataStore key, and the
            // rest, ["selected"], is wrapped around the found entry before saving. A path without
            // dots saves the entry directly under that name.
            if (path.size() > 1) {
                String root = path.remove(0);
                newList.wrapInPath(path);
                DataStore.getInstance().saveData(root, newList);
            } else {
                DataStore.getInstance().saveData(path.get(0), newList);
            }

            this.finish("success");
        }catch (Exception e){
            // A failure is reported only through finish; the returned result carries no status in
            // either case.
            this.finish("failed");
        }

        return result;
    }

    /*
     * Used for execute event on UI MAIN thread
     */
    private JsonData openAppReview(JsonData currentData, JsonData result){
    	// requestAppReview writes the outcome into this same result object later, on the UI
    	// thread. If posting throws a ServiceException, null is returned instead of a map.
    	try
    	{
            // requestAppReview is queued to the UI thread, so this returns before reporting has run
            // and the caller must not expect its effects yet.
            activity.runOnUiThread(() -> this.requestAppReview(result));
            return result;
    	}catch(ServiceException e){
            return null;
        }
    }

    /**
     * validateCurrentPage rebuilds formData from the page, so the form sent is the one on screen
     * at this call. Neither branch calls finish; only the status in result is set.
     */
    private JsonData verifyEligibility(JsonData currentData, JsonData result) {

        if (flags.containsKey("VERIFYELIGIBILITY") && flags.get("VERIFYELIGIBILITY")) {

            return result;
        }
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            // The service name is also the flag key, and the flag is written only after loadApi
            // returns, so a call that throws before then leaves the request free to be sent again.
            DataLoader.Companion.getInstance().loadApi(activity, "VERIFYELIGIBILITY", requestData);
            flags.put("VERIFYELIGIBILITY", true);
            result.putString("status", "success");
        }else{

            result.putString("status","failed");
        }


        // The flag is set only once the request has been sent, so after that this handler never
        // repeats the eligibility request and later calls return result without a status.

        return result;
    }


    /**
     * Sends the shared requestData without validating the page. Later calls on the same handler
     * report success without sending again.
     */
    private JsonData generateAchCard(JsonData currentData, JsonData result) {

        if (flags.containsKey("GENERATEACHCARD") && flags.get("GENERATEACHCARD")) {
            result.putString("status", "success");

            return result;
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GENERATEACHCARD", requestData);
        flags.put("GENERATEACHCARD", true);
        result.putString("status", "success");

        return result;
    }


    /**
     * ApiClient.openAppSettings reports whether the app's settings screen could be opened.
     */
    private JsonData openOsSettings(JsonData currentData, JsonData result) {

        // The outcome of opening the app settings is reported twice, through finish and through the result status, so both
        // kinds of caller see the same outcome.
        if(ApiClient.getInstance().openAppSettings()) {
            finish("success");
            result.putString("status", "success");

        } else {
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * On the success path the request has only been handed to DataLoader and finish is not called.
     * finish runs only on the failing branch, where required page fields are empty.
     */
    private JsonData generateSecurityCodeEmail(JsonData currentData, JsonData result) {

        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "GENERATESECURITYCODEEMAIL", requestData);
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * The target is resolved as a template before it is parsed. A link whose scheme equals the
     * configured "ccmdScheme", ignoring case, goes to DeepLinkHandler, and other schemes are
     * passed over. A link with no scheme is reported to Crashlytics with the action map. The
     * status is "success" in every case and finish is not called.
     */
    private JsonData handleSchemeLink(JsonData currentData, JsonData result) {


        Uri deepLink = Uri.parse(ExpressionUtils.resolveTemplate(actionData.getStringOrEmpty("target"), null));
        String protocol = deepLink.getScheme();

        if(deepLink.getScheme() != null) {
            if(protocol.equalsIgnoreCase(ConfigRegistry.getConfigValue("ccmdScheme"))) {
                DeepLinkHandler.getInstance().handleDeepLink(activity, "", deepLink, null);
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(actionData)));
        }

        result.putString("status", "success");


        return result;
    }

    /**
     * Second-level dispatcher for load and submit commands, reached from the default branch of
     * execute. It returns the map a handler filled, the module dispatcher's result, the
     * requestData the fallback dispatchers produced, or null on ServiceException.
     */
    @SuppressWarnings("unchecked")
    private JsonData dispatchCommand(JsonData currentData, JsonData result) {

        try {
            // When the input marks isFirstTimePageLoad as false, no command runs and the status is
            // "failed"; when that key is missing, the command runs.
            if (currentData != null) {
                if (currentData.hasKey("isFirstTimePageLoad") && !currentData.getBoolean("isFirstTimePageLoad")) {
                    result.putString("status", "failed");
                    return result;
                }
            }

            // A target made only of letters, digits, underscores and spaces is taken as a page
            // name and queued as a GOTO with any source and target effects. add(0, …) puts it at
            // the bottom of the Stack, so it is popped last, after every other queued action. A
            // templated target such as "|~ X ~|" holds other characters and queues nothing.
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

                actionStack.add(0, gotoAction);

            }

            // command is non-empty here, because execute returns "failed" for an empty command
            // before it reaches its default branch.
            String cmd = command;


            // Upper-casing with Locale.ROOT makes the match case-insensitive and avoids
            // locale-specific mappings such as the Turkish dotted i.
            switch (cmd.toUpperCase(Locale.ROOT)) {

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

                // Both member-id commands go to submitMemberId, which names its request
                // SUBMITMEMBERIDSTATUS in either case.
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

                // checkSessionState is the handler that opens the system notification settings.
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

                    return submitRequest(currentData, result);

                case "DELETEACCOUNT":

                    return deleteAccount(currentData, result);

                case "LINKPAYMENTCARD":

                    return linkPaymentCard(currentData, result);

                case "UNLINKPAYMENTCARD":

                    return unlinkPaymentCard(currentData, result);

                case "SUBMITPAYMENTCARD":

                    return submitPaymentCard(currentData, result);

                case "GETLOCATIONS":

                    return loadLocations(currentData, result);

                case "LOCATIONCLICK":

                    return onLocationClick(result);

                case "REPORTPERMISSIONS":

                    return reportPermissions(result);

                case "GETTRANSACTIONSHISTORY":

                    return getTransactionsHistory(currentData, result);

                case "GETLOCATIONSFOREARNEDOFFER":

                    return loadEarnedOfferLocations(currentData, result);

                case "GETLOCATIONSFORINPROGRESSOFFER":

                    return loadInProgressOfferLocations(currentData, result);

                case "GETLOCATIONOFFERS":

                    return loadLocationOffers(currentData, result);

                case "GETEARNEDREWARDS":

                    return fetchEarnedRewards(currentData, result);

                case "GETREWARDSINPROGRESS":

                    return fetchRewardsInProgress(currentData, result);

                case "GETOFFERSBYCATEGORY":

                    return fetchOffersByCategory(currentData, result);

                case "GETOFFERSBYRETAILER":

                    return fetchOffersByRetailer(currentData, result);

                case "LINKRETAILERCARD":

                    return linkRetailerCard2(currentData, result);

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

                    return loadLoyaltyCards(currentData, result);

                case "GENERATESECURITYCODEEMAIL":

                    return generateSecurityCodeEmail(currentData, result);

                case "SUBMITSIGNUP":

                    return submitSignup(currentData, result);

                case "GETMEMBERATTRIBUTES":

                    return loadMemberAttributes(currentData, result);

                case "UPDATEMEMBERATTRIBUTES":

                    return updateMemberAttributes(currentData, result);

                case "GETMEMBERBALANCE":

                    return loadMemberBalance(currentData, result);

                case "GETMEMBERBALANCEDETAILS":

                    return loadMemberBalanceDetails(currentData, result);

                case "GETCATALOG":

                    return fetchCatalog(result);

                case "GETCATALOGREWARDS":

                    return fetchCatalogRewards(result);

                case "REDEEMPOINTS":

                    return redeemPoints(result);

                case "GETTRANSACTIONDETAIL":

                    return getTransactionDetail(currentData, result);

                case "GETRETAILERS":

                    return fetchRetailers(currentData, result);

                case "GETRETAILERDETAILS":

                    return fetchRetailerDetails(currentData, result);

                default:
                    // A command that is not listed goes first to the module dispatcher, and a
                    // non-empty result from it is returned as it is.
                    result = ActionDispatcherHolder.ActionDispatcher.runCommand(this, result);

                    if (!result.isEmpty()) {
                        return result;
                    }

                    if (validateCurrentPage(view) && formData != null) {
                        requestData.putChild("formData", formData);
                        // The ZipLine dispatcher receives this handler, and its return value
                        // replaces requestData, which is also what this branch returns.
                        requestData = ZipLineActions.INSTANCE.getDispatcher().dispatch(this);
                    }

                    // execute sets stateName to "running" before it dispatches, so this branch
                    // runs unless a finish call along the way recorded another status.
                    if (getStatus().equalsIgnoreCase("running")) {
                        requestData = MessageActionFacade.execute(this);
                    }

                    // This branch returns requestData, not result, so the caller receives whatever
                    // the last dispatcher produced.
                    return requestData;
            }
        } catch (ServiceException e) {
            return null;
        }

    }


    /**
     * Same flow as generateSecurityCodeEmail with the SMS service: validate the page, attach the
     * collected form, and report success once the load is queued, with finish only on failure.
     */
    private JsonData sendSecurityCodeSms(JsonData data, JsonData resultData){
        boolean isValid = validateCurrentPage(view);
        if(isValid && formData!=null){
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "GENERATESECURITYCODESMS", requestData);
            resultData.putString("status", "success");
            return resultData;
        }else{
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }
    }

    /**
     * Returns null only when the ServiceException handler is reached. Otherwise finish and the
     * returned status both carry whether the location settings screen opened.
     */
    private JsonData openDeviceLocationSettings(JsonData data, JsonData resultData){
        try {
            if (ApiClient.getInstance().openLocationSettings()) {
                finish("success");
                resultData.putString("status", "success");
                return resultData;
            } else {
                finish("failed");
                resultData.putString("status", "failed");
                return resultData;
            }
        }catch (ServiceException se){

        }
        return null;
    }

    /**
     * Loads the API settings at most once per handler; repeat calls report success from the flag
     * alone.
     */
    private JsonData fetchApiSettings(JsonData data, JsonData resultData){
        if(flags.containsKey("GETAPISETTINGS") && flags.get("GETAPISETTINGS")){
            resultData.putString("status", "success");
            return resultData;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETAPISETTINGS", requestData);
        flags.put("GETAPISETTINGS", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * The target is read by path and must be non-empty both before and after template resolution;
     * a target whose template resolves to an empty string fails without calling ApiClient.
     */
    private JsonData openDirections(JsonData data, JsonData resultData){
        String target = actionData.getPathValue("target");
        if(TextUtils.isEmpty(target)){
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }
        String targetId = ExpressionUtils.resolveTemplate(target, null);

        if(TextUtils.isEmpty(targetId)){
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }
        boolean opened = ApiClient.getInstance().openDirections(targetId);
        if (opened) {
            finish("success");
            resultData.putString("status", "success");
        } else {
            finish("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

    /**
     * Sends a new request that holds only actionsData, so formData and other keys gathered in the
     * shared requestData are not part of this call.
     */
    private JsonData fetchCatalog(JsonData resultData){
        if(flags.containsKey("GETCATALOG") && flags.get("GETCATALOG")){
            resultData.putString("status", "success");
            return resultData;
        }
        JsonData requestData = new JsonData();
        // actionData is null here only when initialize received no definition.
        if(actionData!=null){
            requestData.putChild("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETCATALOG", requestData);
        flags.put("GETCATALOG", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Opens the system notification settings; the result of ApiClient.openNotificationSettings
     * becomes both the finish status and the returned status.
     */
    private JsonData checkSessionState(JsonData data, JsonData resultData){
        try {
            if (ApiClient.getInstance().openNotificationSettings()) {
                finish("success");
                resultData.putString("status", "success");
                return resultData;
            } else {
                finish("failed");
                resultData.putString("status", "failed");
                return resultData;
            }
        }catch (ServiceException se){

        }
        return null;
    }

    /**
     * Runs the top queued action with this handler as its parent. The child's success or failure
     * comes back through this handler's finish, so each success pops the next entry and the queue
     * drains one action per success, while a failure stops the chain and goes up. An empty stack
     * does nothing, and the method returns true in every case.
     */
    private boolean dispatchToChild(JsonData data){
        if(childPages == null){
            childPages = new HashMap<>();
        }

        if(!actionStack.empty()) {
            JsonData childData = actionStack.pop();
            // Handlers are cached by the action's string form, so an identical definition pushed
            // again reuses the earlier handler along with its flags, and a load that handler
            // already flagged is not sent again.
            if(!childPages.containsKey(childData.toString())){
                ActionHandler actionHandler = new ActionHandler(currentPage, childData, activity, view);
                actionHandler.setParentAction(this);
                childPages.put(childData.toString(), actionHandler);
                actionHandler.execute(data);
            }else{
                // A cached child keeps the parent it was given when it was first created.
                childPages.get(childData.toString()).execute(data);
            }
        }
        return true;
    }

    /**
     * Same rule as fetchCatalog: one request per handler, sent in a new map that holds only
     * actionsData.
     */
    private JsonData fetchCatalogRewards(JsonData resultData){
        if(flags.containsKey("GETCATALOGREWARDS") && flags.get("GETCATALOGREWARDS")){
            resultData.putString("status", "success");
            return resultData;
        }
        JsonData requestData = new JsonData();
        if(actionData!=null){
            requestData.putChild("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETCATALOGREWARDS", requestData);
        flags.put("GETCATALOGREWARDS", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Reports success with no other work; finish may still start the next queued action.
     */
    private JsonData acknowledgeSuccess(JsonData data, JsonData resultData){
        try {
            finish("success");
            resultData.putString("status", "success");
            return resultData;
        }catch (ServiceException se){

        }
        return null;
    }

    /**
     * Sends the shared requestData as GETCATEGORIES once per handler and reports success on every
     * call.
     */
    private JsonData fetchCategories(JsonData data, JsonData resultData){
        if(flags.containsKey("GETCATEGORIES") && flags.get("GETCATEGORIES")){
            resultData.putString("status", "success");
            return resultData;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETCATEGORIES", requestData);
        flags.put("GETCATEGORIES", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Subject and message are read by path and normalized with ExpressionUtils.normalizeValue.
     * ApiClient.sendMessage then shares them, and its boolean becomes the status.
     */
    private JsonData sendMessage(JsonData data, JsonData resultData){
        String subject = actionData.getPathValue("subject");
        String message = actionData.getPathValue("message");

        subject = ExpressionUtils.normalizeValue(subject);
        message = ExpressionUtils.normalizeValue(message);

        boolean isSuccess = ApiClient.getInstance().sendMessage(subject, message);
        if(isSuccess) {
            finish("success");
            resultData.putString("status", "success");
        }else{
            finish("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

    /**
     * Sends GETEARNEDREWARDS with the shared requestData once per handler; later calls report
     * success from the flag.
     */
    private JsonData fetchEarnedRewards(JsonData data, JsonData resultData){
        if(flags.containsKey("GETEARNEDREWARDS") && flags.get("GETEARNEDREWARDS")){
            resultData.putString("status", "success");
            return resultData;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETEARNEDREWARDS", requestData);
        flags.put("GETEARNEDREWARDS", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * The target is resolved as a template before it is opened, and the boolean from
     * ApiClient.openUrl decides the status.
     */
    private JsonData openUrl(JsonData data, JsonData resultData){
        String target = actionData.getStringOrEmpty("target");
        target = ExpressionUtils.resolveTemplate(target, null);

        boolean isSuccess = ApiClient.getInstance().openUrl(target);
        if(isSuccess) {
            finish("success");
            resultData.putString("status", "success");
        }else{
            finish("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

    /**
     * The command GETFROFFERS is also the flag key, so the offers request goes out at most once
     * per handler.
     */
    private JsonData fetchOffers(JsonData data, JsonData resultData){
        if(flags.containsKey("GETFROFFERS") && flags.get("GETFROFFERS")){
            resultData.putString("status", "success");
            return resultData;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETFROFFERS", requestData);
        flags.put("GETFROFFERS", true);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Toggles single-swipe enrollment for the card currently selected in
     * RetailerCardsData.paymentCards. The card number, the retailer id and the current status are
     * all read through the tracked [selected] index.
     */
    private JsonData updateSingleSwipeOptIn(JsonData inputData, JsonData resultData){
        if(actionData==null) {
            actionData = new JsonData();
        }
        JsonData jsonData  = actionData.getChild("postParams");
        if(jsonData==null){
            jsonData = new JsonData("{}");
        }

        // Because each path goes through paymentCards[selected], the card picked on screen is the
        // one whose enrollment changes.
        String currentVcn = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String currentRetailerId = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipe = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);

        // A card whose enrollment reads INPROGRESS, in any case, is left alone and reported
        // "failed" without a finish call.
        if(singleSwipe.equalsIgnoreCase("INPROGRESS")){
            resultData.putString("status", "failed");
            return resultData;
        }
        // The request defaults to OptIn and switches to OptOut only when the current status is
        // OptIn; a status of "OptOut", or an empty one, sends OptIn.
        JsonData singleSwipeData = new JsonData("{\"singleSwipe\":\"OptIn\"}");

        // toggle the current enrollment state
        if("OptIn".equalsIgnoreCase(singleSwipe)){
            singleSwipeData.putString("singleSwipe", "OptOut");
        }

        JsonData jp = new JsonData();
        jp.putString("virtualCardNumber", currentVcn);
        jp.putString("retailerId", currentRetailerId);
        jp.putChild("enrollmentStatus", singleSwipeData);
        // Sets "cards" in postParams to this card alone. postParams is then stored back on
        // actionData, which is sent as actionsData.
        jsonData.putList("cards", new ArrayList<>(Arrays.asList(jp)));
        actionData.putChild("postParams", jsonData);

        // The updated actionData replaces "actionsData" on the shared requestData before the load
        // starts.
        requestData.putChild("actionsData", actionData);

        DataLoader.Companion.getInstance().loadApi(activity, "OPTCARDFORSINGLESWIPE", requestData);

        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * getTargetPage must resolve, but focus goes to the Android view found by tag: in the custom
     * popup while it is shown, otherwise in the page root. A missing view still reports success.
     */
    private JsonData focusTargetView(JsonData data, JsonData resultData){
        UiElement targetPage = getTargetPage();

        if(targetPage==null) {
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }

        View v = null;
        String targetId = actionData.getStringOrEmpty("target");
        if(activity.customPopupRoot.isShown()){
            v = activity.customPopupRoot.findViewWithTag(targetId);
        }else{
            v = activity.pageRoot.findViewWithTag(targetId);
        }
        if(v!=null){
            v.requestFocus();
        }
        finish("success");
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Sends OFFEROPTIN with the shared requestData and reports success without finish;
     * activateOffer also calls it when an offer has no open requirements.
     */
    private JsonData sendOfferOptIn(JsonData inputData, JsonData resultData){
        DataLoader.Companion.getInstance().loadApi(activity, "OFFEROPTIN", requestData);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * The parameter named actionData is the execute input, not the action definition field. The
     * validated form is sent as ORDERFRCARD, and finish is called only on failure.
     */
    private JsonData submitOrderForm(JsonData actionData, JsonData reports) {

        if (!validateCurrentPage(view) || formData == null) {
            finish("failed");
            reports.putString("status", "failed");
            return reports;
        }

        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(activity, "ORDERFRCARD", requestData);
        reports.putString("status", "success");


        return reports;
    }

    /**
     * The parameter actionData here is the execute input. The locations load goes out once per
     * handler, and the flag is set after the request is queued.
     */
    private JsonData loadLocations(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOCATIONS") && flags.get("GETLOCATIONS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONS", requestData);
        flags.put("GETLOCATIONS", true);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * The flag is set before the load is sent, so a second call on this handler skips the request
     * even while the first is still pending.
     */
    private JsonData loadLocationOffers(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOCATIONOFFERS") && flags.get("GETLOCATIONOFFERS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        flags.put("GETLOCATIONOFFERS", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONOFFERS", requestData);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Same order as loadLocationOffers: flag first, then the GETLOYALTYCARDS request with the
     * shared requestData.
     */
    private JsonData loadLoyaltyCards(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOYALTYCARDS") && flags.get("GETLOYALTYCARDS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        flags.put("GETLOYALTYCARDS", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOYALTYCARDS", requestData);
        reports.putString("status", "success");
        return reports;
    }


    /**
     * Sends a new request holding only actionsData. It is read from the field because the
     * parameter with the same name is the execute input.
     */
    private JsonData loadMemberAttributes(JsonData actionData, JsonData reports){

        if (flags.containsKey("GETMEMBERATTRIBUTES") && flags.get("GETMEMBERATTRIBUTES")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }

        JsonData jsonData = new JsonData();
        // this.actionData is the definition; without the prefix the execute input passed as a
        // parameter would be read.
        if(this.actionData != null) {
            jsonData.putChild("actionsData", this.actionData);
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETMEMBERATTRIBUTES", jsonData);
        flags.put("GETMEMBERATTRIBUTES", true);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Same pattern as loadMemberAttributes for GETMEMBERBALANCE: a separate request with only the
     * definition, sent once per handler.
     */
    private JsonData loadMemberBalance(JsonData actionData, JsonData reports){

        if (flags.containsKey("GETMEMBERBALANCE") && flags.get("GETMEMBERBALANCE")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }

        JsonData jsonData = new JsonData();
        if(this.actionData != null) {
            jsonData.putChild("actionsData", this.actionData);
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETMEMBERBALANCE", jsonData);
        flags.put("GETMEMBERBALANCE", true);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Unlike loadMemberBalance, this sends the shared requestData, so any form or keys already
     * attached by earlier commands go with it.
     */
    private JsonData loadMemberBalanceDetails(JsonData actionData, JsonData reports){

        if (flags.containsKey("GETMEMBERBALANCEDETAILS") && flags.get("GETMEMBERBALANCEDETAILS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETMEMBERBALANCEDETAILS", requestData);
        flags.put("GETMEMBERBALANCEDETAILS", true);
        reports.putString("status", "success");
        return reports;
    }


    /**
     * Loads the locations for an earned offer once per handler, setting the flag before sending.
     */
    private JsonData loadEarnedOfferLocations(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOCATIONSFOREARNEDOFFER") && flags.get("GETLOCATIONSFOREARNEDOFFER")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        flags.put("GETLOCATIONSFOREARNEDOFFER", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Loads the locations for an offer in progress once per handler, setting the flag before
     * sending.
     */
    private JsonData loadInProgressOfferLocations(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOCATIONSFORINPROGRESSOFFER") && flags.get("GETLOCATIONSFORINPROGRESSOFFER")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        flags.put("GETLOCATIONSFORINPROGRESSOFFER", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONSFORINPROGRESSOFFER", requestData);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Sends the validated password form; success here means only that SUBMITPASSWORDCHANGE was
     * queued.
     */
    private JsonData submitPasswordChange(JsonData actionData, JsonData reports) {

        if (!validateCurrentPage(view) || formData == null) {
            finish("failed");
            reports.putString("status", "failed");
            return reports;
        }

        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(activity, "SUBMITPASSWORDCHANGE", requestData);
        reports.putString("status", "success");


        return reports;
    }

    /**
     * Returns the string stored under key, or null only when reading it throws ServiceException.
     */
    private String getDataValue(final String key) {
        String output = null;

        try {
            output = actionData.getStringOrEmpty(key);
        } catch (ServiceException e) {
            output = null;
        }
        return output;
    }

    /**
     * Shows the delayed progress indicator and queues a reload of the remote content repository
     * with empty parameters. Neither finish nor a status is set here.
     */
    private JsonData refreshRemoteRepo(JsonData actionData, JsonData reports) {
        activity.showProgressDelayed();
        ContentRepoServiceKotlin.Companion.enqueue(activity, "RepoTypeRemote", "", new JsonData("{}"));

        return reports;
    }

    /**
     * The definition's dataContainer is sent as "dataManagerKey" in requestData. A repeat call
     * returns the map without any status.
     */
    private JsonData fetchJsonFromUrl(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETJSONFROMURL") && flags.get("GETJSONFROMURL")) {
            // we already dispatch the request
            return reports;
        }

        requestData.putString("dataManagerKey", this.actionData.getStringOrEmpty("dataContainer"));
        DataLoader.Companion.getInstance().loadApi(activity, "GETJSONFROMURL", requestData);
        flags.put("GETJSONFROMURL", true);
        reports.putString("status", "success");

        return reports;
    }

    /**
     * Success means the card scanner was opened, not that a card was read.
     */
    private JsonData scanPaymentCard(JsonData actionData, JsonData reports) {
        activity.openCardScanner();
        finish("success");
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Success means the barcode scanner was opened, not that a loyalty card was read.
     */
    private JsonData scanLoyaltyCard(JsonData actionData, JsonData reports) {
        activity.openBarcodeScanner();
        finish("success");
        reports.putString("status", "success");
        return reports;
    }

    /**
     * Selects the target element when getTargetPage resolves one; otherwise it selects the Android
     * view tagged with viewId. It fails only when neither exists.
     */
    private JsonData selectCurrentView(JsonData actionData, JsonData reports) {

        boolean success = false;


        if (getTargetPage() != null) {
            getTargetPage().select();
            success = true;
        } else {
            View target = activity.findViewByTag(viewId);
            if (target != null) {
                target.setSelected(true);
                success = true;
            }
        }


        if (success) {
            finish("success");
            reports.putString("status", "success");
        } else {
            finish("failed");
            reports.putString("status", "failed");
        }

        return reports;
    }

    /**
     * Sends REPORTPERMISSIONS with the shared requestData on every call, with no flag check.
     */
    private JsonData reportPermissions(JsonData reports) {

        DataLoader.Companion.getInstance().loadApi(activity, "REPORTPERMISSIONS", requestData);
        reports.putString("status", "success");
        return reports;
    }

    /**
     * The parameter named actionData is the result map, separate from the definition field. On the
     * first call RedeemPointsHandler takes this handler, the flag blocks a second redemption from
     * it, and no status is written into the returned map; repeat calls write success.
     */
    private JsonData redeemPoints(JsonData actionData) {

        if(flags.containsKey("REDEEMPOINTS") && flags.get("REDEEMPOINTS")) {
            actionData.putString("status", "success");
            return actionData;
        }
        JsonData localData = new JsonData();
        if(this.actionData != null) {
            localData.putChild("actionsData", this.actionData);
        }
        // "waiting" is stored as the state without notifying the parent, since only success and
        // failed go up.
        finish("waiting");
        RedeemPointsHandler redmHandler = new RedeemPointsHandler();
        redmHandler.redeemPoints(this);
        flags.put("REDEEMPOINTS", true);
        return actionData;
    }

    /**
     * Returns "" when the definition has no expression or an empty one. Otherwise the resolved
     * expression is evaluated against context and its string result returned; setPropertyValue
     * uses that result only when it is non-empty.
     */
    private String evaluateExpression(final String action, final JsonData context) {
        String condition = "";

        if (actionData.hasKey("expression")) {
            condition = actionData.getStringOrEmpty("expression");
            if (condition.length() == 0) {
                return "";
            }

            condition = ExpressionUtils.resolveTemplate(condition, null);
            final ConditionEvaluator evaluator = new ConditionEvaluator(condition);
            return evaluator.evaluate(context);
        }

        return "";
    }

    /**
     * Handles SELECTBINDINGINDEX: IndexedPathTracker.applyCommand receives the type, the resolved
     * value and the raw target, and its boolean decides the status.
     */
    private JsonData checkTarget(JsonData actionResult) {
        String target = null;
        String type = null;
        String resolvedValue = null;
        String value = null;
        target = actionData.getStringOrEmpty("target");
        value = actionData.getStringOrEmpty("value");
        resolvedValue = ExpressionUtils.resolveTemplateNoParams(value);
        IndexedPathTracker tracker = IndexedPathTracker.getInstance();
        type = actionData.getStringOrEmpty("type");
        if (tracker.applyCommand(type, resolvedValue, target)) {
            finish("success");
            actionResult.putString("status", "success");
        } else {
            finish("failed");
            actionResult.putString("status", "failed");
        }
        return actionResult;
    }

    /**
     * Returns true when text has any character outside A–Z, a–z, 0–9, underscore and space. For
     * example "Home Page_2" gives false, while "Offers.list" or "|~ x ~|" gives true.
     */
    private boolean hasInvalidChars(String text){
        Pattern pattern = null;
        pattern = Pattern.compile("[^A-Za-z0-9_ ]");
        Matcher matcher = pattern.matcher(text);
        boolean hasInvalidChars = matcher.find();
        return hasInvalidChars;
    }

    /**
     * Service name and flag key are both GETUSERPREFERENCES. The locals only carry the activity,
     * the shared request and the flag map into loadApi and the flag update, and a ServiceException
     * returns null.
     */
    private JsonData fetchUserPreferences(JsonData params, JsonData actionResult) {
        try {
            if (flags.containsKey("GETUSERPREFERENCES") && flags.get("GETUSERPREFERENCES")) {
                actionResult.putString("status", "success");
                return actionResult;
            }

            DataLoader loader = DataLoader.Companion.getInstance();
            CcmdActivity currentActivity = null;
            String serviceName = null;
            JsonData request = null;
            currentActivity = activity;
            boolean loaded = false;
            serviceName = "GETUSERPREFERENCES";
            Map<String, Boolean> flagMap = null;
            request = requestData;
            loader.loadApi(currentActivity, serviceName, request);
            flagMap = flags;
            loaded = true;
            serviceName = "GETUSERPREFERENCES";
            flagMap.put(serviceName, loaded);
            actionResult.putString("status", "success");
            return actionResult;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Needs a TabbedPanel as the target. When getTargetPage finds nothing, the current page is
     * fetched from ContentManager and searched for viewId; the component found is cached in child,
     * and the second getTargetPage call returns it.
     */
    private JsonData selectTab(JsonData params, JsonData actionResult) {
        String status = null;
        String currentPageName = null;
        TabbedPanel panel = null;
        String tabName = null;
        UiElement target = getTargetPage();

        if (target == null) {
            CcmdActivity currentActivity = null;
            ContentManager contentManager = null;
            currentActivity = activity;
            currentPageName = currentActivity.getCurrentPage();
            contentManager = ContentManager.getInstance();
            target = contentManager.getPage(currentPageName, actionData, activity);
            child = target.findComponent(viewId, null);
        }
        target = getTargetPage();
        if (target != null) {
            if (target instanceof TabbedPanel) {
                panel = null;
                panel = (TabbedPanel) target;
                tabName = actionData.getStringOrEmpty("tabName");
                // The tab to show comes from the definition's tabName; a target of any other
                // element type fails.
                panel.selectTab(tabName);
                status = "success";
                finish(status);
            } else {
                finish("failed");
                status = "failed";
            }
        } else {
            finish("failed");
            status = "failed";
        }
        actionResult.putString("status", status);
        return actionResult;
    }

    /**
     * Loads the member profile once per handler with the shared requestData; repeats report
     * success from the flag.
     */
    private JsonData fetchMemberProfile(JsonData params, JsonData actionResult) {
        if (flags.containsKey("GETMEMBERPROFILE") && flags.get("GETMEMBERPROFILE")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        currentActivity = activity;
        boolean loaded = false;
        serviceName = "GETMEMBERPROFILE";
        Map<String, Boolean> flagMap = null;
        request = requestData;
        loader.loadApi(currentActivity, serviceName, request);
        flagMap = flags;
        loaded = true;
        serviceName = "GETMEMBERPROFILE";
        flagMap.put(serviceName, loaded);
        actionResult.putString("status", "success");
        return actionResult;
    }

    private JsonData sendSupportEmail(JsonData params, JsonData actionResult) {
        try {
            // Success means only that a mail app took a mail to the target address (viewId).
            if (ApiClient.getInstance().sendSupportEmail(viewId)) {
                finish("success");
                actionResult.putString("status", "success");
            } else {
                finish("failed");
                actionResult.putString("status", "failed");
            }
            return actionResult;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Starts a fresh formData on each call, so values do not carry over between submissions. With
     * no current page it passes with an empty form. Otherwise validateForm walks the page root,
     * and on failure the activity shows its required-field error before false is returned.
     */
    private boolean validateCurrentPage(View view) {
        formData = new JsonData();
        if (currentPage == null) {
            return true;
        }
        boolean formValidated = validateForm(currentPage.getRoot());
        if (!formValidated) {
            activity.showRequiredFieldError();
        }

        return formValidated;
    }

    /**
     * Handles GETMOREDATA. The service name is the first segment of the target element's binding,
     * as UiHelper.getFirstSegment returns it, and loadMoreApi is called with empty parameters.
     * Without a target element the command fails.
     */
    private JsonData submitRequest(JsonData params, JsonData actionResult) {
        String status = "";
        String currentPageName = null;
        DataLoader loader = null;
        String serviceName = null;
        UiElement target = getTargetPage();

        if (target == null) {
            getPage();
        }

        if (target == null) {
            finish("failed");
            status = "failed";
        } else {
            currentPageName = target.getBinding();
            serviceName = UiHelper.getFirstSegment(currentPageName);
            DataLoader.Companion companion = null;
            companion = DataLoader.Companion;
            loader = companion.getInstance();
            CcmdActivity currentActivity = null;
            currentActivity = activity;
            loader.loadMoreApi(currentActivity, serviceName, new JsonData());
            finish("success");
            status = "success";
        }
        actionResult.putString("status", status);
        return actionResult;
    }

    /**
     * Sets one property on the target element from the definition's property and value. The value
     * is resolved as a template first. When the raw value is not a template, the properties
     * "value" and "visibility" may take the result of the definition's expression instead, and for
     * visibility that result goes through StateValue.
     */
    private JsonData setPropertyValue(JsonData params, JsonData ctx) {
        String status = "";
        // One-element arrays let the UI-thread runnable write its result back, since anonymous
        // classes can capture only effectively final locals.
        final boolean[] done = new boolean[1];
        done[0] = false;
        UiElement target = getTargetPage();

        if (target == null) {
            finish("failed");
            status = "failed";
        } else {
            String property = null;
            property = getDataValue("property");
            String value = null;
            value = getDataValue("value");
            // The resolved template is kept whenever no expression result replaces it below.
            String newValue = ExpressionUtils.resolveTemplate(value, null);
            if (!value.contains("|~")) {
                switch (property) {
                    case "value": {
                        String evaluated = null;
                        evaluated = evaluateExpression("value", params);
                        if (!TextUtils.isEmpty(evaluated)) {
                            newValue = evaluated;
                        }
                        break;
                    }
                    case "visibility": {
                        String evaluated = null;
                        evaluated = evaluateExpression("value", params);
                        if (!TextUtils.isEmpty(evaluated)) {
                            newValue = new StateValue(evaluated).toString();
                        }
                        break;
                    }
                    // Other properties keep the resolved value; only a log line records that no
                    // conversion applies.
                    default:
                        String tag = logTag;
                        StringBuilder builder = new StringBuilder();
                        builder.append("Type conversion not needed. : ");
                        Logger.e(tag, builder.append(property).toString());
                }
            }

            final String[] propertiesName = new String[1];
            propertiesName[0] = property;

            final String[] propertiesValue = new String[1];
            propertiesValue[0] = newValue;

            Activity currentActivity = null;
            currentActivity = activity;
            // setProperties is called on the UI thread. The status below is taken from done[0]
            // once the posted runnable has run.
            final CountDownLatch latch = new CountDownLatch(1);
            // Activity.runOnUiThread runs the runnable at once when the caller is already on the
            // UI thread, so the latch wait below does not block that thread; a background caller
            // waits until setProperties has run.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UiElement page = null;
                        page = getTargetPage();
                        String[] names = null;
                        names = propertiesName;
                        // The page is looked up again on the UI thread; getTargetPage returns the
                        // same cached element.
                        done[0] = page.setProperties(names, propertiesValue);
                    } finally {
                        // countDown sits in finally, so the waiting thread is released even when
                        // setProperties throws or the page is null.
                        latch.countDown();
                    }
                }
            });
            try {
                // An interrupt restores the thread's interrupt flag and falls through with done[0]
                // possibly still false, which reports "failed".
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (done[0]) {
                finish("success");
                status = "success";
            } else {
                finish("failed");
                status = "failed";
            }
        }
        ctx.putString("status", status);
        return ctx;    }

    /**
     * Runs the activity's back navigation with this definition; goBack posts it to the UI thread,
     * and a ServiceException is swallowed.
     */
    private void openScreen() {
        try {
            activity.onBackNavigation(actionData);
        } catch (ServiceException e) {

        }
    }

    /**
     * Loads offer details once per handler with the shared requestData; later calls report success
     * from the flag.
     */
    private JsonData fetchOfferDetails(JsonData params, JsonData actionResult) {
        if (flags.containsKey("GETOFFERDETAILS") && flags.get("GETOFFERDETAILS")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        currentActivity = activity;
        boolean loaded = false;
        serviceName = "GETOFFERDETAILS";
        Map<String, Boolean> flagMap = null;
        request = requestData;
        loader.loadApi(currentActivity, serviceName, request);
        flagMap = flags;
        loaded = true;
        serviceName = "GETOFFERDETAILS";
        flagMap.put(serviceName, loaded);
        actionResult.putString("status", "success");
        return actionResult;
    }

    /**
     * Handles SETDATA by storing a value at a dotted key. The first segment picks the store and
     * the rest is the sub-key: "SessionData.token" gives store "SessionData" and sub-key "token".
     * A key with no dot uses the whole key as both, because indexOf returns -1 and substring(0)
     * keeps everything.
     */
    private JsonData storeSessionValue(JsonData params, JsonData actionResult) {
        String key = null;
        String value = null;
        String expiry = null;
        String tbk = null;

        String subKey = null;
        JsonData storedData = null;

        JsonData entry = null;
        JsonData sessionData = null;

        key = actionData.getStringOrEmpty("key");
        // Only templated keys are resolved, so a plain key is used exactly as written.
        if (key.contains("|~")) {
            key = ExpressionUtils.resolveTemplateNoParams(key);
        }
        value = actionData.getStringOrEmpty("value");
        expiry = actionData.getStringOrEmpty("expiry");
        tbk = key.split("\\.")[0];
        subKey = key.substring(key.indexOf(".") + 1);
        entry = new JsonData();
        entry.putString("key", key);
        value = ExpressionUtils.resolveTemplate(value, null);
        // A resolved value that starts with "{" is parsed as a JSON object; anything else is
        // stored as a string at the path "value" of the entry.
        if (value.startsWith("{")) {
            entry.putChild("value", new JsonData(value));
        } else {
            entry.putStringAtPath("value", value);
        }
        // A non-empty expiry is converted to milliseconds by TimeInterval and kept beside the key
        // and the value.
        if (!TextUtils.isEmpty(expiry)) {
            entry.putLong("expiry", new TimeInterval(expiry).getMillis());
        }
        switch(tbk) {
            // SessionData entries go into Internal_SessionData with mode "no", and InstallData
            // entries go into Internal_InstallData with mode "persist"; both keep the full entry
            // with its key and any expiry.
            case "SessionData":
                // The stored map is read back, extended and saved again, so other sub-keys already
                // in it are kept.
                sessionData = DataStore.getInstance().getData("Internal_SessionData");
                if (sessionData == null || sessionData.isEmpty()) {
                    sessionData = new JsonData();
                }
                sessionData.putChild(subKey, entry);
                String sessionMode = "no";
                DataStore.getInstance().store("Internal_SessionData", sessionData, sessionMode);
                break;
            case "InstallData":
                JsonData installData = null;
                installData = DataStore.getInstance().getData("Internal_InstallData");
                if (installData == null || installData.isEmpty()) {
                    installData = new JsonData();
                }
                installData.putChild(subKey, entry);
                String installMode = "persist";
                DataStore.getInstance().store("Internal_InstallData", installData, installMode);
                break;
            // Any other store keeps the full entry only when an expiry was given. Otherwise it
            // keeps just the value, parsed as JSON or written as a string at the sub-key path. A
            // definition "type" selects store(…, type); without it saveData is used.
            default:
                String storeType = "";
                if (actionData.hasKey("type")) {
                    storeType = actionData.getStringOrEmpty("type");
                }
                storedData = DataStore.getInstance().getData(tbk);
                if (storedData == null || storedData.isEmpty()) {
                    storedData = new JsonData();
                }
                if (entry.hasKey("expiry")) {
                    storedData.putChild(subKey, entry);
                } else if (value.startsWith("{")) {
                    storedData.putChild(subKey, new JsonData(value));
                } else {
                    storedData.putStringAtPath(subKey, value);
                }
                if (storeType == null || storeType.isEmpty()) {
                    DataStore.getInstance().saveData(tbk, storedData);
                } else {
                    DataStore.getInstance().store(tbk, storedData, storeType);
                }
                break;

        }
        finish("success");
        actionResult.putString("status", "success");
        return actionResult;
    }

    /**
     * Sends an empty result to the activity and returns null as the Kotlin Unit, so it can serve
     * as the Function0 that submitLogin schedules.
     */
    private Unit notifyActivity() {
        JsonData result = null;
        result = new JsonData();

        activity.sendResult(result);
        return null;
    }

    /**
     * Loads offers by category once per handler; the service name doubles as the flag key.
     */
    private JsonData fetchOffersByCategory(JsonData params, JsonData actionResult) {
        if (flags.containsKey("GETOFFERSBYCATEGORY") && flags.get("GETOFFERSBYCATEGORY")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        currentActivity = activity;
        boolean loaded = false;
        serviceName = "GETOFFERSBYCATEGORY";
        Map<String, Boolean> flagMap = null;
        request = requestData;
        loader.loadApi(currentActivity, serviceName, request);
        flagMap = flags;
        loaded = true;
        serviceName = "GETOFFERSBYCATEGORY";
        flagMap.put(serviceName, loaded);
        actionResult.putString("status", "success");
        return actionResult;
    }
    
    /**
     * Handles SHOWAPPTRACKINGPERMISSIONPOPUP by reporting success with no other work; a
     * ServiceException returns null.
     */
    private JsonData markSuccess(JsonData request, JsonData response) {
        try {
            finish("success");
            response.putString("status", "success");
            return response;
        } catch (ServiceException e_) {
            return null;
        }
    }

    /**
     * Sends GETRETAILERDETAILS on every call with no flag, unlike most of the load handlers here.
     */
    private JsonData fetchRetailerDetails(JsonData request, JsonData response) {
        DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERDETAILS", requestData);
        response.putString("status", "success");
    
        return response;
    }

    /**
     * After it sends the validated form, it queues an action map whose only key is
     * AcquireBiometricAuthentication. initialize takes that key as the command, so the biometric
     * prompt runs on this handler's next finish("success").
     */
    private JsonData submitSignup(JsonData request, JsonData response) {
        
        if(validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITSIGNUP", this.requestData);
                    
            JsonData responseData = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
            actionStack.push(responseData);
            // The scheduled supplier sends an empty result to the activity through
            // dispatchEmptyRequest.
            EventBridge.schedule(() -> {
                return dispatchEmptyRequest();
            });
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }
        
        return response;
    }

    /**
     * Same as notifyActivity: hands the activity an empty result and returns null as Unit.
     */
    private Unit dispatchEmptyRequest() {
    
        activity.sendResult(new JsonData());
    
        return null;
    }

    /**
     * Sends the validated profile form; finish is called only when validation fails.
     */
    private JsonData submitProfileUpdate(JsonData request, JsonData response) {
        
        if(validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITPROFILEUPDATE", this.requestData);
                    
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }
        
        return response;
    }

    /**
     * Sends a preference change stored in requestData's actionsData, which initialize fills from
     * the definition. Without a preferenceId, the triggering view supplies it through its
     * action_param_tag. The opt-in state comes from a SwitchCompat's checked state, or for other
     * views from the current page's selection.
     */
    private JsonData syncUserPreference(JsonData request, JsonData response) {
        
        String key = "";

        JsonData data = requestData.getChild("actionsData");
    
        if(!data.hasKey("preferenceId")) { // Otherwise just use the current preferenceId value
        
            if(view != null){

                // With no view, or no tag on it, the preference id stays empty and no value is
                // added to the data.
                if(view.getTag(R.id.action_param_tag) != null) {
                    key = view.getTag(R.id.action_param_tag).toString();
                    data.putString("preferenceId", key);
                }
                if(view instanceof SwitchCompat){
                    data.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                } else {
                    data.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        }  else {
            key = data.getStringOrEmpty("preferenceId");
        }

        // Turning a preference off sends the update at once. Turning it on sends it only when
        // EventPreferences reports this action id and key as eligible; otherwise verification is
        // scheduled with this handler and no request goes out here.
        boolean sendPreferenceForActionData = !data.getBoolean("optInstatus");
        if(data.getBoolean("optInstatus")) {
            if (EventPreferences.ActionHandler.checkEligibility(getActionId(), key) )
            {
                sendPreferenceForActionData = true;
            }
        }

        // The GETUSERPREFERENCES reload is registered before the update is sent, so it is already
        // waiting when the UserPreferenceUpdated event fires.
        if(sendPreferenceForActionData){

            // Reload the user preferences once the update has been applied
            EventManager.addEventTask("UserPreferenceUpdated", new EventTask() {

                @Override
                public void onEvent() {
                    JsonData data = null;

                    try {
                        data = new JsonData();
                        data.putString("cmd", "GETUSERPREFERENCES");
                        ActionDispatcher.executeAction(data);
                    } catch (ServiceException e) {
                    }
                }
            });
            DataLoader.Companion.getInstance().loadApi(activity, "SETUSERPREFERENCES", requestData);

        } else {
            EventPreferences.ActionHandler.scheduleVerification(this);
        }

        // finish and the status report success whichever branch ran.
        finish("success");
        response.putString("status", "success");

        return response;

    }

    /**
     * Same once-per-handler rule as the other loads, written as a negated check; the status is
     * success whether or not a request went out.
     */
    private JsonData fetchRetailerCards(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETRETAILERCARDS") || flags.get("GETRETAILERCARDS") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERCARDS", requestData);
                    
            flags.put("GETRETAILERCARDS", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    /**
     * Payment terms load once per handler; the status is success in every case.
     */
    private JsonData fetchPaymentTerms(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPAYMENTTERMS") || flags.get("GETPAYMENTTERMS") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPAYMENTTERMS", requestData);
                    
            flags.put("GETPAYMENTTERMS", true);
        }
        response.putString("status", "success");
        
        return response;
    }
    
    /**
     * Reached through the GETPAYMENTCARDCONFIG case of execute, which includes the handler that
     * matchPaymentCard queues.
     */
    private JsonData fetchPaymentCardConfig(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPAYMENTCARDCONFIG") || flags.get("GETPAYMENTCARDCONFIG") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPAYMENTCARDCONFIG", requestData);
                    
            flags.put("GETPAYMENTCARDCONFIG", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    /**
     * Personal price loads once per handler with the shared requestData.
     */
    private JsonData fetchPersonalPrice(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPERSONALPRICE") || flags.get("GETPERSONALPRICE") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPERSONALPRICE", requestData);
                    
            flags.put("GETPERSONALPRICE", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    /**
     * Offers by retailer load once per handler with the shared requestData.
     */
    private JsonData fetchOffersByRetailer(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETOFFERSBYRETAILER") || flags.get("GETOFFERSBYRETAILER") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETOFFERSBYRETAILER", requestData);
                    
            flags.put("GETOFFERSBYRETAILER", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    /**
     * On the first call it clears any stored loyalty card range matches and their selected index.
     * It then requests retailers only if RetailerDetailsData is missing or has no keys. Later
     * calls only report success.
     */
    private JsonData fetchRetailers(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETRETAILERS") || flags.get("GETRETAILERS") == false){
            
            flags.put("GETRETAILERS", true);
            
            DataStore DATA_STORE = DataStore.getInstance();
            DATA_STORE.store("MatchingLoyaltyCardRangeData", null, "no");
            
            IndexedPathTracker iPathTrac = IndexedPathTracker.getInstance();
            iPathTrac.removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            
                JsonData retailerDetailsData = DataStore.getInstance().getData("RetailerDetailsData");
            
            if(retailerDetailsData == null || retailerDetailsData.getKeyCount() <= 0 ){
                DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERS", requestData);
            }
        }
        response.putString("status", "success");
        
        return response;
    }

    /**
     * The parameter is both the input and the returned result; it gains a success status once
     * SUBMITCHECKIN is queued, and a ServiceException returns null.
     */
    private JsonData submitCheckIn(JsonData request) {
        
        try {
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITCHECKIN", requestData);
            
            request.putString("status", "success");

            return request;
        } catch (ServiceException e_) {
            return null;
        }
    }

    /**
     * All the work, including the template resolution, runs on the UI thread. This method returns
     * before the popup is shown, with no status and no finish.
     */
    private JsonData showCustomPopup(JsonData request, JsonData response) {
    
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String targetValue = actionData.getStringOrEmpty("target");
                
                    // Templated targets are resolved against the current page's parameters
                    if(targetValue.startsWith("|~")) {
                        String updated = ExpressionUtils.resolveTemplate(targetValue, currentPage.mergeStaticParams());
                        actionData.putString("target", updated);
                    }
                    activity.showCustomPopup(actionData);
                }
            });
            return response;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * With a target element, show() is posted to the UI thread and success is reported at once.
     * Otherwise the view tagged viewId is made VISIBLE directly, and a missing view is the only
     * failure.
     */
    private JsonData showElement(JsonData request, JsonData response) {
    
        boolean success = true;
    
        if(getTargetPage() != null){
        
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A ServiceException from show() is swallowed on the UI thread and cannot
                        // change the status already reported.
                        getTargetPage().show();
                    } catch (ServiceException e) {}
                }
            });
            
        } else {
            View el = activity.findViewByTag(this.viewId);
            if(el != null)
                el.setVisibility(View.VISIBLE);
            else
                success = false;
        }
    
        if(success){
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }
    
        return response;
    }
    
    /**
     * Runs on the UI thread through openAppReview. The activity's boolean becomes the status,
     * written into the result object that openAppReview has already returned.
     */
    private void requestAppReview(JsonData response) {
        
        if(activity.requestAppReview(actionData)){
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }
    }

    /**
     * Event task that linkPaymentCard registers for TxnTokenDataAvailable. When the event fires,
     * the handler's requestData is merged into a new map, given the SUBMITPAYMENTCARD command and
     * run through ActionDispatcher.cloneWith with the original handler.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final ActionHandler handler;

        SubmitPaymentCardTask(ActionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onEvent() {
            ActionMergerHolder.ActionMerger actionMerger = ActionMergerHolder.ActionMerger;
            // The handler's request is merged into an empty map, so the new action starts from its
            // actionsData and form keys.
            JsonData merged = actionMerger.mergeActionData(new JsonData(), handler.getCombinedData());
            merged.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.cloneWith(handler, merged);
        }
    }

    /**
     * Sends card details with the number and expiry fields encrypted. It needs a valid page and a
     * non-empty txnToken under TxnTokenData.token; a missing token fails the same way as missing
     * required fields.
     */
    private JsonData submitPaymentCard(JsonData pending, JsonData from) {
        Logger.log("frictionDebugging*** ", "Submit PaymentCard ");
        JsonData txnData = DataStore.getInstance().getData("TxnTokenData");
        JsonData tokenData = null;

        if (null != txnData) {
            tokenData = txnData.getChild("token");
        }

        if (!validateCurrentPage(view) || (null == this.formData) || (null == tokenData) || (TextUtils.isEmpty(tokenData.getStringOrEmpty("txnToken")))) {
            finish("failed");
            from.putString("status", "failed");
            return from;
        }

        String txnTokenValue = tokenData.getStringOrEmpty("txnToken");
        JsonData secureFormData = new JsonData();
        // Every form field is copied into secureFormData. CardNumberInput, ExpirationMonthInput
        // and ExpirationYearInput, matched without regard to case, are encrypted with the token as
        // key and masked in formData; other fields are copied as plain text.
        Iterator<String> keys = this.formData.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equalsIgnoreCase("CardNumberInput") && !key.equalsIgnoreCase("ExpirationMonthInput") && !key.equalsIgnoreCase("ExpirationYearInput")) {
                secureFormData.putString(key, this.formData.getStringOrEmpty(key));
            } else {
                secureFormData.putString(key, CryptoUtils.encryptAes(txnTokenValue, this.formData.getStringOrEmpty(key)));
                this.formData.putString(key, "XXXXXXXXXX");
            }
        }
        // formData is then replaced with an empty map and TxnTokenData is cleared in secure
        // storage, so each token serves one submission.
        this.formData = new JsonData("{}");
        DataStore ds = DataStore.getInstance();
        ds.store("TxnTokenData", null, "secure");
        // Only secureFormData is attached; this method adds no formData key to requestData.
        this.requestData.putChild("secureFormData", secureFormData);
        DataLoader.Companion.getInstance().loadApi(this.activity, "SUBMITPAYMENTCARD", this.requestData);
        from.putString("status", "success");
        return from;
    }

    /**
     * Retailer rules load once per handler; a ServiceException returns null.
     */
    private JsonData fetchRetailerRules(JsonData pending, JsonData from) {
        try {
            String key = "GETRETAILERRULES";
            if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
                from.putString("status", "success");
                return from;
            }
            DataLoader.Companion.getInstance().loadApi(this.activity, "GETRETAILERRULES", this.requestData);
            Map<String, Boolean> map = this.flags;
            map.put(key, true);
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Sends the validated sweepstakes form; the single parameter is both input and result.
     */
    private JsonData submitSweepstakes(JsonData pending) {
        if (!validateCurrentPage(view) || (this.formData == null)) {
            finish("failed");
            pending.putString("status", "failed");
            return pending;
        }
        this.requestData.putChild("formData", this.formData);
        DataLoader dataLoader = DataLoader.Companion.getInstance();

        dataLoader.loadApi(this.activity, "SUBMITSWEEPSTAKE", this.requestData);
        pending.putString("status", "success");
        return pending;
    }

    /**
     * Rewards in progress load once per handler, with a request built only from the definition.
     */
    private JsonData fetchRewardsInProgress(JsonData merged, JsonData response) {
        String key = "GETREWARDSINPROGRESS";
        if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        // A separate request map, so keys gathered on the shared requestData are not sent.
        JsonData request = new JsonData();
        if (this.actionData != null) {
            request.putChild("actionsData", this.actionData);
        }

        DataLoader.Companion.getInstance().loadApi(this.activity, "GETREWARDSINPROGRESS", request);
        Map<String, Boolean> map = this.flags;
        map.put(key, true);
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles SWITCH. With a "cmd" key the definition holds "cases", each with a condition and
     * actions; the first case whose condition is true runs its actions through cached child
     * handlers, which get no parent. Without "cmd" the case list sits under the command's name,
     * and a matching case's "actions" child becomes handlers through ActionDispatcher. The status
     * is success only when a case matched.
     */
    private JsonData evaluateConditions(JsonData pending, JsonData context) {
        boolean matched = false;
        List<JsonData> actions = null;
        String conditionStr;
        String conditionExpr;
        if (actionData.hasKey("cmd")) {
            List<JsonData> cases = actionData.getDataList("cases");
            // Stop at the first case whose condition holds.
            for (JsonData caseData : cases) {
                conditionStr = caseData.getStringOrEmpty("condition");
                actions = caseData.getDataList("actions");
                // A templated condition is resolved with the input as parameters and must read
                // "true" in any case for Boolean.parseBoolean; a plain one is resolved and
                // evaluated by ConditionEvaluator against the input. For example "|~ Flags.show
                // ~|" resolving to "TRUE" matches.
                if (conditionStr.contains("|~")) {
                    matched = Boolean.parseBoolean(ExpressionUtils.resolveTemplate(conditionStr, pending));
                } else {
                    conditionExpr = ExpressionUtils.resolveTemplate(conditionStr, null);
                    ConditionEvaluator evaluator = new ConditionEvaluator(conditionExpr);
                    matched = Boolean.parseBoolean(evaluator.evaluate(pending));
                }
                if (matched) {
                    break;
                }
            }
            if (matched) {
                if (cases.size() <= 0) {
                    context.putString("status", "failed");
                    return context;
                }
                if (this.childPages == null) {
                    this.childPages = new HashMap<>();
                }
                // Child handlers are cached by their action definition and reused.
                for (JsonData action : actions) {
                    ActionHandler actionHandler;
                    if (this.childPages.containsKey(action.toString())) {
                        actionHandler = this.childPages.get(action.toString());
                        actionHandler.execute(pending);
                    } else {
                        actionHandler = new ActionHandler(getTargetPage(), action, this.activity, this.view);
                        this.childPages.put(action.toString(), actionHandler);
                        actionHandler.execute(pending);
                    }
                }
            }
        } else {
            // This form reads the case list from the definition under the command's own name.
            List<JsonData> conditions = actionData.getDataList(this.command);
            List<ActionHandler> handlers;
            for (JsonData caseData : conditions) {
                conditionExpr = caseData.getStringOrEmpty("condition");
                JsonData actionsData = caseData.getChild("actions");
                // Here a templated condition is resolved without parameters, and a match needs the
                // text "true", ignoring case.
                if (conditionExpr.contains("|~")) {
                    conditionExpr = ExpressionUtils.resolveTemplate(conditionExpr, null);
                } else {
                    String resolved = ExpressionUtils.resolveTemplate(conditionExpr, null);
                    ConditionEvaluator evaluator = new ConditionEvaluator(resolved);
                    conditionExpr = evaluator.evaluate(pending);
                }
                if ("true".equalsIgnoreCase(conditionExpr)) {
                    // The matching case's actions are built on the target element and applied to
                    // the input, and no further case is checked.
                    handlers = ActionDispatcher.createActionsFromJson(getTargetPage(), actionsData, this.activity, this.view);
                    if (getTargetPage() != null) {
                        ActionDispatcher.applyTo(handlers, pending);
                        matched = true;
                        break;
                    }
                    ActionDispatcher.applyTo(handlers, pending);
                    matched = true;
                    break;
                }
            }
        }
        if (matched) {
            finish("success");
            context.putString("status", "success");
        } else {
            finish("failed");
            context.putString("status", "failed");
        }
        return context;
    }

    /**
     * Loads the security questions once per handler after validating the page.
     */
    private JsonData fetchSecurityQuestions(JsonData pending, JsonData from) {
        try {
            String key = "GETSECURITYQUESTIONS";
            if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
                from.putString("status", "success");
                return from;
            }
            // The flag is checked before validation, so after one successful send later calls skip
            // both the form check and the request.
            if (!validateCurrentPage(view) || (this.formData == null)) {
                finish("failed");
                from.putString("status", "failed");
                return from;
            }
            this.requestData.putChild("formData", this.formData);

            DataLoader dataLoader = DataLoader.Companion.getInstance();

            dataLoader.loadApi(this.activity, "GETSECURITYQUESTIONS", this.requestData);
            this.flags.put("GETSECURITYQUESTIONS", true);
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Handles SYNC by running the definition's syncActions one after another. For [A, B, C] the
     * reversed pushes leave A on top; dispatchToChild runs A, and each success that returns
     * through finish pops the next, until after C the stack is empty and this handler finishes
     * success. Post-API actions pushed in initialize sit below and run after all sync actions.
     */
    private JsonData pushSyncActions(JsonData pending, JsonData from) {
        pendingData = pending;
        boolean res = this.actionData.hasKey("cmd");
        if (res) {
            List<JsonData> actions = this.actionData.getDataList("syncActions");
            // Reverse order to retrieve in order through stack.
            for (int i = actions.size() - 1; i >= 0; i--) {
                JsonData action = actions.get(i);
                this.actionStack.push(action);
            }
            // dispatchToChild pops and runs only the top action; the rest wait for its success.
            dispatchToChild(pending);
        } else {
            res = false;
        }
        // The success status means the chain has started. A definition without "cmd" finishes
        // failed and writes no status.
        if (res) {
            from.putString("status", "success");
        } else {
            finish("failed");
        }
        return from;
    }

    // If any field on page is invalid return false. Also update formData in the process.
    private boolean validateForm(UiElement uiElement) {
        // A null element counts as valid.
        if (uiElement == null) {
            return true;
        }
        boolean valid = true;
        boolean requiredAndNotEntered;
        // Page views recurse into every child. &= is used instead of && so every field is visited
        // and recorded in formData even after an invalid one.
        if (uiElement.isPageView()) {
            for (UiElement uiChild : ((GroupElement)uiElement).getChildren()) {
                valid &= validateForm(uiChild);
            }
        } else if (uiElement instanceof InputFieldComponent) {
            InputFieldComponent editText = (InputFieldComponent)uiElement;
            String resolvedValue = editText.getText2();
            // An optional format turns the raw text into the submitted value. A required field
            // whose resolved value is empty makes the form invalid, yet its value is still stored
            // under the element's name.
            if (editText.format != null) {
                resolvedValue = editText.format.resolve(resolvedValue);
            }
            requiredAndNotEntered = TextUtils.isEmpty(resolvedValue) && editText.isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
            this.formData.putString(uiElement.name, resolvedValue);
        } else if (uiElement instanceof DateField) {
            DateField editText = (DateField)uiElement;
            String resolvedValue = editText.getText2();
            requiredAndNotEntered = TextUtils.isEmpty(resolvedValue) && editText.isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
            this.formData.putString(uiElement.name, resolvedValue);
        } else if (uiElement instanceof ImageField) {
            formData.putBoolean(uiElement.name, ((ImageField)uiElement).selected);
            requiredAndNotEntered = !((ImageField)uiElement).isSelected() && ((ImageField)uiElement).isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
        } else if (uiElement instanceof SwitchComponent) {
            this.formData.putBoolean(uiElement.name, ((SwitchComponent)uiElement).selected);
        }
        return valid;
    }

    /**
     * Registers SubmitPaymentCardTask before starting LINKPAYMENTCARD, so the task is already
     * listening when a transaction token becomes available. finish("waiting") records the state
     * without notifying the parent.
     */
    private JsonData linkPaymentCard(JsonData pending, JsonData from) {
        String statusReturn = "success";
        SubmitPaymentCardTask actionTask = new SubmitPaymentCardTask(this);
        Logger.log("frictionDebugging*** ", "TXN Token");
        String key = "TxnTokenDataAvailable";
        EventManager.addEventTask(key, actionTask);
        // This action always finishes "waiting" rather than "success".
        statusReturn = "waiting";
        finish(statusReturn);
        DataLoader.Companion.getInstance().loadApi(this.activity, "LINKPAYMENTCARD", this.requestData);
        from.putString("status", "waiting");
        return from;
    }

    /**
     * The activity's showSystemPopup result decides both finish and the returned status.
     */
    private JsonData showSystemPopup(JsonData pending, JsonData from) {
        if (activity.showSystemPopup(actionData)) {
            finish("success");
            from.putString("status", "success");
        } else {
            finish("failed");
            from.putString("status", "failed");
        }
        return from;
    }

    /**
     * Closing runs asynchronously; success is reported as soon as closePopupAsync returns.
     */
    private JsonData closeCustomPopup(JsonData pending, JsonData from) {
        try {
            this.activity.closePopupAsync(actionData);
            String key = "success";
            this.finish(key);
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Transaction details load once per handler, and the flag is set before the request.
     */
    private JsonData getTransactionDetail(JsonData data, JsonData coreRequestData) {
        if (flags.containsKey("GETTRANSACTIONDETAIL") && flags.get("GETTRANSACTIONDETAIL")) {
            coreRequestData.putString("status", "success");
            return coreRequestData;
        }

        flags.put("GETTRANSACTIONDETAIL", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETTRANSACTIONDETAIL", requestData);

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    /**
     * Handles TIMER. The parsed timeInterval is the postDelayed delay in milliseconds, for the
     * first run and for each repeat. Success is reported when the timer is scheduled, not when it
     * runs.
     */
    private JsonData startTimedRepeat(JsonData data, JsonData coreRequestData) {
        int delay = CryptoUtils.parseDuration(actionData.getStringOrEmpty("timeInterval"));
        // Page-scoped timers go to the activity's post handler, and all others go to its main
        // handler.
        Handler handler = "page".equalsIgnoreCase(description) ? activity.getPostHandler() : activity.getMainHandler();
        handler.postDelayed(new RepeatRunnable(delay, actionData, data, handler), delay);
        finish("success");
        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    /**
     * Handles ACTIVATEOFFER. The offer's binding is recovered from the templated offerId: for
     * "|~OffersData.items[selected].id~|" the ".id~|" and "|~" markers are removed, leaving
     * "OffersData.items[selected]", whose first segment "OffersData" becomes
     * currentDataManagerKey.
     */
    private JsonData activateOffer(JsonData data, JsonData coreRequestData) {
        Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
        JsonData currentOfferData = new JsonData();
        currentOfferData.putChild("activateOfferActionData", actionData);
        String offerId = actionData.getChild("pathParams").getStringOrEmpty("offerId");
        String binding = "";
        // With an empty offerId nothing is stored or sent, and success is still reported.
        if (!TextUtils.isEmpty(offerId)) {
            if (offerId.contains(".id ~|")) {
                binding = offerId.replace(".id ~|", "").replace("|~", "");
            }
            if (offerId.contains(".id~|")) {
                binding = offerId.replace(".id~|", "").replace("|~", "");
            }
            currentOfferData.putString("currentBinding", binding);
            String currentOfferDataManagerKeys[] = binding.split("\\.");
            currentOfferData.putString("currentDataManagerKey", currentOfferDataManagerKeys[0]);
            // The friction data, which includes this definition as activateOfferActionData, is
            // stored with mode "no" before the requirements are checked, and stored again once a
            // requirement is chosen.
            DataStore.getInstance().store("Internal_FrictionData" ,currentOfferData , "no");

            String freStatus = ExpressionUtils.resolveTemplateNoParams("|~ " + binding + ".derivedData.allRequirementsMet ~|");

            // When allRequirementsMet reads "No", the requirements are walked in the configured
            // order, and the first one reading "NO" picks the popup to show; for any other value
            // the opt-in is sent at once.
            if (freStatus.equalsIgnoreCase("No")) {
                // Get the order from settings if not available then use static content.
                ArrayList<String> freOrder = null;
                String popUpToBeShown = "";
                JsonData settingsData = DataStore.getInstance().getData("SettingsData");
                if (settingsData != null && settingsData.hasKey("frictionOfferRequirementOrder")) {
                    freOrder = DataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    // The static fallback is one string split on "|", so "A|B|C" gives the order
                    // [A, B, C].
                    freOrder = new ArrayList<>(Arrays.asList(ExpressionUtils.resolveTemplateNoParams("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|").split("\\|")));
                }

                for(String currentRequirement : freOrder) {
                    freStatus = ExpressionUtils.resolveTemplateNoParams("|~ " + binding + ".requirements." + currentRequirement + " ~|");
                    if(freStatus.equalsIgnoreCase("NO")) {
                        // When the definition names satisfyRequirement, only that requirement can
                        // select a popup, and other requirements reading "NO" are passed over.
                        if(actionData.hasKey("satisfyRequirement") && !actionData.getStringOrEmpty("satisfyRequirement").equalsIgnoreCase(currentRequirement)){

                        }
                        else {
                            if (settingsData != null && settingsData.hasKey("frictionOfferRequirementPageMapping")) {
                                popUpToBeShown = ExpressionUtils.resolveTemplateNoParams("|~ SettingsData.frictionOfferRequirementPageMapping." + currentRequirement + " ~|");
                            } else {
                                popUpToBeShown = ExpressionUtils.resolveTemplateNoParams("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + currentRequirement + ".value ~|");
                            }
                            // The chosen requirement and its popup are added to the friction data;
                            // updateOfferRequirementStatus later reads them to close this popup
                            // and retry activation.
                            currentOfferData.putString("currentRequirement", currentRequirement);
                            currentOfferData.putString("currentRequirementPopUp", popUpToBeShown);
                            DataStore.getInstance().store("Internal_FrictionData" ,currentOfferData , "no");
                            break;
                        }
                    }
                }
                // The popup is shown by a new top-level handler running ShowCustomPopup with a
                // FadeIn effect. When no requirement matched, neither a popup nor an opt-in is
                // sent.
                if(!TextUtils.isEmpty(popUpToBeShown)) {
                    String cmdData = "{\"cmd\":\"ShowCustomPopup\",\"target\":\"" + popUpToBeShown + "\",\"targetEffect\":\"FadeIn\"}";

                    new ActionHandler(this.currentPage, new JsonData(cmdData), this.activity, view).execute(null);
                }
            }
            else
                sendOfferOptIn(null, coreRequestData);
        }

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    /**
     * Transaction history loads once per handler, and the flag is set after the request.
     */
    private JsonData getTransactionsHistory(JsonData data, JsonData coreRequestData) {
        if (flags.containsKey("GETTRANSACTIONSHISTORY") && flags.get("GETTRANSACTIONSHISTORY")) {
            coreRequestData.putString("status", "success");
            return coreRequestData;
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETTRANSACTIONSHISTORY", requestData);
        flags.put("GETTRANSACTIONSHISTORY", true);

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    /**
     * Sends the validated form as SUBMITMEMBERIDSTATUS for both member-id commands.
     */
    private JsonData submitMemberId(JsonData data, JsonData coreRequestData) {
        if (!validateCurrentPage(view) || formData == null) {
            finish("failed");
            coreRequestData.putString("status", "failed");
            return coreRequestData;
        }

        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(activity, "SUBMITMEMBERIDSTATUS", requestData);

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    /**
     * The reward code is URL-encoded in formData before sending, while validateRewardCode
     * normalizes it instead; a ServiceException returns null.
     */
    private JsonData submitRewardCode(JsonData data, JsonData coreRequestData) {
        try {
            if (!validateCurrentPage(view) || formData == null) {
                finish("failed");
                coreRequestData.putString("status", "failed");
                return coreRequestData;
            }

            String fieldKey = formData.getStringOrEmpty("RewardCodeInput");

            formData.putString("RewardCodeInput", ExpressionUtils.urlEncode(fieldKey));
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITREWARDCODEACTIVATION", requestData);

            coreRequestData.putString("status", "success");
            return coreRequestData;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Handles OPTCARDFORSINGLESWIPE across all payment cards: the wanted state is the opposite of
     * the global toggle status in RetailerCardsData.
     */
    private JsonData optCardsForSingleSwipe(JsonData data, JsonData coreRequestData) {
        if (actionData == null) {
            actionData = new JsonData();
        }

        JsonData postParams = actionData.getChild("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }

        JsonData adaptIdCardsData = DataStore.getInstance().getData("RetailerCardsData");
        String derivedData = adaptIdCardsData.getPathValue("derivedData.paymentCards.globalSingleSwipeToggleStatus");
        boolean globalSingleSwipe = Boolean.parseBoolean(derivedData);
        boolean singleSwipe = !globalSingleSwipe;
        boolean toAddEntry = false;
        List<JsonData> singleSwipes = adaptIdCardsData.getDataList("paymentCards");
        List<JsonData> cardsContainers = new ArrayList<>();
        // A card is included only if it is not INPROGRESS, its singleSwipeToggleEnabled reads
        // "true", and its current state differs from the wanted one. With a global status of
        // "true" the wanted state is OPTOUT, so an OPTIN card is added and an OPTOUT card is not.
        for (JsonData paymentCard : singleSwipes) {
            JsonData cardSelectorData = new JsonData();
            toAddEntry = false;
            String singleSwipeStatus = paymentCard.getPathValue("enrollmentStatus.SingleSwipe");
            if (!singleSwipeStatus.equalsIgnoreCase("INPROGRESS")) {
                derivedData = paymentCard.getPathValue("derivedData.singleSwipeToggleEnabled");
                if (derivedData.equalsIgnoreCase("true")) {
                    cardSelectorData.putString("virtualCardNumber", paymentCard.getStringOrEmpty("virtualCardNumber"));
                    cardSelectorData.putString("retailerId", paymentCard.getStringOrEmpty("orgRetailerId"));

                    JsonData enrollmentStatusData = new JsonData("{}");
                    if (singleSwipe && !paymentCard.getPathValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                        enrollmentStatusData.putString("singleSwipe", "OPTIN");
                        cardSelectorData.putChild("enrollmentStatus", enrollmentStatusData);
                        toAddEntry = true;
                    } else if (!singleSwipe && !paymentCard.getPathValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                        enrollmentStatusData.putString("singleSwipe", "OPTOUT");
                        cardSelectorData.putChild("enrollmentStatus", enrollmentStatusData);
                        toAddEntry = true;
                    }
                    if (toAddEntry) {
                        cardsContainers.add(cardSelectorData);
                    }
                }
            }
        }
        // Nothing is sent when no card needs a change, but success is reported either way.
        if (cardsContainers.size() > 0) {
            postParams.putList("cards", cardsContainers);
            actionData.putChild("postParams", postParams);
            requestData.putChild("actionsData", actionData);
            DataLoader.Companion.getInstance().loadApi(activity, "OPTCARDFORSINGLESWIPE", requestData);
        }

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }


    /**
     * Requires a target element, then toggles masking on the EditText tagged with target, in the
     * popup when it is shown and in the page root otherwise.
     */
    private JsonData togglePasswordVisibility (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (getTargetPage() == null) {
            finish("failed");
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        EditText editText;
        String keyParts = actionData.getStringOrEmpty("target");
        if (this.activity.customPopupRoot.isShown()) {
            editText = (EditText) this.activity.customPopupRoot.findViewWithTag(keyParts);
        } else {
            editText = (EditText) this.activity.pageRoot.findViewWithTag(keyParts);
        }
        // No transformation becomes a password mask, and any present transformation is removed so
        // the text shows.
        if (editText.getTransformationMethod() == null) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            editText.setTransformationMethod(null);
        }
        finish("success");
        currentViewBuffer.putString("status", "success");
        return currentViewBuffer;
    }

    /**
     * Handles ANIMATE. The target element must have a view holder with a real view, and a
     * targetEffect must be set; these checks fail with a status but without finish, and the
     * success status also skips finish.
     */
    private JsonData applyEffect (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (getTargetPage() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        } else if (getTargetPage().getView() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        } else if (getTargetPage().getView().getView() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        Animation animation;
        String effect = getDataValue("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        String durationText = actionData.getStringOrEmpty("duration");
        // Durations are in milliseconds; 500 applies when the definition gives none, otherwise
        // parseDuration reads it.
        int duration = 500;
        if (!TextUtils.isEmpty(durationText)) {
            duration = CryptoUtils.parseDuration(durationText);
        }
        // Effect names match without regard to case; an unknown effect does nothing but still
        // reports success.
        switch (effect.toUpperCase(Locale.ROOT)) {
            case "ZOOMIN":
                animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomIn");
                getTargetPage().getView().getView().startAnimation(animation);
                break;
            case "ZOOMOUT":
                animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomOut");
                getTargetPage().getView().getView().startAnimation(animation);
                break;
            case "ZOOMINOUT":
                // Only one zoom cycle runs at a time; the label tracks its state
                if (TextUtils.isEmpty(getTargetPage().getLabel()) || getTargetPage().getLabel().equalsIgnoreCase("Completed")) {
                    animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomInOut");
                    getTargetPage().getView().getView().startAnimation(animation);
                    // The label is set to "Started" and reset to "Completed" after twice the
                    // animation's duration, so a request during that window starts no second
                    // cycle.
                    getTargetPage().setLabel("Started");
                    activity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getTargetPage().setLabel("Completed");
                            } catch (ServiceException e) {

                            }
                        }
                    }, animation.getDuration() * 2);
                }
                break;
            case "PROGRESSMOVE":
                // PROGRESSMOVE applies only when the bound element is a ProgressView.
                if (currentPage instanceof ProgressView) {
                    if (getTargetPage().getParent2().getWidth2() == -1 || getTargetPage().getWidth2() == -1) {
                        // Sizes are not known yet; wait for layout
                        getTargetPage().getView().getView().getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, duration));
                    } else {
                        // The distance is the parent's width minus the target's width, scaled by
                        // the progress ratio: a parent of 300 and a target of 60 at ratio 0.5 give
                        // 120.
                        int targetX = getTargetPage().getParent2().getWidth2() - getTargetPage().getWidth2();
                        AnimationUtilsKt.fadeView(targetX * ((ProgressView) currentPage).getProgressRatio(), getTargetPage(), duration);
                    }
                }
                break;

            case "PROGRESSFILL":
                // PROGRESSFILL grows the inner view horizontally from 0 to full scale, pivoting on
                // its left edge; nothing happens when the inner view is missing.
                if (currentPage instanceof ProgressView) {
                    View progressView = ((ProgressView) currentPage).getInnerView();
                    if (progressView == null) {
                        break;
                    }
                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator scale = ObjectAnimator.ofFloat(progressView, View.SCALE_X, 0.0F, 1.0F);
                    progressView.setPivotX(0.0F);
                    progressView.setPivotY(0.0F);
                    scale.setDuration(duration);
                    animatorSet.playTogether(scale);
                    animatorSet.start();
                }
                break;

            case "PROGRESSCOUNTER":
                // PROGRESSCOUNTER animates the target's text from the total down to the remaining
                // amount: a total of 100 and progress of 30 animate from 100 to 70.
                if (currentPage instanceof ProgressView) {
                    float targetCount = currentPage instanceof ProgressView ?
                            ((ProgressView) currentPage).getTotalValue() -
                                    ((ProgressView) currentPage).getProgressValue() :
                            actionData.getFloat("totalValue") - actionData.getFloat("progressValue");
                    float currentProgress = currentPage instanceof ProgressView ?
                            ((ProgressView) currentPage).getTotalValue() :
                            actionData.getFloat("totalValue");
                    AnimationUtilsKt.animateTextUpdate(currentProgress, targetCount, getTargetPage(), duration);
                }
                break;

            case "COUNTER":
                // COUNTER counts from "start" (default 0) to "end", or to the target's numeric
                // value when end is empty: an empty start and end with a value of "42" count from
                // 0 to 42. Float.parseFloat throws on non-numeric start or end text.
                String startText = actionData.getStringOrEmpty("start");
                float startValue = 0.0F;
                if (!TextUtils.isEmpty(startText)) {
                    startValue = Float.parseFloat(startText);
                }
                String endText = actionData.getStringOrEmpty("end");
                float endValue = 0.0F;
                if (!TextUtils.isEmpty(endText)) {
                    endValue = Float.parseFloat(endText);
                } else if (ExpressionUtils.isFloat(getTargetPage().getValue())) {
                    endValue = Float.parseFloat(getTargetPage().getValue());
                }
                AnimationUtilsKt.animateTextUpdate(startValue, endValue, getTargetPage(), duration);
                break;

        }
        currentViewBuffer.putString("status", "success");
        return currentViewBuffer;
    }

    /**
     * Handles GOTO. When the activity already shows the target page, the action's state is set to
     * success through ActionDispatcher and nothing else happens. While GOTOINPROGRESS reads
     * "running" in ResponseCache, this request is dropped. This method itself does not call
     * finish.
     */
    private JsonData navigateToTarget (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (this.activity.getCurrentPage().equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {
            ActionDispatcher.updateState(actionData, "success");
            return currentViewBuffer;
        } else if (ResponseCache.Companion.getInstance().getStatus("GOTOINPROGRESS") != null && ResponseCache.Companion.getInstance().getStatus("GOTOINPROGRESS").equalsIgnoreCase("running")) {
            return currentViewBuffer;
        }
        // Otherwise the activity prepares navigation, and ProgressStatusTask runs on the UI thread
        // with this handler.
        this.activity.prepareNavigation();
        this.activity.runOnUiThread(new ProgressStatusTask(this));
        return currentViewBuffer;
    }

    /**
     * Returns null instead of the data when a ServiceException is thrown, and goBack and
     * succeed do the same, so callers must allow for a null result.
     */
    private JsonData toggleSelection(JsonData actionDataBuffer, JsonData currentViewBuffer) {
        try {
            // toggleSelected flips the element's selection; without a target element the command
            // fails.
            if (getTargetPage() == null) {
                finish("failed");
                currentViewBuffer.putString("status", "failed");
                return currentViewBuffer;
            }
            getTargetPage().toggleSelected();
            finish("success");
            currentViewBuffer.putString("status", "success");
            return currentViewBuffer;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Back navigation is posted to the UI thread, and success is reported before it runs.
     */
    private JsonData goBack (JsonData actionData, JsonData currentView) {
        try {
            activity.runOnUiThread(() -> openScreen());
            finish("success");
            currentView.putString("status", "success");
            return currentView;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData hideElement (JsonData whateverData, JsonData whateverView) {
        boolean success = false;
        // With a target page, success means hiding has been scheduled, not that it has happened.
        // Otherwise the view named by viewId is made INVISIBLE, which keeps its layout space.
        if (getTargetPage() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getTargetPage().hide();
                    } catch (ServiceException ex) {
                    }
                }
            });
            success = true;
        } else {
            // The tag lookup runs on the calling thread, unlike the posted hide().
            View invisibleView = activity.findViewByTag(viewId);
            if (invisibleView != null) {
                invisibleView.setVisibility(View.INVISIBLE);
                success = true;
            }
        }
        if (success) {
            finish("success");
            whateverView.putString("status", "success");
        } else {
            finish("failed");
            whateverView.putString("status", "failed");
        }
        return whateverView;
    }

    /**
     * Handles TRIGGERAPPTRACKINGPERMISSIONPROMPT by reporting success with no other work.
     */
    private JsonData succeed (JsonData actionData, JsonData currentView) {
        try {
            finish("success");
            currentView.putString("status", "success");
            return currentView;
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Handles BIOMETRICAUTHENTICATION: starts the fingerprint flow in "verifyMode" with the
     * definition and reports success once it has started.
     */
    private JsonData startVerification (JsonData actionData, JsonData currentView) {
        activity.startFingerprintFlow(this.actionData, "verifyMode");
        finish("success");
        currentView.putString("status", "success");
        return currentView;
    }

    /**
     * Shows the fingerprint prompt; submitSignup and submitLogin queue this command for their next
     * success.
     */
    private JsonData acquireBiometricAuthentication(JsonData actionData, JsonData currentView) {
        activity.showFingerprintPrompt();
        finish("success");
        currentView.putString("status", "success");
        return currentView;
    }
    /**
     * Handles OPTPAYMENTCARD by sending the validated form; finish is called only on failure.
     */
    private JsonData submitPaymentCard2 (JsonData actionData, JsonData currentView) {
        if (!validateCurrentPage(view) || formData == null) {
            finish("failed");
            currentView.putString("status", "failed");
            return currentView;
        }
        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(activity, "OPTPAYMENTCARD", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    /**
     * No validation or flag; requestData already carries actionsData from initialize.
     */
    private JsonData unlinkRetailerCardForFr (JsonData actionData, JsonData currentView) {
        DataLoader.Companion.getInstance().loadApi(activity, "UNLINKRETAILERCARDFORFR", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    /**
     * The activity's clearPageStack result decides both finish and the returned status.
     */
    private JsonData clearPageStack (JsonData actionData, JsonData currentView) {
        if (activity.clearPageStack()) {
            finish("success");
            currentView.putString("status", "success");
        } else {
            finish("failed");
            currentView.putString("status", "failed");
        }
        return currentView;
    }

    private JsonData linkRetailerCardForFr (JsonData actionData, JsonData currentView) {
        if (!validateCurrentPage(view) || formData == null) {
            finish("failed");
            currentView.putString("status", "failed");
            return currentView;
        }
        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(activity, "LINKRETAILERCARDFORFR", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    /**
     * Fills postParams with the selected payment card's virtualCardNumber and retailerId before
     * sending; any other keys in the definition's postParams are kept.
     */
    private JsonData unlinkPaymentCard (JsonData actionData, JsonData currentView) {

        if (this.actionData == null) {
            this.actionData = new JsonData();
        }

        JsonData postParams = this.actionData.getChild("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }

        // Both values are read through the tracked [selected] index of
        // RetailerCardsData.paymentCards.
        String str = ExpressionUtils.resolveTemplate("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String s = ExpressionUtils.resolveTemplate("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
        postParams.putString("virtualCardNumber", str);
        postParams.putString("retailerId", s);
        this.actionData.putChild("postParams", postParams);
        requestData.putChild("actionsData", this.actionData);
        DataLoader.Companion.getInstance().loadApi(activity, "UNLINKPAYMENTCARD", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    /**
     * Loads the API error suppression container from static content. When it is not yet available,
     * the same command is registered to run again on an event named AppSuppressAPIError plus
     * ContentManager.availabilityTag; when it is available, the structure is stored as
     * AppApiErrorSuppressionData. Success is reported in both cases.
     */
    private JsonData loadAppApiErrorSuppression(JsonData params, JsonData out) {
        StringBuilder suppressElement = new StringBuilder();
        String suppressContent = "|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|";
        JsonData structure = UiHelper.loadPageData(suppressContent);

        if (structure.isEmpty()) {
            //we need to load the element data and store it
            JsonData targetData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            if (activity == null) {
                activity = CcmdActivity.instance;
            }
            suppressElement.append("AppSuppressAPIError").append(ContentManager.availabilityTag);
            EventManager.addEventTask(suppressElement.toString(), new ActionEventTask(targetData, activity));
        } else {
            DataStore.getInstance().store("AppApiErrorSuppressionData", structure, "no");
        }
        finish("success");
        out.putString("status", "success");
        return out;
    }

    /**
     * Pairs with activateOffer. When the friction data records a requirement popup, the saved
     * activation action, given cmd ACTIVATEOFFER if it had none, is queued together with a FadeOut
     * close action for that popup; the service call follows in every case.
     */
    private JsonData updateOfferRequirementStatus(JsonData params, JsonData out) {
        try {
            DataStore dataStore;
            String frictionDebugging = "frictionDebugging*** ";
            Logger.log(frictionDebugging, "cmdUpdateOfferRequirementStatus");
            dataStore = DataStore.getInstance();
            JsonData frictionData = dataStore.getData("Internal_FrictionData");
            if (frictionData != null) {
                if (frictionData.hasKey("currentRequirementPopUp")) {
                    JsonData jsonData = frictionData.getChild("activateOfferActionData");
                    // The saved definition may lack a cmd when it was stored in the keyed form, so
                    // ACTIVATEOFFER is added to make it runnable.
                    if (!jsonData.hasKey("cmd")) {
                        jsonData.putString("cmd", "ACTIVATEOFFER");
                    }
                    actionStack.push(jsonData);

                    StringBuilder stringBuilder = new StringBuilder().append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"")
                            .append(frictionData.getStringOrEmpty("currentRequirementPopUp"))
                            .append("\",\"targetEffect\":\"FadeOut\"}");

                    String closeCustomPopupAction = stringBuilder.toString();
                    Logger.log(frictionDebugging, "closeCustomPopupAction = " + closeCustomPopupAction);
                    actionStack.push(new JsonData(closeCustomPopupAction));
                    //put the close popup action as the first action to be executed instead of activate offer
                    // because when the api returns, it will execute the next action...
                }
            }

            DataLoader.Companion.getInstance().loadApi(activity, "UPDATEOFFERREQUIREMENTSTATUS",
                    requestData);
            flags.put("UPDATEOFFERREQUIREMENTSTATUS", true);

            out.putString("status", "success");
            return out;
        } catch (ServiceException serviceException) {
            return null;
        }
    }

    /**
     * Deselects the target element, or the view tagged viewId; it fails only when neither exists.
     */
    private JsonData deselectView(JsonData input, JsonData output) {
        try {
            boolean success = false;
            if (getTargetPage() != null) {
                getTargetPage().deselect();
                success = true;
            } else {
                View view = activity.findViewByTag(viewId);
                if (view != null) {
                    view.setSelected(false);
                    success = true;
                }
            }

            if (success) {
                finish("success");
                output.putString("status", "success");
            } else {
                finish("failed");
                output.putString("status", "failed");
            }
            return output;
        } catch (ServiceException serviceException) {
            return null;
        }
    }

    /**
     * The permission request carries this definition under the command name, together with the
     * current page. Dialing happens only when requestPermission returns true; otherwise the
     * command fails at once.
     */
    private JsonData callPhone(JsonData in, JsonData out) {
        boolean success = false;
        JsonData permissionData = new JsonData("{}");
        permissionData.putChild(command, actionData);
        if (activity.requestPermission(Manifest.permission.CALL_PHONE, currentPage, permissionData)) {
            String phone = actionData.getPathValue("target");
            phone = ExpressionUtils.resolveTemplate(phone, null);
            success = ApiClient.getInstance().callPhone(phone);
        }
        if (success) {
            finish("success");
            out.putString("status", "success");
        } else {
            finish("failed");
            out.putString("status", "failed");
        }
        return out;
    }

    /**
     * The flag is set before CommonActionHandler runs, so this handler attempts deletion once, and
     * the map that CommonActionHandler returns is passed back unchanged.
     */
    private JsonData deleteAccount(JsonData params, JsonData out) {
        //don't do it again...if it has been done previously
        if (flags.containsKey("DELETEACCOUNT") && (boolean) flags.get("DELETEACCOUNT")) {
            out.putString("status", "success");
            return out;
        }

        flags.put("DELETEACCOUNT", true);

        return CommonActionHandler.handle(this, out);

    }


    // Copies the keyed entry of the target list into the store under the first part of the container path
    private JsonData storeContainerData(JsonData params, JsonData out) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String dataContainer = actionData.getStringOrEmpty("dataContainer");
            String target = actionData.getStringOrEmpty("target");
            target = target.replace("|~", "").replace("~|", "").trim();
            JsonData entry = new DataList(DataStore.getInstance().getList(target)).subsetByKey(key);
            // For example, "a.b.c" splits into ["a","b","c"]: the entry is wrapped in {"b":{"c":…}}
            // and stored under "a".
            // Any exception, including from a missing entry or an empty path, ends as "failed".
            // Unlike the other handlers, this one writes no status to out.
            ArrayList<String> path = new ArrayList<>(Arrays.asList(dataContainer.split("\\.")));
            String root = path.remove(0);
            entry.wrapInPath(path);
            DataStore.getInstance().saveData(root, entry);
            finish("success");
        } catch (Exception exception) {
            finish("failed");
        }
        return out;
    }

    /**
     * Retailer rule updates are sent once per handler with the shared requestData.
     */
    private JsonData updateRetailerRules(JsonData params, JsonData out) {
        //don't do it again...if it has been done previously
        if (flags.containsKey("UPDATERETAILERRULES") &&
                (boolean) flags.get("UPDATERETAILERRULES")) {
            out.putString("status", "success");
            return out;
        }

        DataLoader.Companion.getInstance().loadApi(activity, "UPDATERETAILERRULES", requestData);
        flags.put("UPDATERETAILERRULES", true);
        out.putString("status", "success");
        return out;
    }

    /**
     * Builds a new request with formData and actionsData instead of the shared requestData. A
     * fingerprint login with input uses that input as the form, without page validation. Otherwise
     * the page is validated and, when biometrics are available, the biometric prompt is queued for
     * the next success. In both success paths EventBridge schedules notifyActivity.
     */
    private JsonData submitLogin(JsonData input, JsonData out) {
        JsonData jsonData = new JsonData();
        Function0<Unit> actionSupplier = () -> notifyActivity();

        if (null != input && this.actionData.getBoolean("isFingerprintLogin")) {
            jsonData.putChild("formData", input);
            jsonData.putChild("actionsData", this.actionData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITLOGIN", jsonData);
            EventBridge.schedule(actionSupplier);
            out.putString("status", "success");
        } else if(validateCurrentPage(view) && null != formData) {
            jsonData.putChild("formData", formData);
            jsonData.putChild("actionsData", this.actionData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITLOGIN", jsonData);

            if(LoginDataHelper.isBiometricAvailable()) {
                JsonData jsonDataToBeExecuted = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
                actionStack.push(jsonDataToBeExecuted);
            }

            EventBridge.schedule(actionSupplier);
            out.putString("status", "success");
        } else {
            finish("failed");
            out.putString("status", "failed");
        }
        return out;
    }

    /**
     * Sends the validated form as LINKRETAILERCARD; finish is called only on failure.
     */
    private JsonData linkRetailerCard2(JsonData input, JsonData out) {
        if (!validateCurrentPage(view) || null == formData) {
            finish("failed");
            out.putString("status", "failed");
        } else {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "LINKRETAILERCARD", requestData);
            out.putString("status", "success");
        }
        return out;
    }

    /**
     * Sends UNLINKRETAILERCARD with the shared requestData, with no validation or flag.
     */
    private JsonData unlinkRetailerCard(JsonData input, JsonData out) {
        DataLoader.Companion.getInstance().loadApi(activity, "UNLINKRETAILERCARD", requestData);
        out.putString("status", "success");
        return out;
    }

    /**
     * Hands the target of the given action step to the action handler.
     */
    private JsonData executeTarget(ActionHandler tempActionStep, JsonData input, JsonData out) {

        // execute passes this handler as tempActionStep for CLEARSTALLEDCATEGORY, so the target
        // read is this definition's own target.
        JsonData tempActionData = tempActionStep.getActionData();
        String target = tempActionData.getStringOrEmpty("target");
        app.action.ActionHandler actionHandler = app.action.ActionHandler.Companion.getInstance();
        actionHandler.handleAction(target);

        finish("success");
        out.putString("status", "success");
        return out;
    }

    private JsonData openSetupPage(JsonData input, JsonData out) {
        try {
            String target = actionData.getStringOrEmpty("target");

            // Only templated targets are resolved. The result is written back so that showSessionPopup
            // and later reads see the resolved value.
            if (target.startsWith("|~")) {
                target = ExpressionUtils.resolveTemplate(target, currentPage.mergeStaticParams());
                actionData.putString("target", target);
            }
            // showSessionPopup's boolean decides both the finish status and the returned status.
            if (activity.showSessionPopup(this.actionData)) {
                finish("success");
                out.putString("status", "success");
            } else {
                finish("failed");
                out.putString("status", "failed");
            }
            return out;
        } catch (ServiceException serviceException) {
            return null;
        }
    }

    /**
     * Requests a location fix only when nothing is stored under CurrentLocation, and reports
     * success without waiting for it.
     */
    private JsonData ensureCurrentLocation(JsonData input, JsonData out) {
        DataStore dataStore = DataStore.getInstance();
        JsonData currentLocation = dataStore.getData("CurrentLocation");
        if (null == currentLocation) {
            CoreLocationManager.requestCurrentLocation();
        }
        finish("success");
        out.putString("status", "success");
        return out;
    }

    /**
     * Unlike hideElement, a view found by tag is set to GONE and gives up its layout space. With a
     * target element, setHidden is posted to the UI thread and success is reported at once.
     */
    private JsonData collapseElement(JsonData in, JsonData out) {
        try {
            boolean success = false;
            if (getTargetPage() != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getTargetPage().setHidden();
                        } catch (ServiceException serviceException) {

                        }
                    }
                });
                success = true;
            } else {
                View view = activity.findViewByTag(viewId);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    success = true;
                }
            }
            if (success) {
                finish("success");
                out.putString("status", "success");
            } else {
                finish("failed");
                out.putString("status", "failed");
            }
            return out;
        } catch (ServiceException serviceException) {
            return null;
        }
    }

    /**
     * Sends LOCATIONCLICK with the shared requestData on every call.
     */
    private JsonData onLocationClick(JsonData json) {
        DataLoader.Companion.getInstance().loadApi(activity, "LOCATIONCLICK", requestData);
        json.putString("status", "success");
        return json;
    }

    /**
     * Sends a new request holding only actionsData, on every call.
     */
    private JsonData updateMemberAttributes(JsonData inputJson, JsonData out) {
        JsonData jsonData = new JsonData();
        if (actionData != null) {
            jsonData.putChild("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().loadApi(activity, "UPDATEMEMBERATTRIBUTES", jsonData);
        out.putString("status", "success");
        return out;
    }

    /**
     * Sends the validated form as VALIDATEEMAIL; finish is called only on failure.
     */
    private JsonData validateEmail(JsonData inVal, JsonData decision) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "VALIDATEEMAIL", requestData);
            decision.put("status", "success");
            return decision;
        }
        finish("failed");
        decision.put("status", "failed");
        return decision;
    }

    /**
     * Success is reported even when neither a target element nor a tagged view is found; a
     * ServiceException returns null.
     */
    private JsonData disable(JsonData response, JsonData action) {
        try {
            if (getTargetPage() != null) {
                getTargetPage().disable();
            } else {
                View view = activity.findViewByTag(viewId);
                if (view != null) view.setEnabled(false);
            }
            finish("success");
            action.put("status", "success");
            return action;
        } catch (ServiceException sex) {
            return null;
        }
    }

    /**
     * Matches the entered loyalty card number against each retailer's card ranges. The current
     * page must be an input field; its value is read from the freshly collected formData under the
     * field's name and needs at least 8 characters.
     */
    private JsonData matchLoyaltyCard(JsonData response, JsonData action) {
        if (!(currentPage instanceof InputFieldComponent)) {
            finish("failed");
            action.put("status", "failed");
            return action;
        }
        if (validateCurrentPage(view) && formData != null) {
            String id = formData.getStringOrEmpty(currentPage.getName());
            if (!TextUtils.isEmpty(id) && id.length() >= 8) {
                JsonData data = new JsonData("{}");
                // Without RetailerDetailsData there is nothing to match against, so the command
                // fails.
                JsonData retailerDetails = DataStore.getInstance().getData("RetailerDetailsData");
                if (retailerDetails == null) {
                    finish("failed");
                    action.put("status", "failed");
                    return action;
                }
                // Each retailer entry whose ranges allow the number is appended to "retailers",
                // and the full match list replaces MatchingLoyaltyCardRangeData.
                Iterator<String> it = retailerDetails.getKeys();
                while (it.hasNext()) {
                    JsonData retailerData = retailerDetails.getChild(it.next());
                    if (com.quaridor.ccmd.data.tools.CardRangeMatcher.isCardValueAllowed(id, retailerData)) {
                        data.appendToDataList("retailers", retailerData);
                    }
                }
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", data, "no");
                List<JsonData> retailers = data.getDataList("retailers");
                // Exactly one match is selected at index 0 through IndexedPathTracker. Several
                // matches run the definition's conflictActions as independent top-level handlers
                // after the keyboard is hidden. No match falls through to failed.
                if (retailers.size() == 1) {
                    IndexedPathTracker.getInstance().storeEntry("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    finish("success");
                    action.put("status", "success");
                    return action;
                } else if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List<JsonData> actions = actionData.getDataList("conflictActions");
                    if (actions.size() > 0) {
                        InputMethodManager imm = (InputMethodManager) currentPage.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        Iterator iterator = actions.iterator();
                        while (iterator.hasNext()) {
                            JsonData action1 = (JsonData) iterator.next();
                            ActionHandler handler = new ActionHandler(getTargetPage(), action1, activity, view);
                            handler.execute(response);
                        }
                    }
                    finish("success");
                    action.put("status", "success");
                    return action;
                }

            } else {
                // A value shorter than 8 characters clears earlier matches and their selection,
                // and the command fails.
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    /**
     * Sends the validated form as VALIDATEPHONE; finish is called only on failure.
     */
    private JsonData validatePhone(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "VALIDATEPHONE", requestData);
            action.put("status", "success");
            return action;
        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    /**
     * Success is reported even when neither a target element nor a tagged view is found.
     */
    private JsonData enable(JsonData response, JsonData action) {
        if (getTargetPage() != null) {
            getTargetPage().enable();
        } else {
            View view = activity.findViewByTag(viewId);
            if (view != null) view.setEnabled(true);
        }
        finish("success");
        action.put("status", "success");
        return action;
    }

    /**
     * Handles MATCHPAYMENTCARDSRANGE. The card config must be stored, or a request for it must
     * exist, before the entered number is checked against card ranges.
     */
    private JsonData matchPaymentCard(JsonData response, JsonData action) {
        try {
            JsonData paymentCardsData = DataStore.getInstance().getData("PaymentCardConfigData");
            if (paymentCardsData == null) {
                // Request the card config first unless a request for it has not failed
                if (ResponseCache.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG") == null || ResponseCache.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed")) {
                    // Building this handler runs initialize, whose finish("initialized") records a
                    // status under GETPAYMENTCARDCONFIG in ResponseCache, so the check above does
                    // not queue a second handler while the first exists.
                    JsonData actionData1 = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
                    // The config request is queued under this handler's id and "waiting" is
                    // returned without finish(), so the card check is not done in this call.
                    ActionCache.getInstance().trackAction(actionId, new ActionHandler(currentPage, actionData1, activity, view));
                    action.put("status", "waiting");
                    return action;
                }
            }
            // The card check runs only while the state is "running" or "continue"; any other state
            // returns the map without a status. Matching needs the current page to be an input
            // field with text, and its value from formData goes to matchPaymentCards.
            if (getStatus().equalsIgnoreCase("running") || getStatus().equalsIgnoreCase("continue")) {
                boolean paymentCardFound = false;
                if (currentPage instanceof InputFieldComponent) {
                    TextView cardNumberField = (TextView) this.currentPage.getView().getView();
                    if (cardNumberField.getText().toString().length() > 0) {
                        if (validateCurrentPage(view) && formData != null) {
                            String id = formData.getStringOrEmpty(currentPage.getName());
                            paymentCardFound = matchPaymentCards(id, paymentCardsData);
                        }
                    }
                }
                // matchPaymentCards returns true whenever the check ran, even with no
                // participants, and false when the config is still missing, which fails the
                // command.
                if (paymentCardFound) {
                    finish("success");
                    action.put("status", "success");
                } else {
                    finish("failed");
                    action.put("status", "failed");
                }
            }
            return action;
        } catch (ServiceException sex) {
        }
        return null;
    }

    /**
     * The reward code is normalized in formData before VALIDATEREWARDCODE is sent; finish is
     * called only on failure.
     */
    private JsonData validateRewardCode(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            String code = formData.getStringOrEmpty("RewardCodeInput");
            code = ExpressionUtils.normalizeValue(code);

            formData.put("RewardCodeInput", code);
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "VALIDATEREWARDCODE", requestData);
            action.put("status", "success");
            return action;
        } else {
            finish("failed");
            action.put("status", "failed");
            return action;
        }
    }

    /**
     * Handles FETCHDATAFORMAPREGION: reads the visible LatLngBounds that the map view keeps under
     * the maplatlongBounds tag and sends them, as a string, to the data manager for the target's
     * binding.
     */
    private JsonData applyMapBounds(JsonData response, JsonData action) {
        String parentId = actionData.getStringOrEmpty("target");
        // Without a target, the name of the page root becomes the map tag, and its component is
        // cached as the target element.
        if (TextUtils.isEmpty(parentId)) {
            parentId = currentPage.getRoot().getName();
            this.child = currentPage.findComponent(parentId, null);
        }
        View map;
        if (TextUtils.isEmpty(parentId)) map = (View) view.getParent();
        else {
            map = activity.findViewByTag(parentId);
        }
        if (map != null && map.getTag(R.id.maplatlongBounds) != null) {
            JsonData data = new JsonData();
            LatLngBounds latLngBounds = (LatLngBounds) map.getTag(R.id.maplatlongBounds);
            data.put("latlongBoundForVisibleRegion", DataUtilKotlin.Companion.boundsToString(latLngBounds));
            String dataKey;
            if (!TextUtils.isEmpty(parentId)) dataKey = getTargetPage().getBinding();
            else {
                // With an empty id, the triggering view is hidden and the parent element's binding
                // is used.
                view.setVisibility(View.GONE);
                dataKey = currentPage.parent.getBinding();
            }
            // Only a dotted binding triggers a load: for "LocationsData.stores" the selection at
            // "LocationsData.stores[selected]" is cleared and the load goes to the root
            // "LocationsData".
            if (!TextUtils.isEmpty(dataKey)) {
                String response1[] = dataKey.split("\\.");
                if (response1.length > 1) {
                    String rootKey = response1[0];
                    IndexedPathTracker.getInstance().removeValue(dataKey + "[selected]");
                    DataLoader.Companion.getInstance().loadDataManagerAction(activity, rootKey, data);
                }
            }
        }
        // Success is reported even when no map or bounds were found.
        action.put("status", "success");
        return action;
    }

    /**
     * RateAppManager.rateApp's result decides the status; a ServiceException returns null.
     */
    private JsonData openAppInStore(JsonData response, JsonData action) {
        try {
            if (RateAppManager.getInstance().rateApp()) {
                finish("success");
                action.put("status", "success");
            } else {
                finish("failed");
                action.put("status", "failed");
            }
            return action;
        } catch (ServiceException sex) {
            return null;
        }
    }

    /**
     * Sends the validated form as VALIDATESECURITYANSWERS; finish is called only on failure.
     */
    private JsonData validateSecurityAnswers(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "VALIDATESECURITYANSWERS", requestData);
            action.put("status", "success");
            return action;
        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    /**
     * Entry point for running the action with an input. It stores the input for queued follow-ups,
     * marks the state "running", which finish also records in ResponseCache, and dispatches with a
     * fresh result map. That map is not returned; callers learn the outcome through finish, the
     * parent handler or ResponseCache.
     */
    public void execute(JsonData response) {
        JsonData data = new JsonData();
        pendingData = response;
        finish("running");
        execute(response, data);
        data = new JsonData();
        data.putChild("action", data);
    }

    /**
     * Runs each entry of the definition's "actions" as a new handler on the target element. They
     * get no parent, so their outcomes do not reach this handler; RepeatRunnable uses this for
     * timers.
     */
    public void runActions(JsonData response) {
        try {
            for (JsonData action : actionData.getDataList("actions")) {
                (new ActionHandler(getTargetPage(), action, activity, view)).execute(response);
            }
        } catch (ServiceException exception) {
        }
    }

    /**
     * Builds a child handler on the parent's page with no view; initialize falls back to the
     * current activity and may take the parent's command.
     */
    public ActionHandler(ActionHandler parentAction, JsonData data) {
        initialize(parentAction, parentAction.currentPage, data, null, null);
    }

    /**
     * Chooses the handler by the upper-cased command and returns its result map. Commands listed
     * here act on the page, views, popups and stored data, and load and submit commands go to
     * dispatchCommand through the default branch. An empty command fails, and a ServiceException
     * yields null.
     */
    public JsonData execute(JsonData jsonData, JsonData actionResults) {
        try {
            if (TextUtils.isEmpty(this.command)) {
                actionResults.putString("status", "failed");
                return actionResults;
            }
            return switch (this.command.toUpperCase(Locale.ROOT)) {
                case "RELOADCONTENT" -> refreshRemoteRepo(jsonData, actionResults);
                case "SET" -> setPropertyValue(jsonData, actionResults);
                case "GOTO" -> navigateToTarget(jsonData, actionResults);
                case "SWITCH" -> evaluateConditions(jsonData, actionResults);
                case "SYNC" -> pushSyncActions(jsonData, actionResults);
                case "TIMER" -> startTimedRepeat(jsonData, actionResults);
                case "OPENSETUPPAGE" -> openSetupPage(jsonData, actionResults);
                case "SELECTTAB" -> selectTab(jsonData, actionResults);
                case "OPENDEEPLINK" -> handleSchemeLink(jsonData, actionResults);
                case "OPENURL" -> openUrl(jsonData, actionResults);
                case "BACK" -> goBack(jsonData, actionResults);
                case "SHOWCUSTOMPOPUP" -> showCustomPopup(jsonData, actionResults);
                case "SHOWSYSTEMPOPUP" -> showSystemPopup(jsonData, actionResults);
                case "CLOSECUSTOMPOPUP" -> closeCustomPopup(jsonData, actionResults);
                case "CLEARPAGESTACK" -> clearPageStack(jsonData, actionResults);
                case "OPENAPPINSTORE" -> openAppInStore(jsonData, actionResults);
                case "SENDSUPPORTEMAIL" -> sendSupportEmail(jsonData, actionResults);
                case "OPENDIRECTIONS" -> openDirections(jsonData, actionResults);
                case "SHARE" -> sendMessage(jsonData, actionResults);
                case "OPENAPPREVIEW" -> openAppReview(jsonData, actionResults);
                case "OPENOSSETTINGS" -> openOsSettings(jsonData, actionResults);
                case "OPENDEVICELOCATIONSETTINGS"->openDeviceLocationSettings(jsonData,actionResults);
                case "TOGGLEPASSWORDMASK"->togglePasswordVisibility(jsonData,actionResults);
                case "GETFOCUS"->focusTargetView(jsonData,actionResults);
                case "TOGGLESELECTION"->toggleSelection(jsonData,actionResults);
                case "SELECT"->selectCurrentView(jsonData,actionResults);
                case "DESELECT"->deselectView(jsonData,actionResults);
                case "HIDE"->hideElement(jsonData,actionResults);
                case "SHOW"->showElement(jsonData,actionResults);
                case "COLLAPSE"->collapseElement(jsonData,actionResults);
                case "ENABLE"->enable(jsonData,actionResults);
                case "DISABLE"->disable(jsonData,actionResults);
                case "LOGOUT"->logout(jsonData,actionResults);
                case "MATCHLOYALTYCARDSRANGE"->matchLoyaltyCard(jsonData,actionResults);
                case "MATCHPAYMENTCARDSRANGE"->matchPaymentCard(jsonData,actionResults);
                case "GROUPBYASARRAY" -> ActionRunner.INSTANCE.groupItems(this,actionResults);
                case "INDEXEDITEMLOOP" -> ActionRunner.INSTANCE.loopOverSource(this,jsonData,actionResults);
                case "ACQUIREBIOMETRICAUTHENTICATION" -> acquireBiometricAuthentication(jsonData, actionResults);
                case "BIOMETRICAUTHENTICATION" -> startVerification(jsonData, actionResults);
                case "GLOBALOPTCARDSFORSINGLESWIPE"->updateSingleSwipeOptIn(jsonData,actionResults);
                case "OPTCARDFORSINGLESWIPE"->optCardsForSingleSwipe(jsonData,actionResults);
                case "SHOWAPPTRACKINGPERMISSIONPOPUP" -> markSuccess(jsonData, actionResults);
                case "TRIGGERAPPTRACKINGPERMISSIONPROMPT" -> succeed(jsonData, actionResults);
                case "OFFEROPTIN" -> sendOfferOptIn(jsonData, actionResults);
                case "ACTIVATEOFFER" -> activateOffer(jsonData, actionResults);
                case "UPDATEOFFERREQUIREMENTSTATUS" -> updateOfferRequirementStatus(jsonData, actionResults);
                case "GETPAYMENTCARDCONFIG"->fetchPaymentCardConfig(jsonData,actionResults);
                case "ANIMATE"->applyEffect(jsonData,actionResults);
                // SNAPINSUPPORT is handled by SafeActionRouter with this handler and its activity.
                case "SNAPINSUPPORT" -> SafeActionRouter.dispatchSafely(this, getActivity());
                case "SCANPAYMENTCARD"->scanPaymentCard(jsonData,actionResults);
                case "SCANLOYALTYCARD"->scanLoyaltyCard(jsonData,actionResults);
                case "FETCHDATAFORMAPREGION"->applyMapBounds(jsonData,actionResults);
                case "DIALPHONE"->callPhone(jsonData,actionResults);
                case "UPDATELOCATION" -> ensureCurrentLocation(jsonData, actionResults);
                case "MAPDATA" -> storeContainerData(jsonData, actionResults);
                case "LOADAPPAPIERRORSUPPRESSION" -> loadAppApiErrorSuppression(jsonData, actionResults);
                case "MANIPULATEDATA" -> ActionRunner.INSTANCE.runSyncActions(this,actionResults);
                case "SORTBY" -> ActionRunner.INSTANCE.sortList(this, actionResults);
                case "GROUPBYASMAP" -> ActionRunner.INSTANCE.resolveMapping(getActionData(),actionResults);
                case "SETDATA" -> storeSessionValue(jsonData, actionResults);
                case "FILTER" -> ActionRunner.INSTANCE.applyConditions(this, actionResults);
                case "SETVALUEAT" -> ActionRunner.INSTANCE.assignValue(this,jsonData,actionResults);
                case "FILTERFIRSTMATCH" -> filterFirstMatch(jsonData, actionResults);
                case "REMOVEDATA" -> ActionRunner.INSTANCE.assignTarget(this,jsonData,actionResults);
                case "CLEARSTALLEDCATEGORY"-> executeTarget(this,jsonData,actionResults);
                // Commands not listed are offered to the modules' API actions (ActionDispatcherHolder.runApiAction) first, and a non-empty result
                // from it wins over dispatchCommand.
                default -> {
                    // commands not listed above are offered to the extended handlers first (the modules' API actions)
                    JsonData handled = ActionDispatcherHolder.ActionDispatcher.runApiAction(this, actionResults);
                    if (!handled.isEmpty()) {
                        yield handled;
                    }
                    yield dispatchCommand(jsonData, actionResults);
                }
            };

        } catch (ServiceException e) {
        }
        return null;
    }

    /**
     * Returns false for an empty or null number, a number shorter than 8 characters, or no config.
     * Otherwise it clears the target container (dataContainer, or MatchingPaymentCardRangeData by
     * default), matches the number against derivedData.paymentCardConfig, and stores the
     * participants only when there are any.
     */
    public boolean matchPaymentCards(String cardNumber, JsonData result) {
        if (TextUtils.isEmpty(cardNumber)) {
            return false;
        }

        if (cardNumber.length() < 8) return false;
        if (result == null) return false;
        String dataContainer = actionData.hasKey("dataContainer") ? actionData.getStringOrEmpty("dataContainer") : "MatchingPaymentCardRangeData";
        DataStore.getInstance().store(dataContainer, null, "no");
        List<JsonData> configs = result.getListAtPath("derivedData." + "paymentCardConfig");
        CardRangeMatcher matcher = new CardRangeMatcher(configs);
        DataList storedData = matcher.findParticipantsForCard(cardNumber);
        JsonData parsedDataList = new JsonData();
        parsedDataList.putDataListFrom("participants", storedData);
        if (!parsedDataList.isEmpty()) {
            DataStore.getInstance().store(dataContainer, parsedDataList, "no");
        }
        return true;
    }

    public String getCommand() {
        return command;
    }

    public JsonData getActionData() {
        return actionData;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Returns the last state finish stored, such as "initialized", "running", "waiting", "success"
     * or "failed".
     */
    public String getStatus() {
        return stateName;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * Returns the shared requestData itself; SubmitPaymentCardTask merges it into the
     * SUBMITPAYMENTCARD action.
     */
    public JsonData getCombinedData() {
        return requestData;
    }

    public ActionHandler getParentAction() {
        return parentAction;
    }

    /**
     * Returns the element the handler was bound to, not the resolved target element.
     */
    public UiElement getPage() {
        return currentPage;
    }

    /**
     * Resolves the element named by viewId and caches it in child. An empty viewId, or one equal
     * to the page's name ignoring case, gives the page itself; any other viewId is searched for
     * with findComponent. A viewId with characters other than letters, digits, underscore and
     * space, such as a template, is not looked up, and several callers then use it as a view tag
     * instead.
     */
    public UiElement getTargetPage() {
        try {
            // A null result is not cached, so the lookup is tried again on the next call.
            if (child==null) {
                if (!hasInvalidChars(this.viewId)) {
                    if (!TextUtils.isEmpty(this.viewId)) {
                        if (currentPage!=null && this.currentPage.getName().equalsIgnoreCase(this.viewId)) {
                            child = currentPage;
                        }
                    } else {
                        child = currentPage;
                    }
                    if (!TextUtils.isEmpty(this.viewId) && child == null&&currentPage!=null) {
                        child = currentPage.findComponent(this.viewId, null);
                    }
                }
            }
            return child;
        }catch (ServiceException e){
            return null;
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Sets up the handler from a definition. The command comes from "cmd", else from the first
     * key, else from the parent. A definition with "cmd" is used whole; one like
     * {"SELECTTAB":{"tabName":"Deals"}} gives the command SELECTTAB and uses the inner map as
     * actionData.
     */
    public void initialize(ActionHandler mainHandler, UiElement bindingParent, JsonData parentData, CcmdActivity activity, View view) {
        // Clearing flags means every newly built handler starts with no loads marked as sent.
        this.flags.clear();
        this.parentAction = mainHandler;
        // Handlers built without an activity use the current one, as loadAppApiErrorSuppression does.
        this.activity = activity != null ? activity : CcmdActivity.instance;
        this.view = view;
        // A null definition leaves command, actionData and the queue unset and the handler
        // unregistered.
        if (parentData == null) return;
        this.command = parentData.getStringOrDefault("cmd", "");
        if (this.command.length() == 0) this.command = parentData.firstKey();
        if (this.command.length() == 0 && parentAction != null) {
            this.command = parentAction.getCommand();
            this.loading = true;
        }
        if (parentData.hasKey("cmd")) {
            this.actionData = new JsonData(parentData.toString());
        } else if (parentData.getChild(this.command) != null) {
            this.actionData = new JsonData(parentData.getChild(this.command).toString());
        } else {
            // A definition with neither "cmd" nor a child under its first key is reported to
            // Crashlytics. A new handler's actionData is still null here, so the fallback below
            // builds a map that holds only the command.
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(parentData)));
        }
        if (this.actionData != null) {
            this.description = this.actionData.getStringOrDefault("scope", "");
            this.bindingKey = this.actionData.getStringOrDefault("sourceEffect", "");
            pageName = this.actionData.getStringOrDefault("targetEffect", "");
            this.currentPage = bindingParent;
            String expression = this.actionData.getStringOrEmpty("expression");
            if (expression.length() > 0) {
                this.conditionEvaluator = new ConditionEvaluator(ExpressionUtils.resolveTemplate(expression, null));
            }
        } else {
            this.actionData = new JsonData("{}");
            this.actionData.putString("cmd", this.command);
        }
        if (this.actionData != null) {
            // The definition becomes requestData's "actionsData", which every handler that uses
            // the shared request sends.
            this.requestData.putChild("actionsData", this.actionData);
        }

        // viewId is read after the fallback, so it is empty when the definition has no target.
        this.viewId = this.actionData.getStringOrDefault("target", "");
        this.actionStack.clear();
        // actions queued to run after this one completes successfully
        List<JsonData> postStack = DataLoader.Companion.getInstance().getPostApiActions(parentData);
        // Post-API actions are pushed in list order, so the last one ends up on top and runs
        // first.
        if (postStack != null && postStack.size() > 0) {
            for (JsonData mapElement : postStack) {
                this.actionStack.push(mapElement);
            }
        }
        // Registering stores the id in both the actionId field and actionData's "actionId".
        // finish("initialized") records the status but notifies no parent, since only success or
        // failed propagate.
        this.setActionId(ActionCache.getInstance().register(this));
        finish("initialized");
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
        this.actionData.putInt("actionId", actionId);
    }

    /**
     * Records the status in ResponseCache under the command, then either continues or completes. A
     * success with queued actions runs the next one and leaves stateName unchanged, so the handler
     * counts as done only once the queue is empty. Any other status goes into stateName, and only
     * success or failed reach the parent and the action ActionCache holds under this handler's id,
     * which runs with pendingData and is then removed.
     */
    public void finish(String status) {
        ResponseCache.Companion.getInstance().put(command, status);
        // With two queued actions, the first success starts action one, its success comes back
        // here and starts action two, and the third success finds the queue empty, completes this
        // handler and notifies the parent.
        if ("success".equalsIgnoreCase(status) && !actionStack.empty()) {
            dispatchToChild(pendingData);
        } else {
            this.stateName = status;
            // States such as "running", "waiting" or "initialized" are only stored and notify no
            // one.
            if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
                if (this.getParentAction() != null) this.getParentAction().finish(status);
                int index = ActionCache.getInstance().indexOf(this.getActionId());
                if (index != -1) {
                    ActionCache.getInstance().getAction(index).execute(pendingData);
                    ActionCache.getInstance().removeIndex(this.getActionId());
                }
            }
        }
    }

    /**
     * dispatchToChild sets this, so a child's final success or failure continues this handler's
     * queue.
     */
    public void setParentAction(ActionHandler parentAction) {
        try {
            this.parentAction = parentAction;
        } catch (ServiceException e) {

        }
    }

    /**
     * Drops every queued follow-up action, but only for handlers whose scope is "page".
     */
    public void resetPageStack() {
        if ("page".equalsIgnoreCase(description)) {
            actionStack.clear();
        }
    }

    /**
     * Queues an action on top, so it runs on this handler's next success, ahead of anything queued
     * earlier.
     */
    public void pushData(JsonData data) {
        try {
            actionStack.push(data);
        } catch (ServiceException e) {

        }
    }

    /**
     * Logs out and navigates using the definition, then reports success in the map without calling
     * finish.
     */
    public JsonData logout(JsonData jsonData, JsonData actionResults) {
        activity.logoutAndGoTo(actionData);
        actionResults.putString("status", "success");
        return actionResults;
    }

    /**
     * Timer step posted by startTimedRepeat. Each run executes the outer definition's "actions".
     * When the definition's "repeat" is true, it posts a new step with the same delay and handler;
     * the first run uses the input given to the timer, and later runs use the handler's
     * pendingData at the time of reposting.
     */
    private class RepeatRunnable implements Runnable {
        int delay;
        /**
         * The same definition the timer was started with; here it only gates the run and supplies
         * the repeat flag, while runActions reads the outer field.
         */
        JsonData actionData;
        JsonData params;
        Handler handler;

        public RepeatRunnable(int delay, JsonData actionData, JsonData params, Handler handler) {
            this.delay = delay;
            this.actionData = actionData;
            this.params = params;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // A null definition ends the timer without running anything.
                if (actionData != null) {
                    runActions(this.params);
                    // A definition without a true "repeat" runs once, and no further step is
                    // posted.
                    if (actionData.getBoolean("repeat")) {
                        handler.postDelayed(new RepeatRunnable(delay, actionData, pendingData, handler), delay);
                    }
                }
            }catch (ServiceException e){

            }
        }
    }
}
