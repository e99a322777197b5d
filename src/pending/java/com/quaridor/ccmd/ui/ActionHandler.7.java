package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.ServiceException;
import app.util.CryptoUtils;
import app.util.Logger;

import com.quaridor.ccmd.data.tools.ExpressionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ActionHandler {
    private static final String logTag;

    CcmdActivity activity;
    JsonData actionData;
    private JsonData formData;
    private JsonData requestData = new JsonData();
    UiElement currentPage;
    private String description;
    private String pageName;
    private int index = -1;
    private Stack<JsonData> actionStack = new Stack<>();
    private boolean loading;
    private String bindingKey;
    private View view;
    private String label = "";

    private Map<String, Boolean> flags = new HashMap<>();

    /**
     * Runs the actions, then posts a new runnable with the same delay and handler while
     * actionData's "repeat" flag is true. Reading the flag to false ends the chain.
     */
    private class RepeatRunnable implements Runnable {

        Handler handler;
        JsonData actionData;
        JsonData params;
        int delay;

        public RepeatRunnable(int delay, JsonData actionData, JsonData params, Handler handler) {
            this.delay = delay;
            this.actionData = actionData;
            this.params = params;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                if (actionData != null) {
                    runActions(params);
                    if (actionData.getBoolean("repeat")) {
                        handler.postDelayed(new RepeatRunnable(delay, actionData, pendingData, handler), delay);
                    }
                }
            } catch (ServiceException e) {
            }
        }
    }

    private JsonData getTransactionDetail(JsonData data, JsonData coreRequestData) {
        // Each handler instance loads this API at most once. Later calls report success without
        // loading again.
        if (flags.containsKey("GETTRANSACTIONDETAIL") && flags.get("GETTRANSACTIONDETAIL")) {
            coreRequestData.putString("status", "success");
            return coreRequestData;
        }

        flags.put("GETTRANSACTIONDETAIL", true);
        DataLoader.Companion.getInstance().loadApi(activity, "GETTRANSACTIONDETAIL", requestData);

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    private JsonData startTimedRepeat(JsonData data, JsonData coreRequestData) {
        int delay = CryptoUtils.parseDuration(actionData.getStringOrEmpty("timeInterval"));
        // A description of "page" (any case) ties the repeat to the page handler; anything else
        // uses the app handler.
        Handler handler = "page".equalsIgnoreCase(description) ? activity.getPageHandler() : activity.getAppHandler();
        handler.postDelayed(new RepeatRunnable(delay, actionData, data, handler), delay);
        // The action finishes right away; the repeats keep running on the handler afterwards.
        finish("success");
        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

    private JsonData activateOffer(JsonData data, JsonData coreRequestData) {
        Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
        JsonData currentOfferData = new JsonData();
        currentOfferData.putChild("activateOfferActionData", actionData);
        String offerId = actionData.getChild("pathParams").getStringOrEmpty("offerId");
        String binding = "";
        // The binding is the offerId template minus its ".id" suffix and markers, so
        // "|~Offers.top.id~|" gives "Offers.top". If neither pattern matches, binding stays empty.
        if (!TextUtils.isEmpty(offerId)) {
            if (offerId.contains(".id ~|")) {
                binding = offerId.replace(".id ~|", "").replace("|~", "");
            }
            if (offerId.contains(".id~|")) {
                binding = offerId.replace(".id~|", "").replace("|~", "");
            }
            currentOfferData.putString("currentBinding", binding);
            String currentOfferDataManagerKeys[] = binding.split("\\.");
            // The data manager key is the first path segment, so "Offers.top" gives "Offers". An
            // empty binding still splits to one empty element, so index 0 always exists.
            currentOfferData.putString("currentDataManagerKey", currentOfferDataManagerKeys[0]);
            // The friction data is stored before any requirement check, so it is present even when
            // no popup follows.
            DataStore.getInstance().store("Internal_FrictionData" ,currentOfferData , "no");

            String freStatus = ExpressionUtils.resolveTemplateNoParams("|~ " + binding + ".derivedData.allRequirementsMet ~|");

            // Only "No" (any case) starts the friction flow; every other value, including an
            // unresolved one, goes straight to opt-in.
            if (freStatus.equalsIgnoreCase("No")) {
                // Get the order from settings if not available then use static content.
                ArrayList<String> freOrder = null;
                String popUpToBeShown = "";
                JsonData settingsData = DataStore.getInstance().getData("SettingsData");
                if (settingsData != null && settingsData.hasKey("frictionOfferRequirementOrder")) {
                    freOrder = DataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    freOrder = new ArrayList<>(Arrays.asList(ExpressionUtils.resolveTemplateNoParams("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|").split("\\|")));
                }

                // The first unmet requirement in the configured order wins. When
                // satisfyRequirement is set, only that requirement can be picked and the others
                // are passed over.
                for(String currentRequirement : freOrder) {
                    freStatus = ExpressionUtils.resolveTemplateNoParams("|~ " + binding + ".requirements." + currentRequirement + " ~|");
                    if(freStatus.equalsIgnoreCase("NO")) {
                        if(actionData.hasKey("satisfyRequirement") && !actionData.getStringOrEmpty("satisfyRequirement").equalsIgnoreCase(currentRequirement)){

                        }
                        else {
                            // The page mapping comes from the same source as the order:
                            // SettingsData when it has the key, otherwise the static content
                            // ".value" entry.
                            if (settingsData != null && settingsData.hasKey("frictionOfferRequirementPageMapping")) {
                                popUpToBeShown = ExpressionUtils.resolveTemplateNoParams("|~ SettingsData.frictionOfferRequirementPageMapping." + currentRequirement + " ~|");
                            } else {
                                popUpToBeShown = ExpressionUtils.resolveTemplateNoParams("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + currentRequirement + ".value ~|");
                            }
                            currentOfferData.putString("currentRequirement", currentRequirement);
                            currentOfferData.putString("currentRequirementPopUp", popUpToBeShown);
                            DataStore.getInstance().store("Internal_FrictionData" ,currentOfferData , "no");
                            break;
                        }
                    }
                }
                // The popup is shown only if a requirement was picked and its mapping resolved to
                // a non-empty page name.
                if(!TextUtils.isEmpty(popUpToBeShown)) {
                    String cmdData = "{\"cmd\":\"ShowCustomPopup\",\"target\":\"" + popUpToBeShown + "\",\"targetEffect\":\"FadeIn\"}";

                    new ActionHandler(this.currentPage, new JsonData(cmdData), this.activity, view).execute(null);
                }
            }
            else
                sendOfferOptIn(null, coreRequestData);
        }

        // This reports success even when offerId is empty and nothing was done.
        coreRequestData.putString("status", "success");
        return coreRequestData;
    }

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

    private JsonData submitMemberId(JsonData data, JsonData coreRequestData) {
        // Page validation and non-null form data are both required before anything is sent.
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

    private JsonData submitRewardCode(JsonData data, JsonData coreRequestData) {
        try {
            if (!validateCurrentPage(view) || formData == null) {
                finish("failed");
                coreRequestData.putString("status", "failed");
                return coreRequestData;
            }

            String fieldKey = formData.getStringOrEmpty("RewardCodeInput");

            // formData is changed in place, so the URL-encoded code replaces the typed value
            // before it is sent.
            formData.putString("RewardCodeInput", ExpressionUtils.urlEncode(fieldKey));
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITREWARDCODEACTIVATION", requestData);

            coreRequestData.putString("status", "success");
            return coreRequestData;
        } catch (ServiceException e) {
            // A ServiceException yields null instead of a status object.
            return null;
        }
    }

    /**
     * Flips single swipe for every eligible card to the opposite of the global status. For
     * example, a global status of "true" sends OPTOUT for each enabled card not already OPTOUT.
     * Cards marked INPROGRESS, or whose singleSwipeToggleEnabled is not "true", are left out.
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
        // Boolean.parseBoolean treats null or any text other than "true" (ignoring case) as false,
        // so an unknown global status is read as off and the cards get opted in.
        boolean globalSingleSwipe = Boolean.parseBoolean(derivedData);
        boolean singleSwipe = !globalSingleSwipe;
        boolean toAddEntry = false;
        List<JsonData> singleSwipes = adaptIdCardsData.getDataList("paymentCards");
        List<JsonData> cardsContainers = new ArrayList<>();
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
        // The API is only called when at least one card needs a change; otherwise this still
        // reports success without sending anything.
        if (cardsContainers.size() > 0) {
            postParams.putDataList("cards", cardsContainers);
            actionData.putChild("postParams", postParams);
            requestData.putChild("actionsData", actionData);
            DataLoader.Companion.getInstance().loadApi(activity, "OPTCARDFORSINGLESWIPE", requestData);
        }

        coreRequestData.putString("status", "success");
        return coreRequestData;
    }
}
