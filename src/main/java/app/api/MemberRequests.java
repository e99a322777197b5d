/*
 * Builds HTTP requests for the backend's member, offer, card, location, settings and content
 * endpoints, and wraps each raw reply in an ApiResponse. Most callers go through dispatch. It
 * resolves templates over the incoming action attributes, makes sure pathParams, queryParams and
 * postParams children exist, picks a handler by actionName, and passes successful replies through
 * OfferResponseManipulator. A typical handler sets the URL, HTTP method and auth type name, merges
 * the action's parameters with addQueryAndPostParams, and sends the request through
 * ConfigFetcher.loadConfig. Shared state sits in DataStore entries such as UserData,
 * CurrentLocation and several Internal_ keys, and in the static field maps. The single instance
 * comes from getInstance, and init must run on it before the context or the field maps are needed.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.auth.AuthCache;
import app.client.AuthErrorHandler;
import app.client.ConfigFetcher;
import app.client.EventBridge;
import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.Distance.DistanceUnit;
import app.data.Distance;
import app.data.GeoBounds;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.data.OfferResponseManipulator;
import app.error.RequestException;
import app.http.HttpRequest;
import app.auth.AuthTokenCache;
import app.logging.EventLogger;
import app.util.Logger;
import app.bridge.JsonMapConverter;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import app.data.DataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends member API requests. Every call except sendMemberUrl and sendUrl needs a non-empty
 * UserData entry in DataStore and returns null without one.
 * <p>
 * Builds member, offer and location requests and runs them through ConfigFetcher. Each method
 * returns an ApiResponse, or null when its preconditions fail.
 * <p>
 * Builds the requests for member operations such as transaction history, card linking,
 * and the mapping of profile and account form fields to request fields.
 * <p>
 * Builds and sends member, offer and target requests. Methods that need a signed-in member check
 * for non-empty UserData first and return null without it.
 * <p>
 * Each GET method of the offer and retailer group builds one request, sends it through
 * ConfigFetcher and wraps the body in an ApiResponse.
 * <p>
 * Routes action ids from attribute data to the requests. The static field maps drive
 * formData.mapFields for each request body.
 * <p>
 * Class is for All Members Apies
 */
public class MemberRequests {
    public static final Map<String, String> accountFieldNames;
    public static final Map<String, String> cacheMap;
    public static final Map<String, String> fieldMap;
    public static final Map<String, String> paramMap;
    public static final Map<String, String> headerMap;
    public static final Map<String, String> keyMap;
    public static final Map<String, String> valueMap;
    public static final Map<String, String> aliasMap;
    private static final String logTag;

    /**
     * Maps of input element names to the field names used in requests.
     * <p>
     * All these maps are static, so every instance shares them, and they hold entries only after
     * populateFieldMaps has run on some instance.
     */
    public static final Map<String, String> userNamePassD = new HashMap<>();
    public static final Map<String, String> userIdFieldNames = new HashMap<>();
    public static final Map<String, String> addressFieldNames2 = new HashMap<>();
    public static final Map<String, String> accountFieldNames2 = new HashMap<>();
    public static final Map<String, String> bodyTemplates = new HashMap<>();
    public static final Map<String, String> cardAndBillingFieldNames = new HashMap<>();
    public static final Map<String, String> defaultParams = new HashMap<>();

    /**
     * These fields are also assigned in the static block below. Six of them are the populated maps
     * under a second name; the other nine start as new empty maps.
     */
    public static final Map<String, String> addressFieldNames;
    public static final Map<String, String> primaryKeyMap;
    public static final Map<String, String> secondaryKeyMap;
    public static final Map<String, String> tertiaryKeyMap;
    public static final Map<String, String> loginParamMap;
    public static final Map<String, String> headerParams;
    public static final Map<String, String> cardOrderParamMap;
    public static final Map<String, String> paymentCardParamMap;
    public static final Map<String, String> SECURITY_CODE_FIELDS;
    public static final Map<String, String> MEMBER_FIELDS;
    public static final Map<String, String> PROFILE_FIELDS;
    public static final Map<String, String> SIGNUP_FIELDS;
    public static final Map<String, String> CARD_FIELDS;
    public static final Map<String, String> PASSWORD_CHANGE_FIELDS;
    public static final Map<String, String> OPTION_FIELDS;
    static {
        accountFieldNames = new HashMap<>();
        cacheMap = new HashMap<>();
        fieldMap = new HashMap<>();
        paramMap = new HashMap<>();
        headerMap = new HashMap<>();
        keyMap = new HashMap<>();
        valueMap = new HashMap<>();
        aliasMap = new HashMap<>();
        logTag = MemberRequests.class.getSimpleName();
        addressFieldNames = new HashMap<>();
        // loginParamMap, cardOrderParamMap, paymentCardParamMap, SECURITY_CODE_FIELDS,
        // SIGNUP_FIELDS and PASSWORD_CHANGE_FIELDS are the same map objects as userNamePassD,
        // addressFieldNames2, cardAndBillingFieldNames, userIdFieldNames, bodyTemplates and
        // defaultParams. They are not copies, so pairs put by populateFieldMaps are visible under
        // both names.
        loginParamMap = userNamePassD;
        headerParams = new HashMap<>();
        cardOrderParamMap = addressFieldNames2;
        paymentCardParamMap = cardAndBillingFieldNames;
        primaryKeyMap = new HashMap<>();
        secondaryKeyMap = new HashMap<>();
        tertiaryKeyMap = new HashMap<>();
        SECURITY_CODE_FIELDS = userIdFieldNames;
        MEMBER_FIELDS = new HashMap<>();
        PROFILE_FIELDS = new HashMap<>();
        SIGNUP_FIELDS = bodyTemplates;
        CARD_FIELDS = new HashMap<>();
        PASSWORD_CHANGE_FIELDS = defaultParams;
        OPTION_FIELDS = new HashMap<>();
    }
    /**
     * Holds the application context set by init. getSettings and updateProjectData read it, so it
     * stays null until init has run.
     */
    private Context context;
    private boolean initialized = false;
    private boolean timerOn = false;
    private boolean isInitDone = false;

