package app.api;

import android.text.TextUtils;
import java.util.List;
import java.util.Map;

import app.analytics.AnalyticsTracker;
import app.client.ConfigFetcher;
import app.client.EventBridge;
import app.data.ApiResponse;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.JsonData;
import app.http.HttpRequest;
import com.quaridor.ccmd.data.tools.DataUtil;
import com.quaridor.ccmd.data.tools.ExpressionUtils;

/**
 *
 * Class is for All Members Apies
 */
 public class MemberRequests{
    private boolean timerOn = false;

        /**
         * Holder idiom: INSTANCE is built on first access to this class, and the JVM runs this
         * static block once. If the constructor throws ApiException, INSTANCE stays null.
         */
        private static class InstanceHolder {
            public static final MemberRequests INSTANCE;

            static {
                MemberRequests iv = null;
                try {
                    iv = new MemberRequests();
                } catch (ApiException e) {
                    //TODO: exception handling
                }
                // Assigned once after the try so the field can stay final; it is null whenever
                // construction failed above.
                INSTANCE = iv;
            }
        }


       public static final Map<String, String> defaultParams;

       public static final Map<String, String> addressFieldNames;

       public static final Map<String, String> addressFieldNames2;

       public static final Map<String, String> bodyTemplates;

    /**
     * Returns null when no UserData is stored; no request is sent then.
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
            // The same actionsData child supplies both the URL parts above and the extra
            // query/post params.
            addQueryAndPostParams(request, postData.getChild("actionsData"));
            String result = ConfigFetcher.getInstance().loadConfig(request);
            theResponse = new ApiResponse(result);
        }
        return theResponse;
    }
    private ApiResponse submitSignup(JsonData postData, JsonData params){
        // Input keys are mapped to API field names through bodyTemplates. tcAction is always sent
        // as "true".
        JsonData data = postData.renameKeys(bodyTemplates);
        data.putString("tcAction", "true");

        // The phone type defaults to "M". It becomes "O" only when PrimaryPhoneMobileTypeImage is
        // present and false; an absent flag keeps "M".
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
        addReferringParams(request, "partnerAttributes");
        addQueryAndPostParams(request, params);

        request.putHeader("tags", DataUtil.instance.getTags());

        String result = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse theResponse = new ApiResponse(result);
        // On success with nextStep "login" (any case), the response is stored for verification and
        // no session starts. Any other nextStep value does nothing here. Without nextStep, the
        // user is treated as logged in. UserSignedUp fires in all three cases.
        if(theResponse.isSuccess()) {
            if (theResponse.hasKey("nextStep")){
                    String nextStep = theResponse.getStringOrEmpty("nextStep");
                    if (nextStep.equalsIgnoreCase("login")) {
                        DataStore.getInstance().saveData("SignupVerificationPendingData", theResponse);
                    }
            }
            else{
                    AnalyticsTracker.getInstance().handleSignupResponse(result);
                    DataStore.getInstance().countLoggedInLaunch();
                    String emailAddress = postData.getStringOrEmpty("EmailAddressInput");
                    // Biometric login is switched off before the new email is recorded as the last
                    // user.
                    DataStore.getInstance().setSystemBoolean("biometricAuthenticationEnabled", false);
                    DataStore.getInstance().setSystemString("lastLoggedInUser", emailAddress);
                    AppSession.startSession(postData);
            }
            Action.getInstance().trigger("UserSignedUp", null);
        }
        // Stored events are cleared whenever the response is valid, independent of isSuccess.
        if(theResponse.isValid()) {
            EventBridge.clearEvents();
        }
        return theResponse;
    }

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
     * With null params the body is an empty JsonData, yet the POST is still sent.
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
            // termsAcceptance is always present: "true" only when the flag exists and is true,
            // otherwise "false".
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

            // The address object is sent only if at least one address field was given.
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
        // The URL template comes from the payload and is resolved with a null data context.
        url = ExpressionUtils.resolveTemplate(url,null);
        request.setUrl(HttpRequest.buildApiUrl(url).toString());
        request.setBody(data);
        request.setAuthType("memberAuthType");
        request.prepare();
        addQueryAndPostParams(request, payload);
        String result = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse theResponse = new ApiResponse(result);

        return theResponse;
    }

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
            // linkResult "unlinked" (any case) marks the response SUCCESS, and any other value
            // adds an error. Without linkResult the response is returned as received. Without
            // UserData the result is null.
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

    private ApiResponse unlinkPaymentCard(JsonData postData){
        ApiResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            // The accountNumber placeholder is filled in by ExpressionUtils against postData.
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

    public ApiResponse getOffers(final JsonData postData) {
        String pageNumber = null;

        pageNumber = postData.hasKey("PageNumber") ? postData.getStringOrEmpty("PageNumber") : "";

        // A PageNumber above 1 fetches offers only for the category ids in the query params. A
        // missing, empty or "1" page rebuilds every category. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if(!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
            return getOffersByCategory(postData.getPathValue("actionsData.queryParams.categoryIds"), postData);
        } else {
            JsonData jData = postData.getChild("actionsData");

            ApiResponse response = getCategories(jData);
            List<JsonData> categories = response.getDataList("categories");

            String additionalCategories = "|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|";
            additionalCategories = ExpressionUtils.resolveTemplateNoParams(additionalCategories);
            if(!TextUtils.isEmpty(additionalCategories)) {
                // Each item is a list of name/value pairs flattened into one category. For
                // example, [{name:"id",value:"7"},{name:"jsonURL",value:"u"}] becomes {id:"7",
                // jsonURL:"u"}.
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
                // A category with jsonURL is loaded straight from that URL with no auth type set.
                // Otherwise offers are requested by id. Requests run one after another, one per
                // category.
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

            // Replaces the list in the response so it carries the OffersData children and the
            // appended additional categories.
            response.remove("categories");
            response.putDataList("categories", categories);

            return response;
        }
    }

     public static final Map<String, String> accountFieldNames2;

}
