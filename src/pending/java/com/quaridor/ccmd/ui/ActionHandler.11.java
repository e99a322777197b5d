package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.bridge.JsonMapConverter;
import app.data.ActionRunner;
import app.data.DataList;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.ServiceException;
import app.inbox.SafeActionRouter;
import app.rewards.CardRangeMatcher;
import app.util.ResponseCache;
import com.quaridor.ccmd.data.tools.ConditionEvaluator;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.event.EventTask;
import com.melvero.common.exception.InvalidActionException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ActionHandler {
    private int index = -1;
    JsonData actionData;
    private JsonData requestData = new JsonData();
    private String command;
    private View view;
    CcmdActivity activity;
    private Stack<JsonData> actionStack = new Stack<>();
    private HashMap<String, ActionHandler> childPages;
    private ActionHandler parentAction;
    private String description, bindingKey;
    private JsonData pendingData;
    private String viewId = "";
    private UiElement child;
    private ConditionEvaluator dataStore;
    private String stateName;
    private Map<String, Boolean> flags = new HashMap<>();
    private boolean loading;
    UiElement currentPage;
    private String pageName, label = "";
    private JsonData formData;
    private static final String logTag;

    /**
     * parentAction must not be null, because its currentPage is read here. Activity and view start
     * as null.
     */
    public ActionHandler(ActionHandler parentAction, JsonData data) {
        initialize(parentAction, parentAction.currentPage, data, null, null);
    }

    public JsonData execute(JsonData jsonData, JsonData actionResults) {
        try {
            // An empty command is reported as failed without dispatching.
            if (TextUtils.isEmpty(this.command)) {
                actionResults.putString("status", "failed");
                return actionResults;
            }
            return switch (this.command.toUpperCase()) {
                case "RELOADCONTENT" -> reloadContent(jsonData, actionResults);
                case "SET" -> setPropertyValue(jsonData, actionResults);
                case "GOTO" -> navigateToTarget(jsonData, actionResults);
                case "SWITCH" -> evaluateConditions(jsonData, actionResults);
                case "SYNC" -> pushSyncActions(jsonData, actionResults);
                case "TIMER" -> startTimedRepeat(jsonData, actionResults);
                case "OPENSETUPPAGE" -> openSetupPage(jsonData, actionResults);
                case "SELECTTAB" -> selectTab(jsonData, actionResults);
                case "OPENDEEPLINK" -> handleSchemeLink(jsonData, actionResults);
                case "OPENURL" -> openUrl(jsonData, actionResults);
                case "BACK" -> refreshUi(jsonData, actionResults);
                case "SHOWCUSTOMPOPUP" -> resolveTarget(jsonData, actionResults);
                case "SHOWSYSTEMPOPUP" -> checkCardLinked(jsonData, actionResults);
                case "CLOSECUSTOMPOPUP" -> closeCustomPopup(jsonData, actionResults);
                case "CLEARPAGESTACK" -> checkConnection(jsonData, actionResults);
                case "OPENAPPINSTORE" -> checkConnection2(jsonData, actionResults);
                case "SENDSUPPORTEMAIL" -> checkStoredValue(jsonData, actionResults);
                case "OPENDIRECTIONS" -> verifyTarget(jsonData, actionResults);
                case "SHARE" -> sendMessage(jsonData, actionResults);
                case "OPENAPPREVIEW" -> runOnMainThread(jsonData, actionResults);
                case "OPENOSSETTINGS" -> checkLoggedIn(jsonData, actionResults);
                case "OPENDEVICELOCATIONSETTINGS"->checkLoginStatus(jsonData,actionResults);
                case "TOGGLEPASSWORDMASK"->togglePasswordVisibility(jsonData,actionResults);
                case "GETFOCUS"->focusTargetView(jsonData,actionResults);
                case "TOGGLESELECTION"->refreshView(jsonData,actionResults);
                case "SELECT"->selectCurrentView(jsonData,actionResults);
                case "DESELECT"->deselectView(jsonData,actionResults);
                case "HIDE"->hideElement(jsonData,actionResults);
                case "SHOW"->showFormView(jsonData,actionResults);
                case "COLLAPSE"->hideContent(jsonData,actionResults);
                case "ENABLE"->enable(jsonData,actionResults);
                case "DISABLE"->disable(jsonData,actionResults);
                case "LOGOUT"->logout(jsonData,actionResults);
                case "MATCHLOYALTYCARDSRANGE"->matchLoyaltyCard(jsonData,actionResults);
                case "MATCHPAYMENTCARDSRANGE"->fetchPaymentCardConfig2(jsonData,actionResults);
                case "GROUPBYASARRAY" -> ActionRunner.groupItems(this,actionResults);
                case "INDEXEDITEMLOOP" -> ActionRunner.loopOverSource(this,jsonData,actionResults);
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
                case "SNAPINSUPPORT" -> SafeActionRouter.dispatchSafely(this, getActivity());
                case "SCANPAYMENTCARD"->endSessionAlternate(jsonData,actionResults);
                case "SCANLOYALTYCARD"->endSessionSuccess(jsonData,actionResults);
                case "FETCHDATAFORMAPREGION"->applyMapBounds(jsonData,actionResults);
                case "DIALPHONE"->callPhone(jsonData,actionResults);
                case "UPDATELOCATION" -> ensureCurrentLocation(jsonData, actionResults);
                case "MAPDATA" -> saveDataContainer(jsonData, actionResults);
                case "LOADAPPAPIERRORSUPPRESSION" -> loadApiErrorSuppression(jsonData, actionResults);
                case "MANIPULATEDATA" -> ActionRunner.runSyncActions(this,actionResults);
                case "SORTBY" -> ActionRunner.sortList(this, actionResults);
                case "GROUPBYASMAP" -> ActionRunner.resolveMapping(getActionData(),actionResults);
                case "SETDATA" -> storeSessionValue(jsonData, actionResults);
                case "FILTER" -> ActionRunner.applyConditions(this, actionResults);
                case "SETVALUEAT" -> ActionRunner.assignValue(this,jsonData,actionResults);
                case "FILTERFIRSTMATCH" -> storeDataValue(jsonData, actionResults);
                case "REMOVEDATA" -> ActionRunner.removeData(this,jsonData,actionResults);
                case "CLEARSTALLEDCATEGORY"-> executeTarget(this,jsonData,actionResults);
                // Commands not listed are offered to ExtendedActions first, and a non-empty result
                // from it wins over dispatchCommand.
                default -> {
                    // commands not listed above are offered to the extended handlers first
                    JsonData handled = ExtendedActions.Companion.handle(this, actionResults);
                    if (!handled.isEmpty()) {
                        yield handled;
                    }
                    yield dispatchCommand(jsonData, actionResults);
                }
            };

        } catch (ServiceException e) {
        }
        // This is reached only after a ServiceException, so callers then get null.
        return null;
    }

    /**
     * Returns false for an empty card number, one shorter than 8 characters such as "1234567", or
     * a null result. Otherwise it returns true even when no participant matched.
     */
    public boolean matchPaymentCards(String cardNumber, JsonData result) {
        if (TextUtils.isEmpty(cardNumber)) {
            return false;
        }

        if (cardNumber.length() < 8) return false;
        if (result == null) return false;
        String dataContainer = actionData.hasKey("dataContainer") ? actionData.getStringOrEmpty("dataContainer") : "MatchingPaymentCardRangeData";
        // The container is cleared before matching, so a card with no matching range leaves it
        // null rather than holding an earlier result.
        DataStore.getInstance().store(dataContainer, null, "no");
        // Range configs are read from result at "derivedData.paymentCardConfig".
        List<JsonData> configs = result.getListAtPath("derivedData." + "paymentCardConfig");
        CardRangeMatcher matcher = new CardRangeMatcher(configs);
        DataList storedData = matcher.findParticipantsForCard(cardNumber);
        JsonData parsedDataList = new JsonData();
        parsedDataList.putDataListFrom("participants", storedData);
        // Participants are stored only when something was put into parsedDataList.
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
        return index;
    }

    public String getStatus() {
        return stateName;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    public JsonData getCombinedData() {
        return requestData;
    }

    public ActionHandler getParentAction() {
        return parentAction;
    }

    public UiElement getPage() {
        return currentPage;
    }

    /**
     * The resolved element is cached in child. An empty viewId means the current page, and a
     * viewId equal to the page name, ignoring case, also means the page. Otherwise the page's
     * components are searched. A failed lookup leaves child null, so the next call tries again.
     */
    public UiElement getTargetPage() {
        try {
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
     * The command is taken from the "cmd" key, then from the first key, then from the parent's
     * command; the last case also sets loading. For {"GOTO": {...}} the command is "GOTO" and
     * actionData is built from the "GOTO" child.
     */
    public void initialize(ActionHandler mainHandler, UiElement bindingParent, JsonData parentData, CcmdActivity activity, View view) {
        this.flags.clear();
        this.parentAction = mainHandler;
        this.activity = activity;
        this.view = view;
        // With null parentData, command and actionData stay unset, the action is not registered
        // and the id stays -1.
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
            // When neither form matches, the input is reported to Crashlytics and actionData falls
            // back to {"cmd": command} below.
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(parentData)));
        }
        if (this.actionData != null) {
            this.description = this.actionData.getStringOrDefault("scope", "");
            this.bindingKey = this.actionData.getStringOrDefault("sourceEffect", "");
            pageName = this.actionData.getStringOrDefault("targetEffect", "");
            this.currentPage = bindingParent;
            String expression = this.actionData.getStringOrEmpty("expression");
            if (expression.length() > 0) {
                this.dataStore = new ConditionEvaluator(ExpressionUtils.resolveTemplate(expression, null));
            }
        } else {
            this.actionData = new JsonData("{}");
            this.actionData.putString("cmd", this.command);
        }
        if (this.actionData != null) {
            this.requestData.putChild("actionsData", this.actionData);
        }

        // actionData is never null here, since the branches above always assign it.
        this.viewId = this.actionData.getStringOrDefault("target", "");
        // Post-API actions are pushed in list order, so the last one in the list is on top of the
        // stack.
        this.actionStack.clear();
        // actions queued to run after this one completes successfully
        List<JsonData> postStack = DataLoader.Companion.getInstance().getPostApiActions(parentData);
        if (postStack != null && postStack.size() > 0) {
            for (JsonData mapElement : postStack) {
                this.actionStack.push(mapElement);
            }
        }
        // Registering stores the id in both the index field and actionData's "actionId".
        // finish("initialized") records the status but notifies no parent, since only success or
        // failed propagate.
        this.setActionId(ActionCache.getInstance().register(this));
        finish("initialized");
    }

    public void setActionId(int actionId) {
        this.index = actionId;
        this.actionData.putInt("actionId", actionId);
    }

    /**
     * Status must not be null, because the non-success path calls equalsIgnoreCase on it. A
     * success with queued follow-up actions goes to dispatchToChild instead of completing, so
     * stateName is not updated and the parent is not notified yet. Only "success" or "failed", in
     * any case, finish the parent first and then run and remove the cached entry for this action
     * id.
     */
    public void finish(String status) {
        ResponseCache.Companion.getInstance().put(command, status);
        if ("success".equalsIgnoreCase(status) && !actionStack.empty()) {
            dispatchToChild(pendingData);
        } else {
            this.stateName = status;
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

    public void setParentAction(ActionHandler parentAction) {
        try {
            this.parentAction = parentAction;
        } catch (ServiceException e) {

        }
    }

    public void resetPageStack() {
        // Here description holds the action's "scope" value. Queued follow-up actions are dropped
        // only when the scope is "page".
        if ("page".equalsIgnoreCase(description)) {
            actionStack.clear();
        }
    }

    public void pushData(JsonData data) {
        try {
            actionStack.push(data);
        } catch (ServiceException e) {

        }
    }

    /**
     * The whole actionData goes to the activity, and the result is always success.
     */
    public JsonData logout(JsonData jsonData, JsonData actionResults) {
        activity.logout(actionData);
        actionResults.putString("status", "success");
        return actionResults;
    }

    private class RepeatRunnable implements Runnable {
        int delay;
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
                // With null actionData nothing runs and nothing is rescheduled.
                if (actionData != null) {
                    runActions(this.params);
                    if (actionData.getBoolean("repeat")) {
                        // Each repeat posts a new runnable that carries the handler's pendingData
                        // as it is when this run happens, not this run's params. Repeating stops
                        // only when "repeat" is false. The delay is in milliseconds.
                        handler.postDelayed(new RepeatRunnable(delay, actionData, pendingData, handler), delay);
                    }
                }
            }catch (ServiceException e){

            }
        }
    }

    class SubmitPaymentCardTask implements EventTask {
        private final ActionHandler owner;

        SubmitPaymentCardTask(ActionHandler owner){
            this.owner=owner;
        }
        @Override
        public void onEvent() {
            JsonData mergedData = new JsonData();
            mergedData = ActionMergerHolder.merger.mergeActionData(mergedData, owner.getCombinedData());
            // cmd is set after merging, so it overrides any cmd that came from the combined data.
            mergedData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.cloneWith(owner, mergedData);
        }
    }

}
