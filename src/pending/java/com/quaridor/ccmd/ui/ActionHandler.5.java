package com.quaridor.ccmd.ui;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.scriveneroil.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;

import app.action.ActionDispatcher;
import app.client.EventBridge;
import app.data.DataLoader;
import app.data.DataStore;
import app.data.EventPreferences;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.error2.ServiceException;
import kotlin.Unit;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Runs one UI action against the current activity and page, writing "success" or "failed" into the
 * "status" of the response it returns.
 */
public class ActionHandler {

    private HashMap<String, ActionHandler> childPages;
    CcmdActivity activity;
    private String label = "";
    private String viewId = "";
    JsonData actionData;

    private Map<String, Boolean> flags = new HashMap<>();

    UiElement currentPage;
    private android.view.View view;
    
    private JsonData requestData = new JsonData();
    private JsonData formData;
    private int index = -1;
    
    private Stack<JsonData> actionStack = new Stack<>();
    
    private JsonData markSuccess(JsonData request, JsonData response) {
        try {
            finish("success");
            response.putString("status", "success");
            return response;
        } catch (ServiceException e_) {
            return null;
        }
    }

    private JsonData fetchRetailerDetails(JsonData request, JsonData response) {
        DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERDETAILS", requestData);
        response.putString("status", "success");
    
        return response;
    }

