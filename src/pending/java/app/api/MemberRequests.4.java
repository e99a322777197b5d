package app.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;
import com.quaridor.ccmd.data.tools.BoundsParser;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import java.util.Map;

import app.client.ConfigFetcher;
import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.Distance;
import app.data.Distance.DistanceUnit;
import app.data.GeoBounds;
import app.data.JsonData;
import app.data.OfferResponseManipulator;
import app.loader.DataLoadRequestHelper;
import app.network.HttpRequest;
import app.util.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds member, offer and location requests and runs them through ConfigFetcher. Each method
 * returns an ApiResponse, or null when its preconditions fail.
 */
public class MemberRequests {

	public static final Map<String, String> defaultParams;

	public static final Map<String, String> bodyTemplates;

	public static final Map<String, String> cacheMap;

	public static final Map<String, String> accountFieldNames;

	public static final Map<String, String> accountFieldNames2;

	public static final Map<String, String> addressFieldNames;

	public static final Map<String, String> addressFieldNames2;


	private Context context;

	// Holds the lazily created singleton instance.
	private static class InstanceHolder {
		public static final MemberRequests INSTANCE;

		static {
			MemberRequests instance = null;
			try {
				instance = new MemberRequests();
			} catch (ApiException e) {

			}
			// If the constructor throws ApiException, INSTANCE stays null for the life of the
			// process, because a holder class is initialised only once.
			INSTANCE = instance;
		}
	}

