package app.api;

import android.content.Context;
import android.os.Bundle;
import com.melvero.common.data.DataLoadHelperInterface;

import app.auth.AuthCache;
import app.client.ApiClient;
import app.client.AuthErrorHandler;
import app.data.ApiResponse;
import app.data.AppConfig;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.GeoBounds;
import app.data.JsonData;
import app.events.EventLogger;
import app.http.HttpRequest;
import app.util.Logger;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.data.tools.TagProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MemberRequests {

    public static final Map<String, String> loginParamMap;

    public static final Map<String, String> headerParams;

    public static final Map<String, String> cardOrderParamMap;

    public static final Map<String, String> paymentCardParamMap;

    public static final Map<String, String> addressFieldNames;

    public static final Map<String, String> addressFieldNames2;

    private static final String logTag;

    private Context applicationContext;

    private boolean isInitDone = false;

    public void addLocationParams(JsonData params, GeoBounds bounds, HttpRequest request) {
        request.addQueryParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addQueryParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addQueryParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addQueryParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addQueryParam("latitude", params.getStringOrEmpty("latitude"));
        request.addQueryParam("longitude", params.getStringOrEmpty("longitude"));
        request.addQueryParam("longitude", params.getStringOrEmpty("longitude"));
    }

    public ApiResponse requestTransactionToken(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        // With no user data, no request is sent and null is returned, so callers must handle null.
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.Method.GET);
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/txntoken", params);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            applyActionParams(request, params);
            response = new ApiResponse(ApiClient.getInstance().execute(request));
        }
        return response;
    }

    // Copies the action's query and post parameters into the request, resolving template expressions.
    public void applyActionParams(HttpRequest request, JsonData params) {
        if (request != null && params != null) {
            if (params.hasKey("queryParams")) {
                JsonData queryParams = params.getChild("queryParams");
                Iterator<String> keys = queryParams.getKeys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Query values are resolved with no action params as context, unlike the
                    // request paths, which resolve against params.
                    String value = ExpressionUtils.resolveTemplate(queryParams.getStringOrEmpty(key), null);
                    request.addQueryParam(key, value);
                    // For the "Generic" configuration, these three keys also get a fixed value
                    // added after the resolved one.
                    if (AppConfig.getString("configName").equalsIgnoreCase("Generic")) {
                        if (key.equalsIgnoreCase("categoryIds")) {
                            request.addQueryParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                        }
                        if (key.equalsIgnoreCase("offerType")) {
                            request.addQueryParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                        }
                        if (key.equalsIgnoreCase("retailerUdk")) {
                            request.addQueryParam(key, "1P_Smittyscr");
                        }
                    }
                }
            }
            if (params.hasKey("postParams")) {
                JsonData postParams = params.getChild("postParams");
                Iterator<String> keys = postParams.getKeys();
                // An existing body is kept, so post params are added on top of what the caller
                // already set, such as the remapped login or card fields.
                JsonData body = request.getBody();
                if (body == null) {
                    request.setBody(new JsonData());
                    body = request.getBody();
                }
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Lists, strings and numbers are copied as they are; only other value types go
                    // through template resolution.
                    if (postParams.isArray(key)) {
                        body.putList(key, postParams.getDataList(key));
                        continue;
                    }
                    if (postParams.isString(key)) {
                        body.put(key, postParams.getStringOrEmpty(key));
                        continue;
                    }
                    if (postParams.isNumber(key)) {
                        body.put(key, postParams.getNumber(key));
                        continue;
                    }
                    String value = ExpressionUtils.resolveTemplate(postParams.getStringOrEmpty(key), null);
                    // A resolved value that gives an empty JsonData is stored as a plain string;
                    // anything else is stored as a nested object.
                    JsonData nested = new JsonData(value);
                    if (nested.isEmpty()) {
                        body.putString(key, value);
                        continue;
                    }
                    body.putChild(key, nested);
                }
            }
        }
    }

    public ApiResponse submitPaymentCardLink(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(paymentCardParamMap);
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response;
        if (userData != null && !userData.isEmpty()) {
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/paymentcard/link", actionParams);
            JsonData enrollmentStatus = new JsonData();
            // The single swipe flag is sent as an enrollment status object instead of a boolean.
            if (body.hasKey("singleSwipe")) {
                // Any other value, including an empty one, still removes the flag and sends an
                // empty enrollmentStatus object.
                if (body.getStringOrEmpty("singleSwipe").equalsIgnoreCase("true")) {
                    enrollmentStatus.putString("singleSwipe", "OptIn");
                } else if (body.getStringOrEmpty("singleSwipe").equalsIgnoreCase("false")) {
                    enrollmentStatus.putString("singleSwipe", "OptOut");
                }
                body.remove("singleSwipe");
                body.putChild("enrollmentStatus", enrollmentStatus);
            }
            HttpRequest request = new HttpRequest(HttpRequest.Method.POST);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            // The body is set before applyActionParams so that post params from the action are
            // merged into it.
            request.setBody(body);
            applyActionParams(request, actionParams);
            response = new ApiResponse(ApiClient.getInstance().execute(request));
        } else {
            response = null;
        }
        Logger.debug("frictionDebugging*** ", "submit payment card response " + String.valueOf(response));
        return response;
    }

    public ApiResponse requestSafely(String category, JsonData params) {
        try {
            return searchLocations( category, params );
        }
        catch( ApiException e ){
            // An ApiException gives null, the same result as a missing user.
            return null;
        }
    }

    public ApiResponse login(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(loginParamMap);
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST);
        request.setUrl(HttpRequest.apiUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(body);
        applyActionParams(request, actionParams);
        request.putHeader("tags", TagProvider.INSTANCE.getTags());
        String result = ApiClient.getInstance().execute(request);
        ApiResponse response = new ApiResponse(result);
        // The login response is cached before the data store reloads, so the reload runs after the
        // new login is stored.
        if (response.isSuccess()) {
            AuthCache.getInstance().saveLoginResponse(result);
            DataStore.getInstance().reload();
            // actionParams must not be null here. Non-fingerprint logins always replace the stored
            // fingerprint credentials.
            if (!actionParams.getBoolean("isFingerprintLogin")) {
                String email = params.getStringOrEmpty("EmailAddressInput");
                // Stored fingerprint credentials belong to the previous user when another one logs in.
                if (!ExpressionUtils.resolveTemplateNoParams("|~ SystemData.lastLoggedInUser ~|").equals(email)) {
                    FingerprintCredentials.clear();
                }
                FingerprintCredentials.save(params);
            }
            refreshSession();
        } else if (!response.isSuccess() && actionParams.getBoolean("isFingerprintLogin")) {
            FingerprintCredentials.clear();
        }
        // Auth errors are handled after the success branches, whatever the success flag says.
        if (response.hasAuthError()) {
            AuthErrorHandler.handle();
        }
        return response;
    }

    public void init(Context context) {
        try {
            // The application context is kept instead of the given one, so an Activity passed in
            // is not retained.
            applicationContext = context.getApplicationContext();
            populateFieldMaps();
            EventLogger.instance.refresh();
        }
        catch( ApiException ex) {
            return;
        }
    }

    public ApiResponse requestSingleSwipeCards(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/cards/singleswipe", params);
            HttpRequest request = new HttpRequest(HttpRequest.Method.PUT);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            applyActionParams(request, params);
            response = new ApiResponse(ApiClient.getInstance().execute(request));
        }
        return response;
    }

    public void refreshSession() {
        try {
            EventLogger.instance.refresh();
        } catch (ApiException apiException) {}
    }

    // Moves each entry of "terms" to a key named after its payment retailer.
    public ApiResponse mapPaymentRetailerTerms(ApiResponse response) {
        JsonData settingsData = DataStore.getInstance().getData("SettingsData");
        // SettingsData must be present; a missing paymentRetailers object makes every entry fall
        // back to its retailerId key.
        JsonData paymentRetailers = settingsData.getChild("paymentRetailers");
        List<JsonData> terms = null;
        if (response.hasKey("terms")) {
            terms = response.getDataList("terms");
        }
        if (terms != null && terms.size() > 0) {
            for (int index = 0; index < terms.size(); index++) {
                String retailerId = terms.get(index).getStringOrEmpty("retailerId");
                if (paymentRetailers != null && paymentRetailers.hasKey(retailerId)) {
                    // Example: with paymentRetailers {"12": "fuel"}, the term with retailerId "12"
                    // is stored under "fuel"; unmapped ids are used as the key themselves.
                    response.putChild(paymentRetailers.getStringOrEmpty(retailerId), terms.get(index));
                } else {
                    response.putChild(retailerId, terms.get(index));
                }
            }
            // "terms" is removed only when it held at least one entry; an empty list stays in the
            // response.
            response.remove("terms");
        }
        return response;
    }

    public ApiResponse orderCard(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(cardOrderParamMap);
        HttpRequest request = new HttpRequest(HttpRequest.Method.PUT);
        request.setUrl(HttpRequest.fulfillmentUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        addReferringParams(request, "partnerAttributes");
        // Unlike login, a null actionParams is accepted here and replaced with an empty one.
        if (actionParams == null) {
            actionParams = new JsonData();
        }
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getStringOrEmpty("accountNumber");
            body.putString("programId", "NA");
            body.putString("accountNumber", accountNumber);
            body.putString("cardQuantity", "1");
            body.putString("addressType", "Shipping");
            // The body becomes the action's postParams, so applyActionParams writes its entries
            // back into the request body, and any postParams the caller supplied are superseded.
            actionParams.putChild("postParams", body);
            request.setBody(body);
            applyActionParams(request, actionParams);
            response = new ApiResponse(ApiClient.getInstance().execute(request));
            // The fulfillment service reports success as status text, which is turned into the
            // responseCode SUCCESS, with the order time taken from TimeData "now".
            if (response.hasKey("Card Order Status") && response.getStringOrEmpty("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", DataStore.getInstance().getTimeData().getStringOrEmpty("now"));
            }
        }
        return response;
    }

    public void loadRetailerDetails(List<JsonData> retailers, DataLoadHelperInterface dlhi) throws JSONException {
        // The action config gives the store key and cache type under which the combined details
        // are saved.
        JsonData actionConfig = new JsonData(String.valueOf(ConfigRegistry.Companion.getInstance().getActionConfig("GETRETAILERDETAILS")));
        String dataManagerKey = actionConfig.getStringOrEmpty("dataManagerKey");
        String cacheType = actionConfig.getStringOrEmpty("cacheType");
        JsonData actionRequest = new JsonData();
        JsonData actionsData = new JsonData();
        new Bundle();
        if (retailers != null && retailers.size() > 0) {
            JsonData details = new JsonData();
            for (int index = 0; index < retailers.size(); index++) {
                JsonData retailer = retailers.get(index);
                String retailerId = retailer.getStringOrEmpty("retailerId");
                JsonData pathParams = new JsonData();
                pathParams.putString("retailerId", retailerId);
                // The same request objects are reused for every retailer; only pathParams is
                // replaced each time.
                actionsData.putChild("pathParams", pathParams);
                actionRequest.putChild("actionsData", actionsData);
                actionRequest.putString("actionName", "GETRETAILERDETAILS");
                ApiResponse response = getInstance().runAction(actionRequest, dlhi);
                // Retailers whose request fails are left out, and the details are keyed by
                // retailerId.
                if (response != null && response.isSuccess()) {
                    details.putChild(retailerId, response);
                }
            }
            // Details are stored only when the list is non-empty, so a null or empty list leaves
            // the cached data unchanged.
            DataStore.getInstance().putData(dataManagerKey, details, cacheType);
        }
    }
}