    private JsonData submitSignup(JsonData request, JsonData response) {
        
        // Nothing is submitted unless the page validates and form data exists; either failure
        // finishes as "failed".
        if(validateCurrentPage(view) && formData != null) {
            requestData.putChild("formData", formData);
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITSIGNUP", this.requestData);
                    
            JsonData responseData = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
            // The follow-up entry is pushed before the dispatch is scheduled, so it is already on
            // the stack whenever that dispatch runs.
            actionStack.push(responseData);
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
     * Dispatches an empty request and always returns null.
     */
    private Unit dispatchEmptyRequest() {
    
        activity.dispatchRequest(new JsonData());
    
        return null;
    }

    private JsonData submitProfileUpdate(JsonData request, JsonData response) {
        
        // Same guard as signup: the page must validate and the form data must be non-null.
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

    private JsonData syncUserPreference(JsonData request, JsonData response) {
        
        String key = "";

        JsonData data = requestData.getChild("actionsData");
    
        if(!data.hasKey("preferenceId")) { // Otherwise just use the current preferenceId value
        
            if(view != null){

                if(view.getTag(R.id.action_param_tag) != null) {
                    key = view.getTag(R.id.action_param_tag).toString();
                    data.putString("preferenceId", key);
                }
                // A toggle widget reports its own checked state; any other view falls back to the
                // selection state of the current page.
                if(view instanceof SwitchCompat){
                    data.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                } else {
                    data.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        }  else {
            key = data.getStringOrEmpty("preferenceId");
        }

        // A preference is sent when opting out, or when opting in is allowed for this action and
        // key. Otherwise the update is deferred to EventPreferences.
        boolean sendPreferenceForActionData = !data.getBoolean("optInstatus");
        if(data.getBoolean("optInstatus")) {
            if (EventPreferences.Companion.isAllowed(getActionId(), key) )
            {
                sendPreferenceForActionData = true;
            }
        }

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
            EventPreferences.Companion.deferUpdate(this);
        }

        finish("success");
        response.putString("status", "failed");

        return response;

    }

    private JsonData fetchRetailerCards(JsonData request, JsonData response) {
        
        // Loads this command at most once per handler. The flag stays true, so later calls report
        // success without reloading. The containsKey test comes first so the Boolean from get is
        // never null when it is unboxed.
        if(!flags.containsKey("GETRETAILERCARDS") || flags.get("GETRETAILERCARDS") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERCARDS", requestData);
                    
            flags.put("GETRETAILERCARDS", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    private JsonData fetchPaymentTerms(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPAYMENTTERMS") || flags.get("GETPAYMENTTERMS") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPAYMENTTERMS", requestData);
                    
            flags.put("GETPAYMENTTERMS", true);
        }
        response.putString("status", "success");
        
        return response;
    }
    
    private JsonData fetchPaymentCardConfig(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPAYMENTCARDCONFIG") || flags.get("GETPAYMENTCARDCONFIG") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPAYMENTCARDCONFIG", requestData);
                    
            flags.put("GETPAYMENTCARDCONFIG", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    private JsonData fetchPersonalPrice(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETPERSONALPRICE") || flags.get("GETPERSONALPRICE") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETPERSONALPRICE", requestData);
                    
            flags.put("GETPERSONALPRICE", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    private JsonData fetchOffersByRetailer(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETOFFERSBYRETAILER") || flags.get("GETOFFERSBYRETAILER") == false){
            
            DataLoader.Companion.getInstance().loadApi(activity, "GETOFFERSBYRETAILER", requestData);
                    
            flags.put("GETOFFERSBYRETAILER", true);
        }
        response.putString("status", "success");
        
        return response;
    }

    private JsonData fetchRetailers(JsonData request, JsonData response) {
        
        if(!flags.containsKey("GETRETAILERS") || flags.get("GETRETAILERS") == false){
            
            // The flag is set before the checks below, so GETRETAILERS is not retried even when
            // the load is skipped.
            flags.put("GETRETAILERS", true);
            
            DataStore DATA_STORE = DataStore.getInstance();
            // Clears the stored range data and its selected retailer path, so a new retailer
            // choice starts empty.
            DATA_STORE.store("MatchingLoyaltyCardRangeData", null, "no");
            
            IndexedPathTracker iPathTrac = IndexedPathTracker.getInstance();
            iPathTrac.removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            
                JsonData retailerDetailsData = DataStore.getInstance().getData("RetailerDetailsData");
            
            // The retailers are requested only when RetailerDetailsData is absent or has no keys.
            if(retailerDetailsData == null || retailerDetailsData.getKeyCount() <= 0 ){
                DataLoader.Companion.getInstance().loadApi(activity, "GETRETAILERS", requestData);
            }
        }
        response.putString("status", "success");
        
        return response;
    }

    private JsonData submitCheckIn(JsonData request) {
        
        try {
            DataLoader.Companion.getInstance().loadApi(activity, "SUBMITCHECKIN", requestData);
            
            // The status is written onto the incoming request itself, which is then returned.
            request.putString("status", "success");

            return request;
        } catch (ServiceException e_) {
            return null;
        }
    }

    private JsonData resolveTarget(JsonData request, JsonData response) {
    
        try {
            // The target is resolved and opened later on the UI thread. The response is returned
            // at once with no status set.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String targetValue = actionData.getStringOrEmpty("target");
                
                    // Templated targets are resolved against the current page's parameters
                    if(targetValue.startsWith("|~")) {
                        String updated = ExpressionUtils.resolveTemplate(targetValue, currentPage.mergeStaticParams());
                        // Overwrites the target in actionData, so the template is replaced by its
                        // resolved value for later uses of this action.
                        actionData.putString("target", updated);
                    }
                    activity.openTarget(actionData);
                }
            });
            return response;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData showFormView(JsonData request, JsonData response) {
    
        boolean success = true;
    
        // When a target page exists, success is reported before show runs on the UI thread, and
        // whatever show throws is ignored.
        if(getTargetPage() != null){
        
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getTargetPage().show();
                    } catch (ServiceException e) {}
                }
            });
            
        } else {
            // Without a target page, the view named by viewId is shown; the call fails only when
            // no such view is found.
            View el = activity.findViewByName(this.viewId);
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
    
    private void reportResult(JsonData response) {
        
        // The status goes into the caller's response; nothing is returned.
        if(activity.handleAction(actionData)){
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }
    }
    
}