    /**
     * The JVM initializes this nested class only on the first getInstance call, and runs its
     * static block once under class-initialization locking, so the instance is created lazily and
     * exactly once.
     */
    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;
        static {
            // If the constructor throws ApiException, INSTANCE keeps null, and getInstance returns
            // null for as long as the class stays loaded.
            MemberRequests instance = null;
            try {
                instance = new MemberRequests();
            } catch (ApiException ignored) {
            }
            INSTANCE = instance;
        }
    }

    /**
     * Returns the holder's single instance. Callers still need init on it before relying on the
     * context or the field maps.
     */
    public static MemberRequests getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Does no setup; context and field maps are filled by init, not here.
     */
    private MemberRequests()
      throws ApiException
    {
    }

    /**
     * Backs GETEARNEDREWARDS. It sends a GET for rewards in progress with earnFlag Y, narrowed to
     * a box around the stored current location when CurrentLocation exists. It returns null
     * without a request when UserData is missing or empty.
     */
    private ApiResponse getNearbyRewards(JsonData dataIn) {
        String response = null;
        ApiResponse apiResponse = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request;
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.GET);
            }
            if (0 == 0) {
                // The account number comes from resolving the UserData.accountNumber expression,
                // with dataIn as the local scope. An account number of 123 gives
                // members/123/rewardsInProgress before buildUri adds the base.
                request.setUrl(HttpRequest.buildUri(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/rewardsInProgress", dataIn)).toString());
            }
            Location location;
            if (0 == 0) {
                location = new Location("ccmdCustom");
            }
            GeoBounds bounds;
            // Without CurrentLocation the request goes out with no location parameters at all, not
            // with default coordinates.
            JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
            if (currentLocation != null) {
                if (0 == 0) {
                    // Latitude and longitude are stored as strings, so each must parse as a double
                    // here or Double.parseDouble throws NumberFormatException.
                    location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
                }
                if (0 == 0) {
                    location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
                }
                if (0 == 0) {
                    // The box spans the mapRadius config value in kilometres around the point.
                    // mapRadius is read as text and must also parse as a double.
                    bounds = GeoBounds.fromLocationAndRadius(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigRegistry.getConfigValue("mapRadius"))));
                }
                if (0 == 0) {
                    request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
                }
                if (0 == 0) {
                    request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
                }
                if (0 == 0) {
                    request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
                }
                if (0 == 0) {
                    request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
                }
                // The centre point is sent as the stored strings, not as the parsed doubles, so
                // its text matches what was saved in CurrentLocation.
                request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
                request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
            }
            if (0 == 0) {
                // These two flags plus the location box set this request apart from
                // fetchRewardsWithoutEarn, which sends earnFlag N and no location.
                request.addParam("rewardsInProgress", "Y");
            }
            if (0 == 0) {
                request.addParam("earnFlag", "Y");
            }
            if (0 == 0) {
                request.setAuthType("combinedAuthType");
            }
            if (0 == 0) {
                // The action's queryParams and postParams are merged last, so they are added after
                // the fixed parameters above.
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            apiResponse = new ApiResponse(response);
        }
        return apiResponse;
    }

    /**
     * Backs UNLINKRETAILERCARD. It POSTs to members/cardunlink with a body that starts as only the
     * member's accountNumber. It returns null without a request when UserData is missing or empty.
     */
    private ApiResponse unlinkCard(JsonData dataIn) {
        String response = null;
        ApiResponse apiResponse = null;
        JsonData dataOut = null;
        if (0 == 0) {
            dataOut = new JsonData();
        }
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            if (0 == 0) {
                dataOut.putString("accountNumber", userData.getStringOrEmpty("accountNumber"));
            }
            HttpRequest request;
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.POST);
            }
            if (0 == 0) {
                request.setUrl(HttpRequest.buildUri("members/cardunlink").toString());
            }
            if (0 == 0) {
                request.setAuthType("apiAuthType");
            }
            if (0 == 0) {
                // The body is set before addQueryAndPostParams, which extends an existing body
                // with postParams and creates a new one only when none is set.
                request.setBody(dataOut);
            }
            if (0 == 0) {
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            apiResponse = new ApiResponse(response);
        }
        return apiResponse;
    }

    /**
     * Backs REPORTPERMISSIONS. It POSTs to whatever path the action's url field holds, with member
     * auth, and it does not check UserData first.
     */
    private ApiResponse sendMemberUrl(JsonData dataIn) {
        HttpRequest request;
        String uri;
        String response = null;
        if (0 == 0) {
            request = new HttpRequest(HttpRequest.RequestType.POST);
        }
        if (0 == 0) {
            uri = dataIn.getStringOrEmpty("url");
        }
        if (0 == 0) {
            // The url is resolved with no local scope here, unlike the templates elsewhere in this
            // class that get dataIn or params.
            uri = ExpressionUtils.resolveTemplate(uri, null);
        }
        if (0 == 0) {
            request.setUrl(HttpRequest.buildUri(uri).toString());
        }
        if (0 == 0) {
            request.setAuthType("memberAuthType");
        }
        if (0 == 0) {
            addQueryAndPostParams(request, dataIn);
        }
        if (0 == 0) {
            response = ConfigFetcher.getInstance().loadConfig(request);
        }
        return new ApiResponse(response);
    }

    /**
     * Backs GETLOCATIONSFOREARNEDOFFER. The url argument is passed to searchLocations as its offer
     * id filter, and an ApiException from that call becomes a null result.
     */
    private ApiResponse tryRequest(String url, JsonData queryParams) {
        try {
            return searchLocations(url, queryParams);
        } catch (ApiException e) {
            return null;
        }
    }

    /**
     * Backs GETRETAILERCARDS. It POSTs to the member's card list for the configured participant
     * retailer, and on success copies the first card's number into the stored UserData. It returns
     * null without UserData.
     */
    private ApiResponse fetchRetailerCards(JsonData dataIn) {
        ApiResponse apiResponse = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String participantUdk;
            HttpRequest request;
            String accountNumber = userData.getStringOrEmpty("accountNumber");
            String response = null;
            if (0 == 0) {
                participantUdk = ConfigRegistry.getConfigValue("participantUDK");
            }
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.POST);
            }
            if (0 == 0) {
                // The path joins the account number and the participantUDK config value. For
                // example, account 123 and participant P1 give members/123/retailers/P1/cards.
                request.setUrl(HttpRequest.buildUri("members/" + accountNumber + "/retailers/" + participantUdk + "/cards").toString());
            }
            if (0 == 0) {
                request.setAuthType("memberAuthType");
            }
            if (0 == 0) {
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            if (0 == 0) {
                apiResponse = new ApiResponse(response);
            }
            // Only the first entry of retailerCards is used. An empty list leaves UserData as it
            // was, and a failed reply changes nothing.
            if (apiResponse.isSuccess()) {
                List<JsonData> cards = apiResponse.getDataList("retailerCards");
                if (cards.size() > 0) {
                    JsonData card = cards.get(0);
                    if (0 == 0) {
                        userData.putString("cardNumber", card.getStringOrEmpty("cardNumber"));
                    }
                    // The UserData object read at the start is written back under the secure cache
                    // type, now with cardNumber added, so later reads of UserData include it.
                    DataStore.getInstance().store("UserData", userData, "secure");
                }
            }
        }
        return apiResponse;
    }

    /**
     * Backs GETUSERPREFERENCES with a GET of members/{accountNumber}/preferences and member auth.
     * It returns null when UserData is missing or empty.
     */
    private ApiResponse fetchPreferences(JsonData dataIn) {
        String response = null;
        ApiResponse apiResponse = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountNumber;
            HttpRequest request;
            if (0 == 0) {
                accountNumber = userData.getStringOrEmpty("accountNumber");
            }
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.GET);
            }
            if (0 == 0) {
                request.setUrl(HttpRequest.buildUri("members/" + accountNumber + "/preferences").toString());
            }
            if (0 == 0) {
                request.setAuthType("memberAuthType");
            }
            if (0 == 0) {
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            apiResponse = new ApiResponse(response);
        }
        return apiResponse;
    }

    /**
     * Backs GETLOYALTYCARDS. It fetches the member's cards and, on success, replaces the flat
     * retailerCards list with four lists grouped by card type and retailer. It returns null
     * without UserData.
     */
    private ApiResponse fetchCategorizedCards(JsonData dataIn) {
        ApiResponse dataOut = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request;
            String response = null;
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.GET);
            }
            if (0 == 0) {
                request.setUrl(HttpRequest.buildUri(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/cards", dataIn)).toString());
            }
            if (0 == 0) {
                request.setAuthType("memberAuthType");
            }
            if (0 == 0) {
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            if (0 == 0) {
                dataOut = new ApiResponse(response);
            }
            if (0 == 0 && dataOut.isSuccess()) {
                List<JsonData> cards = dataOut.getDataList("retailerCards");
                List<JsonData> payCards = new ArrayList<>();
                List<JsonData> fuelCards = new ArrayList<>();
                List<JsonData> loyaltyCards = new ArrayList<>();
                List<JsonData> achCards = new ArrayList<>();
                // Sort cards into payment, ACH, retailer 10001 and loyalty groups
                for (JsonData card : cards) {
                    String type = card.getStringOrEmpty("cardType");
                    String retailerId = card.getStringOrEmpty("retailerId");
                    // The checks run in order: cardType payment, then cardType ACH, both ignoring
                    // case, then retailerId 10001. Anything else is a loyalty card. A card with
                    // cardType PAYMENT and retailerId 10001 therefore lands in paymentCards, not
                    // in frCards.
                    if (TextUtils.isEmpty(type) || !"payment".equalsIgnoreCase(type)) {
                        if (TextUtils.isEmpty(type) || !"ACH".equalsIgnoreCase(type)) {
                            if (TextUtils.isEmpty(retailerId) || !"10001".equalsIgnoreCase(retailerId)) {
                                loyaltyCards.add(card);
                            } else {
                                fuelCards.add(card);
                            }
                        } else {
                            achCards.add(card);
                        }
                    } else {
                        payCards.add(card);
                    }
                }
                // From here on the reply carries loyaltyCards, paymentCards, frCards and achCards
                // instead of retailerCards. Groups with no cards are still put as empty lists.
                dataOut.remove("retailerCards");
                dataOut.putList("loyaltyCards", loyaltyCards);
                dataOut.putList("paymentCards", payCards);
                dataOut.putList("frCards", fuelCards);
                dataOut.putList("achCards", achCards);
                if (0 == 0) {
                    // A new object replaces dataIn at this point, so logging does not alter the
                    // caller's parameters. Only the unsplit card list is logged, under cards.
                    dataIn = new JsonData();
                }
                dataIn.putList("cards", cards);
                EventLogger.log(dataIn);
            }
        }
        return dataOut;
    }

    /**
     * GET counterpart of sendMemberUrl. It uses the same url resolution with no local scope,
     * member auth and parameter merge, and it makes no UserData check.
     */
    private ApiResponse sendUrl(JsonData dataIn) {
        HttpRequest request;
        String uri;
        String response = null;
        if (0 == 0) {
            request = new HttpRequest(HttpRequest.RequestType.GET);
        }
        if (0 == 0) {
            uri = dataIn.getStringOrEmpty("url");
        }
        if (0 == 0) {
            uri = ExpressionUtils.resolveTemplate(uri, null);
        }
        if (0 == 0) {
            request.setUrl(HttpRequest.buildUri(uri).toString());
        }
        if (0 == 0) {
            request.setAuthType("memberAuthType");
        }
        if (0 == 0) {
            addQueryAndPostParams(request, dataIn);
        }
        if (0 == 0) {
            response = ConfigFetcher.getInstance().loadConfig(request);
        }
        return new ApiResponse(response);
    }

    /**
     * Backs GETREWARDSINPROGRESS. It sends the same rewardsInProgress request as getNearbyRewards,
     * but with earnFlag N and no location box. It returns null without UserData.
     */
    private ApiResponse fetchRewardsWithoutEarn(JsonData dataIn) {
        ApiResponse dataOut = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request;
            if (0 == 0) {
                request = new HttpRequest(HttpRequest.RequestType.GET);
            }
            String response = null;
            if (0 == 0) {
                request.setUrl(HttpRequest.buildUri(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/rewardsInProgress", dataIn)).toString());
            }
            if (0 == 0) {
                request.addParam("rewardsInProgress", "Y");
            }
            if (0 == 0) {
                request.addParam("earnFlag", "N");
            }
            if (0 == 0) {
                request.setAuthType("combinedAuthType");
            }
            if (0 == 0) {
                addQueryAndPostParams(request, dataIn);
            }
            if (0 == 0) {
                response = ConfigFetcher.getInstance().loadConfig(request);
            }
            if (0 == 0) {
                dataOut = new ApiResponse(response);
            }
        }
        return dataOut;
    }

    /**
     * Backs GETTRANSACTIONSHISTORY with a GET of the member's transaction history and optional
     * paging. dispatch supplies pageNumber and pageSize from the top-level PageNumber and PageSize
     * attributes. An ApiException leaves the result null, the same as missing UserData.
     */
    private ApiResponse loadTransactionHistory(JsonData dataStoreData, String pageNumber, String pageSize) {
        ApiResponse response = null;
        try {
            JsonData userData = DataStore.getInstance().getData("UserData");
            if (userData != null && !userData.isEmpty()) {
                HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
                request.setUrl(HttpRequest.buildUrl(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/txnhistory", dataStoreData)).toString());
                // Paging is added before the action's queryParams, so values from queryParams are
                // added after it.
                addPagingParams(pageNumber, pageSize, request);
                request.setAuthType("combinedAuthType");
                addQueryAndPostParams(request, dataStoreData);
                String accountJson = ConfigFetcher.getInstance().loadConfig(request);
                response = new ApiResponse(accountJson);
            }
        }
        catch (ApiException e) {
        }
        return response;
    }


    /**
     * Each value is added only when it is non-empty, and the two are checked separately. ("3", "")
     * adds pageNumber=3 only, and (null, null) adds nothing. The third argument is the request
     * being built, whatever its name.
     */
    private void addPagingParams(String pageNumber, String pageSize, HttpRequest response) {
        if (!TextUtils.isEmpty(pageNumber)) {
            response.addQueryParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            response.addQueryParam("pageSize", pageSize);
        }
    }

    /**
     * Backs LINKRETAILERCARDFORFR. It PUTs to the cardlink service with the form renamed through
     * accountFieldNames2 plus the member's account number, then turns the reply's linkResult into
     * the responseCode or error fields. It returns null without UserData.
     */
    private ApiResponse linkLoyaltyCard(JsonData formData, JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            request.setUrl(HttpRequest.buildServiceUrl("cardlink").toString());
            request.setAuthType("apiAuthType");
            // With a null formData no form body is set here, and any body then comes only from
            // postParams in params.
            if(formData != null) {
                JsonData requestData = formData.renameKeys(accountFieldNames2);
                requestData.putString("accountNumber", userData.getStringOrEmpty("accountNumber"));
                request.setBody(requestData);
            }
            addQueryAndPostParams(request, params);
            String content = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(content);

            // Only replies that carry linkResult are rewritten. linked, in any case, gets
            // responseCode SUCCESS, and any other value gets error ERROR. A reply without the key
            // keeps what the server sent.
            if (response.hasKey("linkResult")) {
                //set success flag for further processing
                if ("linked".equalsIgnoreCase(response.getStringOrEmpty("linkResult"))) {
                    response.putString("responseCode", "SUCCESS");
                } else {
                    response.putString("error", "ERROR");
                }
            }

            // Clears both the stored range data and the tracker entry for its selected retailer,
            // so neither still points at the range used for this link.
            if (response.isSuccess()) {
                //Success, remove the previously selected card range
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance()
                        .removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }
        }
        return response;
    }


    /**
     * Copies stored referral data into the request body. Keys that start with $exc_ go in with the
     * prefix removed, and the partner links returned by splitPartnerData go in as a list under the
     * key passed as memberNumber (partnerAttributes or memberAttributes in the calls shown).
     * Nothing is added when Internal_BranchReferringParamData is missing or empty.
     */
    private void addReferringParams(HttpRequest request, String memberNumber) {
        // The caller must have set a body before this call. submitSignup and orderCard set one
        // explicitly, and sendMemberAttributes gets one from addQueryAndPostParams because
        // dispatch always supplies a postParams child.
        try {
            DataStore dataStore = DataStore.getInstance();
            JsonData saveData = dataStore.getData("Internal_BranchReferringParamData");
            // Values are written into the request body. An ApiException partway
            // through leaves the keys already written in place.
            JsonData jsonData = request.getBody();

            if (saveData != null && !saveData.isEmpty()) {
                String prefix = "$exc_";
                Iterator<String> iterator = saveData.getKeys();
                String compare;
                String value;
                while (iterator.hasNext()) {
                    compare = iterator.next();
                    if (compare.startsWith(prefix)) {
                        value = saveData.getStringOrEmpty(compare);
                        // replace removes every occurrence of the prefix, not only the leading
                        // one. $exc_campaign becomes campaign, and $exc_a$exc_b becomes ab.
                        jsonData.putString(compare.replace(prefix, ""), value);
                    }
                }

                // Add referring members as query parameters
                ArrayList<JsonData> referringMemberLinks = DataUtilKotlin.Companion.splitPartnerData(saveData);
                // An empty split result adds no key, so this method does not write an empty
                // partner list.
                if(referringMemberLinks.size() > 0) {
                    jsonData.putList(memberNumber, referringMemberLinks);
                }
            }
        } catch (ApiException ignored) {
        }
    }

    /**
     * Backs LINKRETAILERCARD. It POSTs to members/cardlink with the form renamed through
     * accountFieldNames2 and the member's account number added. Unlike linkLoyaltyCard, it does
     * not map linkResult and uses the reply as sent. It returns null without UserData.
     */
    private ApiResponse buildCardLinkRequest(JsonData cardDetails, JsonData queryParams) {
        ApiResponse response = null;
        JsonData requestData = cardDetails.renameKeys(accountFieldNames2);
        DataStore dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            requestData.putString("accountNumber", userData.getStringOrEmpty("accountNumber"));
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.buildUrl("members/cardlink").toString());
            request.setAuthType("apiAuthType");
            request.setBody(requestData);
            addQueryAndPostParams(request, queryParams);
            String accountJson = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(accountJson);
            // Clears the stored range and its selected-retailer path on success, the same as
            // linkLoyaltyCard does.
            if (response.isSuccess()) {
                //Success, remove the previously selected card range
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance()
                        .removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }
        }
        return response;
    }

    /**
     * Maps verification form inputs onto requestData, creating requestData when it is null, and
     * returns it. It returns requestData untouched for a null form, and null when an ApiException
     * occurs. verifyMember ignores the return value, so the fields reach its request only through
     * the postParams object it passes in.
     */
    private JsonData addPersonalDetails(JsonData formData, JsonData requestData) {
        if(formData != null) {
            try {
                requestData = requestData == null ? new JsonData() : requestData;
                if (formData.hasKey("FirstNameInput")) {
                    requestData.putString("firstName", formData.getStringOrEmpty("FirstNameInput"));
                }
                if (formData.hasKey("LastNameInput")) {
                    requestData.putString("lastName", formData.getStringOrEmpty("LastNameInput"));
                }
                if (formData.hasKey("MiddleNameInput")) {
                    requestData.putString("middleName", formData.getStringOrEmpty("MiddleNameInput"));
                }
                if (formData.hasKey("GenderInput")) {
                    requestData.putString("gender", formData.getStringOrEmpty("GenderInput"));
                }
                if (formData.hasKey("DateOfBirthInput")) {
                    requestData.putString("dateOfBirth", formData.getStringOrEmpty("DateOfBirthInput"));
                }
                if (formData.hasKey("EmailAddressInput")) {
                    requestData.putString("emailAddress", formData.getStringOrEmpty("EmailAddressInput"));
                }
                // PhoneInput gives a single phoneNumber object with type M. Both inputs use the
                // key phoneNumber, so when PrimaryPhoneInput is also present, its one-element list
                // below replaces that object.
                if (formData.hasKey("PhoneInput")) {
                    JsonData phoneNumber = new JsonData();
                    phoneNumber.putString("number", formData.getStringOrEmpty("PhoneInput"));
                    phoneNumber.putString("type", "M");
                    phoneNumber.putString("category", "P");
                    requestData.putChild("phoneNumber", phoneNumber);
                }
                if (formData.hasKey("PrimaryPhoneInput")) {
                    JsonData phoneNumber = new JsonData();
                    phoneNumber.putString("number", formData.getStringOrEmpty("PrimaryPhoneInput"));
                    phoneNumber.putString("category", "P");
                    phoneNumber.putString("type", "M");
                        // The type stays M unless the mobile-type flag is present and false, in
                        // which case it becomes O. A missing flag keeps M.
                        if (formData.hasKey("PrimaryPhoneMobileTypeImage")) {
                            if (!formData.getBoolean("PrimaryPhoneMobileTypeImage")) {
                                phoneNumber.putString("type", "O");
                            }
                        }
                    List<JsonData> jsonArray = new ArrayList<>();
                    jsonArray.add(phoneNumber);
                    requestData.putList("phoneNumber", jsonArray);
                }
                //Address, only when all required fields are present
                if (formData.hasKey("ZipInput") && formData.hasKey("StateInput")
                        && formData.hasKey("Street1Input") && formData.hasKey("CityInput")) {
                    JsonData address = new JsonData();
                    address.putString("street1", formData.getStringOrEmpty("Street1Input"));
                    // street2 is the only address field allowed to be absent; the other four are
                    // required by the check above.
                    if (formData.hasKey("Street2Input")) {
                        address.putString("street2", formData.getStringOrEmpty("Street2Input"));
                    }
                    address.putString("city", formData.getStringOrEmpty("CityInput"));
                    address.putString("stateCode", formData.getStringOrEmpty("StateInput"));
                    address.putString("zipCode", formData.getStringOrEmpty("ZipInput"));
                    requestData.putChild("address", address);
                }
            } catch (ApiException e) {
                return null;
            }
        }

        return requestData;
    }

    /**
     * Backs LOCATIONCLICK. It POSTs to the url in params with api auth, request defaults applied,
     * headers from params and the action's parameters merged. It makes no UserData check.
     */
    private ApiResponse requestFromUrl(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        String url = params.getStringOrEmpty("url");
        url = ExpressionUtils.resolveTemplate(url, null);
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("apiAuthType");
        // applyDefaults runs before headers and parameters are added, so the values from params
        // are added after whatever it sets.
        request.applyDefaults();
        addHeaders(request, params);
        addQueryAndPostParams(request, params);
        String content = ConfigFetcher.getInstance().loadConfig(request);
        return new ApiResponse(content);
    }

    // Maps the profile and account form inputs to member request fields
    private JsonData addProfileFields(JsonData formData, JsonData requestData) {
        // A null form returns requestData as given, which may itself be null; otherwise a non-null
        // object is returned. Where two inputs feed one field, the later check wins, so the plain
        // input overrides its Profile variant. For example, ZipcodeInputProfile 111 and
        // ZipcodeInput 222 send zipCode 222.
        if (formData == null) {
            return requestData;
        }
        if (requestData == null) {
            requestData = new JsonData();
        }
        // UserIdInput is checked second, so it wins over EmailAddressTextInput for userId when
        // both are present.
        if (formData.hasKey("EmailAddressTextInput")) {
            requestData.putString("userId", formData.getStringOrEmpty("EmailAddressTextInput"));
        }
        if (formData.hasKey("UserIdInput")) {
            requestData.putString("userId", formData.getStringOrEmpty("UserIdInput"));
        }
        // PinInput takes priority here through else-if, which is the opposite of the later-wins
        // order used for the other fields in this method.
        if (formData.hasKey("PinInput")) {
            requestData.putString("memberPin", formData.getStringOrEmpty("PinInput"));
        } else if (formData.hasKey("memberPinInputProfile")) {
            requestData.putString("memberPin", formData.getStringOrEmpty("memberPinInputProfile"));
        }
        // The toggle is rewritten inside formData before it is copied, so after this call the
        // caller's form holds INACT or ACT instead of true or false. Any other value is sent as it
        // is.
        if (formData.hasKey("MemberIdStatusToggle")) {
            //Toggle on means the member id is inactive
            if (formData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                formData.putString("MemberIdStatusToggle", "INACT");
            } else if (formData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                formData.putString("MemberIdStatusToggle", "ACT");
            }
            requestData.putString("memberIdStatus", formData.getStringOrEmpty("MemberIdStatusToggle"));
        }
        if (formData.hasKey("ProfileFnameTextInput")) {
            requestData.putString("firstName", formData.getStringOrEmpty("ProfileFnameTextInput"));
        }
        if (formData.hasKey("FirstNameInput")) {
            requestData.putString("firstName", formData.getStringOrEmpty("FirstNameInput"));
        }
        // Three inputs share the phoneNumber key. MobileNumberInput and PrimaryPhoneInput each put
        // a one-element list, and PhoneInput, checked last, replaces either one with a single
        // object.
        if (formData.hasKey("MobileNumberInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getStringOrEmpty("MobileNumberInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(phoneNumber);
            requestData.putList("phoneNumber", jsonArray);
        }
        if (formData.hasKey("PrimaryPhoneInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getStringOrEmpty("PrimaryPhoneInput"));
            phoneNumber.putString("category", "P");
            phoneNumber.putString("type", "M");
            if (formData.hasKey("PrimaryPhoneMobileTypeImage") && !formData.getBoolean("PrimaryPhoneMobileTypeImage")) {
                phoneNumber.putString("type", "O");
            }
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(phoneNumber);
            requestData.putList("phoneNumber", jsonArray);
        }
        if (formData.hasKey("PhoneInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getStringOrEmpty("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            requestData.putChild("phoneNumber", phoneNumber);
        }
        //Primary address
        if (formData.hasKey("ZipcodeInputProfile") || formData.hasKey("ZipcodeInput")) {
            // The primary block runs only when a zip input is present, so state, city and streets
            // without a zip are not sent. The address goes out as a one-element list with type P.
            JsonData address = new JsonData();
            if (formData.hasKey("ZipcodeInputProfile")) {
                address.putString("zipCode", formData.getStringOrEmpty("ZipcodeInputProfile"));
            }
            if (formData.hasKey("ZipcodeInput")) {
                address.putString("zipCode", formData.getStringOrEmpty("ZipcodeInput"));
            }
            address.putString("type", "P");
            if (formData.hasKey("StateInputProfile")) {
                address.putString("stateCode", formData.getStringOrEmpty("StateInputProfile"));
            }
            if (formData.hasKey("StateInput")) {
                address.putString("stateCode", formData.getStringOrEmpty("StateInput"));
            }
            if (formData.hasKey("CityInputProfile")) {
                address.putString("city", formData.getStringOrEmpty("CityInputProfile"));
            }
            if (formData.hasKey("CityInput")) {
                address.putString("city", formData.getStringOrEmpty("CityInput"));
            }
            if (formData.hasKey("Street1InputProfile")) {
                address.putString("street1", formData.getStringOrEmpty("Street1InputProfile"));
            }
            if (formData.hasKey("Street1Input")) {
                address.putString("street1", formData.getStringOrEmpty("Street1Input"));
            }
            if (formData.hasKey("Street2InputProfile")) {
                address.putString("street2", formData.getStringOrEmpty("Street2InputProfile"));
            }
            if (formData.hasKey("Street2Input")) {
                address.putString("street2", formData.getStringOrEmpty("Street2Input"));
            }
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(address);
            requestData.putList("address", jsonArray);
        }
        //Shipping address
        if (formData.hasKey("ShippingZipcodeInput")) {
            JsonData address = new JsonData();
            if (formData.hasKey("ShippingZipcodeInput")) {
                address.putString("zipCode", formData.getStringOrEmpty("ShippingZipcodeInput"));
            }
            address.putString("type", "S");
            if (formData.hasKey("ShippingStateInput")) {
                address.putString("stateCode", formData.getStringOrEmpty("ShippingStateInput"));
            }
            if (formData.hasKey("ShippingCityInput")) {
                address.putString("city", formData.getStringOrEmpty("ShippingCityInput"));
            }
            if (formData.hasKey("ShippingStreet1Input")) {
                address.putString("street1", formData.getStringOrEmpty("ShippingStreet1Input"));
            }
            if (formData.hasKey("ShippingStreet2Input")) {
                address.putString("street2", formData.getStringOrEmpty("ShippingStreet2Input"));
            }
            // Putting this list under address replaces the primary list, so a form with both
            // primary and shipping zips sends only the shipping address.
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(address);
            requestData.putList("address", jsonArray);
        }
        // The remaining fields follow the same order: when both inputs are present, the one
        // without the Profile suffix wins.
        if (formData.hasKey("DateOfBirthInputProfile")) {
            requestData.putString("dateOfBirth", formData.getStringOrEmpty("DateOfBirthInputProfile"));
        }
        if (formData.hasKey("DateOfBirthInput")) {
            requestData.putString("dateOfBirth", formData.getStringOrEmpty("DateOfBirthInput"));
        }
        if (formData.hasKey("LastNameInput")) {
            requestData.putString("lastName", formData.getStringOrEmpty("LastNameInput"));
        }
        if (formData.hasKey("GenderInputProfile")) {
            requestData.putString("gender", formData.getStringOrEmpty("GenderInputProfile"));
        }
        if (formData.hasKey("GenderInput")) {
            requestData.putString("gender", formData.getStringOrEmpty("GenderInput"));
        }
        if (formData.hasKey("HouseholdSizeInputProfile")) {
            requestData.putString("householdSize", formData.getStringOrEmpty("HouseholdSizeInputProfile"));
        }
        if (formData.hasKey("HouseholdSizeInput")) {
            requestData.putString("householdSize", formData.getStringOrEmpty("HouseholdSizeInput"));
        }
        if (formData.hasKey("HouseholdIncomeInputProfile")) {
            requestData.putString("householdIncome", formData.getStringOrEmpty("HouseholdIncomeInputProfile"));
        }
        if (formData.hasKey("HouseholdIncomeInput")) {
            requestData.putString("householdIncome", formData.getStringOrEmpty("HouseholdIncomeInput"));
        }
        return requestData;
    }

    // Fills the maps: input element name -> request field name.
    private void populateFieldMaps() {
        // Called from init, and until then every map filled here is empty. Because the maps are
        // static, a repeat init puts the same pairs again and leaves them unchanged.
        // userIdFieldNames is read as SECURITY_CODE_FIELDS by generateSecurityCode.
        userIdFieldNames.put("EmailAddressInput", "userId");

        // login renames its form through this map under the name loginParamMap.
        userNamePassD.put("EmailAddressInput", "userId");
        userNamePassD.put("PasswordInput", "password");

        // This is the signup map, read as SIGNUP_FIELDS or bodyTemplates by submitSignup. Several
        // inputs share a target field; for example, EmailAddressInput and UserIdInput both become
        // userId.
        bodyTemplates.put("EmailAddressInput", "userId");
        bodyTemplates.put("UserIdInput", "userId");
        bodyTemplates.put("PasswordInputSignup", "password");
        bodyTemplates.put("PasswordInput", "password");
        bodyTemplates.put("FirstNameInput", "firstName");
        bodyTemplates.put("LastNameInput", "lastName");
        bodyTemplates.put("Street1Input", "street1");
        bodyTemplates.put("Street2Input", "street2");
        bodyTemplates.put("CityInput", "city");
        bodyTemplates.put("StateCodeInput", "stateCode");
        bodyTemplates.put("ZipCodeInput", "zipCode");
        bodyTemplates.put("ZipcodeInputSignup", "zipCode");
        bodyTemplates.put("PrimaryPhoneInput", "primaryPhone");
        bodyTemplates.put("MobileNumberInput", "primaryPhone");
        bodyTemplates.put("PrimaryPhoneTypeInput", "primaryPhoneType");
        bodyTemplates.put("PrimaryPhoneMobileTypeImage", "primaryPhoneType");
        bodyTemplates.put("SecondaryPhoneInput", "secondaryPhone");
        bodyTemplates.put("SecondaryPhoneTypeInput", "secondaryPhoneType");
        bodyTemplates.put("MobilePhoneInput", "mobilePhone");
        bodyTemplates.put("HomePhoneInput", "homePhone");
        bodyTemplates.put("BirthDateInputSignup", "birthDate");
        bodyTemplates.put("BirthDateInput", "birthDate");
        bodyTemplates.put("GenderInput", "gender");
        bodyTemplates.put("EmailOptInImage", "marcomOptIn");
        bodyTemplates.put("MarcomOptInInput", "marcomOptIn");
        bodyTemplates.put("ModeInput", "mode");
        bodyTemplates.put("SmsOptInInput", "smsOptIn");

        // The password change map, read as PASSWORD_CHANGE_FIELDS by submitPasswordChange.
        defaultParams.put("ValidationCodeInput", "securityCode");
        defaultParams.put("NewPasswordInput", "password");

        // The payment card map, read as paymentCardParamMap by submitPaymentCardLink.
        // SingleSwipeToggle becomes singleSwipe, which that method then turns into an
        // enrollmentStatus object.
        cardAndBillingFieldNames.put("CardNumberInput", "cardNumber");
        cardAndBillingFieldNames.put("ExpirationMonthInput", "expirationMonth");
        cardAndBillingFieldNames.put("ExpirationYearInput", "expirationYear");
        cardAndBillingFieldNames.put("BillingZipCodeInput", "billingZipCode");
        cardAndBillingFieldNames.put("TCAcceptedImage", "tcAccepted");
        cardAndBillingFieldNames.put("SingleSwipeToggle", "singleSwipe");

        // The card order address map, read as cardOrderParamMap by orderCard.
        addressFieldNames2.put("Street1Input", "street1");
        addressFieldNames2.put("Street2Input", "street2");
        addressFieldNames2.put("CityInput", "city");
        addressFieldNames2.put("StateCodeInput", "stateCode");
        addressFieldNames2.put("ZipCodeInput", "zipCode");

        // The card link map, read directly by linkLoyaltyCard and buildCardLinkRequest.
        accountFieldNames2.put("CardNumberInput", "cardNumber");
        accountFieldNames2.put("ZipCodeInput", "zipCode");
        accountFieldNames2.put("LastNameInput", "lastName");
        accountFieldNames2.put("PinInput", "pin");
    }

    /**
     * PUTs to the member path with the action's url appended, using member auth. No separator is
     * added between the two, so the url must start with one: account 123 and url /cards give
     * members/123/cards. It returns null without UserData.
     */
    private ApiResponse getMemberAuthType(JsonData params) {
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            String memberPath = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|", params);

            String url = params.getStringOrEmpty("url");
            url = ExpressionUtils.resolveTemplate(url, null);
            request.setUrl(HttpRequest.buildUri(memberPath + url).toString());

            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
        }
        return response;
    }

    /**
     * Backs OFFEROPTIN. It POSTs to the member's offerids path for the offer in
     * Local.pathParams.offerId, with a body built from postParams, where dispatch defaults
     * offerOptStatus to OPTIN. On success the same offer id is passed to
     * OfferResponseManipulator.applyFrictionOptIn.
     */
    private ApiResponse saveMemberOffer(JsonData params) {

        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            // A null params becomes an empty object so template resolution has a scope. dispatch
            // passes its combined parameters, which are not null.
            if (params == null) {
                params = new JsonData();
            }

            String offerId = ExpressionUtils.resolveTemplate("|~ Local.pathParams.offerId ~|", params);
            String url = "members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|";
            url = ExpressionUtils.resolveTemplate(url, params);
            request.setUrl(HttpRequest.buildUri(url).toString());
            request.setAuthType("memberAuthType");
            // The empty body makes sure a JSON object is sent even when postParams has no entries.
            JsonData body = new JsonData();
            request.setBody(body);
            addQueryAndPostParams(request, params);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
            if (response.isSuccess()) {
                OfferResponseManipulator.applyFrictionOptIn(offerId);
            }
        }
        return response;
    }

    /**
     * The fallback for action names that dispatch has no case for: the HTTP method, url, headers,
     * response format and parameters all come from params. requestMethod must be exactly GET,
     * POST, PUT or DELETE, because the switch matches case-sensitively; any other value returns
     * null without a request.
     */
    private ApiResponse executeRequest(JsonData params, DataLoadHelperInterface dlhi) {
        String requestMethod = params.getStringOrEmpty("requestMethod");
        HttpRequest request = null;

        switch (requestMethod) {
            case "GET":
                request = new HttpRequest(HttpRequest.RequestType.GET);
                break;
            case "POST":
                request = new HttpRequest(HttpRequest.RequestType.POST);
                break;
            case "PUT":
                request = new HttpRequest(HttpRequest.RequestType.PUT);
                break;
            case "DELETE":
                request = new HttpRequest(HttpRequest.RequestType.DELETE);
                break;
        }

        if (request == null) {
            return null;
        }

        String url = params.getStringOrEmpty("url");
        url = ExpressionUtils.resolveTemplate(url, null);

        // The url is set here from dlhi.buildUrl. AuthTokenAttacher then adds tokens from params,
        // and HTTP error replies are allowed when dlhi asks for them.
        if (dlhi != null) {
            String dlhiUrl = dlhi.buildUrl(url);
            request.setUrl(dlhiUrl);
            request = (HttpRequest) AuthTokenCache.AuthTokenAttacher.attachAuthTokens(request, params, dlhi);
            if (dlhi.isHTTPErrorNeeded()) {
                request.allowHttpErrors();
            }
        }

        // Headers are added after token attachment, on the request object that attachAuthTokens
        // returned.
        request = addHeaders(request, params);

        if (params.hasKey("responseFormat")) {
            request.setResponseFormat(params.getStringOrEmpty("responseFormat"));
        }
        addQueryAndPostParams(request, params);
        String rawResponse = ConfigFetcher.getInstance().loadConfig(request);

        // A null or empty reply skips standardizing and is wrapped as it is.
        if (rawResponse != null && rawResponse.length() > 0) {
            if (dlhi != null) {
                rawResponse = dlhi.standardizeResponse(JsonMapConverter.toMap(params), rawResponse);
            }

        }
        return new ApiResponse(rawResponse);
    }

    /**
     * Backs DELETEACCOUNT. It sends a DELETE to the action's url with member auth and HTTP errors
     * allowed. Only headers from params are added, not queryParams or postParams. It returns null
     * without UserData.
     */
    private ApiResponse requestWithAuth(JsonData params) {
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.DELETE);

            String url = params.getStringOrEmpty("url");
            url = ExpressionUtils.resolveTemplate(url, null);
            request.setUrl(HttpRequest.buildUri(url).toString());

            request.setAuthType("memberAuthType");

            request.allowHttpErrors();
            addHeaders(request, params);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
        }
        return response;
    }

    /**
     * Backs SUBMITMEMBERIDSTATUS. It PUTs to the member path with a body that holds only
     * memberIdStatus. The toggle maps true to INACT and false to ACT, ignoring case, and writes
     * the result back into params. Other values go out unchanged, and without the toggle the body
     * is an empty object.
     */
    private ApiResponse updateMemberIdStatus(JsonData params, JsonData queryParams) throws JSONException {
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            JSONObject st = new JSONObject();
            if (params.hasKey("MemberIdStatusToggle")) {
                if (params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                    params.putString("MemberIdStatusToggle", "INACT");
                } else if(params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                    params.putString("MemberIdStatusToggle", "ACT");
                }
                st.put("memberIdStatus", params.getStringOrEmpty("MemberIdStatusToggle"));
            }

            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            String url = "members/|~ UserData.accountNumber ~|";
            url = ExpressionUtils.resolveTemplate(url, queryParams);
            request.setUrl(HttpRequest.buildUri(url).toString());

            request.setAuthType("memberAuthType");

            // The body starts from the org.json object, and postParams from queryParams are then
            // merged into it by addQueryAndPostParams.
            JsonData body = new JsonData(st);
            request.setBody(body);

            addQueryAndPostParams(request, queryParams);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
        }
        return response;
    }

    /**
     * Backs OPTPAYMENTCARD. It PUTs to the member's paymentcard/opt path; the path scope and the
     * merged parameters both come from queryParams, which dispatch fills with its combined
     * parameters. It returns null without UserData.
     */
    private ApiResponse getPaymentCardOptions(JsonData params, JsonData queryParams) {
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String url = "members/|~ UserData.accountNumber ~|/paymentcard/opt";
            url = ExpressionUtils.resolveTemplate(url, queryParams);
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            request.setUrl(HttpRequest.buildUriFromPath(url).toString());

            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, queryParams);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
        }
        return response;
    }

    /**
     * Backs GENERATEACHCARD. It POSTs to the member's convert path, which keeps a trailing slash,
     * so account 123 gives members/123/convert/. It returns null without UserData.
     */
    private ApiResponse convertMember(JsonData params) {
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.buildUri("members/" + accountNumber + "/convert/").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            String rawResponse = null;
            rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(rawResponse);
        }
        return response;
    }

    /**
     * Backs SUBMITCHECKIN. It is like requestWithAuth but uses POST and also merges queryParams
     * and postParams, and it makes no UserData check.
     */
    private ApiResponse requestUrlWithAuth(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        String url = params.getStringOrEmpty("url");
        url = ExpressionUtils.resolveTemplate(url, null);
        request.setUrl(HttpRequest.buildUri(url).toString());
        request.setAuthType("memberAuthType");
        request.allowHttpErrors();
        addHeaders(request, params);
        addQueryAndPostParams(request, params);
        String rawResponse = null;
        rawResponse = ConfigFetcher.getInstance().loadConfig(request);
        return new ApiResponse(rawResponse);
    }

    /**
     * Backs GETLOCATIONS and the two location-for-offer actions. It sends a GET of locations
     * inside a box around the member, filtered to one offer when offerId is non-empty. It returns
     * null without UserData or without CurrentLocation.
     */
    private ApiResponse searchLocations(String offerId, JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String pageNumber = null;
        String pageSize = null;
        // Paging is read from the top level of params; every caller shown passes the raw attrs
        // here. PageSize is read only when PageNumber exists.
        if (params.hasKey("PageNumber")) {
            pageNumber = params.getStringOrEmpty("PageNumber");
            pageSize = params.getStringOrEmpty("PageSize");
        }

        LatLngBounds bounds = null;
        // A visible map region given as text replaces the radius box computed below.
        if (params.hasKey("latlongBoundForVisibleRegion")) {
            bounds = DataUtilKotlin.Companion.parseLatLngBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }
        // The stored selected map index is cleared before the CurrentLocation check, so it is
        // cleared even when the method then returns null.
        DataStore.getInstance().store("selectedMapIndex", null, "no");

        String accountNumber = userData.getStringOrEmpty("accountNumber");

        GeoBounds range;
        Location location = new Location("ccmdCustom");

        JsonData currentLocationData = DataStore.getInstance().getData("CurrentLocation");
        if (currentLocationData == null) {
            return null;
        }
        location.setLatitude(Double.parseDouble(currentLocationData.getStringOrEmpty("latitude")));
        location.setLongitude(Double.parseDouble(currentLocationData.getStringOrEmpty("longitude")));

        // Both branches centre on the stored location. fromLocationAndBounds takes the visible
        // region, and the other branch spans mapRadius kilometres from config.
        if (bounds != null) {
            range = GeoBounds.fromLocationAndBounds(location, bounds);
        } else {
            range = GeoBounds.fromLocationAndRadius(location, new Distance(DistanceUnit.KM, Double.parseDouble(ConfigRegistry.getConfigValue("mapRadius"))));
        }

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        addHeaders(request, params);
        request.setUrl(HttpRequest.buildUri("locations").toString());
        request.putParam("accountNumber", accountNumber);
        request.putParam("minLatitude", String.valueOf(range.getMinLatitude()));
        request.putParam("maxLatitude", String.valueOf(range.getMaxLatitude()));
        request.putParam("minLongitude", String.valueOf(range.getMinLongitude()));
        request.putParam("maxLongitude", String.valueOf(range.getMaxLongitude()));
        request.putParam("latitude", currentLocationData.getStringOrEmpty("latitude"));
        request.putParam("longitude", currentLocationData.getStringOrEmpty("longitude"));
        request.putParam("rewardsInProgress", "Y");
        // offerId is sent only when non-empty. GETLOCATIONS passes null, so its request has no
        // offer filter.
        if (!TextUtils.isEmpty(offerId)) {
            request.putParam("offerId", offerId);
        }
        addPagingParams(pageNumber, pageSize, request);
        request.setAuthType("apiAuthType");
        // Only the actionsData child of params is merged; top-level queryParams or postParams in
        // params are not read here.
        addQueryAndPostParams(request, params.getChild("actionsData"));
        String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
        return new ApiResponse(rawResponse);
    }

    /**
     * Backs GETRETAILERRULES. It sends a GET to the action's url with api auth, and an
     * ApiException turns the result into null.
     */
    private ApiResponse requestApi(JsonData params) {
        try {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            String url = params.getStringOrEmpty("url");
            url = ExpressionUtils.resolveTemplate(url, null);
            request.setUrl(HttpRequest.buildUri(url).toString());
            request.setAuthType("apiAuthType");
            addQueryAndPostParams(request, params);
            String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
            return new ApiResponse(rawResponse);
        } catch (ApiException ignored) {
            return null;
        }
    }

    /**
     * Backs SETUSERPREFERENCES from the raw attrs. preferenceId and optInstatus are read from
     * actionsData before the UserData check, and the body is an object with one boolean optin
     * field. Account 123 and preference P give members/123/preferences/P. It returns null without
     * UserData.
     */
    private ApiResponse buildOptInRequest(JsonData postData) {
        ApiResponse theResponse = null;
        JsonData actionsData = postData.getChild("actionsData");

        String prefCode = actionsData.getStringOrEmpty("preferenceId");
        boolean optIn = actionsData.getBoolean("optInstatus");
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountId = userData.getStringOrEmpty("accountNumber");

            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.buildApiUrl("members/" + accountId + "/preferences/" + prefCode).toString());
            JsonData json = new JsonData();
            json.putBoolean("optin", optIn);
            request.setBody(json);
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, postData.getChild("actionsData"));
            String result = ConfigFetcher.getInstance().loadConfig(request);
            theResponse = new ApiResponse(result);
        }
        return theResponse;
    }
    /**
     * Backs SUBMITSIGNUP and makes no UserData check. It renames the form through bodyTemplates,
     * adds tcAction true, and attaches referral data and device tags. On success it either saves
     * the reply for a later step or sets up the signed-in session.
     */
    private ApiResponse submitSignup(JsonData postData, JsonData params){
        JsonData data = postData.renameKeys(bodyTemplates);
        data.putString("tcAction", "true");

        // The phone type is set only when the rename produced primaryPhone: M by default, or O
        // when the mobile-type flag is present and false. This replaces any primaryPhoneType the
        // rename made from PrimaryPhoneMobileTypeImage.
        if (data.hasKey("primaryPhone")) {
            data.putString("primaryPhoneType", "M");
            if (postData.hasKey("PrimaryPhoneMobileTypeImage") && !postData.getBoolean("PrimaryPhoneMobileTypeImage")) {
                data.putString("primaryPhoneType", "O");
            }
        }

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        request.setUrl(HttpRequest.buildApiUrl("members").toString());
        request.setAuthType("apiAuthType");
        request.setBody(data);
        // Referral data is written into the body just set, before the action's postParams are
        // merged into the same body.
        addReferringParams(request, "partnerAttributes");
        addQueryAndPostParams(request, params);

        request.putHeader("tags", DataUtilKotlin.Companion.getDeviceTagJson());

        String result = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse theResponse = new ApiResponse(result);
        if(theResponse.isSuccess()) {
            // With nextStep login, the reply is saved as SignupVerificationPendingData and no
            // session is set up. Any other nextStep value saves nothing and sets up nothing.
            if (theResponse.hasKey("nextStep")){
                    String nextStep = theResponse.getStringOrEmpty("nextStep");
                    if (nextStep.equalsIgnoreCase("login")) {
                        DataStore.getInstance().saveData("SignupVerificationPendingData", theResponse);
                    }
            }
            else{
                    // Without nextStep, the signup reply is handled like a login: auth data is
                    // stored, the launch is counted, biometric login is switched off, the form's
                    // email becomes lastLoggedInUser, the form is saved, and the session is
                    // refreshed.
                    AuthCache.getInstance().handleSignupResponse(result);
                    DataStore.getInstance().countLoggedInLaunch();
                    String emailAddress = postData.getStringOrEmpty("EmailAddressInput");
                    DataStore.getInstance().putSystemBool("biometricAuthenticationEnabled", false);
                    DataStore.getInstance().putSystemString("lastLoggedInUser", emailAddress);
                    LoginDataHelper.saveLoginForm(postData);
                    refreshSession();
            }
            // The UserSignedUp event is logged for every successful reply, whichever branch ran,
            // with an empty bundle.
            AnalyticsTracker.Companion.getInstance().logEvent("UserSignedUp", new Bundle());
        }
        // Events are cleared whenever isValid holds, independent of isSuccess.
        if(theResponse.isValid()) {
            EventBridge.clearEvents();
        }
        return theResponse;
    }

    /**
     * Backs GETCATALOG. It sends a GET of the member's catalog for the participantUDK retailer,
     * for example members/123/retailers/P1/catalog. Its parameters come from the raw attrs, so
     * only addQueryAndPostParams resolves their templates. It returns null without UserData.
     */
    private ApiResponse buildCatalogRequest(JsonData postData) {
        ApiResponse theResponse = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountId = userData.getStringOrEmpty("accountNumber");
            String participantUDK = ConfigRegistry.getConfigValue("participantUDK");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            request.setUrl(HttpRequest.buildApiUrl("members/" + accountId + "/retailers/" + participantUDK + "/catalog").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, postData);
            String result = ConfigFetcher.getInstance().loadConfig(request);
            theResponse = new ApiResponse(result);
        }
        return theResponse;
    }

    /**
     * Backs GETCATALOGREWARDS. It is the same request as buildCatalogRequest with /rewards
     * appended, and it also uses the raw attrs for its parameters. It returns null without
     * UserData.
     */
    private ApiResponse buildRewardsRequest(JsonData postData) {
        ApiResponse theResponse = null;
        JsonData userAccountJson = DataStore.getInstance().getData("UserData");
        if (userAccountJson != null && !userAccountJson.isEmpty()) {
            String accountNumber = userAccountJson.getStringOrEmpty("accountNumber");
            String participantUDK = ConfigRegistry.getConfigValue("participantUDK");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            request.setUrl(HttpRequest.buildApiUrl("members/" + accountNumber + "/retailers/" + participantUDK + "/catalog/rewards").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, postData);
            String result = ConfigFetcher.getInstance().loadConfig(request);
            theResponse = new ApiResponse(result);
        }
        return theResponse;
    }

    /**
     * Redeems points for the member; the action's postParams form the body. RedeemPointsHandler
     * reads authId from the reply to fetch the transaction detail. Returns null without UserData.
     */
    private ApiResponse redeemPoints(JsonData postData) {
        ApiResponse theResponse = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountId = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.buildApiUrl("members/" + accountId + "/redeem").toString());
            request.setAuthType("memberAuthType");
            // The empty body makes sure a JSON object is sent even when the raw attrs carry no
            // postParams.
            request.setBody(new JsonData());
            addQueryAndPostParams(request, postData);
            String result = ConfigFetcher.getInstance().loadConfig(request);
            theResponse = new ApiResponse(result);
        }
        return theResponse;
    }

    /**
     * Backs SUBMITSWEEPSTAKE; dispatch passes the combined parameters as payload and the form as
     * params. The form fields become a flat body with an optional address child, posted with
     * member auth to the url in payload. A null form sends an empty body.
     */
    private ApiResponse buildRegistrationPayload(JsonData payload, JsonData params){
        JsonData data = new JsonData();
        if(params != null) {
            if (params.hasKey("FirstNameInput")) {
                data.putString("firstName", params.getStringOrEmpty("FirstNameInput"));
            }
            if (params.hasKey("LastNameInput")) {
                data.putString("lastName", params.getStringOrEmpty("LastNameInput"));
            }
            if (params.hasKey("EmailAddressInput")) {
                data.putString("userId", params.getStringOrEmpty("EmailAddressInput"));
            }
            if (params.hasKey("MobileNumberInput")) {
                data.putString("phone", params.getStringOrEmpty("MobileNumberInput"));
            }
            if (params.hasKey("PrimaryPhoneMobileTypeImage")) {
                data.putString("phoneType", params.getStringOrEmpty("PrimaryPhoneMobileTypeImage"));
            }
            if (params.hasKey("CategoryInput")) {
                data.putString("category", params.getStringOrEmpty("CategoryInput"));
            }
            // Whenever a form is given, termsAcceptance is sent as a string. It is true only when
            // TermsOptInImage exists and is true, and false otherwise, including when the flag is
            // missing.
            if (params.hasKey("TermsOptInImage") && params.getBoolean("TermsOptInImage")) {
                data.putString("termsAcceptance", "true");
            } else {
                data.putString("termsAcceptance", "false");
            }

            JsonData address = new JsonData();

            if (params.hasKey("StreetInput")) {
                address.putString("street", params.getStringOrEmpty("StreetInput"));
            }
            if (params.hasKey("CityInput")) {
                address.putString("city", params.getStringOrEmpty("CityInput"));
            }
            if (params.hasKey("StateInput")) {
                address.putString("state", params.getStringOrEmpty("StateInput"));
            }
            if (params.hasKey("ZipcodeInputSignup")) {
                address.putString("zip", params.getStringOrEmpty("ZipcodeInputSignup"));
            }

            // The address child is added only if at least one of its four inputs was present, so
            // no empty address object is sent.
            if (!address.isEmpty()) {
                data.putChild("address", address);
            }

            if (params.hasKey("GenderInput")) {
                data.putString("gender", params.getStringOrEmpty("GenderInput"));
            }
            if (params.hasKey("DateOfBirthInput")) {
                data.putString("dateOfBirth", params.getStringOrEmpty("DateOfBirthInput"));
            }
        }

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        String url = payload.getStringOrEmpty("url");
        url = ExpressionUtils.resolveTemplate(url,null);
        request.setUrl(HttpRequest.buildApiUrl(url).toString());
        request.setBody(data);
        request.setAuthType("memberAuthType");
        // prepare runs after the body is set and before postParams are merged into it.
        request.prepare();
        addQueryAndPostParams(request, payload);
        String result = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse theResponse = new ApiResponse(result);

        return theResponse;
    }

    /**
     * Backs LINKPAYMENTCARD and UNLINKRETAILERCARDFORFR with a DELETE to the cardlink url, api
     * auth and the action's parameters. A linkResult of unlinked, in any case, becomes
     * responseCode SUCCESS, and any other linkResult becomes error ERROR; a reply without
     * linkResult is kept as sent. It returns null without UserData.
     */
    private ApiResponse linkPaymentCard(JsonData postData){
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.DELETE);
            request.setUrl(HttpRequest.buildCardLinkUrl("cardlink").toString());
            request.setAuthType("apiAuthType");
            addQueryAndPostParams(request, postData);
            final String result = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(result);
            if (response.hasKey("linkResult")) {
                if ("unlinked".equalsIgnoreCase(response.getStringOrEmpty("linkResult"))) {
                    response.putString("responseCode", "SUCCESS");
                } else {
                    response.putString("error", "ERROR");

                }
            }
        }
        return response;
    }

    /**
     * Backs UNLINKPAYMENTCARD. It POSTs to the member's paymentcard/unlink path, built by
     * buildPaymentCardUrl, with member auth. It returns null without UserData.
     */
    private ApiResponse unlinkPaymentCard(JsonData postData){
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String url = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
            url = ExpressionUtils.resolveTemplate(url,postData);
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.buildPaymentCardUrl(url).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, postData);
            String result = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(result);
        }
        return response;
    }

    /**
     * Backs GETFROFFERS and any action name that contains it. For the first page it fetches the
     * category list, adds extra categories from content, and attaches each category's offers as
     * OffersData. For later pages it fetches offers for the requested category ids only.
     */
    public ApiResponse getOffers(final JsonData postData) {
        String pageNumber = null;

        pageNumber = postData.hasKey("PageNumber") ? postData.getStringOrEmpty("PageNumber") : "";

        // PageNumber must parse as an int when present. 2 or more takes the single-request path,
        // while missing, empty, 0 or 1 rebuild the whole category list.
        if(!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
            // The category ids come from actionsData.queryParams.categoryIds, so this path returns
            // a plain offers reply, not the categories structure built below.
            return getOffersByCategory(postData.getPathValue("actionsData.queryParams.categoryIds"), postData);
        } else {
            JsonData jData = postData.getChild("actionsData");

            // The category request uses actionsData as its parameters, while the offer requests
            // below get the whole postData.
            ApiResponse response = getCategories(jData);
            List<JsonData> categories = response.getDataList("categories");

            // The content value is read as a JSON array of arrays of name/value objects, and each
            // inner array becomes one flat category. For example,
            // [{"name":"id","value":"7"},{"name":"jsonURL","value":"u"}] becomes
            // {"id":"7","jsonURL":"u"}.
            String additionalCategories = "|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|";
            additionalCategories = ExpressionUtils.resolveTemplateNoParams(additionalCategories);
            if(!TextUtils.isEmpty(additionalCategories)) {
                JsonData additionalCategoriesAray = new JsonData(additionalCategories);
                for(JsonData item : additionalCategoriesAray.getChildren()) {
                    List<JsonData> eachCategory = item.getChildren();
                    JsonData entry = new JsonData();
                    for(JsonData eachEntry : eachCategory) {
                        entry.putString(eachEntry.getStringOrEmpty("name"), eachEntry.getStringOrEmpty("value"));
                    }
                    categories.add(entry);
                }
            }

            for (JsonData category : categories) {
                JsonData result = null;
                String catId = category.getStringOrEmpty("id");
                // A category with jsonURL is loaded from that url directly, with no auth type and
                // no action parameters. Any other category goes through getOffersByCategory with
                // its id.
                if (category.hasKey("jsonURL")) {
                    String url = category.getStringOrEmpty("jsonURL");
                    HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
                    request.setUrl(url);
                    request.putHeader("Content-Type", "application/json");
                    final String responseString = ConfigFetcher.getInstance().loadConfig(request);
                    result = new JsonData(responseString);
                } else {
                    result = getOffersByCategory(catId, postData);
                }
                category.putChild("OffersData", result);
            }

            // The list is removed and put back, so the reply carries the categories together with
            // their new OffersData children and the added content categories.
            response.remove("categories");
            response.putDataList("categories", categories);

            return response;
        }
    }

    /**
     * Backs UPDATEMEMBERATTRIBUTES. It posts fixed attribute fields, any postParams and stored
     * referral data to members/attributes with api auth. It returns null when there is something
     * to send but UserData is missing.
     */
    public ApiResponse sendMemberAttributes(JsonData params) {
        DataStore dataStore = DataStore.getInstance();
        JsonData referringParams = dataStore.getData("Internal_BranchReferringParamData");
        JsonData postData = params.getChild("postParams");
        ApiResponse apiResponse = null;
        // With no stored referral data and no postParams there is nothing to send, so a local
        // SUCCESS reply is returned without a request and without the UserData check.
        if (referringParams == null && (postData == null || postData.isEmpty())) {
            return new ApiResponse("{\"responseCode\":\"SUCCESS\"}");
        }
        dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            String url = "members/attributes";
            url = ExpressionUtils.resolveTemplate(url, params);
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("apiAuthType");
            addQueryAndPostParams(request, params);
            // getBody relies on addQueryAndPostParams having created a body from a postParams
            // child, which dispatch always supplies.
            JsonData memberData = request.getBody();
            String accountKey = "accountNumber";
            dataStore = DataStore.getInstance();
            userData = dataStore.getData("UserData");
            memberData.putString(accountKey, userData.getStringOrEmpty("accountNumber"));
            memberData = request.getBody();
            // attributeId 14, the two empty audit fields and reasonCode Mobile are fixed values
            // sent with every call that reaches this point.
            memberData.putString("attributeId", "14");
            memberData = request.getBody();
            memberData.putString("auditUserId", "");
            memberData = request.getBody();
            memberData.putString("auditUser", "");
            memberData = request.getBody();
            memberData.putString("reasonCode", "Mobile");
            // Referral data is written into the same body after the fixed fields.
            if (referringParams != null) {
                addReferringParams(request, "memberAttributes");
            }
            apiResponse = new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
            // The referring data has been sent, so it no longer needs to be kept
            if (apiResponse.isSuccess() && referringParams != null) {
                dataStore = DataStore.getInstance();
                dataStore.store("Internal_BranchReferringParamData", null, "persist");
            }
        }
        return apiResponse;
    }

    /**
     * Backs GETJSONFROMURL with a plain GET of the full url in target, with JSON content type and
     * no auth type. A non-empty reply is marked SUCCESS, and a null or empty one becomes {} with
     * responseCode ERROR. Without a target key, {} is returned with no request and no
     * responseCode.
     */
    public ApiResponse sendTarget(JsonData params) {

        if (params.hasKey("target")) {
            HttpRequest request;
            String target = params.getStringOrEmpty("target");
            request = new HttpRequest(HttpRequest.RequestType.GET);
            request.putHeader("Content-Type", "application/json");
            request.setAuthType(null);
            request.setUrl(target);
            addQueryAndPostParams(request, params);
            String response;
            response = ConfigFetcher.getInstance().loadConfig(request);
            ApiResponse apiResponse;
            if (response != null && !TextUtils.isEmpty(response)) {
                apiResponse = new ApiResponse(response);
                apiResponse.putString("responseCode", "SUCCESS");
            } else {
                apiResponse = new ApiResponse("{}");
                apiResponse.putString("responseCode", "ERROR");
            }
            return apiResponse;
        }
        return new ApiResponse("{}");
    }

    /**
     * Backs VALIDATESECURITYANSWERS. The postParams child becomes the body and is then merged in
     * again by addQueryAndPostParams; dispatch has already added userId and questionsAndAnswers to
     * it.
     */
    public ApiResponse validateSecurityQuestions(JsonData params) {
        HttpRequest request;
        request = new HttpRequest(HttpRequest.RequestType.POST);
        String url = "members/security/questions/validate";
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("apiAuthType");
        request.setBody(params.getChild("postParams"));
        addQueryAndPostParams(request, params);
        String res;
        res = ConfigFetcher.getInstance().loadConfig(request);
        return new ApiResponse(res);
    }


    /**
     * Backs GETLOCATIONS. It runs searchLocations with no offer filter and returns null on
     * ApiException, or whatever null searchLocations itself returns.
     */
    public ApiResponse sendSafely(JsonData params) {
        ApiResponse response = null;
        try {
            ApiResponse safelyData = searchLocations(null, params);
            return safelyData;
        } catch (ApiException e) {

        }
        return response;

    }

    /**
     * Backs GETMEMBERATTRIBUTES with a GET of the member's attributes and member auth, and logs
     * the raw reply. It returns null without UserData.
     */
    public ApiResponse getMemberAttributes(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        HttpRequest request;
        if (userData != null && !userData.isEmpty()) {
        request = new HttpRequest(HttpRequest.RequestType.GET);
        String url = "members/|~ UserData.accountNumber ~|/attributes";
        url = ExpressionUtils.resolveTemplate(url, params);
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("memberAuthType");
        addQueryAndPostParams(request, params);
        String accountNumber = ConfigFetcher.getInstance().loadConfig(request);
        Logger.e("PageFragment", "MemberAttributes = " + accountNumber);
        apiResponse = new ApiResponse(accountNumber);
    }
        return apiResponse;
}


    /**
     * Backs GETMEMBERBALANCE with a GET of members/{accountNumber}/balances and member auth. It
     * returns null without UserData.
     */
    public ApiResponse getBalances(JsonData params) {
        JsonData CCData;
        HttpRequest request;
        CCData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        if (CCData != null && !CCData.isEmpty()) {
            request = new HttpRequest(HttpRequest.RequestType.GET);
            String str = "members/|~ UserData.accountNumber ~|/balances";
            str = ExpressionUtils.resolveTemplate(str, params);
            request.setUrl(HttpRequest.buildUrl(str).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            String accountNumber = ConfigFetcher.getInstance().loadConfig(request);
            apiResponse = new ApiResponse(accountNumber);
        }
        return apiResponse;
    }


    /**
     * Backs GETMEMBERBALANCEDETAILS with a GET of members/{accountNumber}/balance/details. It
     * returns null without UserData.
     */
    public ApiResponse getBalanceDetails(JsonData params) {
        JsonData userData;
        HttpRequest request;
        userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            request = new HttpRequest(HttpRequest.RequestType.GET);
            String url = "members/|~ UserData.accountNumber ~|/balance/details";
            url = ExpressionUtils.resolveTemplate(url, params);
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            String accountNumber = ConfigFetcher.getInstance().loadConfig(request);
            apiResponse = new ApiResponse(accountNumber);
        }
        return apiResponse;
    }

    /**
     * Backs GETMEMBERPROFILE with a GET of members/{accountNumber}. It returns null without
     * UserData.
     */
    public ApiResponse getMemberInfo(JsonData params) {
        HttpRequest request;
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        String accountNumber;
        if (userData != null && !userData.isEmpty()) {
            accountNumber = userData.getStringOrEmpty("accountNumber");

            request = new HttpRequest(HttpRequest.RequestType.GET);
            String url = "members/" + accountNumber;
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            String response = ConfigFetcher.getInstance().loadConfig(request);
            apiResponse = new ApiResponse(response);
            // A token field in the reply is removed here, so neither the caller nor the response
            // post-processing in dispatch sees it.
            if (apiResponse.hasKey("token")) {
                apiResponse.remove("token");
            }
        }
        return apiResponse;
    }

    /**
     * Backs GETLOCATIONOFFERS with a GET of the offers for one site, where position is sent as
     * siteId. It returns null without a request when CompanyAccNumber is empty.
     */
    public ApiResponse getOffers(String CompanyAccNumber, String position, JsonData params, String pageNumber, String PageSize) {
        HttpRequest request;
        String accountNumber;
        String siteId;
        if (!TextUtils.isEmpty(CompanyAccNumber)){
            accountNumber = CompanyAccNumber;
            siteId = position;
            request = new HttpRequest(HttpRequest.RequestType.GET);
            String url = "offers";
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.addQueryParam("accountNumber", accountNumber);
            request.addQueryParam("siteId", siteId);
            request.addQueryParam("rewardsInProgress", "Y");
            request.setAuthType("apiAuthType");
            addPagingParams(pageNumber, PageSize, request);
            addQueryAndPostParams(request, params);
            String response = ConfigFetcher.getInstance().loadConfig(request);
            return new ApiResponse(response);
        }
        return null;
    }

    /**
     * Sends a GET of offers near the member, filtered by category when categoryIds is non-empty.
     * It returns null without UserData or without CurrentLocation. Paging comes from the top-level
     * PageNumber and PageSize in params, and a visible map region in params replaces the mapRadius
     * box.
     */
    public ApiResponse getOffersByCategory(String categoryIds, JsonData params) {
        HttpRequest request;
        final String CATEGORYIDKEY = "categoryIds";
        String accountNumber;
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        GeoBounds geoBounds;

        if (userData != null && !userData.isEmpty()) {


            String sPageNum = "", sPageSize = "";
            if(params.hasKey("PageNumber")){
                sPageNum = params.getStringOrEmpty("PageNumber");
                sPageSize= params.getStringOrEmpty("PageSize");
            }
            LatLngBounds latlongBoundForVisibleRegion = null;
            if(params.hasKey("latlongBoundForVisibleRegion")){
                latlongBoundForVisibleRegion = DataUtilKotlin.Companion.parseLatLngBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
            }
            accountNumber = userData.getStringOrEmpty("accountNumber");
            Location location = new Location("ccmdCustom");
            JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
            if (currentLocation != null) {
                location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
                location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
                if (latlongBoundForVisibleRegion != null) {
                    geoBounds = GeoBounds.fromLocationAndBounds(location, latlongBoundForVisibleRegion);
                } else {
                    geoBounds = GeoBounds.fromLocationAndRadius(location,
                            new Distance(Distance.DistanceUnit.KM, Double.parseDouble((ConfigRegistry.getConfigValue("mapRadius")))));
                }
                request = new HttpRequest(HttpRequest.RequestType.GET);
                String url = "offers";
                request.setUrl(HttpRequest.buildUrl(url).toString());
                request.addQueryParam("accountNumber", accountNumber);
                addLocationParams(currentLocation, geoBounds, request);
                request.addQueryParam("rewardsInProgress", "Y");
                // A null or empty id sends no categoryIds parameter, so the request has no
                // category filter.
                if (categoryIds != null && !categoryIds.isEmpty()) {
                    request.addQueryParam(CATEGORYIDKEY, categoryIds);
                }
                addPagingParams(sPageNum, sPageSize, request);
                request.setAuthType("apiAuthType");
                addQueryAndPostParams(request, params);
                String response = ConfigFetcher.getInstance().loadConfig(request);
                // The page number and the raw reply are both logged under the pagination tag.
                String debuPage = "paginationDebuging";
                Logger.log(debuPage, " Offers by Cat PageNumbe :" + sPageNum);
                Logger.log(debuPage, " Offers by Cat response :" + response);
                return new ApiResponse(response);

            }
        }
        return apiResponse;
    }

    /**
     * Backs GETOFFERSBYRETAILER. dispatch passes its page number and page size as latitude and
     * longitude, and they are handed to addPagingParams, so they go out as pageNumber and
     * pageSize, each only when non-empty.
     */
    public ApiResponse getRetailerOffers(JsonData queryParams, String latitude, String longitude) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        String path = "retailer/offers";
        request.setUrl(HttpRequest.buildUrl(path).toString());

        String accountNumber = ExpressionUtils.resolveTemplateNoParams("|~ UserData.accountNumber ~|");
        request.addParam("accountNumber", accountNumber);

        addPagingParams(latitude, longitude, request);
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        return new ApiResponse(response);
    }

    /**
     * Used by GETOFFERDETAILS and UPDATEOFFERREQUIREMENTSTATUS. It sends a GET of
     * offers/{offerId}, taking the id from Local.pathParams.offerId. Stored OfferDetailsData is
     * cleared first, so earlier details are gone even if this request fails.
     */
    public ApiResponse getOfferDetails(JsonData queryParams) {
        DataStore.getInstance().store("OfferDetailsData", null, "no");


        String path = "offers/|~ Local.pathParams.offerId ~|";

        path = ExpressionUtils.resolveTemplate(path, queryParams);

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        request.setUrl(HttpRequest.buildUrl(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse apiResponse = new ApiResponse(response);

        Logger.log("frictionDebugging*** ", "offerdetails request " + request.getSummary());
        Logger.log("frictionDebugging*** ", "offerdetails response " + apiResponse.toString());

        return apiResponse;
    }

    /**
     * Backs GETPAYMENTCARDCONFIG with a GET of card/config, JSON content type and no auth type. A
     * null queryParams is replaced by an empty object.
     */
    public ApiResponse getCardConfig(JsonData queryParams) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        request.putHeader("Content-Type", "application/json");
        request.setAuthType(null);

        String path = "card/config";
        request.setUrl(HttpRequest.buildPath(path).toString());

        if(queryParams == null) {
            queryParams = new JsonData();
        }

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        return new ApiResponse(response);
    }

    /**
     * Backs GETPAYMENTTERMS. The reply's terms list is reshaped by mapPaymentRetailerTerms before
     * it is returned.
     */
    public ApiResponse getPaymentCardTerms(JsonData queryParams) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        String path = "paymentcard/terms";
        request.setUrl(HttpRequest.buildPath(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        ApiResponse apiResponse = mapPaymentRetailerTerms(new ApiResponse(response));
        return apiResponse;
    }

    /**
     * Backs GETPERSONALPRICE. It sends a GET of the member's personalprice with a mapRadius box
     * around the stored location. It returns null without UserData or without CurrentLocation, and
     * the action's parameters are merged only inside the location branch.
     */
    public ApiResponse getPersonalPrice(JsonData queryParams) {
        ApiResponse apiResponse = null;

        JsonData userData = DataStore.getInstance().getData("UserData");

        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

            String path = "members/|~ UserData.accountNumber ~|/personalprice";

            path = ExpressionUtils.resolveTemplate(path, queryParams);

            request.setUrl(HttpRequest.buildUrl(path).toString());

            request.setAuthType("memberAuthType");

            Location location = new Location("ccmdCustom");

            JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
            if (currentLocation != null) {

                Double lat = Double.parseDouble(currentLocation.getStringOrEmpty("latitude"));
                location.setLatitude(lat);
                Double longit = Double.parseDouble(currentLocation.getStringOrEmpty("longitude"));
                location.setLongitude(longit);

                GeoBounds bounds = GeoBounds.fromLocationAndRadius(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigRegistry.getConfigValue("mapRadius"))));

                request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
                request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
                request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
                request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));

                request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
                request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));

                addQueryAndPostParams(request, queryParams);

                String response = ConfigFetcher.getInstance().loadConfig(request);

                apiResponse = new ApiResponse(response);
            }
        }
        return apiResponse;
    }

    /**
     * Backs GETRETAILERDETAILS, including each call made by loadRetailerDetails. The retailer id
     * is read from Local.actionsData.pathParams.retailerId, and a reply that contains retailerId
     * is marked SUCCESS.
     */
    public ApiResponse getRetailerProgram(JsonData queryParams) {
        String path = ExpressionUtils.resolveTemplate("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", queryParams);
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        ApiResponse apiResponse = new ApiResponse(response);

        if(apiResponse.hasKey("retailerId")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;
    }

    /**
     * Backs GETRETAILERS. It runs a fixed-radius retailer search at the stored current location,
     * then one detail request per retailer through loadRetailerDetails. It returns null without
     * CurrentLocation.
     */
    public ApiResponse getNearbyRetailers(JsonData queryParams, DataLoadHelperInterface dlhif) throws JSONException {
        String path;
        ApiResponse apiResponse = null;

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        request.setAuthType("apiAuthType");

        JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
        if (currentLocation != null) {
            // Everything except the coordinates is fixed in the path; latitude and longitude are
            // resolved from the CurrentLocation expressions.
            path = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";

            path = ExpressionUtils.resolveTemplate(path, queryParams.getChild("actionsData"));

            request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

            addQueryAndPostParams(request, queryParams.getChild("actionsData"));

            String response = ConfigFetcher.getInstance().loadConfig(request);

            apiResponse = new ApiResponse(response);

            // A reply with a retailers key is treated as success, and the detail fetch then makes
            // one more request per retailer before this call returns.
            if(apiResponse.hasKey("retailers")) {
                apiResponse.putString("responseCode", "SUCCESS");

                loadRetailerDetails(apiResponse.getDataList("retailers"), dlhif);
            }
        }
        return apiResponse;
    }

    /**
     * Backs SUBMITREWARDCODEACTIVATION. dispatch passes the form as queryParams and its combined
     * parameters as formData, so the form ends up under formData inside the combined parameters,
     * where Local.formData.RewardCodeInput reads it. A reply with ValidCode true is marked
     * SUCCESS. It returns null without UserData.
     */
    public ApiResponse activatePromoCode(JsonData queryParams, JsonData formData) {
        ApiResponse apiResponse = null;

        JsonData userData = DataStore.getInstance().getData("UserData");

        if(userData != null && !userData.isEmpty()) {

            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

            String path = "";
            formData.putChild("formData", queryParams);

            path = ExpressionUtils.resolveTemplate("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", formData);

            request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

            request.setAuthType("apiAuthType");

            addQueryAndPostParams(request, formData);

            String response = ConfigFetcher.getInstance().loadConfig(request);

            apiResponse = new ApiResponse(response);

            if(apiResponse.hasKey("ValidCode") && apiResponse.getBoolean("ValidCode")) {
                apiResponse.putString("responseCode", "SUCCESS");
            }
        }
        return apiResponse;
    }

    /**
     * Backs GETSECURITYQUESTIONS with a GET of members/security/questions and api auth. dispatch
     * defaults the userId query parameter to the stored email.
     */
    public ApiResponse getSecurityQuestions(JsonData queryParams) {
        String path = "members/security/questions";
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        request.setUrl(HttpRequest.buildUrl(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        return new ApiResponse(response);
    }

    /**
     * Backs GETTRANSACTIONDETAIL with a GET of one transaction, with referenceId from
     * Local.pathParams.referenceId. It returns null without UserData.
     */
    public ApiResponse getTransactionDetail(JsonData queryParams) {
        ApiResponse apiResponse = null;

        JsonData userData = DataStore.getInstance().getData("UserData");

        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

            String path = "members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|";

            path = ExpressionUtils.resolveTemplate(path, queryParams);

            request.setUrl(HttpRequest.buildUrl(path).toString());

            request.setAuthType("memberAuthType");

            addQueryAndPostParams(request, queryParams);

            String response = ConfigFetcher.getInstance().loadConfig(request);

            apiResponse = new ApiResponse(response);
        }
        return apiResponse;
    }

    /**
     * Adds each entry of the headers child as a header, with its value resolved through templates.
     * Null or empty params, or params without headers, leave the request unchanged. The same
     * request object is returned so callers can reassign it.
     */
    public HttpRequest addHeaders(HttpRequest request, JsonData queryParams) {
        if(queryParams != null && !queryParams.isEmpty() && queryParams.hasKey("headers")) {
            JsonData headerData = queryParams.getChild("headers");
            Iterator<String> keys = headerData.getKeys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = headerData.getStringOrEmpty(key);
                request.putHeader(key, ExpressionUtils.resolveTemplateNoParams(value));
            }
        }

        return request;
    }

    /**
     * Adds the four box edges, then the centre point taken from params, as query parameters;
     * getOffersByCategory passes the stored CurrentLocation as params.
     */
    public void addLocationParams(JsonData params, GeoBounds bounds, HttpRequest request) {
        request.addQueryParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addQueryParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addQueryParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addQueryParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addQueryParam("latitude", params.getStringOrEmpty("latitude"));
        request.addQueryParam("longitude", params.getStringOrEmpty("longitude"));
    }

    /**
     * Sends a GET of the member's txntoken path, built with memberUrl, with member auth. It
     * returns null without UserData.
     */
    public ApiResponse requestTransactionToken(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/txntoken", params);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            response = new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
        }
        return response;
    }

    // Copies the action's query and post parameters into the request, resolving template expressions.
    public void addQueryAndPostParams(HttpRequest request, JsonData params) {
        // Nothing is added when request or params is null. Almost every request method here calls
        // this after setting its fixed parameters, so action values are added after those.
        if (request != null && params != null) {
            if (params.hasKey("queryParams")) {
                JsonData queryParams = params.getChild("queryParams");
                Iterator<String> keys = queryParams.getKeys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each query value is resolved with no local scope before it is added.
                    String value = ExpressionUtils.resolveTemplate(queryParams.getStringOrEmpty(key), null);
                    request.addQueryParam(key, value);
                    // When the configName setting is Generic, three keys get a second, fixed value
                    // added after the resolved one. The config lookup runs once for each query
                    // key.
                    if (ConfigRegistry.getConfigValue("configName").equalsIgnoreCase("Generic")) {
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
                // A missing body is created so post parameters always have a target, and a body
                // set earlier by the caller is extended, not replaced.
                JsonData body = request.getBody();
                if (body == null) {
                    request.setBody(new JsonData());
                    body = request.getBody();
                }
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The type checks decide how each value is copied. Arrays stay lists, and
                    // strings and numbers are copied as they are, without template resolution.
                    // Anything else is read as text, resolved, and parsed as JSON.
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
                    JsonData nested = new JsonData(value);
                    // When parsing gives an empty object, the resolved text is stored as a plain
                    // string; a non-empty result goes in as a child object.
                    if (nested.isEmpty()) {
                        body.putString(key, value);
                        continue;
                    }
                    body.putChild(key, nested);
                }
            }
        }
    }

    /**
     * Backs SUBMITPAYMENTCARD with the secureFormData child, renamed through paymentCardParamMap,
     * and POSTs it to the member's paymentcard/link path. It returns null without UserData, and
     * the reply or null is logged in either case.
     */
    public ApiResponse submitPaymentCardLink(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(paymentCardParamMap);
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response;
        if (userData != null && !userData.isEmpty()) {
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/paymentcard/link", actionParams);
            JsonData enrollmentStatus = new JsonData();
            // The single swipe flag is sent as an enrollment status object instead of a boolean.
            if (body.hasKey("singleSwipe")) {
                // true maps to OptIn and false to OptOut, ignoring case. Any other value leaves
                // enrollmentStatus empty. Whenever the key exists, singleSwipe is removed from the
                // body.
                if (body.getStringOrEmpty("singleSwipe").equalsIgnoreCase("true")) {
                    enrollmentStatus.putString("singleSwipe", "OptIn");
                } else if (body.getStringOrEmpty("singleSwipe").equalsIgnoreCase("false")) {
                    enrollmentStatus.putString("singleSwipe", "OptOut");
                }
                body.remove("singleSwipe");
                body.putChild("enrollmentStatus", enrollmentStatus);
            }
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            request.setBody(body);
            addQueryAndPostParams(request, actionParams);
            response = new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
        } else {
            response = null;
        }
        // String.valueOf prints null when no request was sent.
        Logger.debug("frictionDebugging*** ", "submit payment card response " + String.valueOf(response));
        return response;
    }

    /**
     * Backs GETLOCATIONSFORINPROGRESSOFFER. It runs searchLocations with category as the offer id
     * filter and returns null on ApiException.
     */
    public ApiResponse requestSafely(String category, JsonData params) {
        try {
            return searchLocations( category, params );
        }
        catch( ApiException e ){
            return null;
        }
    }

    /**
     * Backs SUBMITLOGIN and makes no UserData check. It posts the form renamed through
     * loginParamMap, with device tags in a header. On success it stores the login reply and
     * reloads DataStore before updating the stored form and the session.
     */
    public ApiResponse login(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(loginParamMap);
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        request.setUrl(HttpRequest.apiUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(body);
        addQueryAndPostParams(request, actionParams);
        request.putHeader("tags", DataUtilKotlin.Companion.getDeviceTagJson());
        String result = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse response = new ApiResponse(result);
        if (response.isSuccess()) {
            AuthCache.getInstance().saveLoginResponse(result);
            DataStore.getInstance().reload();
            // A fingerprint login skips the stored-form handling. A password login first compares
            // the form's email with the last logged-in user.
            if (!actionParams.getBoolean("isFingerprintLogin")) {
                String email = params.getStringOrEmpty("EmailAddressInput");
                // Stored fingerprint credentials belong to the previous user when another one logs in.
                if (!ExpressionUtils.resolveTemplateNoParams("|~ SystemData.lastLoggedInUser ~|").equals(email)) {
                    LoginDataHelper.resetBiometricPreference();
                }
                LoginDataHelper.saveLoginForm(params);
            }
            refreshSession();
        } else if (!response.isSuccess() && actionParams.getBoolean("isFingerprintLogin")) {
            LoginDataHelper.resetBiometricPreference();
        }
        // The auth error check runs independently of isSuccess, after either branch above.
        if (response.hasAuthError()) {
            AuthErrorHandler.handle();
        }
        return response;
    }

    /**
     * Must run before login, signup, getSettings or updateProjectData rely on it. It keeps the
     * application context rather than the one passed in, and it fills the static field maps. An
     * ApiException ends the method early and skips the steps after the one that threw.
     */
    public void init(Context context) {
        try {
            this.context = context.getApplicationContext();
            populateFieldMaps();
            app.events.EventLogger.instance.refresh();
        }
        catch( ApiException ex) {
            return;
        }
    }

    /**
     * Backs OPTCARDFORSINGLESWIPE with a PUT to the member's cards/singleswipe path and member
     * auth. It returns null without UserData.
     */
    public ApiResponse requestSingleSwipeCards(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            String path = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/cards/singleswipe", params);
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            request.setUrl(HttpRequest.memberUrl(path).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            response = new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
        }
        return response;
    }

    /**
     * Refreshes the event logger after login and signup; an ApiException from the refresh is
     * swallowed.
     */
    public void refreshSession() {
        try {
            app.events.EventLogger.instance.refresh();
        } catch (ApiException apiException) {}
    }

    // Moves each entry of "terms" to a key named after its payment retailer.
    public ApiResponse mapPaymentRetailerTerms(ApiResponse response) {
        // SettingsData must be stored, and its paymentRetailers child maps retailer ids to key
        // names. For example, a term with retailerId 5 and paymentRetailers {5: cardA} ends up
        // under cardA, while an unmapped id 6 ends up under 6. Two terms with the same target key
        // keep the later one.
        JsonData settingsData = DataStore.getInstance().getData("SettingsData");
        JsonData paymentRetailers = settingsData.getChild("paymentRetailers");
        List<JsonData> terms = null;
        if (response.hasKey("terms")) {
            terms = response.getDataList("terms");
        }
        if (terms != null && terms.size() > 0) {
            for (int index = 0; index < terms.size(); index++) {
                String retailerId = terms.get(index).getStringOrEmpty("retailerId");
                if (paymentRetailers != null && paymentRetailers.hasKey(retailerId)) {
                    response.putChild(paymentRetailers.getStringOrEmpty(retailerId), terms.get(index));
                } else {
                    response.putChild(retailerId, terms.get(index));
                }
            }
            // terms is removed only when it held at least one entry; an empty list stays in the
            // reply.
            response.remove("terms");
        }
        return response;
    }

    /**
     * Backs ORDERFRCARD with a PUT to the card fulfillment url and api auth. The body is the form
     * renamed through cardOrderParamMap, plus referral data and fixed order fields. It returns
     * null without UserData, after the body and referral data have already been built.
     */
    public ApiResponse orderCard(JsonData params, JsonData actionParams) {
        JsonData body = params.renameKeys(cardOrderParamMap);
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
        request.setUrl(HttpRequest.fulfillmentUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        request.setBody(body);
        addReferringParams(request, "partnerAttributes");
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
            // The body is also placed as postParams in actionParams, so addQueryAndPostParams
            // merges it into itself, and any postParams the action carried are replaced by the
            // body.
            actionParams.putChild("postParams", body);
            request.setBody(body);
            addQueryAndPostParams(request, actionParams);
            response = new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
            // Success is read from the Card Order Status text. Only Successful order, ignoring
            // case, adds SUCCESS and the current time as FRCardOrderedTimeStamp.
            if (response.hasKey("Card Order Status") && response.getStringOrEmpty("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", DataStore.getInstance().getSystemDataWithNow().getStringOrEmpty("now"));
            }
        }
        return response;
    }

    /**
     * Dispatches GETRETAILERDETAILS once per retailer and stores the successful replies, keyed by
     * retailerId, under the dataManagerKey and cacheType named in that action's API definition.
     * Nothing is stored for a null or empty list. Failed replies are left out, so the stored
     * object can have fewer keys than the list has entries.
     */
    public void loadRetailerDetails(List<JsonData> retailers, DataLoadHelperInterface dlhi) throws JSONException {
        JsonData actionConfig = new JsonData(String.valueOf(DataLoader.Companion.getInstance().getApiDefinition("GETRETAILERDETAILS")));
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
                // The same actionRequest and actionsData objects are reused, and pathParams is
                // replaced each round, so each dispatch carries only the current retailerId.
                actionsData.putChild("pathParams", pathParams);
                actionRequest.putChild("actionsData", actionsData);
                actionRequest.putString("actionName", "GETRETAILERDETAILS");
                // dispatch resolves templates and routes to getRetailerProgram. A retailerId that
                // appears twice overwrites its earlier entry in details.
                ApiResponse response = getInstance().dispatch(actionRequest, dlhi);
                if (response != null && response.isSuccess()) {
                    details.putChild(retailerId, response);
                }
            }
            DataStore.getInstance().store(dataManagerKey, details, cacheType);
        }
    }

    /**
     * Backs SUBMITPASSWORDCHANGE. It PUTs the form, renamed so that NewPasswordInput becomes
     * password and ValidationCodeInput becomes securityCode, to members/password with device tags.
     * It makes no UserData check.
     */
    public ApiResponse submitPasswordChange(JsonData formData, JsonData actionData) {
        JsonData body = formData.renameKeys(MemberRequests.PASSWORD_CHANGE_FIELDS);
        // ChangePasswordUserIdData is written by generateSecurityCode on success, so that call
        // must come first for userId to be sent. Without it, the body has no userId.
        JsonData userIdData = DataStore.getInstance().getData("ChangePasswordUserIdData");
        HttpRequest req = new HttpRequest(HttpRequest.RequestType.PUT);
        req.setUrl(HttpRequest.buildUrl("members/password").toString());
        req.setAuthType("apiAuthType");
        if (userIdData != null && !userIdData.isEmpty()) {
            body.putString("userId", userIdData.getStringOrEmpty("userId"));
        }
        req.setBody(body);
        addQueryAndPostParams(req, actionData);
        req.putHeader("tags", DataUtilKotlin.Companion.getDeviceTagJson());
        String responseStr = ConfigFetcher.getInstance().loadConfig(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        // Keep the stored login form in step with the new password
        if (apiResponse.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            JsonData loginFormData = DataStore.getInstance().getData("Internal_Login_FormData");
            loginFormData.putString("PasswordInput", formData.getStringOrEmpty("NewPasswordInput"));
            DataStore.getInstance().store("Internal_Login_FormData", loginFormData, "secure");
        }
        apiResponse.isSuccess();
        return apiResponse;
    }

    /**
     * The main entry point. It routes an action by actionName after resolving templates over the
     * whole attrs and making sure the parameter children exist. Successful replies go through
     * OfferResponseManipulator.manipulateResponse and are rebuilt from its output; other replies,
     * including null, are returned as they are.
     */
    public ApiResponse dispatch(JsonData attrs, DataLoadHelperInterface dlhi)
        throws JSONException {
        String pageNumber = "";
        String pageSize = "";
        String actionId = "";
        if (attrs.hasKey("actionName")) {
            actionId = attrs.getStringOrEmpty("actionName");
        }
        // A missing or empty actionName returns an ApiResponse built from an empty string, and no
        // request is sent.
        if (TextUtils.isEmpty(actionId)) {
            return new ApiResponse("");
        }
        if (attrs.hasKey("PageNumber")) {
            pageNumber = attrs.getStringOrEmpty("PageNumber");
            pageSize = attrs.getStringOrEmpty("PageSize");
        }
        JsonData successHandling = attrs.getChild("successHandling");
        JsonData errorHandling = attrs.getChild("errorHandling");
        // The whole attrs object is turned into text, resolved with attrs as its own scope, and
        // parsed back, so templates at every depth are resolved before routing.
        JsonData combinedParams = new JsonData(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate(attrs.toString(), attrs));
        // successHandling and errorHandling are put back from the unresolved attrs, so their
        // templates reach later handling as written.
        if (successHandling != null) {
            combinedParams.putChild("successHandling", successHandling);
        }
        if (errorHandling != null) {
            combinedParams.putChild("errorHandling", errorHandling);
        }
        // Missing parameter children are created empty. This lets the cases below fill in
        // defaults, and it means addQueryAndPostParams finds postParams for every handler that
        // gets combinedParams.
        JsonData pathParams = combinedParams.getChild("pathParams");
        if (pathParams == null) {
            pathParams = new JsonData("{}");
            combinedParams.putChild("pathParams", pathParams);
        }
        JsonData queryParams = combinedParams.getChild("queryParams");
        if (queryParams == null) {
            queryParams = new JsonData("{}");
            combinedParams.putChild("queryParams", queryParams);
        }
        JsonData postParams = combinedParams.getChild("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
            combinedParams.putChild("postParams", postParams);
        }
        ApiResponse apiResponse = null;
        // Some cases pass the raw attrs or its formData child instead of combinedParams, and those
        // handlers read values that were not resolved above.
        switch(actionId) {
            case "SUBMITLOGIN":
                apiResponse = login(attrs.getChild("formData"), combinedParams);
                break;
            case "SUBMITSIGNUP":
                apiResponse = submitSignup(attrs.getChild("formData"), combinedParams);
                break;
            case "MWSREPLACEZIPLINECARD":
                apiResponse = getMemberAuthType(combinedParams);
                break;
            case "GENERATESECURITYCODEEMAIL":
                apiResponse = generateSecurityCode(attrs.getChild("formData"), "email", combinedParams);
                break;
            case "GENERATESECURITYCODESMS":
                apiResponse = generateSecurityCode(attrs.getChild("formData"), "sms", combinedParams);
                break;
            case "SUBMITPROFILEUPDATE":
                apiResponse = login2(attrs.getChild("formData"), combinedParams);
                break;
            case "SUBMITPASSWORDCHANGE":
                apiResponse = submitPasswordChange(attrs.getChild("formData"), combinedParams);
                break;
            case "GETMEMBERPROFILE":
                apiResponse = getMemberInfo(combinedParams);
                break;
            case "GETUSERPREFERENCES":
                apiResponse = fetchPreferences(combinedParams);
                break;
            case "SETUSERPREFERENCES":
                apiResponse = buildOptInRequest(attrs);
                break;
            case "VERIFYELIGIBILITY":
                apiResponse = verifyMember(attrs.getChild("formData"), combinedParams);
                break;
            case "GETMEMBERATTRIBUTES":
                apiResponse = getMemberAttributes(combinedParams);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                apiResponse = sendMemberAttributes(combinedParams);
                break;
            case "GETMEMBERBALANCE":
                apiResponse = getBalances(combinedParams);
                break;
            case "GETMEMBERBALANCEDETAILS":
                apiResponse = getBalanceDetails(combinedParams);
                break;
            case "GETCATALOG":
                apiResponse = buildCatalogRequest(attrs);
                break;
            case "GETCATALOGREWARDS":
                apiResponse = buildRewardsRequest(attrs);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                apiResponse = activatePromoCode(attrs.getChild("formData"), combinedParams);
                break;
            case "REDEEMPOINTS":
                apiResponse = redeemPoints(attrs);
                break;
            case "GETTRANSACTIONSHISTORY":
                apiResponse = loadTransactionHistory(combinedParams, pageNumber, pageSize);
                break;
            case "GETTRANSACTIONDETAIL":
                // Without an explicit referenceId, the selected entry of the stored transaction
                // history supplies it.
                if (!pathParams.hasKey("referenceId")) {
                    pathParams.putString("referenceId", com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate(
                        "|~ TransactionsHistoryData.transactions[selected].referenceId ~|",
                        null));
                }
                apiResponse = getTransactionDetail(combinedParams);
                break;
            case "GETOFFERDETAILS":
                // Defaults for offer details are the selected offer's id, the member's account
                // number and an empty siteId, each used only when the action did not give one.
                if (!pathParams.hasKey("offerId")) {
                    pathParams.putString("offerId", com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("|~OffersData.offers[selected].id ~|", null));
                }
                if (!queryParams.hasKey("accountNumber")) {
                    queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
                }
                if (!queryParams.hasKey("siteId")) {
                    queryParams.putString("siteId", "");
                }
                apiResponse = getOfferDetails(combinedParams);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                // The offer id of the selected earned reward becomes the offer filter of the
                // location search.
                apiResponse = tryRequest(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null), attrs);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                apiResponse = requestSafely(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"), attrs);
                break;
            case "GETEARNEDREWARDS":
                apiResponse = getNearbyRewards(combinedParams);
                break;
            case "GETREWARDSINPROGRESS":
                apiResponse = fetchRewardsWithoutEarn(combinedParams);
                break;
            case "GETPERSONALPRICE":
                apiResponse = getPersonalPrice(combinedParams);
                break;
            case "SUBMITMEMBERIDSTATUS":
                apiResponse = updateMemberIdStatus(attrs.getChild("formData"), combinedParams);
                break;
            case "GETLOCATIONOFFERS":
                // A siteId in queryParams wins; otherwise the selected location's id is used.
                String accountNumber = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ UserData.accountNumber ~|");
                String siteId = !queryParams.hasKey("siteId")
                    ? com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ LocationsData.locations[selected].id ~|")
                    : queryParams.getStringOrEmpty("siteId");
                apiResponse = getOffers(accountNumber, siteId, combinedParams, pageNumber, pageSize);
                break;
            case "GETOFFERSBYCATEGORY":
                String categoryId = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("|~ CategoriesData.categories[selected].id ~|", null);
                apiResponse = getOffersByCategory(categoryId, combinedParams);
                break;
            case "GETOFFERSBYRETAILER":
                apiResponse = getRetailerOffers(combinedParams, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                apiResponse = getOffers(attrs);
                break;
            case "LINKPAYMENTCARD":
                apiResponse = linkPaymentCard(combinedParams);
                break;
            case "LINKRETAILERCARDFORFR":
                JsonData linkFormData = attrs.getChild("formData");
                MemberRequests memberRequests = MemberRequests.getInstance();
                apiResponse = memberRequests.linkLoyaltyCard(linkFormData, combinedParams);
                break;
            case "UNLINKRETAILERCARDFORFR":
                // UNLINKRETAILERCARDFORFR sends the same DELETE request as LINKPAYMENTCARD.
                apiResponse = linkPaymentCard(combinedParams);
                break;
            case "LINKRETAILERCARD":
                JsonData linkFormData1 = attrs.getChild("formData");
                MemberRequests memberRequests1 = MemberRequests.getInstance();
                apiResponse = memberRequests1.buildCardLinkRequest(linkFormData1, combinedParams);
                break;
            case "UNLINKRETAILERCARD":
                apiResponse = unlinkCard(combinedParams);
                break;
            case "GETLOYALTYCARDS":
                apiResponse = fetchCategorizedCards(combinedParams);
                break;
            case "GETRETAILERCARDS":
                apiResponse = fetchRetailerCards(combinedParams);
                break;
            case "GETPAYMENTCARDCONFIG":
                apiResponse = getCardConfig(combinedParams);
                break;
            case "OPTCARDFORSINGLESWIPE":
                apiResponse = requestSingleSwipeCards(combinedParams);
                break;
            case "OPTPAYMENTCARD":
                apiResponse = getPaymentCardOptions(attrs.getChild("formData"), combinedParams);
                break;
            case "GETPAYMENTTERMS":
                apiResponse = getPaymentCardTerms(combinedParams);
                break;
            case "ORDERFRCARD":
                apiResponse = orderCard(attrs.getChild("formData"), combinedParams);
                break;
            case "SUBMITPAYMENTCARD":
                apiResponse = submitPaymentCardLink(attrs.getChild("secureFormData"), combinedParams);
                break;
            case "GETRETAILERDETAILS":
                apiResponse = getRetailerProgram(combinedParams);
                break;
            case "LOCATIONCLICK":
                apiResponse = requestFromUrl(combinedParams);
                break;
            case "UNLINKPAYMENTCARD":
                apiResponse = unlinkPaymentCard(combinedParams);
                break;
            case "GETRETAILERS":
                apiResponse = getNearbyRetailers(combinedParams, dlhi);
                break;
            case "VALIDATEREWARDCODE":
                apiResponse = validatePromoCode(attrs.getChild("formData"), combinedParams);
                break;
            case "GETAPISETTINGS":
                apiResponse = getSettings(combinedParams);
                break;
            case "GETLOCATIONS":
                apiResponse = sendSafely(attrs);
                break;
            case "GENERATEACHCARD":
                apiResponse = convertMember(combinedParams);
                break;
            case "OFFEROPTIN":
                // OPTIN is the default opt status when the action gives none.
                if (!postParams.hasKey("offerOptStatus")) {
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                apiResponse = saveMemberOffer(combinedParams);
                break;
            case "DELETEACCOUNT":
                apiResponse = requestWithAuth(combinedParams);
                break;
            case "VALIDATEEMAIL":
                apiResponse = sendMemberEmail(attrs.getChild("formData"), combinedParams);
                break;
            case "VALIDATEPHONE":
                apiResponse = validatePhone(attrs.getChild("formData"), combinedParams);
                break;
            case "GETJSONFROMURL":
                apiResponse = sendTarget(combinedParams);
                break;
            case "GETSECURITYQUESTIONS":
                // userId defaults to the stored member email.
                if (!queryParams.hasKey("userId")) {
                    queryParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                apiResponse = getSecurityQuestions(combinedParams);
                break;
            case "VALIDATESECURITYANSWERS":
                JsonData formData = attrs.getChild("formData");
                // userId defaults to the stored email. The single answer is paired with the id of
                // the first stored security question and sent as a one-element questionsAndAnswers
                // list. That id must parse as an int.
                if (!postParams.hasKey("userId")) {
                    postParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                JsonData questionParam = new JsonData();
                questionParam.putInt("questionId", Integer.parseInt(DataStore.getInstance().getValue("SecurityQuestionsData.questions[0].id")));
                questionParam.putString("answer", formData.getStringOrEmpty("SecurityAnswerInput"));
                List<JsonData> list = new ArrayList<JsonData>();
                list.add(questionParam);
                postParams.putDataList("questionsAndAnswers", list);
                apiResponse = validateSecurityQuestions(combinedParams);
                break;
            case "REPORTPERMISSIONS":
                apiResponse = sendMemberUrl(combinedParams);
                break;
            case "UPDATERETAILERRULES":
                apiResponse = callUrl(combinedParams);
                break;
            case "GETRETAILERRULES":
                apiResponse = requestApi(combinedParams);
                break;
            case "SUBMITSWEEPSTAKE":
                // Combined parameters come first and the form second, matching
                // buildRegistrationPayload's payload, params order.
                apiResponse = buildRegistrationPayload(combinedParams, attrs.getChild("formData"));
                break;
            case "SUBMITCHECKIN":
                apiResponse = requestUrlWithAuth(combinedParams);
                break;
            case "GETCATEGORIES":
                apiResponse = getCategories(combinedParams);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                // Without stored friction data the action returns null at once, skipping the
                // shared post-processing below.
                if (frictionData == null || frictionData.isEmpty()) {
                    return null;
                }
                String offerId = frictionData.getChild("activateOfferActionData").getChild("pathParams").getStringOrEmpty("offerId");
                // siteId is derived from the offer id text by replacing .id with .location.id, so
                // an offerId of X.id gives siteId X.location.id. An id without .id gives a siteId
                // equal to the offerId.
                String siteid = offerId.replace(".id", ".location.id");
                pathParams.putString("offerId", offerId);
                queryParams.putString("siteId", siteid);
                queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
                apiResponse = getOfferDetails(combinedParams);
                // The detail reply, success or not, is passed to updateFrictionRequirements before
                // the shared post-processing.
                OfferResponseManipulator.updateFrictionRequirements(apiResponse);
                break;
            default:
                // Names that contain GETFROFFERS but are not exactly that name go to getOffers
                // with the combined parameters; the exact name is handled above with the raw
                // attrs. All other unknown names fall to executeRequest.
                if (actionId.contains("GETFROFFERS")) {
                    apiResponse = getOffers(combinedParams);
                } else {
                    apiResponse = executeRequest(combinedParams, dlhi);
                }
                break;
        }
        // The processed data is turned into text and parsed into a new ApiResponse, so the
        // returned object is not the one the handler built.
        if (apiResponse != null && apiResponse.isSuccess()) {
            JsonData responseData = OfferResponseManipulator.manipulateResponse(actionId, apiResponse, dlhi);
            return new ApiResponse(responseData.toString());
        }
        return apiResponse;
    }

    /**
     * Backs GENERATESECURITYCODEEMAIL and GENERATESECURITYCODESMS. It renames the form through
     * SECURITY_CODE_FIELDS, so EmailAddressInput becomes userId, and POSTs it with the delivery
     * channel. A successful body is kept for submitPasswordChange.
     */
    public ApiResponse generateSecurityCode(JsonData formData, String channel, JsonData actionData) {
        JsonData body = formData.renameKeys(SECURITY_CODE_FIELDS);
        // Only sms, ignoring case, selects sms; any other value, including email, sends email.
        if (channel.equalsIgnoreCase("sms")) {
            body.putString("channel", "sms");
        } else {
            body.putString("channel", "email");
        }
        HttpRequest req = new HttpRequest(HttpRequest.RequestType.POST);
        req.setUrl(HttpRequest.buildUrl("members/password/securitycode").toString());
        req.setAuthType("apiAuthType");
        req.setBody(body);
        addQueryAndPostParams(req, actionData);
        String responseStr = ConfigFetcher.getInstance().loadConfig(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        // Remember who asked for the code so the password change can send the user id
        if (apiResponse.isSuccess()) {
            DataStore.getInstance().store("ChangePasswordUserIdData", body, "persist");
        }
        return apiResponse;
    }

    /**
     * Backs VALIDATEPHONE. The form is wrapped under formData in a local scope so
     * Local.formData.PhoneInput resolves into the path. Any reply with a status key is marked
     * SUCCESS, whatever that status says.
     */
    public ApiResponse validatePhone(JsonData formData, JsonData actionData) {
        HttpRequest req = new HttpRequest(HttpRequest.RequestType.GET);
        req.setAuthType("apiAuthType");
        JsonData localData = new JsonData();
        localData.putChild("formData", formData);
        String path = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("members/phone/|~ Local.formData.PhoneInput ~|", localData);
        req.setUrl(HttpRequest.buildUrlFromPath(path).toString());
        addQueryAndPostParams(req, actionData);
        String responseStr = ConfigFetcher.getInstance().loadConfig(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        if (apiResponse.hasKey("status")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }
        return apiResponse;
    }

    /**
     * Backs SUBMITPROFILEUPDATE by posting the fields built by addProfileFields to the member
     * path. It returns null without UserData. When the update succeeds and the form carries
     * EmailAddressTextInput, the stored login form and lastLoggedInUser follow the new email, but
     * only if a stored login form exists.
     */
    public ApiResponse login2(JsonData loginData, JsonData extraOptions)
            throws ApiException {
      JsonData userData = DataStore.getInstance().getData("UserData");
      if (userData == null || userData.isEmpty()) {
        return null;
      }

      // addProfileFields can rewrite MemberIdStatusToggle inside loginData as a side effect.
      JsonData postParams = addProfileFields(loginData, new JsonData());

      HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
      request.setUrl(HttpRequest.apiUri(
              ExpressionUtils.resolveTemplate("members/|~UserData.accountNumber~|", extraOptions)).toString());
      request.setAuthType("memberAuthType");
      request.setBody(postParams);
      addQueryAndPostParams(request, extraOptions);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);

      if (response.isSuccess() && loginData.hasKey("EmailAddressTextInput")) {
        if (DataStore.getInstance().getData("Internal_Login_FormData") != null) {
                JsonData loginFormData = DataStore.getInstance().getData("Internal_Login_FormData");
                loginFormData.putString("EmailAddressInput", loginData.getStringOrEmpty("EmailAddressTextInput"));
                DataStore.getInstance().store("Internal_Login_FormData", loginFormData, "secure");
                DataStore.getInstance().putSystemString("lastLoggedInUser", loginData.getStringOrEmpty("EmailAddressTextInput"));
        }
        }

        return response;
    }

    /**
     * Backs VERIFYELIGIBILITY. Personal details from the form are written into the action's
     * postParams before the UserData check, then merged into the body by addQueryAndPostParams. It
     * returns null without UserData.
     */
    public ApiResponse verifyMember(JsonData loginData, JsonData extraOptions)
            throws ApiException {
        JsonData postParams = extraOptions.getChild("postParams");
    
        JsonData userData = DataStore.getInstance().getData("UserData");
        addPersonalDetails(loginData, postParams);
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty())	{
        	String accountNumber = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.apiUri("members/"+ accountNumber +"/verify").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, extraOptions);
            String json = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(json);
        }
        return response;

    }

    /**
     * Backs VALIDATEEMAIL. The form is wrapped under formData in a local scope so
     * Local.formData.EmailInput resolves into the path. Any reply with a status key is marked
     * SUCCESS.
     */
    public ApiResponse sendMemberEmail(JsonData optionValue, JsonData opts)
            throws ApiException {

      HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
      request.setAuthType("apiAuthType");
      JsonData locals = new JsonData();
      locals.putChild("formData", optionValue);
      
      request.setUrl(HttpRequest.serviceUri(
              ExpressionUtils.resolveTemplate("members/mail/|~ Local.formData.EmailInput ~|", locals)).toString());

      addQueryAndPostParams(request, opts);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);
      if(response.hasKey("status")) {
    	  response.putString("responseCode", "SUCCESS");
      }
      return response;
    }
    
    /**
     * Backs VALIDATEREWARDCODE. It puts the form under formData in opts itself, so the combined
     * parameters keep that child after the call. A reply with ValidCode true is marked SUCCESS;
     * false or missing leaves the reply as sent.
     */
    public ApiResponse validatePromoCode(JsonData optionValue, JsonData opts)
            throws ApiException {

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        opts.putChild("formData", optionValue);
        request.setUrl(HttpRequest.serviceUri(
                ExpressionUtils.resolveTemplate("promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|", opts)).toString());
        request.setAuthType("apiAuthType");
        addQueryAndPostParams(request, opts);
        String json = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse response = new ApiResponse(json);
        if(response.hasKey("ValidCode") && response.getBoolean("ValidCode")) {
      	  response.putString("responseCode", "SUCCESS");
        }
        return response;
    }
    
    /**
     * Backs GETAPISETTINGS. The app version is read through the context that init stores.
     * versionNumber and deviceOS are written into options, which changes the caller's object when
     * it is non-null. An ApiException gives null.
     */
    public ApiResponse getSettings(JsonData options) {
        try {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            request.setAuthType("apiAuthType");
            request.setUrl(HttpRequest.apiUri("settings").toString());
            JsonData opts = (options != null) ? options : new JsonData();
            opts.putString("versionNumber", CcmdApplication.getVersionName(context));
            opts.putString("deviceOS", "Android");
            addQueryAndPostParams(request, opts);
            String json = ConfigFetcher.getInstance().loadConfig(request);
            return new ApiResponse(json);
        } catch(ApiException x) {
            return null;
        }
    }

    /**
     * Backs UPDATERETAILERRULES with a PUT to the action's url and member auth; prepare runs
     * before the parameters are merged.
     */
    public ApiResponse callUrl(JsonData optionValue)
      throws ApiException
    {
      HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);

      String url = optionValue.getStringOrEmpty("url");
      url = ExpressionUtils.resolveTemplate(url, null);
      request.setUrl(
        HttpRequest.apiUri(
          url
        )
        .toString()
      );
      request.setAuthType("memberAuthType");
      request.prepare();
      addQueryAndPostParams(request, optionValue);
      return new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
    }

    /**
     * Backs GETCATEGORIES, and also supplies the category list for the first page of getOffers,
     * with a GET of categories and api auth.
     */
    public ApiResponse getCategories(JsonData optionValue)
      throws ApiException
    {
      HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
      request.setUrl(
        HttpRequest.apiUri(
          "categories"
        )
        .toString()
      );
      request.setAuthType("apiAuthType");
      addQueryAndPostParams(request, optionValue);
      return new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
    }

    /**
     * Asks the content service for the project and saves it to the default SharedPreferences when
     * the reply reports dataChanged. It needs the context from init.
     */
    public ApiResponse updateProjectData()
      throws ApiException
    {
      // Send the cached modification date so that the project is only returned when it changed
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String myModDate = prefs.getString("projectModificationDate","");
      // The stored value is split on a single space, and only a split into exactly two parts sends
      // date and time. An empty stored value splits into one empty part, so neither is sent.
      String dateArr[] = myModDate.split(" ");
      HttpRequest request = null;
        request = new HttpRequest(HttpRequest.RequestType.GET);
        request.setUrl(
          HttpRequest.contentUri()
          .toString()
        );
        request.setAuthType("contentAuthType");
        request.putHeader("Content-Type", "application/json");

        // Date and time are also left out when SettingsData is missing or marks a core version.
        if(dateArr.length == 2 && DataStore.getInstance().getData("SettingsData") != null
                && !DataStore.getInstance().getData("SettingsData").getBoolean("isCoreVersion")) {
          request.addParam("date",dateArr[0]);
          request.addParam("time",dateArr[1]);
        }

      request.addParam("version",DataUtilKotlin.Companion.getVersion());
      // 5000 is passed to setTimeout for this request only.
      request.setTimeout(5000);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);
      // Nothing is saved unless the reply is a success and dataChanged is true, so the stored date
      // stays as it was otherwise.
      if(response.isSuccess() && response.getBoolean("dataChanged")) {
        // save project data in shared pref
        JsonData projectData = response.getChild("projectDetails").getChild("projectContent");
        JsonData componentData = response.getChild("projectDetails").getChild("components");
        // A missing components child is saved as an empty object rather than left out.
        if(componentData == null) {
          componentData = new JsonData();
        }
        String updatedProjectModDate = response.getChild("projectDetails").getStringOrEmpty("modified_on");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("projectData", projectData.toString());
        editor.putString("componentData", componentData.toString());
        editor.putString("projectModificationDate", updatedProjectModDate);
        // commit writes the three values as one synchronous edit, so the stored date changes only
        // together with the stored project and component data.
        editor.commit();
      }

      return response;
    }
}
