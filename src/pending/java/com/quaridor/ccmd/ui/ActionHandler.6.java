package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import com.quaridor.ccmd.data.tools.ConditionEvaluator;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;

import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.ServiceException;
import app.util.CryptoUtils;
import app.util.Logger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Runs one action definition held in actionData. It reports the outcome both through finish and
 * through the "status" key on the returned data, as "success", "failed" or "waiting".
 */
public class ActionHandler {
    private static final String logTag;
    private ActionHandler parentAction;
    private String command;
    private String label = "";
    JsonData actionData;
    private String pageName;
    private String description;
    private Map<String, Boolean> flags = new HashMap<>();
    private JsonData requestData = new JsonData();
    private JsonData pendingData;
    private JsonData formData;

    private int index = -1;
    private Stack<JsonData> actionStack = new Stack<>();

    UiElement currentPage;
    private String stateName;
    private View view;
    private ConditionEvaluator dataStore;
    private HashMap<String, ActionHandler> childPages;
    CcmdActivity activity;

    class SubmitPaymentCardTask implements EventTask {
        private final ActionHandler handler;

        SubmitPaymentCardTask(ActionHandler handler) {
            this.handler = handler;
        }

        /**
         * Runs when the transaction token becomes available. It merges the handler's combined data
         * into a fresh object, forces cmd to SUBMITPAYMENTCARD and dispatches it through a clone
         * of the handler.
         */
        @Override
        public void onEvent() {
            ActionMergerHolder.ActionMerger actionMerger = ActionMergerHolder.Companion;
            JsonData merged = actionMerger.mergeActionData(new JsonData(), handler.getCombinedData());
            merged.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.cloneWith(handler, merged);
        }
    }

