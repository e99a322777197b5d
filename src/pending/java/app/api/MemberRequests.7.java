package app.api;

import android.content.Context;
import android.location.Location;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.melvero.common.data.DataLoadHelperInterface;

import app.client.ConfigFetcher;
import http.HttpRequest;
import app.util.Logger;
import java.util.Iterator;
import java.util.Map;

import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.Distance;
import app.data.GeoBounds;
import app.data.JsonData;

import org.json.JSONException;

/**
 * Each method builds one GET request, sends it through ConfigFetcher and wraps the body in an
 * ApiResponse.
 */
public class MemberRequests {

    public static final Map<String, String> primaryKeyMap;
    public static final Map<String, String> secondaryKeyMap;
    public static final Map<String, String> tertiaryKeyMap;
    private Context context;

    public ApiResponse getRetailerOffers(JsonData queryParams, String latitude, String longitude) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        String path = "retailer/offers";
        request.setUrl(HttpRequest.buildUrl(path).toString());

        // Unlike the member calls, this call does not check that UserData is present before
        // resolving the account number.
        String accountNumber = ExpressionUtils.resolveTemplateNoParams("|~ UserData.accountNumber ~|");
        request.addParam("accountNumber", accountNumber);

        addPagingParams(latitude, longitude, request);
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        return new ApiResponse(response);
    }

    public ApiResponse getOfferDetails(JsonData queryParams) {
        // This store call runs before the request, so it happens even when the request fails.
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

    public ApiResponse getCardConfig(JsonData queryParams) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        request.putHeader("Content-Type", "application/json");
        // This request carries no auth type, unlike the other requests here.
        request.setAuthType(null);

        String path = "card/config";
        request.setUrl(HttpRequest.buildPath(path).toString());

        // Only this method swaps in an empty JsonData for a null argument. The others pass
        // queryParams on as given.
        if(queryParams == null) {
            queryParams = new JsonData();
        }

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        return new ApiResponse(response);
    }

    public ApiResponse getPaymentCardTerms(JsonData queryParams) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        String path = "paymentcard/terms";
        request.setUrl(HttpRequest.buildPath(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        // The raw response goes through applyRetailerTerms before it is returned.
        ApiResponse apiResponse = applyRetailerTerms(new ApiResponse(response));
        return apiResponse;
    }

    /**
     * Returns null when UserData is missing or empty, or when there is no CurrentLocation.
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

                // Latitude and longitude must hold numeric text, or Double.parseDouble throws
                // NumberFormatException and no request is sent.
                Double lat = Double.parseDouble(currentLocation.getStringOrEmpty("latitude"));
                location.setLatitude(lat);
                Double longit = Double.parseDouble(currentLocation.getStringOrEmpty("longitude"));
                location.setLongitude(longit);

                // mapRadius must parse as a double and is read as kilometres; the box spans that
                // radius around the current point.
                GeoBounds bounds = GeoBounds.fromLocationAndRadius(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigRegistry.getConfigValue("mapRadius"))));

                request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
                request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
                request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
                request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));

                // The centre point is sent as well as the box, as the same strings read from
                // CurrentLocation.
                request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
                request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));

                addQueryAndPostParams(request, queryParams);

                String response = ConfigFetcher.getInstance().loadConfig(request);

                apiResponse = new ApiResponse(response);
            }
        }
        return apiResponse;
    }

    public ApiResponse getRetailerProgram(JsonData queryParams) {
        String path = ExpressionUtils.resolveTemplate("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", queryParams);
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, queryParams);

        String response = ConfigFetcher.getInstance().loadConfig(request);

        ApiResponse apiResponse = new ApiResponse(response);

        // SUCCESS is added only when the body has retailerId; otherwise the response is returned
        // unchanged.
        if(apiResponse.hasKey("retailerId")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;
    }

    /**
     * Returns null when there is no CurrentLocation.
     */
    public ApiResponse getNearbyRetailers(JsonData queryParams, DataLoadHelperInterface dlhif) throws JSONException {
        String path;
        ApiResponse apiResponse = null;

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

        request.setAuthType("apiAuthType");

        JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
        if (currentLocation != null) {
            path = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";

            // queryParams must not be null, because getChild is called on it. The coordinates in
            // the path come from CurrentLocation, and the radius is fixed at 20.
            path = ExpressionUtils.resolveTemplate(path, queryParams.getChild("actionsData"));

            request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

            addQueryAndPostParams(request, queryParams.getChild("actionsData"));

            String response = ConfigFetcher.getInstance().loadConfig(request);

            apiResponse = new ApiResponse(response);

            // responseCode is set, and retailer details are loaded, only when the body has a
            // retailers list.
            if(apiResponse.hasKey("retailers")) {
                apiResponse.putString("responseCode", "SUCCESS");

                loadRetailerDetails(apiResponse.getDataList("retailers"), dlhif);
            }
        }
        return apiResponse;
    }

    /**
     * Returns null when UserData is missing or empty.
     */
    public ApiResponse activatePromoCode(JsonData queryParams, JsonData formData) {
        ApiResponse apiResponse = null;

        JsonData userData = DataStore.getInstance().getData("UserData");

        if(userData != null && !userData.isEmpty()) {

            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);

            String path = "";
            // This step must come before resolveTemplate, which reads
            // Local.formData.RewardCodeInput. It changes the caller's formData, which must not be
            // null.
            formData.putChild("formData", queryParams);

            path = ExpressionUtils.resolveTemplate("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", formData);

            request.setUrl(HttpRequest.buildEncodedUrl(path).toString());

            request.setAuthType("apiAuthType");

            addQueryAndPostParams(request, formData);

            String response = ConfigFetcher.getInstance().loadConfig(request);

            apiResponse = new ApiResponse(response);

            // hasKey is checked before getBoolean, so a body without ValidCode is returned with no
            // SUCCESS code.
            if(apiResponse.hasKey("ValidCode") && apiResponse.getBoolean("ValidCode")) {
                apiResponse.putString("responseCode", "SUCCESS");
            }
        }
        return apiResponse;
    }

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
     * Returns null when UserData is missing or empty. Both the account number and referenceId must
     * resolve, or the path keeps unresolved segments.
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
     * Each header value is resolved as a template before it is set. Nothing is added when
     * queryParams is null, empty or has no headers. The same request is returned.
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
}
