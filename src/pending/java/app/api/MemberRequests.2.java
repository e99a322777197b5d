package app.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.client.ConfigFetcher;
import app.data.ApiResponse;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import com.quaridor.ccmd.data.tools.DataUtil;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import http.HttpRequest;

// Builds the requests for member operations such as transaction history, card linking,
// and the mapping of profile and account form fields to request fields.
public class MemberRequests {

    private Context context;

    private static class InstanceHolder {
        /**
         * Null when the constructor threw ApiException, so callers of getInstance() must handle a
         * null result.
         */
        public static final MemberRequests INSTANCE;
        static {
            MemberRequests instance = null;
            try {
                instance = new MemberRequests();
            } catch (ApiException ignored) {
            }
            INSTANCE = instance;
        }
    }

    public static MemberRequests getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private ApiResponse loadTransactionHistory(JsonData dataStoreData, String pageNumber, String pageSize) {
        ApiResponse response = null;
        try {
            JsonData userData = DataStore.getInstance().getData("UserData");
            if (userData != null && !userData.isEmpty()) {
                HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
                // The account number in the path is taken from dataStoreData through the template,
                // not from the userData checked above.
                request.setUrl(HttpRequest.buildUrl(ExpressionUtils.resolveTemplate("members/|~ UserData.accountNumber ~|/txnhistory", dataStoreData)).toString());
                addPagingParams(pageNumber, pageSize, request);
                request.setAuthType("combinedAuthType");
                addQueryAndPostParams(request, dataStoreData);
                String accountJson = ConfigFetcher.getInstance().loadConfig(request);
                response = new ApiResponse(accountJson);
            }
        }
        catch (ApiException e) {
        }
        // Null when no UserData is stored or an ApiException was thrown.
        return response;
    }


    private void addPagingParams(String pageNumber, String pageSize, HttpRequest response) {
        // Empty or null paging values are left out of the query.
        if (!TextUtils.isEmpty(pageNumber)) {
            response.addQueryParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            response.addQueryParam("pageSize", pageSize);
        }
    }

