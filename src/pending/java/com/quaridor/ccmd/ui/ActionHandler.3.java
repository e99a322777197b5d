package com.quaridor.ccmd.ui;
import android.view.View;

import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.ConditionEvaluator;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import app.data.DataLoader;
import app.data.JsonData;
import app.rewards.RedeemPointsHandler;
import app.error2.ServiceException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs named actions for one screen and records each outcome in a "status" field of the returned
 * report. The flags map stops the same API load from being sent twice by this instance.
 */
public class ActionHandler {
    private View view;

    CcmdActivity activity;

    // Form data can be null if no form
    private JsonData formData;

    JsonData actionData;

    private String label = "";
    private String viewId = ""; // for selectCurrentView
    /**
     * The key is an API name. The value is true once that request has been sent.
     */
    private Map<String, Boolean> flags = new HashMap<>();

    // payload for this request - typically a JSON object
    private JsonData requestData = new JsonData();

    private int index = -1;

    private JsonData submitOrderForm(JsonData actionData, JsonData reports) {

        // Page validation runs first, even when formData is null. On failure the result goes both
        // to finish and to the report.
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

    private JsonData loadLocations(JsonData actionData, JsonData reports) {

        // containsKey guards the unboxing of flags.get, which would throw on a key that was never
        // stored.
        if (flags.containsKey("GETLOCATIONS") && flags.get("GETLOCATIONS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONS", requestData);
        // The flag is set only after loadApi returns, so if dispatch throws, a later call sends
        // the request again.
        flags.put("GETLOCATIONS", true);
        reports.putString("status", "success");
        return reports;
    }

    private JsonData loadLocationOffers(JsonData actionData, JsonData reports) {

        if (flags.containsKey("GETLOCATIONOFFERS") && flags.get("GETLOCATIONOFFERS")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }
        // The flag is set before dispatch, so a throwing loadApi still blocks every later attempt
        // from this instance.
        flags.put("GETLOCATIONOFFERS", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETLOCATIONOFFERS", requestData);
        reports.putString("status", "success");
        return reports;
    }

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


    private JsonData loadMemberAttributes(JsonData actionData, JsonData reports){

        if (flags.containsKey("GETMEMBERATTRIBUTES") && flags.get("GETMEMBERATTRIBUTES")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }

        // A fresh payload carries only the action data, not the shared requestData.
        JsonData jsonData = new JsonData();
        if(this.actionData != null) {
            jsonData.putChild("actionsData", this.actionData);
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETMEMBERATTRIBUTES", jsonData);
        flags.put("GETMEMBERATTRIBUTES", true);
        reports.putString("status", "success");
        return reports;
    }

    private JsonData loadMemberBalance(JsonData actionData, JsonData reports){

        if (flags.containsKey("GETMEMBERBALANCE") && flags.get("GETMEMBERBALANCE")) {
            // we already dispatch the request
            reports.putString("status", "success");
            return reports;
        }

        // A fresh payload carries only the action data, not the shared requestData.
        JsonData jsonData = new JsonData();
        if(this.actionData != null) {
            jsonData.putChild("actionsData", this.actionData);
        }

        DataLoader.Companion.getInstance().loadApi(activity, "GETMEMBERBALANCE", jsonData);
        flags.put("GETMEMBERBALANCE", true);
        reports.putString("status", "success");
        return reports;
    }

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
     * Returns null when the key is absent, because getString signals that with ServiceException.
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

    private JsonData refreshRemoteRepo(JsonData actionData, JsonData reports) {
        // The activity is prepared before the remote refresh is queued. This action never writes a
        // status.
        activity.prepareRefresh();
        ContentRepoServiceKotlin.Companion.enqueue(activity, "RepoTypeRemote", "", new JsonData("{}"));

        return reports;
    }

    private JsonData fetchJsonFromUrl(JsonData actionData, JsonData reports) {

        // The repeat path returns without writing a status, unlike the other loaders.
        if (flags.containsKey("GETJSONFROMURL") && flags.get("GETJSONFROMURL")) {
            // we already dispatch the request
            return reports;
        }

        // This reads the field actionData, not the parameter, and writes into the shared
        // requestData.
        requestData.putString("dataManagerKey", this.actionData.getStringOrEmpty("dataContainer"));
        DataLoader.Companion.getInstance().loadApi(activity, "GETJSONFROMURL", requestData);
        flags.put("GETJSONFROMURL", true);
        reports.putString("status", "success");

        return reports;
    }

    private JsonData endSession(JsonData actionData, JsonData reports) {
        activity.endSession();
        finish("success");
        reports.putString("status", "success");
        return reports;
    }

    private JsonData endSessionSuccess(JsonData actionData, JsonData reports) {
        activity.endSessionSuccess();
        finish("success");
        reports.putString("status", "success");
        return reports;
    }

    private JsonData selectCurrentView(JsonData actionData, JsonData reports) {

        boolean success = false;


        // A target page takes precedence. The view looked up by viewId is used only when there is
        // no target page.
        if (getTargetPage() != null) {
            getTargetPage().select();
            success = true;
        } else {
            View target = activity.findViewByName(viewId);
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

    private JsonData reportPermissions(JsonData reports) {

        DataLoader.Companion.getInstance().loadApi(activity, "REPORTPERMISSIONS", requestData);
        reports.putString("status", "success");
        return reports;
    }

    private JsonData redeemPoints(JsonData actionData) {

        // A repeat call only marks the given data as success. The first call returns it without a
        // status.
        if(flags.containsKey("REDEEMPOINTS") && flags.get("REDEEMPOINTS")) {
            actionData.putString("status", "success");
            return actionData;
        }
        JsonData localData = new JsonData();
        if(this.actionData != null) {
            localData.putChild("actionsData", this.actionData);
        }
        // "waiting" is reported before the handler is started with this instance.
        finish("waiting");
        RedeemPointsHandler redmHandler = new RedeemPointsHandler();
        redmHandler.start(this);
        flags.put("REDEEMPOINTS", true);
        return actionData;
    }

    private String evaluateExpression(final String action, final JsonData context) {
        String condition = "";

        // The expression comes from the field actionData. A missing or empty expression gives ""
        // without evaluation.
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
}
