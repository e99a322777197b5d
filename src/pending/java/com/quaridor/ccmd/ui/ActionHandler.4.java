package com.quaridor.ccmd.ui;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import kotlin.Unit;
import app.util.StateValue;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.DataStore;
import app.data.ContentManager;
import app.data.DataLoader;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.util.TimeInterval;
import app.util.Logger;
import app.action.UiHelper;
import app.error2.ServiceException;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.data.tools.ConditionEvaluator;

public class ActionHandler {

    private HashMap<String, ActionHandler> childPages;

    private ConditionEvaluator dataStore;
    private JsonData formData;
    JsonData actionData;

    private Stack<JsonData> actionStack = new Stack<>();
    private String command;
    private String viewId = "";
    private ActionHandler parentAction;
    UiElement currentPage;
    private UiElement child;

    CcmdActivity activity;
    private String pageName;
    private String label = "";

    private static final String logTag;

    /**
     * Service name mapped to whether that service has been called. A true entry makes the matching
     * fetch return success without calling it again.
     */
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * The same request object is sent to every service call made by this handler.
     */
    private JsonData requestData = new JsonData();
    private int index = -1;

    /**
     * Only the "value" field has its placeholders resolved. "target" and "type" are passed to the
     * tracker as written.
     */
    private JsonData checkTarget(JsonData actionResult) {
        String target = null;
        String type = null;
        String resolvedValue = null;
        String value = null;
        // Integer.parseInt("0") is always 0, so in checks of this form only the branch for zero
        // runs.
        if (Integer.parseInt("0") != 0) {
        } else {
            target = actionData.getStringOrEmpty("target");
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            value = actionData.getStringOrEmpty("value");
        }
        if (Integer.parseInt("0") == 0) {
            resolvedValue = ExpressionUtils.resolvePlaceholders(value);
        }
        IndexedPathTracker tracker = IndexedPathTracker.getInstance();
        if (Integer.parseInt("0") == 0) {
            type = actionData.getStringOrEmpty("type");
        }
        // finish is called before the status is written, so both report the same outcome.
        if (tracker.matches(type, resolvedValue, target)) {
            finish("success");
            actionResult.putString("status", "success");
        } else {
            finish("failed");
            actionResult.putString("status", "failed");
        }
        return actionResult;
    }

    /**
     * Returns true when any character is not an ASCII letter, digit, underscore or space. "ab c_1"
     * gives false and "a-b" gives true. An empty string gives false.
     */
    private boolean hasInvalidChars(String text){
        Pattern pattern = null;
        if (Integer.parseInt("0") == 0) {
            pattern = Pattern.compile("[^A-Za-z0-9_ ]");
        }
        Matcher matcher = pattern.matcher(text);
        boolean hasInvalidChars = matcher.find();
        return hasInvalidChars;
    }

