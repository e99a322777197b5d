package app.api;

import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;

import app.client.ConfigFetcher;
import app.data.JsonData;
import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.Distance;
import app.data.GeoBounds;
import app.http.HttpRequest;
import app.util.Logger;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import java.util.Map;

/**
 * Builds and sends member, offer and target requests. Methods that need a signed-in member check
 * for non-empty UserData first and return null without it.
 */
public class MemberRequests {

    private boolean initialized = false;
    public static final Map<String, String> addressFieldNames;
    public static final Map<String, String> accountFieldNames;
    public static final Map<String, String> defaultParams;
    public static final Map<String, String> addressFieldNames2;


    /**
     * Sends the referring params and/or postParams as member attributes. With neither present it
     * returns a synthetic SUCCESS and makes no network call. With no UserData it returns null.
     */
    public ApiResponse sendMemberAttributes(JsonData params) {
        DataStore dataStore = DataStore.getInstance();
        JsonData referringParams = dataStore.getData("Internal_BranchReferringParamData");
        JsonData postData = params.getChild("postParams");
        ApiResponse apiResponse = null;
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
            // The fixed body fields below are written after this call, so they are set last on the
            // body.
            addQueryAndPostParams(request, params);
            JsonData memberData = request.getBody();
            String accountKey = "accountNumber";
            dataStore = DataStore.getInstance();
            userData = dataStore.getData("UserData");
            memberData.putString(accountKey, userData.getStringOrEmpty("accountNumber"));
            memberData = request.getBody();
            memberData.putString("attributeId", "14");
            memberData = request.getBody();
            memberData.putString("auditUserId", "");
            memberData = request.getBody();
            memberData.putString("auditUser", "");
            memberData = request.getBody();
            memberData.putString("reasonCode", "Mobile");
            if (referringParams != null) {
                addReferringParams(request, "memberAttributes");
            }
            // Only this success path clears the stored referring data. A failed or null-data call
            // keeps it for a later attempt.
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
     * Calls the given target URL as-is, with no base URL and no auth. Without a "target" key it
     * returns "{}" with no responseCode. A null or empty reply is turned into "{}" marked ERROR.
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
     * The body is set from postParams before addQueryAndPostParams runs. This method does not
     * require UserData.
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
     * Returns null when searchLocations throws ApiException, so callers must handle null as well
     * as error responses.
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

    public ApiResponse getMemberAttributes(JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        HttpRequest request;
        if (userData != null && !userData.isEmpty()) {
        request = new HttpRequest(HttpRequest.RequestType.GET);
        // The |~ UserData.accountNumber ~| placeholder is filled by
        // ExpressionUtils.resolveTemplate before the base URL is applied.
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
     * Unlike the templated calls, the account number is joined straight into the path. An empty
     * account number gives "members/".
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
            // The token field is stripped so it is not passed back to the caller in the member
            // info.
            if (apiResponse.hasKey("token")) {
                apiResponse.remove("token");
            }
        }
        return apiResponse;
    }

    /**
     * The account number comes from the caller, not UserData, and position is sent as siteId.
     * Returns null when the account number is null or empty.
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

    public ApiResponse getOffersByCategory(String categoryIds, JsonData params) {
        HttpRequest request;
        final String CATEGORYIDKEY = "categoryIds";
        String accountNumber;
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        GeoBounds geoBounds;

        if (userData != null && !userData.isEmpty()) {


            // Paging values are read only when PageNumber is present. Otherwise both stay empty
            // and are passed to addPagingParams as empty strings.
            String sPageNum = "", sPageSize = "";
            if(params.hasKey("PageNumber")){
                sPageNum = params.getStringOrEmpty("PageNumber");
                sPageSize= params.getStringOrEmpty("PageSize");
            }
            LatLngBounds latlongBoundForVisibleRegion = null;
            if(params.hasKey("latlongBoundForVisibleRegion")){
                latlongBoundForVisibleRegion = com.quaridor.ccmd.data.tools.DataUtil.BoundsParser.parseBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
            }
            accountNumber = userData.getStringOrEmpty("accountNumber");
            Location location = new Location("ccmdCustom");
            JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
            // Without a stored CurrentLocation no request is made and null is returned, even for a
            // signed-in member.
            if (currentLocation != null) {
                // parseDouble throws NumberFormatException if the stored latitude or longitude is
                // empty or non-numeric.
                location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
                location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
                // Visible map bounds, when given, take precedence over the configured radius. For
                // example, mapRadius "10" gives a 10 km area around the current location.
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
                // The category filter is sent only for a non-empty id string. Otherwise offers are
                // not filtered by category.
                if (categoryIds != null && !categoryIds.isEmpty()) {
                    request.addQueryParam(CATEGORYIDKEY, categoryIds);
                }
                addPagingParams(sPageNum, sPageSize, request);
                request.setAuthType("apiAuthType");
                addQueryAndPostParams(request, params);
                String response = ConfigFetcher.getInstance().loadConfig(request);
                String debuPage = "paginationDebuging";
                Logger.log(debuPage, " Offers by Cat PageNumbe :" + sPageNum);
                Logger.log(debuPage, " Offers by Cat response :" + response);
                return new ApiResponse(response);

            }
        }
        return apiResponse;
    }

}
