package com.quaridor.ccmd.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.error2.ServiceException;
import app.util.ResponseCache;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;
import com.quaridor.ccmd.data.tools.DataUtil;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.scriveneroil.R;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs one action described by actionData against the current page or a view. Each handler method
 * reports through finish() and returns the action map with a "status" of success, failed or
 * waiting.
 */
public class ActionHandler {
    private static final String logTag;
    UiElement currentPage;
    JsonData actionData;
    private String stateName;
    CcmdActivity activity;
    private UiElement child;
    private View view;
    private String command;
    private String viewId = "";
    private ActionHandler parentAction;
    private Map<String, Boolean> flags = new HashMap<>();
    private String bindingKey;
    private JsonData formData;
    private String pageName;
    private JsonData requestData = new JsonData();
    private int index = -1;
    private String status = "";

    /**
     * Success here only means the request was sent, not that the address is valid. This path does
     * not call finish(), so the handler's own status stays as it was.
     */
    private JsonData validateEmail(JsonData inVal, JsonData decision) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().sendRequest(activity, "VALIDATEEMAIL", requestData);
            decision.put("status", "success");
            return decision;
        }
        finish("failed");
        decision.put("status", "failed");
        return decision;
    }

    private JsonData disable(JsonData response, JsonData action) {
        try {
            if (getTargetPage() != null) {
                getTargetPage().disable();
            } else {
                View view = activity.findViewByName(viewId);
                if (view != null) view.setEnabled(false);
            }
            finish("success");
            action.put("status", "success");
            return action;
        } catch (ServiceException sex) {
            // Returns null rather than a map with a status, so callers must handle null.
            return null;
        }
    }

    private JsonData matchLoyaltyCard(JsonData response, JsonData action) {
        // Only an input field holds the card number in formData under its own name.
        if (!(currentPage instanceof InputFieldComponent)) {
            finish("failed");
            action.put("status", "failed");
            return action;
        }
        if (validateCurrentPage(view) && formData != null) {
            String id = formData.getStringOrEmpty(currentPage.getName());
            // An empty id or one shorter than 8 characters clears any earlier match and its
            // selection, so a stale retailer is not kept. It then falls through to failed.
            if (!TextUtils.isEmpty(id) && id.length() >= 8) {
                JsonData data = new JsonData("{}");
                JsonData retailerDetails = DataStore.getInstance().getData("RetailerDetailsData");
                if (retailerDetails == null) {
                    finish("failed");
                    action.put("status", "failed");
                    return action;
                }
                // Every retailer whose range matches is collected, so several matches are
                // possible.
                Iterator<String> it = retailerDetails.getKeys();
                while (it.hasNext()) {
                    JsonData retailerData = retailerDetails.getChild(it.next());
                    if (CardRangeMatcher.matches(id, retailerData)) {
                        data.appendToDataList("retailers", retailerData);
                    }
                }
                // The result is stored before branching, even when it is empty, so conflict
                // actions can read all matches.
                DataStore.getInstance().putData("MatchingLoyaltyCardRangeData", data, "no");
                List<JsonData> retailers = data.getDataList("retailers");
                if (retailers.size() == 1) {
                    // With exactly one match, index 0 is selected with no user choice.
                    IndexedPathTracker.getInstance().storeEntry("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    finish("success");
                    action.put("status", "success");
                    return action;
                } else if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List<JsonData> actions = actionData.getDataList("conflictActions");
                    if (actions.size() > 0) {
                        // The keyboard is hidden before the conflict actions run. Each action then
                        // runs in order with the same response.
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
                DataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    private JsonData validatePhone(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().sendRequest(activity, "VALIDATEPHONE", requestData);
            action.put("status", "success");
            return action;
        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    private JsonData enable(JsonData response, JsonData action) {
        if (getTargetPage() != null) {
            getTargetPage().enable();
        } else {
            View view = activity.findViewByName(viewId);
            if (view != null) view.setEnabled(true);
        }
        finish("success");
        action.put("status", "success");
        return action;
    }

    private JsonData fetchPaymentCardConfig2(JsonData response, JsonData action) {
        try {
            JsonData paymentCardsData = DataStore.getInstance().getData("PaymentCardConfigData");
            if (paymentCardsData == null) {
                // Request the card config first unless a request for it has not failed
                if (ResponseCache.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG") == null || ResponseCache.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed")) {
                    JsonData actionData1 = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
                    // The config request is queued at this handler's index and "waiting" is
                    // returned without finish(), so the card check is not done in this call.
                    ActionCache.getInstance().add(index, new ActionHandler(currentPage, actionData1, activity, view));
                    action.put("status", "waiting");
                    return action;
                }
            }
            // The card is checked only while the status is running or continue. Otherwise the
            // action is returned with no status added.
            if (getStatus().equalsIgnoreCase("running") || getStatus().equalsIgnoreCase("continue")) {
                boolean paymentCardFound = false;
                if (currentPage instanceof InputFieldComponent) {
                    // This cast assumes the input field's view is a TextView.
                    TextView cardNumberField = (TextView) this.currentPage.getViewHolder().getView();
                    if (cardNumberField.getText().toString().length() > 0) {
                        if (validateCurrentPage(view) && formData != null) {
                            String id = formData.getStringOrEmpty(currentPage.getName());
                            paymentCardFound = matchPaymentCards(id, paymentCardsData);
                        }
                    }
                }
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
        // Returns null after a ServiceException.
        return null;
    }

    private JsonData validateRewardCode(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            String code = formData.getStringOrEmpty("RewardCodeInput");
            // The normalized code is written back into formData, so the request sends the
            // normalized value.
            code = ExpressionUtils.normalizeValue(code);

            formData.put("RewardCodeInput", code);
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().sendRequest(activity, "VALIDATEREWARDCODE", requestData);
            action.put("status", "success");
            return action;
        } else {
            finish("failed");
            action.put("status", "failed");
            return action;
        }
    }

    private JsonData applyMapBounds(JsonData response, JsonData action) {
        String parentId = actionData.getStringOrEmpty("target");
        if (TextUtils.isEmpty(parentId)) {
            // With no target, the root element's name is used instead. parentId stays empty only
            // if that name is empty.
            parentId = currentPage.getRootElement().getName();
            this.child = currentPage.findElement(parentId, null);
        }
        View map;
        if (TextUtils.isEmpty(parentId)) map = (View) view.getParent();
        else {
            map = activity.findViewByName(parentId);
        }
        // If the map has no bounds tag, nothing is loaded, but the method still reports success.
        if (map != null && map.getTag(R.id.maplatlongBounds) != null) {
            JsonData data = new JsonData();
            LatLngBounds latLngBounds = (LatLngBounds) map.getTag(R.id.maplatlongBounds);
            data.put("latlongBoundForVisibleRegion", DataUtil.instance.parseBounds(latLngBounds));
            String dataKey;
            if (!TextUtils.isEmpty(parentId)) dataKey = getTargetPage().getBindingPath();
            else {
                // In the empty-parentId case this view is hidden and the binding path of the
                // page's parent is used.
                view.setVisibility(View.GONE);
                dataKey = currentPage.parent.getBindingPath();
            }
            if (!TextUtils.isEmpty(dataKey)) {
                // The key needs at least two dot-separated parts. For "Stores.list", the selection
                // on "Stores.list[selected]" is cleared and "Stores" is reloaded with the visible
                // bounds.
                String response1[] = dataKey.split("\\.");
                if (response1.length > 1) {
                    String rootKey = response1[0];
                    IndexedPathTracker.getInstance().removeValue(dataKey + "[selected]");
                    DataLoader.companion.getInstance().loadData(activity, rootKey, data);
                }
            }
        }
        action.put("status", "success");
        return action;
    }

    private JsonData checkConnection2(JsonData response, JsonData action) {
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

    private JsonData validateSecurityAnswers(JsonData response, JsonData action) {
        if (validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.companion.getInstance().sendRequest(activity, "VALIDATESECURITYANSWERS", requestData);
            action.put("status", "success");
            return action;
        }
        finish("failed");
        action.put("status", "failed");
        return action;
    }

    public void execute(JsonData response) {
        JsonData data = new JsonData();
        // The status is set to running before dispatch, so handlers that check getStatus() see
        // running.
        finish("running");
        execute(response, data);
        data = new JsonData();
        data.putChild("action", data);
    }

    public void runActions(JsonData response) {
        try {
            // Each child gets its own handler with the same target page and view. A
            // ServiceException stops the remaining actions without reporting.
            for (JsonData action : actionData.getDataList("actions")) {
                (new ActionHandler(getTargetPage(), action, activity, view)).execute(response);
            }
        } catch (ServiceException exception) {
        }
    }

    /**
     * Submits a payment card using the owner's action data.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final ActionHandler owner;

        SubmitPaymentCardTask(ActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ActionMergerHolder.ActionMerger actionMerger = ActionMergerHolder.merger;
            JsonData data1 = new JsonData();
            data1 = actionMerger.mergeActionData(data1, owner.getActionData());
            // The owner's data is merged onto an empty map first, so this replaces any cmd it
            // carried.
            data1.put("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.cloneWith(owner, data1);
        }
    }
}