    private ApiResponse linkLoyaltyCard(JsonData formData, JsonData params) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);
            // Uses PUT on the "cardlink" service URL, while buildCardLinkRequest uses POST on
            // "members/cardlink".
            request.setUrl(HttpRequest.buildServiceUrl("cardlink").toString());
            request.setAuthType("apiAuthType");
            if(formData != null) {
                // Form keys are renamed with accountFieldNames2, and the account number always
                // comes from the stored UserData, never from the form. With no formData the
                // request has no body.
                JsonData requestData = formData.renameKeys(accountFieldNames2);
                requestData.putString("accountNumber", userData.getStringOrEmpty("accountNumber"));
                request.setBody(requestData);
            }
            addQueryAndPostParams(request, params);
            String content = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(content);

            // Any linkResult other than "linked", in any letter case, is recorded as an error.
            // Responses without linkResult are left as the server sent them.
            if (response.hasKey("linkResult")) {
                //set success flag for further processing
                if ("linked".equalsIgnoreCase(response.getStringOrEmpty("linkResult"))) {
                    response.putString("responseCode", "SUCCESS");
                } else {
                    response.putString("error", "ERROR");
                }
            }

            // After a successful link the stored card range and its selected retailer index are
            // cleared, so a later link does not reuse the old selection.
            if (response.isSuccess()) {
                //Success, remove the previously selected card range
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance()
                        .removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }
        }
        // Null when no UserData is stored.
        return response;
    }


    private void addReferringParams(HttpRequest request, String memberNumber) {
        try {
            DataStore dataStore = DataStore.getInstance();
            JsonData saveData = dataStore.getData("Internal_BranchReferringParamData");
            // Values are written into the object returned by getParams(). An ApiException partway
            // through leaves the keys already written in place.
            JsonData jsonData = request.getParams();

            if (saveData != null && !saveData.isEmpty()) {
                String prefix = "$exc_";
                Iterator<String> iterator = saveData.getKeys();
                String compare;
                String value;
                while (iterator.hasNext()) {
                    compare = iterator.next();
                    if (compare.startsWith(prefix)) {
                        value = saveData.getStringOrEmpty(compare);
                        // Only keys starting with "$exc_" are copied, with the prefix removed
                        // ("$exc_source" becomes "source"). replace() strips every occurrence, not
                        // only the leading one.
                        jsonData.putString(compare.replace(prefix, ""), value);
                    }
                }

                // Add referring members as query parameters
                ArrayList<JsonData> referringMemberLinks = DataUtil.instance.getReferringMembers(saveData);
                if(referringMemberLinks.size() > 0) {
                    // memberNumber is the parameter name under which the list is stored. An empty
                    // list adds nothing.
                    jsonData.putList(memberNumber, referringMemberLinks);
                }
            }
        } catch (ApiException ignored) {
        }
    }

    private ApiResponse buildCardLinkRequest(JsonData cardDetails, JsonData queryParams) {
        ApiResponse response = null;
        // cardDetails must not be null, because it is renamed before the user check runs.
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
            // Same cleanup as in linkLoyaltyCard after a successful link.
            if (response.isSuccess()) {
                //Success, remove the previously selected card range
                DataStore.getInstance().store("MatchingLoyaltyCardRangeData", null, "no");
                IndexedPathTracker.getInstance()
                        .removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }
        }
        return response;
    }

    private JsonData addPersonalDetails(JsonData formData, JsonData requestData) {
        if(formData != null) {
            try {
                // With null formData, requestData is returned as given, which may be null.
                // Otherwise a new object is created when none was passed.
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
                        if (formData.hasKey("PrimaryPhoneMobileTypeImage")) {
                            // The type stays "M" unless the mobile flag is present and false.
                            if (!formData.getBoolean("PrimaryPhoneMobileTypeImage")) {
                                phoneNumber.putString("type", "O");
                            }
                        }
                    List<JsonData> jsonArray = new ArrayList<>();
                    jsonArray.add(phoneNumber);
                    // This replaces any object stored from PhoneInput above, so PrimaryPhoneInput
                    // wins and the field becomes a one-item list.
                    requestData.putList("phoneNumber", jsonArray);
                }
                //Address, only when all required fields are present
                if (formData.hasKey("ZipInput") && formData.hasKey("StateInput")
                        && formData.hasKey("Street1Input") && formData.hasKey("CityInput")) {
                    JsonData address = new JsonData();
                    address.putString("street1", formData.getStringOrEmpty("Street1Input"));
                    if (formData.hasKey("Street2Input")) {
                        address.putString("street2", formData.getStringOrEmpty("Street2Input"));
                    }
                    address.putString("city", formData.getStringOrEmpty("CityInput"));
                    address.putString("stateCode", formData.getStringOrEmpty("StateInput"));
                    address.putString("zipCode", formData.getStringOrEmpty("ZipInput"));
                    requestData.putChild("address", address);
                }
            } catch (ApiException e) {
                // Any fields already copied are discarded and the caller gets null.
                return null;
            }
        }

        return requestData;
    }

    private ApiResponse requestFromUrl(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
        String url = params.getStringOrEmpty("url");
        // The URL template is resolved with no data object. params must contain "url".
        url = ExpressionUtils.resolveTemplate(url, null);
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("apiAuthType");
        request.applyDefaults();
        addHeaders(request, params);
        addQueryAndPostParams(request, params);
        String content = ConfigFetcher.getInstance().loadConfig(request);
        return new ApiResponse(content);
    }

    // Maps the profile and account form inputs to member request fields
    private JsonData addProfileFields(JsonData formData, JsonData requestData) {
        if (formData == null) {
            return requestData;
        }
        if (requestData == null) {
            requestData = new JsonData();
        }
        if (formData.hasKey("EmailAddressTextInput")) {
            requestData.putString("userId", formData.getStringOrEmpty("EmailAddressTextInput"));
        }
        if (formData.hasKey("UserIdInput")) {
            // UserIdInput overrides EmailAddressTextInput when both are present.
            requestData.putString("userId", formData.getStringOrEmpty("UserIdInput"));
        }
        if (formData.hasKey("PinInput")) {
            requestData.putString("memberPin", formData.getStringOrEmpty("PinInput"));
        } else if (formData.hasKey("memberPinInputProfile")) {
            requestData.putString("memberPin", formData.getStringOrEmpty("memberPinInputProfile"));
        }
        if (formData.hasKey("MemberIdStatusToggle")) {
            //Toggle on means the member id is inactive
            if (formData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                // This rewrites the toggle in formData itself, so a second pass over the same form
                // sees "INACT" or "ACT" and forwards it unchanged. Values other than "true" or
                // "false" are also sent as they are.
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
            // Here and in the later pairs the plain input overrides its Profile variant because it
            // is applied second.
            requestData.putString("firstName", formData.getStringOrEmpty("FirstNameInput"));
        }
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
            // The type becomes "O" only when the mobile flag is present and false.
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
            // Checks run in order and each phone block replaces the previous "phoneNumber" value.
            // PhoneInput wins as a single object, then PrimaryPhoneInput as a one-item list, then
            // MobileNumberInput.
            requestData.putChild("phoneNumber", phoneNumber);
        }
        //Primary address
        if (formData.hasKey("ZipcodeInputProfile") || formData.hasKey("ZipcodeInput")) {
            JsonData address = new JsonData();
            if (formData.hasKey("ZipcodeInputProfile")) {
                address.putString("zipCode", formData.getStringOrEmpty("ZipcodeInputProfile"));
            }
            if (formData.hasKey("ZipcodeInput")) {
                // Each non-profile address field overrides its Profile counterpart. Missing fields
                // are simply left out of the address.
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
            // The shipping block below replaces this list under the same "address" key, so when
            // both zip codes are present only the shipping address is sent.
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
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(address);
            requestData.putList("address", jsonArray);
        }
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

    public static final Map<String, String> defaultParams;

    public static final Map<String, String> accountFieldNames;

    public static final Map<String, String> addressFieldNames;

    /**
     * Key map used to rename card-link form fields into request fields.
     */
    public static final Map<String, String> accountFieldNames2;

    public static final Map<String, String> addressFieldNames2;

    public static final Map<String, String> bodyTemplates;

    public static final Map<String, String> cacheMap;
}
