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
                requestData.putString("accountNumber", userData.getString("accountNumber"));
                request.setBody(requestData);
            }
            addQueryAndPostParams(request, params);
            String content = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(content);

            // Any linkResult other than "linked", in any letter case, is recorded as an error.
            // Responses without linkResult are left as the server sent them.
            if (response.has("linkResult")) {
                //set success flag for further processing
                if ("linked".equalsIgnoreCase(response.getString("linkResult"))) {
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
                        value = saveData.getString(compare);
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
            requestData.putString("accountNumber", userData.getString("accountNumber"));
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
                if (formData.has("FirstNameInput")) {
                    requestData.putString("firstName", formData.getString("FirstNameInput"));
                }
                if (formData.has("LastNameInput")) {
                    requestData.putString("lastName", formData.getString("LastNameInput"));
                }
                if (formData.has("MiddleNameInput")) {
                    requestData.putString("middleName", formData.getString("MiddleNameInput"));
                }
                if (formData.has("GenderInput")) {
                    requestData.putString("gender", formData.getString("GenderInput"));
                }
                if (formData.has("DateOfBirthInput")) {
                    requestData.putString("dateOfBirth", formData.getString("DateOfBirthInput"));
                }
                if (formData.has("EmailAddressInput")) {
                    requestData.putString("emailAddress", formData.getString("EmailAddressInput"));
                }
                if (formData.has("PhoneInput")) {
                    JsonData phoneNumber = new JsonData();
                    phoneNumber.putString("number", formData.getString("PhoneInput"));
                    phoneNumber.putString("type", "M");
                    phoneNumber.putString("category", "P");
                    requestData.putObject("phoneNumber", phoneNumber);
                }
                if (formData.has("PrimaryPhoneInput")) {
                    JsonData phoneNumber = new JsonData();
                    phoneNumber.putString("number", formData.getString("PrimaryPhoneInput"));
                    phoneNumber.putString("category", "P");
                    phoneNumber.putString("type", "M");
                        if (formData.has("PrimaryPhoneMobileTypeImage")) {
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
                if (formData.has("ZipInput") && formData.has("StateInput")
                        && formData.has("Street1Input") && formData.has("CityInput")) {
                    JsonData address = new JsonData();
                    address.putString("street1", formData.getString("Street1Input"));
                    if (formData.has("Street2Input")) {
                        address.putString("street2", formData.getString("Street2Input"));
                    }
                    address.putString("city", formData.getString("CityInput"));
                    address.putString("stateCode", formData.getString("StateInput"));
                    address.putString("zipCode", formData.getString("ZipInput"));
                    requestData.putObject("address", address);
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
        String url = params.getString("url");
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
        if (formData.has("EmailAddressTextInput")) {
            requestData.putString("userId", formData.getString("EmailAddressTextInput"));
        }
        if (formData.has("UserIdInput")) {
            // UserIdInput overrides EmailAddressTextInput when both are present.
            requestData.putString("userId", formData.getString("UserIdInput"));
        }
        if (formData.has("PinInput")) {
            requestData.putString("memberPin", formData.getString("PinInput"));
        } else if (formData.has("memberPinInputProfile")) {
            requestData.putString("memberPin", formData.getString("memberPinInputProfile"));
        }
        if (formData.has("MemberIdStatusToggle")) {
            //Toggle on means the member id is inactive
            if (formData.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                // This rewrites the toggle in formData itself, so a second pass over the same form
                // sees "INACT" or "ACT" and forwards it unchanged. Values other than "true" or
                // "false" are also sent as they are.
                formData.putString("MemberIdStatusToggle", "INACT");
            } else if (formData.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                formData.putString("MemberIdStatusToggle", "ACT");
            }
            requestData.putString("memberIdStatus", formData.getString("MemberIdStatusToggle"));
        }
        if (formData.has("ProfileFnameTextInput")) {
            requestData.putString("firstName", formData.getString("ProfileFnameTextInput"));
        }
        if (formData.has("FirstNameInput")) {
            // Here and in the later pairs the plain input overrides its Profile variant because it
            // is applied second.
            requestData.putString("firstName", formData.getString("FirstNameInput"));
        }
        if (formData.has("MobileNumberInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getString("MobileNumberInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(phoneNumber);
            requestData.putList("phoneNumber", jsonArray);
        }
        if (formData.has("PrimaryPhoneInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getString("PrimaryPhoneInput"));
            phoneNumber.putString("category", "P");
            phoneNumber.putString("type", "M");
            // The type becomes "O" only when the mobile flag is present and false.
            if (formData.has("PrimaryPhoneMobileTypeImage") && !formData.getBoolean("PrimaryPhoneMobileTypeImage")) {
                phoneNumber.putString("type", "O");
            }
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(phoneNumber);
            requestData.putList("phoneNumber", jsonArray);
        }
        if (formData.has("PhoneInput")) {
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number", formData.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            // Checks run in order and each phone block replaces the previous "phoneNumber" value.
            // PhoneInput wins as a single object, then PrimaryPhoneInput as a one-item list, then
            // MobileNumberInput.
            requestData.putObject("phoneNumber", phoneNumber);
        }
        //Primary address
        if (formData.has("ZipcodeInputProfile") || formData.has("ZipcodeInput")) {
            JsonData address = new JsonData();
            if (formData.has("ZipcodeInputProfile")) {
                address.putString("zipCode", formData.getString("ZipcodeInputProfile"));
            }
            if (formData.has("ZipcodeInput")) {
                // Each non-profile address field overrides its Profile counterpart. Missing fields
                // are simply left out of the address.
                address.putString("zipCode", formData.getString("ZipcodeInput"));
            }
            address.putString("type", "P");
            if (formData.has("StateInputProfile")) {
                address.putString("stateCode", formData.getString("StateInputProfile"));
            }
            if (formData.has("StateInput")) {
                address.putString("stateCode", formData.getString("StateInput"));
            }
            if (formData.has("CityInputProfile")) {
                address.putString("city", formData.getString("CityInputProfile"));
            }
            if (formData.has("CityInput")) {
                address.putString("city", formData.getString("CityInput"));
            }
            if (formData.has("Street1InputProfile")) {
                address.putString("street1", formData.getString("Street1InputProfile"));
            }
            if (formData.has("Street1Input")) {
                address.putString("street1", formData.getString("Street1Input"));
            }
            if (formData.has("Street2InputProfile")) {
                address.putString("street2", formData.getString("Street2InputProfile"));
            }
            if (formData.has("Street2Input")) {
                address.putString("street2", formData.getString("Street2Input"));
            }
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(address);
            // The shipping block below replaces this list under the same "address" key, so when
            // both zip codes are present only the shipping address is sent.
            requestData.putList("address", jsonArray);
        }
        //Shipping address
        if (formData.has("ShippingZipcodeInput")) {
            JsonData address = new JsonData();
            if (formData.has("ShippingZipcodeInput")) {
                address.putString("zipCode", formData.getString("ShippingZipcodeInput"));
            }
            address.putString("type", "S");
            if (formData.has("ShippingStateInput")) {
                address.putString("stateCode", formData.getString("ShippingStateInput"));
            }
            if (formData.has("ShippingCityInput")) {
                address.putString("city", formData.getString("ShippingCityInput"));
            }
            if (formData.has("ShippingStreet1Input")) {
                address.putString("street1", formData.getString("ShippingStreet1Input"));
            }
            if (formData.has("ShippingStreet2Input")) {
                address.putString("street2", formData.getString("ShippingStreet2Input"));
            }
            List<JsonData> jsonArray = new ArrayList<>();
            jsonArray.add(address);
            requestData.putList("address", jsonArray);
        }
        if (formData.has("DateOfBirthInputProfile")) {
            requestData.putString("dateOfBirth", formData.getString("DateOfBirthInputProfile"));
        }
        if (formData.has("DateOfBirthInput")) {
            requestData.putString("dateOfBirth", formData.getString("DateOfBirthInput"));
        }
        if (formData.has("LastNameInput")) {
            requestData.putString("lastName", formData.getString("LastNameInput"));
        }
        if (formData.has("GenderInputProfile")) {
            requestData.putString("gender", formData.getString("GenderInputProfile"));
        }
        if (formData.has("GenderInput")) {
            requestData.putString("gender", formData.getString("GenderInput"));
        }
        if (formData.has("HouseholdSizeInputProfile")) {
            requestData.putString("householdSize", formData.getString("HouseholdSizeInputProfile"));
        }
        if (formData.has("HouseholdSizeInput")) {
            requestData.putString("householdSize", formData.getString("HouseholdSizeInput"));
        }
        if (formData.has("HouseholdIncomeInputProfile")) {
            requestData.putString("householdIncome", formData.getString("HouseholdIncomeInputProfile"));
        }
        if (formData.has("HouseholdIncomeInput")) {
            requestData.putString("householdIncome", formData.getString("HouseholdIncomeInput"));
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
