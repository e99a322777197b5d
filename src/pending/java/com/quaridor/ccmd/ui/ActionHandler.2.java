package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import app.data.DataLoader;
import app.data.JsonData;
import app.error2.ServiceException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Runs a page's actions. Most handlers write "success" or "failed" under "status" in resultData
 * and return it. Most also call finish with the same outcome.
 */
public class ActionHandler {

    UiElement currentPage;

    CcmdActivity activity;

    private JsonData formData;

    JsonData actionData;

    private HashMap<String, ActionHandler> childPages;
    private String label = "";
    private Map<String, Boolean> flags = new HashMap<>();
    private JsonData requestData = new JsonData();
    private int index = -1;
    private Stack<JsonData> actionStack = new Stack<>();
    private View view;

    private JsonData sendSecurityCodeSms(JsonData data, JsonData resultData){
        boolean isValid = validateCurrentPage(view);
        // Both page validation and non-null formData are required. formData is attached to the
        // shared requestData field, so it stays there for later requests that send that field.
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

    private JsonData checkLoginStatus(JsonData data, JsonData resultData){
        try {
            if (ApiClient.getInstance().isLoggedIn()) {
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

    private JsonData fetchApiSettings(JsonData data, JsonData resultData){
        // Per-handler guard: once issued, GETAPISETTINGS is not requested again by this handler,
        // and later calls report success straight away. The flag is set when the call is issued,
        // not when a response arrives.
        if(flags.containsKey("GETAPISETTINGS") && flags.get("GETAPISETTINGS")){
            resultData.putString("status", "success");
            return resultData;
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETAPISETTINGS", requestData);
        flags.put("GETAPISETTINGS", true);
        resultData.putString("status", "success");
        return resultData;
    }

    private JsonData verifyTarget(JsonData data, JsonData resultData){
        String target = actionData.getPathValue("target");
        // Fails early when no target is configured, before any template resolution.
        if(TextUtils.isEmpty(target)){
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }
        String targetId = ExpressionUtils.resolveTemplate(target, null);

        // A target template can still resolve to empty, so it is checked again before the service
        // call.
        if(TextUtils.isEmpty(targetId)){
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }
        boolean isMemberCluster = ApiClient.getInstance().verifyTarget(targetId);
        if (isMemberCluster) {
            finish("success");
            resultData.putString("status", "success");
        } else {
            finish("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

    private JsonData fetchCatalog(JsonData resultData){
        if(flags.containsKey("GETCATALOG") && flags.get("GETCATALOG")){
            resultData.putString("status", "success");
            return resultData;
        }
        // This local object shadows the requestData field, so this request carries only
        // actionsData.
        JsonData requestData = new JsonData();
        if(actionData!=null){
            requestData.putChild("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().loadApi(activity, "GETCATALOG", requestData);
        flags.put("GETCATALOG", true);
        resultData.putString("status", "success");
        return resultData;
    }

    private JsonData checkSessionState(JsonData data, JsonData resultData){
        try {
            if (ApiClient.getInstance().isSessionActive()) {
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

    private boolean dispatchToChild(JsonData data){
        if(childPages == null){
            childPages = new HashMap<>();
        }

        // Pops one entry per call. With an empty stack nothing runs, yet true is still returned.
        if(!actionStack.empty()) {
            JsonData childData = actionStack.pop();
            // Children are keyed by the text of their action data. Identical data reuses the
            // existing child, keeping its flags, so its one-time fetches are skipped.
            if(!childPages.containsKey(childData.toString())){
                ActionHandler actionHandler = new ActionHandler(currentPage, childData, activity, view);
                actionHandler.setParentAction(this);
                childPages.put(childData.toString(), actionHandler);
                actionHandler.execute(data);
            }else{
                childPages.get(childData.toString()).execute(data);
            }
        }
        return true;
    }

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

    private JsonData acknowledgeSuccess(JsonData data, JsonData resultData){
        try {
            finish("success");
            resultData.putString("status", "success");
            return resultData;
        }catch (ServiceException se){

        }
        return null;
    }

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

    private JsonData checkTargetEnabled(JsonData data, JsonData resultData){
        // An absent target becomes an empty string, not null, before resolution, so the service is
        // always called.
        String target = actionData.getStringOrEmpty("target");
        target = ExpressionUtils.resolveTemplate(target, null);

        boolean isSuccess = ApiClient.getInstance().isTargetEnabled(target);
        if(isSuccess) {
            finish("success");
            resultData.putString("status", "success");
        }else{
            finish("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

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

    private JsonData updateSingleSwipeOptIn(JsonData inputData, JsonData resultData){
        if(actionData==null) {
            actionData = new JsonData();
        }
        JsonData jsonData  = actionData.getChild("postParams");
        if(jsonData==null){
            jsonData = new JsonData("{}");
        }

        String currentVcn = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String currentRetailerId = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipe = ExpressionUtils.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);

        // While an enrollment change is pending, this fails without calling finish and without
        // sending a request.
        if(singleSwipe.equalsIgnoreCase("INPROGRESS")){
            resultData.putString("status", "failed");
            return resultData;
        }
        // Defaults to OptIn, so any state other than OptIn, including empty, becomes OptIn. Only
        // OptIn flips to OptOut.
        JsonData singleSwipeData = new JsonData("{\"singleSwipe\":\"OptIn\"}");

        // toggle the current enrollment state
        if("OptIn".equalsIgnoreCase(singleSwipe)){
            singleSwipeData.putString("singleSwipe", "OptOut");
        }

        JsonData jp = new JsonData();
        jp.putString("virtualCardNumber", currentVcn);
        jp.putString("retailerId", currentRetailerId);
        jp.putChild("enrollmentStatus", singleSwipeData);
        // Adds this card under "cards" in postParams. postParams is then stored back on
        // actionData, which is sent as actionsData.
        jsonData.appendToDataList("cards", jp);
        actionData.putChild("postParams", jsonData);

        requestData.putChild("actionsData", actionData);

        DataLoader.Companion.getInstance().loadApi(activity, "OPTCARDFORSINGLESWIPE", requestData);

        resultData.putString("status", "success");
        return resultData;
    }

    private JsonData focusTargetView(JsonData data, JsonData resultData){
        UiElement targetPage = getTargetPage();

        if(targetPage==null) {
            finish("failed");
            resultData.putString("status", "failed");
            return resultData;
        }

        View v = null;
        String targetId = actionData.getStringOrEmpty("target");
        // The overlay takes priority when shown, because the same tag may exist in both view
        // trees.
        if(activity.overlayView.isShown()){
            v = activity.overlayView.findViewWithTag(targetId);
        }else{
            v = activity.contentView.findViewWithTag(targetId);
        }
        // A missing view is not an error. The action still finishes with success.
        if(v!=null){
            v.requestFocus();
        }
        finish("success");
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Unlike the fetch handlers, this has no flag and does not call finish, so every call sends
     * OFFEROPTIN.
     */
    private JsonData sendOfferOptIn(JsonData inputData, JsonData resultData){
        DataLoader.Companion.getInstance().loadApi(activity, "OFFEROPTIN", requestData);
        resultData.putString("status", "success");
        return resultData;
    }

}