    private JsonData fetchUserPreferences(JsonData params, JsonData actionResult) {
        try {
            // Each service is called at most once per handler. The flag is set only after
            // callService returns normally.
            if (flags.containsKey("GETUSERPREFERENCES") && flags.get("GETUSERPREFERENCES")) {
                actionResult.putString("status", "success");
                return actionResult;
            }

            DataLoader loader = DataLoader.Companion.getInstance();
            CcmdActivity currentActivity = null;
            String serviceName = null;
            JsonData request = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                currentActivity = activity;
            }
            boolean loaded = false;
            String zero = "0";
            if (Integer.parseInt(zero) != 0) {
                loaded = false;
            } else {
                serviceName = "GETUSERPREFERENCES";
            }
            Map<String, Boolean> flagMap = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                request = requestData;
            }
            if (Integer.parseInt(zero) != 0) {
            } else {
                // If callService throws ServiceException, the flag stays unset and null is
                // returned, so a later call tries the service again.
                loader.callService(currentActivity, serviceName, request);
                flagMap = flags;
                loaded = true;
            }
            if (Integer.parseInt(zero) != 0) {
                zero = "0";
            } else {
                serviceName = "GETUSERPREFERENCES";
            }
            if (Integer.parseInt(zero) != 0) {
            } else {
                flagMap.put(serviceName, loaded);
            }
            actionResult.putString("status", "success");
            return actionResult;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData selectTab(JsonData params, JsonData actionResult) {
        String status = null;
        String currentPageName = null;
        TabbedPanel panel = null;
        String tabName = null;
        UiElement target = getTargetPage();

        // With no target page, the page is built from actionData and the child is looked up by
        // viewId.
        if (target == null) {
            CcmdActivity currentActivity = null;
            ContentManager contentManager = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                currentActivity = activity;
                currentPageName = currentActivity.getPageName();
            }
            if (Integer.parseInt("0") != 0) {
            } else {
                contentManager = ContentManager.getInstance();
                target = contentManager.createPage(currentPageName, actionData, activity);
            }
            child = target.findChild(viewId, null);
        }
        // getTargetPage is read again, so the lookup made after the page was built decides the
        // outcome.
        target = getTargetPage();
        if (target != null) {
            // Only a TabbedPanel can switch tabs. Any other target reports failure.
            if (target instanceof TabbedPanel) {
                panel = null;
                if (Integer.parseInt("0") != 0) {

                } else {
                    panel = (TabbedPanel) target;
                    tabName = actionData.getStringOrEmpty("tabName");
                }
                if (Integer.parseInt("0") != 0) {
                } else {
                    panel.selectTab(tabName);
                    status = "success";
                }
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

    private JsonData fetchMemberProfile(JsonData params, JsonData actionResult) {
        // Same call-once rule as fetchUserPreferences, keyed on "GETMEMBERPROFILE".
        if (flags.containsKey("GETMEMBERPROFILE") && flags.get("GETMEMBERPROFILE")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            currentActivity = activity;
        }
        boolean loaded = false;
        String zero = "0";
        if (Integer.parseInt(zero) != 0) {
            loaded = false;
        } else {
            serviceName = "GETMEMBERPROFILE";
        }
        Map<String, Boolean> flagMap = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            request = requestData;
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            loader.callService(currentActivity, serviceName, request);
            flagMap = flags;
            loaded = true;
        }
        if (Integer.parseInt(zero) != 0) {
            zero = "0";
        } else {
            serviceName = "GETMEMBERPROFILE";
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            flagMap.put(serviceName, loaded);
        }
        actionResult.putString("status", "success");
        return actionResult;
    }

    private JsonData checkStoredValue(JsonData params, JsonData actionResult) {
        try {
            if (Integer.parseInt("0") != 0) {
            } else {
                ApiClient apiClient = ApiClient.getInstance();
                String currentViewId = viewId;
                // Success means only that ApiClient holds an entry for the current viewId.
                if (apiClient.contains(currentViewId)) {
                    finish("success");
                    actionResult.putString("status", "success");
                } else {
                    finish("failed");
                    actionResult.putString("status", "failed");
                }
            }
            return actionResult;
        } catch (ServiceException e) {
            return null;
        }
    }

    private boolean validateCurrentPage(View view) {
        // formData is reset on every call, even when there is no page to validate.
        formData = new JsonData();
        // With no current page there is nothing to check, so validation passes.
        if (currentPage == null) {
            return true;
        }
        boolean formValidated = validateForm(currentPage.formElement);
        if (!formValidated) {
            activity.showValidationError();
        }

        return formValidated;
    }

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
            currentPageName = target.getPageName();
            // The service name comes from the target page's name, and the request body is always
            // an empty JsonData.
            serviceName = UiHelper.getServiceName(currentPageName);
            DataLoader.Companion companion = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                companion = DataLoader.Companion;
                loader = companion.getInstance();
            }
            CcmdActivity currentActivity = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                currentActivity = activity;
            }
            if (Integer.parseInt("0") != 0) {
            } else {
                loader.callPageService(currentActivity, serviceName, new JsonData());
            }
            // Success is reported once callPageService returns.
            finish("success");
            status = "success";
        }
        actionResult.putString("status", status);
        return actionResult;
    }

    private JsonData setPropertyValue(JsonData params, JsonData ctx) {
        String status = "";
        final boolean[] done = new boolean[1];
        if (Integer.parseInt("0") != 0) {
        } else {
            done[0] = false;
        }
        UiElement target = getTargetPage();

        if (target == null) {
            status = "failed";
        } else {
            String property = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                property = getDataValue("property");
            }
            String value = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                value = getDataValue("value");
            }
            String newValue = ExpressionUtils.evaluate(value, null);
            // A value still holding "|~" skips type conversion and goes through exactly as
            // evaluate returned it.
            if (!value.contains("|~")) {
                switch (property) {
                    // For "value", a non-empty result from evaluateExpression replaces the
                    // evaluated value. An empty result keeps it.
                    case "value": {
                        String evaluated = null;
                        if (Integer.parseInt("0") != 0) {
                        } else {
                            evaluated = evaluateExpression("value", params);
                        }
                        if (!TextUtils.isEmpty(evaluated)) {
                            newValue = evaluated;
                        }
                        break;
                    }
                    case "visibility": {
                        String evaluated = null;
                        if (Integer.parseInt("0") != 0) {
                        } else {
                            evaluated = evaluateExpression("value", params);
                        }
                        // For "visibility", the evaluated text is passed through StateValue before
                        // being applied.
                        if (!TextUtils.isEmpty(evaluated)) {
                            newValue = new StateValue(evaluated).toString();
                        }
                        break;
                    }
                    default:
                        String tag = logTag;
                        StringBuilder builder = new StringBuilder();
                        if (Integer.parseInt("0") != 0) {
                        } else {
                            builder.append("Type conversion not needed. : ");
                        }
                        Logger.e(tag, builder.append(property).toString());
                }
            }

            // Single-element arrays let the anonymous Runnable read these values and write its
            // result into done, because it can only capture effectively final locals.
            final String[] propertiesName = new String[1];
            if (Integer.parseInt("0") != 0) {
            } else {
                propertiesName[0] = property;
            }

            final String[] propertiesValue = new String[1];
            if (Integer.parseInt("0") != 0) {
            } else {
                propertiesValue[0] = newValue;
            }

            Activity currentActivity = null;
            if (Integer.parseInt("0") != 0) {
            } else {
                currentActivity = activity;
            }
            // setProperties is called on the UI thread. The status below is taken from done[0] as
            // it stands when runOnUiThread returns.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiElement page = null;
                    if (Integer.parseInt("0") != 0) {
                    } else {
                        page = getTargetPage();
                    }
                    String[] names = null;
                    if (Integer.parseInt("0") != 0) {
                    } else {
                        names = propertiesName;
                    }
                    if (Integer.parseInt("0") != 0) {
                    } else {
                        done[0] = page.setProperties(names, propertiesValue);
                    }
                }
            });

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

    private void openScreen() {
        try {
            // The whole actionData is passed to the activity, and a ServiceException from it is
            // dropped.
            activity.handleAction(actionData);
        } catch (ServiceException e) {

        }
    }

    private JsonData fetchOfferDetails(JsonData params, JsonData actionResult) {
        // Same call-once rule, keyed on "GETOFFERDETAILS".
        if (flags.containsKey("GETOFFERDETAILS") && flags.get("GETOFFERDETAILS")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            currentActivity = activity;
        }
        boolean loaded = false;
        String zero = "0";
        if (Integer.parseInt(zero) != 0) {
            loaded = false;
        } else {
            serviceName = "GETOFFERDETAILS";
        }
        Map<String, Boolean> flagMap = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            request = requestData;
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            loader.callService(currentActivity, serviceName, request);
            flagMap = flags;
            loaded = true;
        }
        if (Integer.parseInt(zero) != 0) {
            zero = "0";
        } else {
            serviceName = "GETOFFERDETAILS";
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            flagMap.put(serviceName, loaded);
        }
        actionResult.putString("status", "success");
        return actionResult;
    }

    private JsonData storeSessionValue(JsonData params, JsonData actionResult) {
        String key = null;
        String value = null;
        String expiry = null;
        String tbk = null;

        String subKey = null;
        JsonData storedData = null;

        JsonData entry = null;
        JsonData sessionData = null;

        if (Integer.parseInt("0") != 0) {
        } else {
            key = actionData.getStringOrEmpty("key");
        }
        // Placeholders are resolved before the split, so a resolved key decides which store is
        // written.
        if (key.contains("|~")) {
            key = ExpressionUtils.resolvePlaceholders(key);
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            value = actionData.getStringOrEmpty("value");
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            expiry = actionData.getStringOrEmpty("expiry");
        }
        // The store name is the text before the first dot and the sub-key everything after it, so
        // "SessionData.token.id" gives "SessionData" and "token.id". A key without a dot uses the
        // whole key for both.
        if (Integer.parseInt("0") != 0) {
        } else {
            tbk = key.split("\\.")[0];
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            subKey = key.substring(key.indexOf(".") + 1);
            entry = new JsonData();
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            entry.putString("key", key);
        }
        if (Integer.parseInt("0") != 0) {
        } else {
            value = ExpressionUtils.evaluate(value, null);
        }
        // A value that starts with "{" is parsed as a JSON object. Anything else is stored as a
        // string.
        if (value.startsWith("{")) {
            entry.putChild("value", new JsonData(value));
        } else {
            entry.putStringAtPath("value", value);
        }
        // The expiry text is converted to milliseconds and kept beside the value in the same
        // entry.
        if (!TextUtils.isEmpty(expiry)) {
            entry.putLong("expiry", new TimeInterval(expiry).getMillis());
        }
        // Each branch loads the whole store, changes one child and saves it all back. A missing or
        // empty store starts as a new object.
        switch(tbk) {
            case "SessionData":
                if (Integer.parseInt("0") != 0) {
                } else {
                    sessionData = DataStore.getInstance().load("Internal_SessionData");
                }
                if (sessionData == null || sessionData.isEmpty()) {
                    sessionData = new JsonData();
                }
                sessionData.putChild(subKey, entry);
                // Session entries are saved with mode "no" and install entries with "persist".
                // These are the only two fixed modes.
                String sessionMode = "no";
                if (Integer.parseInt("0") != 0) {
                } else {
                    DataStore.getInstance().saveWithType("Internal_SessionData", sessionData, sessionMode);
                }
                break;
            case "InstallData":
                JsonData installData = null;
                if (Integer.parseInt("0") != 0) {
                } else {
                    installData = DataStore.getInstance().load("Internal_InstallData");
                }
                if (installData == null || installData.isEmpty()) {
                    installData = new JsonData();
                }
                installData.putChild(subKey, entry);
                String installMode = "persist";
                if (Integer.parseInt("0") != 0) {
                } else {
                    DataStore.getInstance().saveWithType("Internal_InstallData", installData, installMode);
                }
                break;
            default:
                String storeType = "";
                if (Integer.parseInt("0") != 0) {
                } else {
                    if (actionData.hasKey("type")) {
                        storeType = actionData.getStringOrEmpty("type");
                    }
                }
                if (Integer.parseInt("0") != 0) {
                } else {
                    storedData = DataStore.getInstance().load(tbk);
                }
                if (storedData == null || storedData.isEmpty()) {
                    storedData = new JsonData();
                }
                // The wrapper entry with key, value and expiry is stored only when an expiry was
                // given. Without one, the bare value is stored under the sub-key.
                if (entry.hasKey("expiry")) {
                    storedData.putChild(subKey, entry);
                } else if (value.startsWith("{")) {
                    storedData.putChild(subKey, new JsonData(value));
                } else {
                    storedData.putStringAtPath(subKey, value);
                }
                // A "type" field picks the save mode. When it is absent or empty, the plain save
                // is used.
                if (storeType == null || storeType.isEmpty()) {
                    if (Integer.parseInt("0") == 0) {
                        DataStore.getInstance().save(tbk, storedData);
                    }
                } else {
                    DataStore.getInstance().saveWithType(tbk, storedData, storeType);
                }
                break;

        }
        // Success is reported whatever store was chosen, including a new one named by the key.
        finish("success");
        actionResult.putString("status", "success");
        return actionResult;
    }

    private Unit notifyActivity() {
        JsonData result = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            result = new JsonData();
        }

        // The activity always receives an empty JsonData, and this method always returns null.
        activity.sendResult(result);
        return null;
    }

    private JsonData fetchOffersByCategory(JsonData params, JsonData actionResult) {
        // Same call-once rule, keyed on "GETOFFERSBYCATEGORY".
        if (flags.containsKey("GETOFFERSBYCATEGORY") && flags.get("GETOFFERSBYCATEGORY")) {
            actionResult.putString("status", "success");
            return actionResult;
        }

        DataLoader loader = DataLoader.Companion.getInstance();
        CcmdActivity currentActivity = null;
        String serviceName = null;
        JsonData request = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            currentActivity = activity;
        }
        boolean loaded = false;
        String zero = "0";
        if (Integer.parseInt(zero) != 0) {
            loaded = false;
        } else {
            serviceName = "GETOFFERSBYCATEGORY";
        }
        Map<String, Boolean> flagMap = null;
        if (Integer.parseInt("0") != 0) {
        } else {
            request = requestData;
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            loader.callService(currentActivity, serviceName, request);
            flagMap = flags;
            loaded = true;
        }
        if (Integer.parseInt(zero) != 0) {
            zero = "0";
        } else {
            serviceName = "GETOFFERSBYCATEGORY";
        }
        if (Integer.parseInt(zero) != 0) {
        } else {
            flagMap.put(serviceName, loaded);
        }
        actionResult.putString("status", "success");
        return actionResult;
    }

}
