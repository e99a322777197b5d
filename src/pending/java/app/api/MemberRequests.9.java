package app.api;

import android.content.Context;
import android.text.TextUtils;
import com.melvero.common.data.DataLoadHelperInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.JsonData;
import app.data.ApiResponse;
import app.data.DataStore;
import app.data.OfferResponseManipulator;
import app.error.RequestException;
import http.HttpRequest;
import network.RequestExecutor;

import org.json.JSONException;

/**
 * Builds member API requests and routes action ids from attribute data to them. The static field
 * maps drive formData.mapFields for each request body.
 */
public class MemberRequests {
    public static final Map<String, String> SECURITY_CODE_FIELDS;
    public static final Map<String, String> MEMBER_FIELDS;
    public static final Map<String, String> PROFILE_FIELDS;
    public static final Map<String, String> SIGNUP_FIELDS;
    public static final Map<String, String> CARD_FIELDS;
    public static final Map<String, String> PASSWORD_CHANGE_FIELDS;
    public static final Map<String, String> OPTION_FIELDS;
    private Context context;
    private boolean initialized = false;

    // Holds the shared instance; it stays null if construction fails.
    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;

        static {
            MemberRequests instance = null;
            try {
                instance = new MemberRequests();
            } catch (RequestException ignored) {}
            INSTANCE = instance;
        }
    }

    /**
     * Sends the new password as a PUT to members/password. On success it also updates the stored
     * login form so its password matches.
     */
    public ApiResponse submitPasswordChange(JsonData formData, JsonData actionData) {
        JsonData body = formData.renameKeys(MemberRequests.PASSWORD_CHANGE_FIELDS);
        // This is the mapped body saved by generateSecurityCode on success. Without it the request
        // goes out with no userId.
        JsonData userIdData = DataStore.getInstance().getData("ChangePasswordUserIdData");
        HttpRequest req = new HttpRequest(HttpRequest.RequestType.PUT);
        req.setUrl(HttpRequest.buildUrl("members/password").toString());
        req.setAuthType("apiAuthType");
        if (userIdData != null && !userIdData.isEmpty()) {
            body.putString("userId", userIdData.getStringOrEmpty("userId"));
        }
        req.setBody(body);
        addQueryAndPostParams(req, actionData);
        req.putHeader("tags", com.quaridor.ccmd.data.tools.TagsProvider.INSTANCE.getTags());
        String responseStr = RequestExecutor.getInstance().execute(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        // Keep the stored login form in step with the new password
        if (apiResponse.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput",
                formData.getStringOrEmpty("NewPasswordInput"));
        }
        apiResponse.isSuccess();
        return apiResponse;
    }

    /**
     * Routes one action by its actionName. Templates in attrs are resolved first, and default
     * path, query and post params are added for some actions.
     */
    public ApiResponse dispatch(JsonData attrs, DataLoadHelperInterface dlhi)
        throws JSONException {
        String pageNumber = "";
        String pageSize = "";
        String actionId = "";
        if (attrs.hasKey("actionName")) {
            actionId = attrs.getStringOrEmpty("actionName");
        }
        // A missing or empty actionName makes no request and yields a response built from an empty
        // string.
        if (TextUtils.isEmpty(actionId)) {
            return new ApiResponse("");
        }
        // PageSize is only read when PageNumber is present; otherwise both stay empty strings.
        if (attrs.hasKey("PageNumber")) {
            pageNumber = attrs.getStringOrEmpty("PageNumber");
            pageSize = attrs.getStringOrEmpty("PageSize");
        }
        JsonData successHandling = attrs.getChild("successHandling");
        JsonData errorHandling = attrs.getChild("errorHandling");
        // The whole attrs object is resolved as one string, so every template anywhere in it is
        // filled from attrs itself.
        JsonData combinedParams = new JsonData(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate(attrs.toString(), attrs));
        // The handling sections are put back from the unresolved attrs, so their templates stay as
        // written and are not filled at dispatch time.
        if (successHandling != null) {
            combinedParams.putChild("successHandling", successHandling);
        }
        if (errorHandling != null) {
            combinedParams.putChild("errorHandling", errorHandling);
        }
        // The three param sections are always created if absent, so the cases below can add
        // defaults without null checks. Writes go into combinedParams because these are its
        // children.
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
        switch(actionId) {
            case "SUBMITLOGIN":
                apiResponse = login(attrs.getChild("formData"), combinedParams);
                break;
            case "SUBMITSIGNUP":
                apiResponse = submitSignup(attrs.getChild("formData"), combinedParams);
                break;
            case "MWSREPLACEZIPLINECARD":
                apiResponse = replaceZiplineCard(combinedParams);
                break;
            case "GENERATESECURITYCODEEMAIL":
                apiResponse = generateSecurityCode(attrs.getChild("formData"), "email", combinedParams);
                break;
            case "GENERATESECURITYCODESMS":
                apiResponse = generateSecurityCode(attrs.getChild("formData"), "sms", combinedParams);
                break;
            case "SUBMITPROFILEUPDATE":
                apiResponse = submitProfileUpdate(attrs.getChild("formData"), combinedParams);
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
                // Like the catalog, redeem, locations and exact GETFROFFERS cases, this gets the
                // raw attrs. It does not get combinedParams with resolved templates and defaulted
                // param sections.
                apiResponse = setUserPreferences(attrs);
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
                apiResponse = getCatalog(attrs);
                break;
            case "GETCATALOGREWARDS":
                apiResponse = getCatalogRewards(attrs);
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
                // The selected transaction's reference id is used only when the caller gave none.
                if (!pathParams.hasKey("referenceId")) {
                    pathParams.putString("referenceId", com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate(
                        "|~ TransactionsHistoryData.transactions[selected].referenceId ~|",
                        null));
                }
                apiResponse = getTransactionDetail(combinedParams);
                break;
            case "GETOFFERDETAILS":
                // Each value is filled only if the caller did not supply it. siteId defaults to an
                // empty string.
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
                apiResponse = getLocationsForEarnedOffer(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null), attrs);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                apiResponse = getLocationsForInProgressOffer(com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"), attrs);
                break;
            case "GETEARNEDREWARDS":
                apiResponse = getEarnedRewards(combinedParams);
                break;
            case "GETREWARDSINPROGRESS":
                apiResponse = getRewardsInProgress(combinedParams);
                break;
            case "GETPERSONALPRICE":
                apiResponse = getPersonalPrice(combinedParams);
                break;
            case "SUBMITMEMBERIDSTATUS":
                apiResponse = updateMemberIdStatus(attrs.getChild("formData"), combinedParams);
                break;
            case "GETLOCATIONOFFERS":
                String accountNumber = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ UserData.accountNumber ~|");
                // A siteId passed in queryParams wins over the selected location.
                String siteId = !queryParams.hasKey("siteId")
                    ? com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplateNoParams("|~ LocationsData.locations[selected].id ~|")
                    : queryParams.getStringOrEmpty("siteId");
                apiResponse = getLocationOffers(accountNumber, siteId, combinedParams, pageNumber, pageSize);
                break;
            case "GETOFFERSBYCATEGORY":
                String categoryId = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("|~ CategoriesData.categories[selected].id ~|", null);
                apiResponse = getOffersByCategory(categoryId, combinedParams);
                break;
            case "GETOFFERSBYRETAILER":
                apiResponse = getRetailerOffers(combinedParams, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                apiResponse = getFrOffers(attrs);
                break;
            case "LINKPAYMENTCARD":
                apiResponse = linkPaymentCard(combinedParams);
                break;
            case "LINKRETAILERCARDFORFR":
                JsonData linkFormData = attrs.getChild("formData");
                MemberRequests memberRequests = MemberRequests.getInstance();
                apiResponse = memberRequests.linkRetailerCardForFr(linkFormData, combinedParams);
                break;
            case "UNLINKRETAILERCARDFORFR":
                apiResponse = unlinkRetailerCardForFr(combinedParams);
                break;
            case "LINKRETAILERCARD":
                JsonData linkFormData1 = attrs.getChild("formData");
                MemberRequests memberRequests1 = MemberRequests.getInstance();
                apiResponse = memberRequests1.linkRetailerCard(linkFormData1, combinedParams);
                break;
            case "UNLINKRETAILERCARD":
                apiResponse = unlinkRetailerCard(combinedParams);
                break;
            case "GETLOYALTYCARDS":
                apiResponse = getLoyaltyCards(combinedParams);
                break;
            case "GETRETAILERCARDS":
                apiResponse = getRetailerCards(combinedParams);
                break;
            case "GETPAYMENTCARDCONFIG":
                apiResponse = getCardConfig(combinedParams);
                break;
            case "OPTCARDFORSINGLESWIPE":
                apiResponse = buildSingleSwipeRequest(combinedParams);
                break;
            case "OPTPAYMENTCARD":
                apiResponse = optPaymentCard(attrs.getChild("formData"), combinedParams);
                break;
            case "GETPAYMENTTERMS":
                apiResponse = getPaymentCardTerms(combinedParams);
                break;
            case "ORDERFRCARD":
                apiResponse = orderFrCard(attrs.getChild("formData"), combinedParams);
                break;
            case "SUBMITPAYMENTCARD":
                apiResponse = submitPaymentCard(attrs.getChild("secureFormData"), combinedParams);
                break;
            case "GETRETAILERDETAILS":
                apiResponse = getRetailerDetails(combinedParams);
                break;
            case "LOCATIONCLICK":
                apiResponse = reportLocationClick(combinedParams);
                break;
            case "UNLINKPAYMENTCARD":
                apiResponse = unlinkPaymentCard(combinedParams);
                break;
            case "GETRETAILERS":
                apiResponse = getRetailers(combinedParams, dlhi);
                break;
            case "VALIDATEREWARDCODE":
                apiResponse = validatePromoCode(attrs.getChild("formData"), combinedParams);
                break;
            case "GETAPISETTINGS":
                apiResponse = getSettings(combinedParams);
                break;
            case "GETLOCATIONS":
                apiResponse = getLocations(attrs);
                break;
            case "GENERATEACHCARD":
                apiResponse = generateAchCard(combinedParams);
                break;
            case "OFFEROPTIN":
                if (!postParams.hasKey("offerOptStatus")) {
                    // Defaults to OPTIN when the caller gives no status.
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                apiResponse = offerOptIn(combinedParams);
                break;
            case "DELETEACCOUNT":
                apiResponse = deleteAccount(combinedParams);
                break;
            case "VALIDATEEMAIL":
                apiResponse = validateEmail(attrs.getChild("formData"), combinedParams);
                break;
            case "VALIDATEPHONE":
                apiResponse = validatePhone(attrs.getChild("formData"), combinedParams);
                break;
            case "GETJSONFROMURL":
                apiResponse = getJsonFromUrl(combinedParams);
                break;
            case "GETSECURITYQUESTIONS":
                // Defaults the user id to the stored email address.
                if (!queryParams.hasKey("userId")) {
                    queryParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                apiResponse = getSecurityQuestions(combinedParams);
                break;
            case "VALIDATESECURITYANSWERS":
                JsonData formData = attrs.getChild("formData");
                // Defaults the user id to the stored email address, as for GETSECURITYQUESTIONS.
                if (!postParams.hasKey("userId")) {
                    postParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                JsonData questionParam = new JsonData();
                // Only the first stored security question is answered. Its stored id must parse as
                // an integer, or this throws NumberFormatException.
                questionParam.putInt("questionId", Integer.parseInt(DataStore.getInstance().getValue("SecurityQuestionsData.questions[0].id")));
                questionParam.putString("answer", formData.getStringOrEmpty("SecurityAnswerInput"));
                List<JsonData> list = new ArrayList<JsonData>();
                list.add(questionParam);
                postParams.putDataList("questionsAndAnswers", list);
                apiResponse = validateSecurityAnswers(combinedParams);
                break;
            case "REPORTPERMISSIONS":
                apiResponse = reportPermissions(combinedParams);
                break;
            case "UPDATERETAILERRULES":
                apiResponse = updateRetailerRules(combinedParams);
                break;
            case "GETRETAILERRULES":
                apiResponse = getRetailerRules(combinedParams);
                break;
            case "SUBMITSWEEPSTAKE":
                apiResponse = submitSweepstake(combinedParams, attrs.getChild("formData"));
                break;
            case "SUBMITCHECKIN":
                apiResponse = submitCheckIn(combinedParams);
                break;
            case "GETCATEGORIES":
                apiResponse = getCategories(combinedParams);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                // With no stored friction data this returns null straight away, so the caller gets
                // null and processResponse is never reached.
                if (frictionData == null || frictionData.isEmpty()) {
                    return null;
                }
                String offerId = frictionData.getChild("activateOfferActionData").getChild("pathParams").getStringOrEmpty("offerId");
                // The site id expression is derived from the offer id by swapping every ".id" for
                // ".location.id". For example, "OffersData.offers[selected].id" becomes
                // "OffersData.offers[selected].location.id".
                String siteid = offerId.replace(".id", ".location.id");
                pathParams.putString("offerId", offerId);
                queryParams.putString("siteId", siteid);
                queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
                apiResponse = getOfferDetails(combinedParams);
                OfferResponseManipulator.updateFrictionRequirements(apiResponse);
                break;
            default:
                // This only catches ids that merely contain GETFROFFERS, since the exact id is
                // handled above. These calls get the resolved combinedParams, while the exact case
                // gets the raw attrs.
                if (actionId.contains("GETFROFFERS")) {
                    apiResponse = getFrOffers(combinedParams);
                } else {
                    apiResponse = executeRequest(combinedParams, dlhi);
                }
                break;
        }
        // Only successful responses pass through processResponse and are rebuilt. Failures and
        // null are returned unchanged.
        if (apiResponse != null && apiResponse.isSuccess()) {
            JsonData responseData = OfferResponseManipulator.processResponse(actionId, apiResponse, dlhi);
            return new ApiResponse(responseData.toString());
        }
        return apiResponse;
    }

    /**
     * Requests a security code for a password change by email or SMS. On success the request body
     * is stored for submitPasswordChange.
     */
    public ApiResponse generateSecurityCode(JsonData formData, String channel, JsonData actionData) {
        JsonData body = formData.renameKeys(SECURITY_CODE_FIELDS);
        // The channel match ignores case. Any value other than "sms" is sent as email.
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
        String responseStr = RequestExecutor.getInstance().execute(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        // Remember who asked for the code so the password change can send the user id
        if (apiResponse.isSuccess()) {
            // The whole mapped body is persisted, including the channel, so that a later password
            // change can read its userId.
            DataStore.getInstance().putData("ChangePasswordUserIdData", body, "persist");
        }
        return apiResponse;
    }

    /**
     * Checks a phone number by putting the form's PhoneInput into the request path.
     */
    public ApiResponse validatePhone(JsonData formData, JsonData actionData) {
        HttpRequest req = new HttpRequest(HttpRequest.RequestType.GET);
        req.setAuthType("apiAuthType");
        JsonData localData = new JsonData();
        localData.putChild("formData", formData);
        // formData is wrapped under "formData" so the Local.formData template can find it.
        String path = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate("members/phone/|~ Local.formData.PhoneInput ~|", localData);
        req.setUrl(HttpRequest.buildUrlFromPath(path).toString());
        addQueryAndPostParams(req, actionData);
        String responseStr = RequestExecutor.getInstance().execute(req);
        ApiResponse apiResponse = new ApiResponse(responseStr);
        // Any response carrying a "status" key is marked SUCCESS, whatever that status says.
        if (apiResponse.hasKey("status")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }
        return apiResponse;
    }

}
