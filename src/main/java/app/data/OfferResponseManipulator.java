/*
 * Post-processes JSON responses by request intent before they are returned. manipulateResponse
 * picks an offer, transaction or member handler, or an OfferRules normalizer, from the intent
 * string, passes the result to ActionRunner and times the whole step with a Firebase Performance
 * trace. Offer handling gives each offer a derivedData child that says whether all its
 * requirements are met, derives more fields through OfferRules and re-sorts the list by rank.
 * applyFrictionOptIn and updateFrictionRequirements walk every DataStore cache entry, change
 * matching offers in place and store them back.
 */
package app.data;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.google.firebase.perf.metrics.Trace;
import com.melvero.common.data.DataLoadHelperInterface;

import com.google.firebase.perf.FirebasePerformance;

import app.api.ApiDefinitions;
import app.bridge.JsonMapConverter;
import app.rewards.TransactionDetailMerger;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class OfferResponseManipulator {
    /**
     * Only the UserData intent is handled. A DataException from deriving member data is caught and
     * ignored, so jsonData keeps whatever was written before the failure, such as
     * stateAbbreviation.
     */
    static void processUserData(String intent, JsonData jsonData) {
        switch (intent) {
            case "UserData":
                try {
                    addDerivedMemberData(jsonData);
                } catch (DataException e) {
                }
                break;
        }
    }

    /**
     * Returns the possibly replaced jsonData. An intent not listed here passes through unchanged
     * unless its name contains GETFROFFERS or a helper is supplied. ActionRunner always sees the
     * final result before the trace stops.
     */
    public static JsonData manipulateResponse(String intent, JsonData jsonData, DataLoadHelperInterface dataLoadHelperInterface) {
        FirebasePerformance performanceMonitor = FirebasePerformance.getInstance();
        // The intent is part of the trace name, so each intent is timed under its own trace.
        Trace trace = performanceMonitor.newTrace("Manipulation_trace : " + intent);
        trace.start();
        switch (intent) {
            case "GETMEMBERATTRIBUTES":
                jsonData = manipulateMemberAttributes(jsonData);
                break;
            case "GETOFFERSBYRETAILER":
            case "GETOFFERSBYCATEGORY":
            case "GETLOCATIONOFFERS":
            case "GETOFFERDETAILS":
                jsonData = processOffers(jsonData, null);
                // falls through: the nested categories are processed as well
            case "GETFROFFERS":
                // This guard serves both the fall-through from the offer intents and GETFROFFERS
                // itself: a response without a categories list skips category processing.
                if (jsonData == null || !jsonData.hasKey("categories") || jsonData.getDataList("categories") == null) {
                    break;
                }
                for (Object obj : jsonData.getDataList("categories")) {
                    JsonData category = (JsonData) obj;
                    category = category.getChild("OffersData");
                    // The return value is ignored because processOffers changes and returns the
                    // same object it is given.
                    processOffers(category, null);
                }
                break;
            case "GETPAYMENTCARDCONFIG":
                jsonData = OfferRules.INSTANCE.getInstance().buildPaymentCardConfig(jsonData);
                break;
            case "GETTRANSACTIONSHISTORY":
                jsonData = processTransactions(jsonData);
                break;
            case "GETTRANSACTIONDETAIL":
                jsonData = TransactionDetailMerger.Companion.splitTransactions(jsonData);
                break;

            case "GETMEMBERBALANCE":
                jsonData = OfferRules.INSTANCE.getInstance().normalizeBalance(jsonData);
                break;
            case "GETREWARDSINPROGRESS":
                jsonData = OfferRules.INSTANCE.getInstance().normalizeRewardsInProgress(jsonData);
                break;
            case "GETRETAILERCARDS":
                jsonData = OfferRules.INSTANCE.getInstance().loadPaymentCards(jsonData);
                break;

            default:
                // An intent that only contains GETFROFFERS, rather than equalling it, gets its
                // top-level offers processed but not its categories.
                if (intent.contains("GETFROFFERS")) {
                    jsonData = processOffers(jsonData, null);
                } else if (dataLoadHelperInterface != null) {
                    // The response goes through a Map so the external helper can rewrite it. With
                    // no helper, the data is returned untouched.
                    jsonData = JsonMapConverter.toDataObject(dataLoadHelperInterface.manipulateResponse(intent, JsonMapConverter.toMap(jsonData)));
                }
                break;
        }
        ActionRunner.INSTANCE.runRequests(intent, jsonData);
        trace.stop();
        return jsonData;
    }

    /**
     * Null input gives null, and a DataException during normalization also gives null instead of
     * the original response.
     */
    private static JsonData manipulateMemberAttributes(JsonData jsonData) {
        if (jsonData == null) {
            return null;
        }
        try {
            return OfferRules.INSTANCE.getInstance().normalizeAttributes(jsonData);
        } catch (DataException e) {
            return null;
        }
    }

    /**
     * ruleRequirementsMet may be null; then no unanswered requirement can count as met. An offers
     * list takes precedence over offerDetails, and only the detail path also aggregates rewards.
     * Returns the same object it receives.
     */
    static JsonData processOffers(JsonData jsonData, HashSet<String> ruleRequirementsMet) {
        if (jsonData == null || jsonData.isEmpty()) {
            return jsonData;
        }
        if (jsonData.hasKey("offers")) {
            List<JsonData> offers = jsonData.getDataList("offers");
            if (offers != null && offers.size() > 0) {
                for (JsonData offer : offers) {
                    addRequirementsMet(ruleRequirementsMet, offer);
                    OfferRules.INSTANCE.getInstance().deriveOfferFields(offer);
                }
                jsonData.remove("offers");
                // The list is removed and put back in the order sortOffers returns for the rank
                // field, after every offer has been derived.
                jsonData.putDataList("offers", DataUtilKotlin.Companion.sortOffers(offers, "rank", true));
            }
        } else if (jsonData.hasKey("offerDetails")) {
            JsonData offer = jsonData.getChild("offerDetails");
            if (offer != null && !offer.isEmpty()) {
                addRequirementsMet(ruleRequirementsMet, offer);
                OfferRules.INSTANCE.getInstance().deriveOfferFields(offer);
                OfferRules.INSTANCE.getInstance().aggregateOfferRewards(offer);
            }
        }
        return jsonData;
    }

    /**
     * Adds a derivedData child with cpgIssuanceTransactions, which holds transactions cut down to
     * their CPG-issued rewards, and transactions, which holds those with totalRedeemed above zero.
     * The CPG list is always put, even when empty; the redeemed list only when it has entries.
     */
    static JsonData processTransactions(JsonData jsonData) {
        JsonData derivedData = new JsonData();
        List<JsonData> cpgJsonDataList = new ArrayList<>();
        if (jsonData == null || jsonData.isEmpty()) {
            return jsonData;
        }
        if (jsonData.hasKey("transactions")) {
            List<JsonData> transactions = jsonData.getDataList("transactions");
            List<JsonData> redeemedTransactions;
            redeemedTransactions = new ArrayList<>();

            for (JsonData transaction : transactions) {
                if (transaction.hasKey("rewards")) {
                    List<JsonData> rewards;
                    List<JsonData> cpgRewards;
                    rewards = transaction.getDataList("rewards");
                    cpgRewards = new ArrayList<>();

                    for (JsonData reward : rewards) {
                        String issuanceType;
                        issuanceType = reward.getStringOrEmpty("issuanceType");

                        // issuanceType is matched ignoring case. For example, rewards [CPG, MFR]
                        // yield an entry whose rewards are just [CPG]. A missing issuanceType
                        // never matches.
                        if (issuanceType.equalsIgnoreCase("CPG")) {
                            cpgRewards.add(reward);
                        }
                    }
                    if (cpgRewards.size() > 0) {
                        // Built from the transaction's string form, then its rewards are replaced
                        // with only the CPG ones.
                        JsonData cpgTransaction = new JsonData(transaction.toString());
                        cpgTransaction.remove("rewards");
                        cpgTransaction.putDataList("rewards", cpgRewards);
                        cpgJsonDataList.add(cpgTransaction);
                    }

                }
                // If totalRedeemed cannot be read as a float, the stack trace is printed and that
                // transaction is left out, while the loop goes on.
                try {
                    if (transaction.hasKey("totalRedeemed")) {
                        if (transaction.getFloat("totalRedeemed") > 0) {
                            redeemedTransactions.add(transaction);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!redeemedTransactions.isEmpty())
                derivedData.putDataList("transactions", redeemedTransactions);
        }
        derivedData.putDataList("cpgIssuanceTransactions", cpgJsonDataList);
        jsonData.putChild("derivedData", derivedData);
        return jsonData;
    }

    /**
     * Only the first phone with category P and the first address with type P are used; break ends
     * each search at the first match.
     */
    private static void addDerivedMemberData(JsonData jsonData) {
        if (jsonData == null || jsonData.isEmpty()) {
            return;
        }
        JsonData derivedData = new JsonData();
        if (jsonData.hasKey("phoneNumber")) {
            for (JsonData phone : jsonData.getDataList("phoneNumber")) {
                String category;
                category = phone.getStringOrEmpty("category");

                if (category.equalsIgnoreCase("P")) {
                    derivedData.putChild("primaryPhone", phone);
                    break;
                }
            }
        }
        if (jsonData.hasKey("address")) {
            for (JsonData address : jsonData.getDataList("address")) {
                String type;
                type = address.getStringOrEmpty("type");

                if (type.equalsIgnoreCase("P")) {
                    ApiDefinitions.Companion apiDefinitions = ApiDefinitions.Companion;
                    Application application = CcmdApplication.Companion.getInstance();
                    Objects.requireNonNull(application);
                    Context applicationContext = ((CcmdApplication) application).getApplicationContext();
                    // The state abbreviation comes from the primary address's zip code and is
                    // written onto the top-level member data, not into derivedData.
                    String stateAbbrev = apiDefinitions.getStateAbbreviation(applicationContext, address.getStringOrEmpty("zipCode"));
                    jsonData.putString("stateAbbreviation", stateAbbrev);
                    derivedData.putChild("primaryAddress", address);
                    break;
                }
            }
        }

        if (jsonData.hasKey("preferences")) {
            JsonData preferenceMap;
            List<JsonData> preferenceJsonDataList;
            preferenceMap = new JsonData();
            preferenceJsonDataList = jsonData.getDataList("preferences");

            for (JsonData preference : preferenceJsonDataList) {
                // Preferences are keyed by their code, so a later entry with a repeated code
                // overwrites an earlier one.
                preferenceMap.putChild(preference.getStringOrEmpty("code"), preference);
            }
            derivedData.putChild("preferences", preferenceMap);
        }
        jsonData.putChild("derivedData", derivedData);
    }

    /**
     * A requirement counts as met when its value is neither empty nor NO (ignoring case), or when
     * its key is in ruleRequirementsMet, in which case the value is rewritten to Yes. For example,
     * {CCLinked: No, Email: Yes} with the set {CCLinked} gives Yes and flips CCLinked; with a null
     * set it gives No. An offer without requirements gets Yes.
     */
    private static void addRequirementsMet(HashSet<String> ruleRequirementsMet, JsonData jsonData) {
        boolean allRequirementsMet = true;
        if (jsonData.hasKey("requirements")) {
            JsonData requirements = jsonData.getChild("requirements");
            for (Iterator<String> it = requirements.getKeys(); it.hasNext(); ) {
                String requirment, required;
                requirment = it.next().toString();
                required = requirements.getStringOrEmpty(requirment);
                if (TextUtils.isEmpty(required) || required.equalsIgnoreCase("NO")) {
                    if (ruleRequirementsMet == null || !ruleRequirementsMet.contains(requirment)) {
                        allRequirementsMet = false;
                    } else {
                        requirements.putString(requirment, "Yes");
                    }
                }
            }
        }
        JsonData derivedData = new JsonData();
        derivedData.putString("allRequirementsMet", allRequirementsMet ? "Yes" : "No");
        // putChild runs on every call, so reprocessing an offer recomputes this flag from its
        // current requirements.
        jsonData.putChild("derivedData", derivedData);
    }

    /**
     * Listed offers and a single offerDetails entry are marked only when their id matches
     * offerId, ignoring case.
     */
    private static void optInFrictionOffer(ApiResponse jsonData, String offerId) {
        if (jsonData == null || jsonData.isEmpty()) {
            return;
        }
        if (jsonData.hasKey("offers")) {
            List<JsonData> offers = jsonData.getDataList("offers");
            if (offers != null && offers.size() > 0) {
                for (JsonData offer : offers) {
                    String pref;
                    pref = offer.getStringOrEmpty("id");

                    if (pref.equalsIgnoreCase(offerId)) {
                        offer.putString("frictionOfferStatus", "optIn");
                    }
                }
                jsonData.remove("offers");
                // The same list object, already marked in place, is put back under offers.
                jsonData.putDataList("offers", offers);
            }
        } else if (jsonData.hasKey("offerDetails")) {
            JsonData offer = jsonData.getChild("offerDetails");
            if (offer != null && !offer.isEmpty() && offer.getStringOrEmpty("id").equalsIgnoreCase(offerId)) {
                offer.putString("frictionOfferStatus", "optIn");
            }
        }
    }

    /**
     * Marks the offer with offerId as optIn in every cached response that holds offers or
     * offerDetails, and stores each such top-level entry back with the flag no. For keys
     * containing GETFROFFERS, each category's OffersData is marked in place but not stored
     * separately.
     */
    public static void applyFrictionOptIn(String offerId) {
        Map<String, JsonData> map = DataStore.getInstance().getCache();
        Set<String> set = map.keySet();
        for (String s2 : set) {
            JsonData jsonData = map.get(s2);
            if (jsonData != null && (jsonData.hasKey("offers") || jsonData.hasKey("offerDetails"))) {
                Logger.log("paginationDebuging", "before manipulating FrictionStatus Data   :" + jsonData);
                try {
                    optInFrictionOffer((ApiResponse) jsonData, offerId);
                    Logger.log("paginationDebuging", "after manipulating FrictionStatus Data   :" + jsonData);
                    DataStore.getInstance().store(s2, jsonData, "no");
                } catch (ClassCastException e) {
                    // cached entries that are no api responses are left untouched
                }
            }
            if (s2.contains("GETFROFFERS") && jsonData != null && jsonData.hasKey("categories") && jsonData.getDataList("categories") != null) {
                for (JsonData category : jsonData.getDataList("categories")) {
                    JsonData offers = category.getChild("OffersData");

                    try {
                        optInFrictionOffer((ApiResponse) offers, offerId);
                    } catch (ClassCastException e) {
                        // categories that are no api responses are left untouched
                    }
                }
            }
        }
    }

    /**
     * Gathers the requirement keys treated as satisfied. CCLinked is added when
     * Internal_FrictionData's currentRequirement is MCLinked or CCLinked, plus each requirement
     * the successful response's offerDetails marks YES. Every cached offer response is then run
     * through processOffers with that set and stored back. For example, requirements {CCLinked:
     * Yes, Email: No} give the set {CCLinked}, so a cached offer with CCLinked No flips to Yes.
     */
    public static void updateFrictionRequirements(ApiResponse apiResponse) {
        HashSet<String> hashSet = new HashSet<>();
        JsonData data = DataStore.getInstance().getData("Internal_FrictionData");
        if (data != null) {
            String property = data.getStringOrEmpty("currentRequirement");
            if (property.equalsIgnoreCase("MCLinked") || property.equalsIgnoreCase("CCLinked")) {
                hashSet.add("CCLinked");
            }
        }
        JsonData jsonData = new JsonData();
        if (apiResponse != null && apiResponse.isSuccess() && apiResponse.getChild("offerDetails") != null && apiResponse.getChild("offerDetails").getChild("requirements") != null) {
            JsonData offerDetailsData = apiResponse.getChild("offerDetails");
            jsonData = offerDetailsData.getChild("requirements");
            for (Iterator<String> it = jsonData.getKeys(); it.hasNext(); ) {
                String nextItem = it.next();
                String str3 = jsonData.getStringOrEmpty(nextItem);
                if (str3.equalsIgnoreCase("YES")) {
                    hashSet.add(nextItem);
                }
            }
        }
        Map<String, JsonData> cache = DataStore.getInstance().getCache();
        Set<String> set = cache.keySet();
        for (String string : set) {
            JsonData data2 = cache.get(string);
            if (data2 != null && (data2.hasKey("offers") || data2.hasKey("offerDetails"))) {
                Logger.log("frictionDebugging*** ", "before manipulating Requirement Data - " + string + " : " + data2);
                // processOffers also re-derives fields and re-sorts offer lists here, just as
                // manipulateResponse does for fresh responses.
                processOffers((ApiResponse) data2, hashSet);
                Logger.log("frictionDebugging*** ", "after manipulating Requirement Data - " + string + " : " + data2);
                DataStore.getInstance().store(string, data2, "no");
            }
        }

        Logger.log("frictionDebugging*** ", new StringBuilder().append("finished updating req").append(jsonData.toString()).toString());
    }
}
