package com.quaridor.ccmd.ui;

import android.Manifest;
import android.view.View;
import com.melvero.common.event.EventManager;

import app.action.UiHelper;
import app.api.LoginDataHelper;
import app.client.EventBridge;
import app.data.ActionEventTask;
import app.data.ContentManager;
import app.data.DataList;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.ServiceException;
import app.failure.CommonActionHandler;
import app.functions.ResultSupplier;
import app.util.Logger;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import location.LocationManager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ActionHandler {

    private static final String logTag;

    private String viewId = "";
    private String label = "";
    private HashMap<String, ActionHandler> childPages;
    private String pageName;
    UiElement currentPage;
    private String bindingKey;
    CcmdActivity activity;
    JsonData actionData;
    private View view;
    private String description;
    private JsonData formData;
    private String stateName;
    //if one of these actions have occurred no need to do it again
    private Map<String, Boolean> flags = new HashMap<>();
    private String command;
    private JsonData requestData = new JsonData();
    private int index = -1;
    private Stack<JsonData> actionStack = new Stack<>();

    /**
     * If the suppression container has no content yet, loading is deferred to an event task keyed
     * by "AppSuppressAPIError" plus the availability tag; otherwise the content is stored
     * directly. Both branches report success, even when the load has only been scheduled.
     */
    private JsonData loadAppApiErrorSuppression(JsonData params, JsonData out) {
        StringBuilder suppressElement = new StringBuilder();
        String suppressContent = "|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|";
        JsonData structure = UiHelper.loadPageData(suppressContent);

        if (structure.isEmpty()) {
            //we need to load the element data and store it
            JsonData targetData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            if (activity == null) {
                // The task needs an activity, so fall back to the shared instance when none was
                // set.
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
                    if (!jsonData.hasKey("cmd")) {
                        jsonData.putString("cmd", "ACTIVATEOFFER");
                    }
                    // actionStack is last-in, first-out. Activate-offer is pushed first so that it
                    // runs after the close-popup action pushed below.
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
            // Set only after loadApi returns. A ServiceException skips it and returns null instead
            // of a status.
            flags.put("UPDATEOFFERREQUIREMENTSTATUS", true);

            out.putString("status", "success");
            return out;
        } catch (ServiceException serviceException) {
            return null;
        }
    }

    private JsonData deselectView(JsonData input, JsonData output) {
        try {
            boolean success = false;
            // A target page takes precedence over the view looked up by viewId. The result is
            // "failed" only when neither is found.
            if (getTargetPage() != null) {
                getTargetPage().deselect();
                success = true;
            } else {
                View view = activity.findView(viewId);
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

    private JsonData callPhone(JsonData in, JsonData out) {
        boolean success = false;
        JsonData permissionData = new JsonData("{}");
        // The action is passed to the permission check under its command name. When permission is
        // not granted, no call is attempted and the result is "failed".
        permissionData.putChild(command, actionData);
        if (activity.checkPermission(Manifest.permission.CALL_PHONE, currentPage, permissionData)) {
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

    private JsonData deleteAccount(JsonData params, JsonData out) {
        //don't do it again...if it has been done previously
        if (flags.containsKey("DELETEACCOUNT") && (boolean) flags.get("DELETEACCOUNT")) {
            out.putString("status", "success");
            return out;
        }

        // The flag is set before the handler runs. A later request on this instance returns
        // success without deleting again, even if the first attempt failed.
        flags.put("DELETEACCOUNT", true);

        return CommonActionHandler.handle(this, out);

    }


    // Copies the keyed entry of the target list into the store under the first part of the container path
    private JsonData storeContainerData(JsonData params, JsonData out) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String dataContainer = actionData.getStringOrEmpty("dataContainer");
            String target = actionData.getStringOrEmpty("target");
            // Strips the template markers to get the raw store key, e.g. "|~ Offers.List ~|"
            // becomes "Offers.List".
            target = target.replace("|~", "").replace("~|", "").trim();
            JsonData entry = new DataList(DataStore.getInstance().getList(target)).subsetByKey(key);
            // For example, "a.b.c" splits into ["a","b","c"], and the entry is stored under "a".
            // Any exception, including from a missing entry or an empty path, ends as "failed".
            // Unlike the other handlers, this one writes no status to out.
            ArrayList<String> path = new ArrayList<>(Arrays.asList(dataContainer.split("\\.")));
            entry.wrapInPath(path);
            DataStore.getInstance().put(path.get(0), entry);
            finish("success");
        } catch (Exception exception) {
            finish("failed");
        }
        return out;
    }

    private JsonData updateRetailerRules(JsonData params, JsonData out) {
        //don't do it again...if it has been done previously
        if (flags.containsKey("UPDATERETAILERRULES") &&
                (boolean) flags.get("UPDATERETAILERRULES")) {
            out.putString("status", "success");
            return out;
        }

        DataLoader.Companion.getInstance().loadApi(activity, "UPDATERETAILERRULES", requestData);
        // Once set, later calls on this instance return success without calling the API.
        flags.put("UPDATERETAILERRULES", true);
        out.putString("status", "success");
        return out;
    }

    private JsonData submitLogin(JsonData input, JsonData out) {
        JsonData jsonData = new JsonData();
        ResultSupplier actionSupplier = () -> notifyActivity();

        // The fingerprint path takes the form data from input and skips page validation. It also
        // never queues the biometric prompt.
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
                // Pushed onto actionStack so the biometric prompt runs as a follow-up action.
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

    private JsonData linkRetailerCard2(JsonData input, JsonData out) {
        if (!validateCurrentPage(view) || null == formData) {
            finish("failed");
            out.putString("status", "failed");
        } else {
            // This writes into the shared requestData, so formData stays in it for later API calls
            // made by this instance.
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "LINKRETAILERCARD", requestData);
            out.putString("status", "success");
        }
        return out;
    }

    private JsonData unlinkRetailerCard(JsonData input, JsonData out) {
        DataLoader.Companion.getInstance().loadApi(activity, "UNLINKRETAILERCARD", requestData);
        out.putString("status", "success");
        return out;
    }

    /**
     * Hands the target of the given action step to the action handler.
     */
    private JsonData executeTarget(ActionHandler tempActionStep, JsonData input, JsonData out) {

        // Reads the target from the given step's action data, not from this handler's. The result
        // is always "success", whatever the handler does.
        JsonData tempActionData = tempActionStep.getActionData();
        String target = tempActionData.getStringOrEmpty("target");
        action.ActionHandler actionHandler = action.ActionHandler.Companion.getInstance();
        actionHandler.handleAction(target);

        finish("success");
        out.putString("status", "success");
        return out;
    }

    private JsonData processTarget(JsonData input, JsonData out) {
        try {
            String target = actionData.getStringOrEmpty("target");

            // Only templated targets are resolved. The result is written back so that handleTarget
            // and later reads see the resolved value.
            if (target.startsWith("|~")) {
                target = ExpressionUtils.resolveTemplate(target, currentPage.mergeStaticParams());
                actionData.putString("target", target);
            }
            if (activity.handleTarget(this.actionData)) {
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

    private JsonData ensureCurrentLocation(JsonData input, JsonData out) {
        DataStore dataStore = DataStore.getInstance();
        JsonData currentLocation = dataStore.getData("CurrentLocation");
        // The location is requested only when none is stored. Success is reported at once, without
        // waiting for a location.
        if (null == currentLocation) {
            LocationManager2.requestCurrentLocation();
        }
        finish("success");
        out.putString("status", "success");
        return out;
    }

    private JsonData hideContent(JsonData in, JsonData out) {
        try {
            boolean success = false;
            if (getTargetPage() != null) {
                // Collapsing is posted to the UI thread, so success is reported before it runs. A
                // ServiceException thrown there is swallowed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getTargetPage().setCollapsed();
                        } catch (ServiceException serviceException) {

                        }
                    }
                });
                success = true;
            } else {
                View view = activity.findView(viewId);
                if (view != null) {
                    // GONE also removes the view from layout, unlike INVISIBLE.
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
     * Takes a single argument; the status is written into that same object.
     */
    private JsonData onLocationClick(JsonData json) {
        DataLoader.Companion.getInstance().loadApi(activity, "LOCATIONCLICK", requestData);
        json.putString("status", "success");
        return json;
    }

    private JsonData updateMemberAttributes(JsonData inputJson, JsonData out) {
        JsonData jsonData = new JsonData();
        // Without actionData the request is sent as an empty object.
        if (actionData != null) {
            jsonData.putChild("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().loadApi(activity, "UPDATEMEMBERATTRIBUTES", jsonData);
        out.putString("status", "success");
        return out;
    }
}