    private JsonData submitPaymentCard(JsonData pending, JsonData from) {
        Logger.log("frictionDebugging*** ", "Submit PaymentCard ");
        JsonData txnData = DataStore.getInstance().getData("TxnTokenData");
        JsonData tokenData = null;

        if (null != txnData) {
            tokenData = txnData.getChild("token");
        }

        // Fails when the page does not validate, when no form data was collected, or when no
        // "token" child with a non-empty "txnToken" is stored under "TxnTokenData". The token is
        // required because it is the AES key for the card fields below.
        if (!validateCurrentPage(view) || (null == this.formData) || (null == tokenData) || (TextUtils.isEmpty(tokenData.getStringOrEmpty("txnToken")))) {
            finish("failed");
            from.putString("status", "failed");
            return from;
        }

        String txnTokenValue = tokenData.getStringOrEmpty("txnToken");
        JsonData secureFormData = Double.valueOf("0").doubleValue() == 0.0d ? new JsonData() : null;
        Iterator<String> keys = this.formData.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only the three card fields, matched case-insensitively, are encrypted with the
            // transaction token. Every other field is copied as entered.
            if (!key.equalsIgnoreCase("CardNumberInput") && !key.equalsIgnoreCase("ExpirationMonthInput") && !key.equalsIgnoreCase("ExpirationYearInput")) {
                secureFormData.putString(key, this.formData.getStringOrEmpty(key));
            } else {
                secureFormData.putString(key, CryptoUtils.encryptAes(txnTokenValue, this.formData.getStringOrEmpty(key)));
                // The plain card value in formData is overwritten with a mask once its encrypted
                // copy exists.
                this.formData.putString(key, "XXXXXXXXXX");
            }
        }
        // formData is reset to an empty object, so the page must be validated again before another
        // submit can send anything.
        this.formData = Double.valueOf("0").doubleValue() != 0.0d ? null : new JsonData("{}");
        DataStore ds = Double.valueOf("0").doubleValue() == 0.0d ? DataStore.getInstance() : null;
        // The token is cleared before the request goes out, so each token encrypts one submission.
        // A repeat submit fails the check above until a new token is stored.
        ds.store("TxnTokenData", null, Double.valueOf("0").doubleValue() == 0.0d ? "secure" : null);
        (Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData).putChild("secureFormData", secureFormData);
        (Double.valueOf("0").doubleValue() != 0.0d ? null : DataLoader.Companion.getInstance()).loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "SUBMITPAYMENTCARD", Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData);
        from.putString("status", "success");
        return from;
    }

    private JsonData fetchRetailerRules(JsonData pending, JsonData from) {
        try {
            String key = Double.valueOf("0").doubleValue() == 0.0d ? "GETRETAILERRULES" : null;
            // Flags record which one-shot loads this handler has already issued. Once a flag is
            // set, the call reports success without loading again.
            if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
                from.putString("status", "success");
                return from;
            }
            DataLoader.Companion.getInstance().loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "GETRETAILERRULES", Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData);
            Map<String, Boolean> map = !(Double.valueOf("0").doubleValue() == 0.0d) ? null : this.flags;
            if (!(Double.valueOf("0").doubleValue() == 0.0d)) {
                key = null;
            }
            if (Double.valueOf("0").doubleValue() == 0.0d) {
                // The flag is set only after loadApi returns. A ServiceException leaves it unset
                // and makes the method return null instead of a status.
                map.put(key, true);
            }
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData submitSweepstakes(JsonData pending) {
        if (!validateCurrentPage(view) || (this.formData == null)) {
            finish("failed");
            pending.putString("status", "failed");
            return pending;
        }
        (Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData).putChild("formData", (Double.valueOf("0").doubleValue() != 0.0d ? null : this.formData));
        DataLoader dataLoader = Double.valueOf("0").doubleValue() != 0.0d ? null : DataLoader.Companion.getInstance();

        dataLoader.loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "SUBMITSWEEPSTAKE", Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData);
        pending.putString("status", "success");
        return pending;
    }

    private JsonData fetchRewardsInProgress(JsonData merged, JsonData response) {
        String key = !(Double.valueOf("0").doubleValue() == 0.0d) ? null : "GETREWARDSINPROGRESS";
        if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        JsonData request = new JsonData();
        // actionData goes into the request only when present. Otherwise an empty request is sent.
        if (this.actionData != null) {
            request.putChild("actionsData", this.actionData);
        }

        (Double.valueOf("0").doubleValue() != 0.0d ? null : DataLoader.Companion.getInstance()).loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "GETREWARDSINPROGRESS", Double.valueOf("0").doubleValue() != 0.0d ? null : request);
        Map<String, Boolean> map = !(Double.valueOf("0").doubleValue() == 0.0d) ? null : this.flags;
        if (!(Double.valueOf("0").doubleValue() == 0.0d)) {
            key = null;
        }
        map.put(key, Double.valueOf("0").doubleValue() == 0.0d);
        response.putString("status", "success");
        return response;
    }

    private JsonData evaluateConditions(JsonData pending, JsonData context) {
        boolean matched = false;
        List<JsonData> actions = null;
        String conditionStr;
        String conditionExpr;
        // With "cmd", conditions come from "cases". Without it, they come from the list named by
        // command.
        if (actionData.hasKey("cmd")) {
            List<JsonData> cases = Double.valueOf("0").doubleValue() != 0.0d ? null : actionData.getDataList("cases");
            // Stop at the first case whose condition holds.
            for (JsonData caseData : cases) {
                conditionStr = caseData.getStringOrEmpty("condition");
                actions = caseData.getDataList("actions");
                // Template conditions resolve against the pending data. Boolean.parseBoolean makes
                // anything other than "true", case-insensitive, count as no match.
                if (conditionStr.contains("|~")) {
                    matched = Boolean.parseBoolean(ExpressionUtils.resolveTemplate(conditionStr, pending));
                } else {
                    conditionExpr = ExpressionUtils.resolveTemplate(conditionStr, null);
                    ConditionEvaluator evaluator = Double.valueOf("0").doubleValue() == 0.0d ? new ConditionEvaluator(conditionExpr) : null;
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
                    // Handlers are keyed by the action's string form, so identical action
                    // definitions share one handler and its state.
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
            List<JsonData> conditions = Double.valueOf("0").doubleValue() != 0.0d ? null : actionData.getDataList(this.command);
            List<ActionHandler> handlers;
            for (JsonData caseData : conditions) {
                conditionExpr = caseData.getStringOrEmpty("condition");
                JsonData actionsData = caseData.getChild("actions");
                // In this branch, template conditions are resolved without the pending data.
                if (conditionExpr.contains("|~")) {
                    conditionExpr = ExpressionUtils.resolveTemplate(conditionExpr, null);
                } else {
                    String resolved = ExpressionUtils.resolveTemplate(conditionExpr, null);
                    ConditionEvaluator evaluator = Double.valueOf("0").doubleValue() == 0.0d ? new ConditionEvaluator(resolved) : null;
                    conditionExpr = evaluator.evaluate(pending);
                }
                // Only the first case whose condition yields "true" runs its actions.
                if ("true".equalsIgnoreCase(conditionExpr)) {
                    handlers = Double.valueOf("0").doubleValue() == 0.0d ? ActionDispatcher.createActionsFromJson(getTargetPage(), actionsData, this.activity, this.view) : null;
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
        // Success means some case matched. If none matched, the action finishes "failed".
        if (matched) {
            finish("success");
            context.putString("status", "success");
        } else {
            finish("failed");
            context.putString("status", "failed");
        }
        return context;
    }

    private JsonData fetchSecurityQuestions(JsonData pending, JsonData from) {
        try {
            String key = Double.valueOf("0").doubleValue() == 0.0d ? "GETSECURITYQUESTIONS" : null;
            if (this.flags.containsKey(key) && this.flags.get(key).booleanValue()) {
                from.putString("status", "success");
                return from;
            }
            (Double.valueOf("0").doubleValue() != 0.0d ? null : this.flags).put(Double.valueOf("0").doubleValue() != 0.0d ? null : "GETSECURITYQUESTIONS", Double.valueOf("0").doubleValue() == 0.0d);
            if (!validateCurrentPage(view) || (this.formData == null)) {
                finish("failed");
                from.putString("status", "failed");
                return from;
            }
            (Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData).putChild("formData", (Double.valueOf("0").doubleValue() != 0.0d ? null : this.formData));

            DataLoader dataLoader = Double.valueOf("0").doubleValue() != 0.0d ? null : DataLoader.Companion.getInstance();

            dataLoader.loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "GETSECURITYQUESTIONS", (Double.valueOf("0").doubleValue() != 0.0d ? null : this).requestData);
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData pushSyncActions(JsonData pending, JsonData from) {
        // The pending data is kept on the handler so that later steps can reach it.
        pendingData = pending;
        ActionHandler thisActionHandler = Double.valueOf("0").doubleValue() != 0.0d ? null : this;
        boolean res = thisActionHandler.actionData.hasKey("cmd");
        if (res) {
            ActionHandler thisActionHandler1 = Double.valueOf("0").doubleValue() != 0.0d ? null : this;
            List<JsonData> actions = thisActionHandler1.actionData.getDataList("syncActions");
            // Reverse order to retrieve in order through stack.
            for (int i = actions.size() - 1; i >= 0; i--) {
                ActionHandler thisActionHandler2 = Double.valueOf("0").doubleValue() != 0.0d ? null : this;
                JsonData action = Double.valueOf("0").doubleValue() != 0.0d ? null : actions.get(i);
                thisActionHandler2.actionStack.push(action);
            }
            dispatchToChild(pending);
        } else {
            res = false;
        }
        if (res) {
            from.putString("status", "success");
        } else {
            // Without "cmd", nothing is pushed and no status key is written on the returned data.
            finish("failed");
        }
        return from;
    }

    // If any field on page is invalid return false. Also update formData in the process.
    private boolean validateForm(UiElement uiElement) {
        // A missing element counts as valid.
        if (uiElement == null) {
            return true;
        }
        boolean valid = true;
        boolean requiredAndNotEntered;
        if (uiElement.isPageView()) {
            for (UiElement uiChild : ((GroupElement)uiElement).getChildren()) {
                valid &= validateForm(uiChild);
            }
        } else if (uiElement instanceof InputFieldComponent) {
            InputFieldComponent editText = Double.valueOf("0").doubleValue() != 0.0d ? null : (InputFieldComponent)uiElement;
            String resolvedValue = editText.getText2();
            if (editText.spec != null) {
                // The value goes through the field's spec before the required check, so both the
                // check and formData see the resolved text.
                resolvedValue = editText.spec.resolve(resolvedValue);
            }
            requiredAndNotEntered = TextUtils.isEmpty(resolvedValue) && editText.isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
            this.formData.putString(uiElement.name, resolvedValue);
        } else if (uiElement instanceof DateField) {
            DateField editText = Double.valueOf("0").doubleValue() != 0.0d ? null : (DateField)uiElement;
            String resolvedValue = editText.getText2();
            requiredAndNotEntered = TextUtils.isEmpty(resolvedValue) && editText.isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
            this.formData.putString(uiElement.name, resolvedValue);
        } else if (uiElement instanceof ImageField) {
            // Image fields store their selected flag. A required image field must be selected.
            formData.putBoolean(uiElement.name, ((ImageField)uiElement).selected);
            requiredAndNotEntered = !((ImageField)uiElement).isSelected() && ((ImageField)uiElement).isRequired();
            if (requiredAndNotEntered) {
                valid = false;
            }
        } else if (uiElement instanceof SwitchComponent) {
            // Switches are recorded but never make the form invalid.
            this.formData.putBoolean(uiElement.name, ((SwitchComponent)uiElement).selected);
        }
        return valid;
    }

    private JsonData linkPaymentCard(JsonData pending, JsonData from) {
        String statusReturn = Double.valueOf("0").doubleValue() != 0.0d ? null : "success";
        SubmitPaymentCardTask actionTask = Double.valueOf("0").doubleValue() != 0.0d ? null : new SubmitPaymentCardTask(this);
        Logger.log("frictionDebugging*** ", "TXN Token");
        String key = Double.valueOf("0").doubleValue() != 0.0d ? null : "TxnTokenDataAvailable";
        if (Double.valueOf("0").doubleValue() == 0.0d) {
            // The submit task is registered before the LINKPAYMENTCARD load starts, so the
            // "TxnTokenDataAvailable" event that follows runs the card submit.
            EventManager.addEventTask(key, actionTask);
            // The condition always holds, so this action always finishes "waiting" rather than
            // "success".
            statusReturn = "waiting";
        }
        finish(statusReturn);
        (Double.valueOf("0").doubleValue() != 0.0d ? null : DataLoader.Companion.getInstance()).loadApi(Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity, Double.valueOf("0").doubleValue() != 0.0d ? null : "LINKPAYMENTCARD", Double.valueOf("0").doubleValue() != 0.0d ? null : this.requestData);
        from.putString("status", "waiting");
        return from;
    }

    private JsonData checkCardLinked(JsonData pending, JsonData from) {
        // The outcome depends only on whether the activity reports this action definition as
        // complete.
        if (activity.isComplete(Double.valueOf("0").doubleValue() == 0.0d ? actionData : null)) {
            finish("success");
            from.putString("status", "success");
        } else {
            finish("failed");
            from.putString("status", "failed");
        }
        return from;
    }

    private JsonData closeActivity(JsonData pending, JsonData from) {
        try {
            (Double.valueOf("0").doubleValue() != 0.0d ? null : this.activity).dismiss();
            String key = Double.valueOf("0").doubleValue() != 0.0d ? null : "success";
            (Double.valueOf("0").doubleValue() != 0.0d ? null : this).finish(Double.valueOf("0").doubleValue() != 0.0d ? null : key);
            from.putString("status", "success");
            return from;
        } catch (ServiceException e) {
            return null;
        }
    }
}
