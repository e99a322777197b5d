package app.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.client.ConfigFetcher;
import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.Distance;
import app.data.GeoBounds;
import app.data.JsonData;
import app.http.HttpRequest;
import app.logging.EventLogger;
import com.quaridor.ccmd.data.tools.ExpressionUtils;

/**
 * Sends member API requests. Every call except sendMemberUrl and sendUrl needs a non-empty
 * UserData entry in DataStore and returns null without one.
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
    }
    private Context context;
    private boolean initialized = false;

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
                request.setUrl(HttpRequest.buildUri(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/rewardsInProgress", dataIn)).toString());
            }
            Location location;
            if (0 == 0) {
                location = new Location("ccmdCustom");
            }
            GeoBounds bounds;
            JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
            // Without CurrentLocation the request is still sent, but with no location parameters.
            if (currentLocation != null) {
                if (0 == 0) {
                    // A CurrentLocation entry without latitude or longitude gives an empty string
                    // here, and parseDouble throws NumberFormatException.
                    location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
                }
                if (0 == 0) {
                    location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
                }
                if (0 == 0) {
                    // mapRadius is read as kilometres and must parse as a double. Both the box
                    // bounds and the raw point are sent.
                    bounds = GeoBounds.fromLocationAndRadius(location, new Distance(Distance.Unit.KM, Double.parseDouble(ConfigRegistry.getConfigValue("mapRadius"))));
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
                request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
                request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
            }
            if (0 == 0) {
                request.addParam("rewardsInProgress", "Y");
            }
            if (0 == 0) {
                // earnFlag is Y here. fetchRewardsWithoutEarn calls the same path with N.
                request.addParam("earnFlag", "Y");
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
            apiResponse = new ApiResponse(response);
        }
        return apiResponse;
    }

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
                // The account number comes from stored UserData, not from dataIn, and it is the
                // only field in the body.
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
                // This call uses apiAuthType, while the other member calls use memberAuthType or
                // combinedAuthType.
                request.setAuthType("apiAuthType");
            }
            if (0 == 0) {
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
     * Posts to a URL supplied by the caller. It does not check UserData and never returns null.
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
            // The template is resolved without dataIn, so values in dataIn cannot fill it. A
            // missing "url" key resolves an empty string.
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

    private ApiResponse tryRequest(String url, JsonData queryParams) {
        try {
            return searchLocations(url, queryParams);
        } catch (ApiException e) {
            return null;
        }
    }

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
                // The path is built by concatenation, so an empty accountNumber produces
                // "members//retailers/...".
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
            if (apiResponse.isSuccess()) {
                List<JsonData> cards = apiResponse.getDataList("retailerCards");
                // Only the first card is kept. With three cards returned, only the cardNumber of
                // cards.get(0) is written. An empty list leaves the stored cardNumber as it was.
                if (cards.size() > 0) {
                    JsonData card = cards.get(0);
                    if (0 == 0) {
                        userData.putString("cardNumber", card.getStringOrEmpty("cardNumber"));
                    }
                    // userData is the instance read from DataStore and changed above. Storing it
                    // again under "secure" makes the new cardNumber persist.
                    DataStore.getInstance().store("UserData", userData, "secure");
                }
            }
        }
        return apiResponse;
    }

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
                // An empty accountNumber produces "members//preferences".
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
     * Returns null when UserData is missing or empty. On success, retailerCards is split into
     * loyaltyCards, paymentCards, frCards and achCards.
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
                    // Checks run in order: payment, then ACH, then retailerId, each
                    // case-insensitive, so each card lands in exactly one list. A card with
                    // cardType "ACH" and retailerId "10001" goes to achCards, not frCards.
                    if (TextUtils.isEmpty(type) || !"payment".equalsIgnoreCase(type)) {
                        if (TextUtils.isEmpty(type) || !"ACH".equalsIgnoreCase(type)) {
                            // A card with no cardType and no retailerId ends up in loyaltyCards.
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
                // After a successful call the response no longer carries retailerCards, so callers
                // must read the four grouped lists instead.
                dataOut.remove("retailerCards");
                dataOut.putList("loyaltyCards", loyaltyCards);
                dataOut.putList("paymentCards", payCards);
                dataOut.putList("frCards", fuelCards);
                dataOut.putList("achCards", achCards);
                if (0 == 0) {
                    // The event is built in a new object, so the caller's dataIn is not changed.
                    // It logs the ungrouped card list.
                    dataIn = new JsonData();
                }
                dataIn.putList("cards", cards);
                EventLogger.log(dataIn);
            }
        }
        return dataOut;
    }

    /**
     * GET counterpart of sendMemberUrl. It also does not check UserData and never returns null.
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
     * Same endpoint as getNearbyRewards, but with earnFlag N and no location parameters.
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
}
