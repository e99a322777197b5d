/*
 * Turns the action JSON attached to UI elements into ActionHandler objects and runs them in order.
 * handleEvent is the usual entry: buildActions either splits a single action object by key through
 * createActionsFromJson or wraps each entry of an action list, and applyTo executes every handler
 * with the element's state JSON. executeOne, executeAction and cloneWith run ad-hoc action data,
 * while updateState and handleSignUp react to results by looking handlers up in ActionCache by id.
 */
package app.action;

import android.view.View;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import app.data.ApiResponse;
import app.data.JsonData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ActionDispatcher
{
    /**
     * Only when the key is SUBMITSIGNUP in any case, the response carries accountNumber and the id
     * resolves to a cached handler are four follow-up commands queued, in the order profile,
     * loyalty cards, preferences, then page-stack clear.
     */
    public static void handleSignUp(final String key, final ApiResponse response, final int actionId) {
        final ActionHandler action = ActionCache.getInstance().getAction(actionId);
        if (action != null && response != null && key.equalsIgnoreCase("SUBMITSIGNUP") && response.hasKey("accountNumber")) {
            action.pushData(new JsonData("{\"cmd\":\"GetMemberProfile\"}"));
            action.pushData(new JsonData("{\"cmd\":\"GetLoyaltyCards\"}"));
            action.pushData(new JsonData("{\"cmd\":\"GetUserPreferences\"}"));
            action.pushData(new JsonData("{\"cmd\":\"ClearPageStack\"}"));
        }
    }

    public static List<ActionHandler> buildActions(final UiElement element, final String event, final CcmdActivity ccmdActivity, final View view) {
        final List<ActionHandler> list = new ArrayList<ActionHandler>();
        // A single action object for the event takes priority; the list form is consulted only
        // when it is absent.
        final JsonData jsonData = element.getAction(event);
        if (jsonData != null) {
            return createActionsFromJson(element, jsonData, ccmdActivity, view);
        }
        final List<JsonData> actions = element.getActions(event);
        // No actions for the event gives an empty list, never null.
        if (actions == null || actions.size() <= 0) {
            return list;
        }
        for (final JsonData actionData : actions) {
            ActionHandler actionHandler;
            actionHandler = new ActionHandler(element, actionData, ccmdActivity, view);
            list.add(actionHandler);
        }
        return list;
    }

    public static List<ActionHandler> createActions(final UiElement element, final List<JsonData> list, final CcmdActivity ccmdActivity, final View view) {
        final ArrayList<ActionHandler> handlers = new ArrayList<ActionHandler>();
        if (list != null && list.size() > 0) {
            final Iterator<JsonData> iterator = list.iterator();
            while (iterator.hasNext()) {
                ActionHandler actionHandler;
                actionHandler = new ActionHandler(element, iterator.next(), ccmdActivity, view);
                handlers.add(actionHandler);
            }
        }
        return handlers;
    }

    /**
     * Each top-level key becomes one or more handlers, in the key order getKeys yields. Example:
     * {"SHOW":[a,b],"x":{...}} yields {"SHOW":a}, {"SHOW":b} and {"x":{...}}, while a SWITCH list
     * stays in a single handler.
     */
    public static List<ActionHandler> createActionsFromJson(final UiElement element, final JsonData data, final CcmdActivity ccmdActivity, final View view) {
        // Adding on every call is harmless because a HashSet ignores duplicates; both sets stay
        // empty until this first runs.
        initKeys();
        final ArrayList<ActionHandler> list = new ArrayList<ActionHandler>();
        if (data == null) {
            return list;
        }
        final Iterator<String> keys = data.getKeys();
        while (keys.hasNext()) {
            final String key = keys.next();
            String defaultKind;
            defaultKind = "Standalone";
            String groupKind = defaultKind;
            groupKind = defaultKind;
            // Keys are upper-cased with Locale.ROOT, so set, Set and SET match alike whatever the
            // device locale. A key in both sets ends up as Condition, since that check runs last.
            if (ActionDispatcher.groupKeys.contains(key.toUpperCase(Locale.ROOT))) {
                groupKind = "Group";
            }
            String kind = groupKind;
            if (ActionDispatcher.conditionKeys.contains(key.toUpperCase(Locale.ROOT))) {
                kind = "Condition";
            }
            // Every action gets its own object holding only its key.
            switch (kind) {
                default: {
                    final JsonData child = data.getChild(key);
                    // Keys whose value is not a child object are skipped.
                    if (child == null) {
                        continue;
                    }
                    JsonData wrapper = new JsonData("{}");
                    wrapper.putChild(key, child);
                    ActionHandler actionHandler;
                    actionHandler = new ActionHandler(element, wrapper, ccmdActivity, view);
                    list.add(actionHandler);
                    continue;
                }
                case "Condition": {
                    // The whole list stays together in one action.
                    JsonData conditions = new JsonData("{}");
                    // The list is nested one level deeper, giving the shape {key:{key:[...]}}.
                    conditions.putDataList(key, data.getDataList(key));
                    final JsonData wrapper = new JsonData("{}");
                    wrapper.putChild(key, conditions);
                    final ActionHandler actionHandler = new ActionHandler(element, wrapper, ccmdActivity, view);
                    list.add(actionHandler);
                    continue;
                }
                case "Group": {
                    // One action per list item.
                    final Iterator<?> items = data.getDataList(key).iterator();
                    while (items.hasNext()) {
                        final JsonData item = (JsonData) items.next();
                        JsonData wrapper = new JsonData("{}");
                        wrapper.putChild(key, item);
                        ActionHandler actionHandler;
                        actionHandler = new ActionHandler(element, wrapper, ccmdActivity, view);
                        list.add(actionHandler);
                    }
                    continue;
                }
            }
        }
        return list;
    }

    /**
     * Runs one action object for an element with no view and null execute data.
     */
    public static void executeOne(final UiElement element, final JsonData data, final CcmdActivity ccmdActivity) {
        final ArrayList<JsonData> list = new ArrayList<JsonData>();
        list.add(data);
        applyTo(createActions(element, list, ccmdActivity, null), null);
    }

    /**
     * Same as executeOne but with null element and activity as well.
     */
    public static void executeAction(final JsonData data) {
        final ArrayList<JsonData> list = new ArrayList<JsonData>();
        list.add(data);
        applyTo(createActions(null, list, null, null), null);
    }

    public static void handleEvent(final UiElement element, final String event, final CcmdActivity ccmdActivity, final View view) {
        // Click and map events that carry a view first clear the activity's selected cursor,
        // before any action runs.
        if (("CLICK".equalsIgnoreCase(event) || "MAP".equalsIgnoreCase(event)) && view != null) {
            ccmdActivity.clearSelectedCursor(element, view);
        }
        applyTo(buildActions(element, event, ccmdActivity, view), element.toStateJson());
    }

    /**
     * Runs new action data as a child of an existing handler, reusing its page, activity and view
     * and executing with the page's current state JSON.
     */
    public static void cloneWith(final ActionHandler actionHandler, final JsonData data) {
        ActionHandler clone = new ActionHandler(actionHandler.getPage(), data, actionHandler.getActivity(), actionHandler.getView());
        clone.setParentAction(actionHandler);
        clone.execute(actionHandler.getPage().toStateJson());
    }

    private static void initKeys() {
        ActionDispatcher.groupKeys.add("SET");
        ActionDispatcher.groupKeys.add("ENABLE");
        ActionDispatcher.groupKeys.add("DISABLE");
        ActionDispatcher.groupKeys.add("SHOW");
        ActionDispatcher.groupKeys.add("HIDE");
        ActionDispatcher.groupKeys.add("COLLAPSE");
        ActionDispatcher.groupKeys.add("SELECT");
        ActionDispatcher.groupKeys.add("DESELECT");
        ActionDispatcher.conditionKeys.add("SWITCH");
    }

    public static void updateState(final JsonData data, final String state) {
        // A missing actionId reads as -1, which matches no registered id because register counts
        // from 0.
        final ActionHandler action = ActionCache.getInstance().getAction(data.getInt("actionId", -1));
        // Handlers still in the waiting state are left untouched.
        if (action != null && !"waiting".equals(action.getStatus())) {
            action.finish(state);
        }
    }

    /**
     * Executes handlers in list order; an ActionSetException from one stops the rest and is
     * swallowed, so the caller sees no error.
     */
    public static void applyTo(final List<ActionHandler> actions, final JsonData data) {
        try {
            final Iterator<ActionHandler> iterator = actions.iterator();
            while (iterator.hasNext()) {
                iterator.next().execute(data);
            }
        }
        catch (ActionSetException ex) {}
    }

    /**
     * Upper-case keys whose list value splits into one handler per item; filled only by initKeys.
     */
    private static HashSet<String> groupKeys = new HashSet<String>();
    /**
     * Upper-case keys whose list value stays whole inside a single handler.
     */
    private static HashSet<String> conditionKeys = new HashSet<String>();
}