	/**
	 * Returns null without any network call when UserData is missing or empty. The other member
	 * requests follow the same rule.
	 */
	private ApiResponse getMemberAuthType(JsonData params) {
		ApiResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
			String memberPath = ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|", params);

			String url = params.getStringOrEmpty("url");
			// The configured URL is resolved with a null context, so only globally available data
			// can fill it. The member path above uses params.
			url = ExpressionUtils.resolveTemplate(url, null);
			request.setUrl(HttpRequest.buildUri(memberPath + url).toString());

			request.setAuthType("memberAuthType");
			addQueryAndPostParams(request, params);
			String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
			response = new ApiResponse(rawResponse);
		}
		return response;
	}

	private ApiResponse saveMemberOffer(JsonData params) {

		ApiResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
			// A null params is replaced so that template resolution and addQueryAndPostParams get
			// an object.
			if (params == null) {
				params = new JsonData();
			}

			// The offer id is resolved before the request so that the opt-in can be applied after
			// a successful save.
			String offerId = ExpressionUtils.resolveTemplate("|~ Local.pathParams.offerId ~|", params);
			String url = "members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|";
			url = ExpressionUtils.resolveTemplate(url, params);
			request.setUrl(HttpRequest.buildUri(url).toString());
			request.setAuthType("memberAuthType");
			JsonData body = new JsonData();
			request.setBody(body);
			addQueryAndPostParams(request, params);
			String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
			response = new ApiResponse(rawResponse);
			// The friction opt-in is applied only after the server reports success.
			if (response.isSuccess()) {
				OfferResponseManipulator.applyFrictionOptIn(offerId);
			}
		}
		return response;
	}

	private ApiResponse executeRequest(JsonData params, DataLoadHelperInterface dlhi) {
		String requestMethod = params.getStringOrEmpty("requestMethod");
		HttpRequest request = null;

		// Matching is exact and case-sensitive. An unknown or lowercase method returns null before
		// any request is built.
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

		// The URL, auth and HTTP-error allowance are set only when a helper is given.
		if (dlhi != null) {
			String dlhiUrl = dlhi.buildUrl(url);
			request.setUrl(dlhiUrl);
			request = (HttpRequest) DataLoadRequestHelper.helper.applyAuth(request, params, dlhi);
			if (dlhi.isHTTPErrorNeeded()) {
				request.allowHttpErrors();
			}
		}

		// The returned request is kept because addHeaders may return a different object.
		request = addHeaders(request, params);

		if (params.hasKey("responseFormat")) {
			request.setResponseFormat(params.getStringOrEmpty("responseFormat"));
		}
		addQueryAndPostParams(request, params);
		String rawResponse = ConfigFetcher.getInstance().loadConfig(request);

		// A null or empty response skips standardizeResponse and goes into ApiResponse unchanged.
		if (rawResponse != null && rawResponse.length() > 0) {
			if (dlhi != null) {
				rawResponse = dlhi.standardizeResponse(RequestUtils.buildParams(params), rawResponse);
			}

		}
		return new ApiResponse(rawResponse);
	}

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

	private ApiResponse updateMemberIdStatus(JsonData params, JsonData queryParams) throws JSONException {
		ApiResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			JSONObject st = new JSONObject();
			// Without the toggle key the PUT body is an empty JSON object.
			if (params.hasKey("MemberIdStatusToggle")) {
				// The toggle is inverted on purpose: "true" is sent as INACT and "false" as ACT.
				// Any other value is sent unchanged. The caller's params object is modified in
				// place.
				if (params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
					params.putString("MemberIdStatusToggle", "INACT");
				} else if(params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")) {
					params.putString("MemberIdStatusToggle", "ACT");
				}
				st.put("memberIdStatus", params.getStringOrEmpty("MemberIdStatusToggle"));
			}

			HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
			String url = "members/|~ UserData.accountNumber ~|";
			// The account number is resolved against queryParams, not params.
			url = ExpressionUtils.resolveTemplate(url, queryParams);
			request.setUrl(HttpRequest.buildUri(url).toString());

			request.setAuthType("memberAuthType");

			JsonData body = new JsonData(st);
			request.setBody(body);

			addQueryAndPostParams(request, queryParams);
			String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
			response = new ApiResponse(rawResponse);
		}
		return response;
	}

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

	private ApiResponse convertMember(JsonData params) {
		ApiResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getStringOrEmpty("accountNumber");
			HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
			// The account number is inserted without template resolution. The path keeps a
			// trailing slash.
			request.setUrl(HttpRequest.buildUri("members/" + accountNumber + "/convert/").toString());
			request.setAuthType("memberAuthType");
			addQueryAndPostParams(request, params);
			String rawResponse = null;
			rawResponse = ConfigFetcher.getInstance().loadConfig(request);
			response = new ApiResponse(rawResponse);
		}
		return response;
	}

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

	private ApiResponse searchLocations(String offerId, JsonData params) {
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData == null || userData.isEmpty()) {
			return null;
		}

		// PageSize is read only when PageNumber is present. Otherwise both stay null.
		String pageNumber = null;
		String pageSize = null;
		if (params.hasKey("PageNumber")) {
			pageNumber = params.getStringOrEmpty("PageNumber");
			pageSize = params.getStringOrEmpty("PageSize");
		}

		LatLngBounds bounds = null;
		if (params.hasKey("latlongBoundForVisibleRegion")) {
			bounds = BoundsParser.INSTANCE.parseBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
		}
		// selectedMapIndex is reset to "no" before the location checks, so it is written even when
		// the method then returns null.
		DataStore.getInstance().store("selectedMapIndex", null, "no");

		String accountNumber = userData.getStringOrEmpty("accountNumber");

		GeoBounds range;
		Location location = new Location("ccmdCustom");

		JsonData currentLocationData = DataStore.getInstance().getData("CurrentLocation");
		if (currentLocationData == null) {
			return null;
		}
		// Coordinates that are missing or not numeric make Double.parseDouble throw
		// NumberFormatException. The method does not return null in that case.
		location.setLatitude(Double.parseDouble(currentLocationData.getStringOrEmpty("latitude")));
		location.setLongitude(Double.parseDouble(currentLocationData.getStringOrEmpty("longitude")));

		// Visible-region bounds from the map take precedence over the configured radius.
		if (bounds != null) {
			range = GeoBounds.fromLocationAndBounds(location, bounds);
		} else {
			// mapRadius is read as kilometres. For example, a value of 5 gives a box about 5 km
			// around the current location.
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
		// The original strings are sent here, not values formatted back from the parsed Location.
		request.putParam("latitude", currentLocationData.getStringOrEmpty("latitude"));
		request.putParam("longitude", currentLocationData.getStringOrEmpty("longitude"));
		request.putParam("rewardsInProgress", "Y");
		if (!TextUtils.isEmpty(offerId)) {
			request.putParam("offerId", offerId);
		}
		addPagingParams(pageNumber, pageSize, request);
		request.setAuthType("apiAuthType");
		// Only the actionsData child adds extra query or post params, not the whole params object.
		addQueryAndPostParams(request, params.getChild("actionsData"));
		String rawResponse = ConfigFetcher.getInstance().loadConfig(request);
		return new ApiResponse(rawResponse);
	}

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
}
