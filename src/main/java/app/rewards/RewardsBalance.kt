/*
 * Builds display-ready summaries from a rewards balance response and stores them under its
 * "derivedData" child. processBalance runs addParticipantRewards first and then
 * sortRewardsByOffer. The first step stores participants sorted by total and keyed by UDK, plus
 * per-reward-type conversion figures. The second step attributes each offer using static content,
 * sums offers that share an attribution, and orders those groups by total and then by a priority
 * table. Both steps read "derivedData" back before writing, so the second adds to what the first
 * stored. Participant display names are cached in the "session" cache region.
 */
package app.rewards

import app.action.UiHelper
import app.data.CacheManager
import app.data.DataList
import app.data.DataStore
import app.data.JsonData
import app.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

class RewardsBalance : DataNode() {

    companion object Processor {

        /**
         * Returns the input unchanged when there is no "rewardDetails" child, and returns null
         * only when a ProcessingException escapes either step.
         */
        fun processBalance(balanceData: JsonData): JsonData? {
            try {
                if (!balanceData.hasKey("rewardDetails")) {
                    return balanceData
                }
                // This must run before the offer sort: the sort reads the "derivedData" written
                // here and adds to it rather than replacing it.
                addParticipantRewards(balanceData)
                sortRewardsByOffer(balanceData)
                return balanceData
            } catch (e: ProcessingException) {
                return null
            }
        }

        private fun sortRewardsByOffer(balanceData: JsonData): JsonData {
            val rewardDetails = balanceData.getChild("rewardDetails")
            // The details are rebuilt from their serialized text, and the offer list is then taken
            // from a second rebuilt object, so the offers edited below are separate objects from
            // those inside "rewardDetails".
            val details = JsonData(rewardDetails.toString())
            if (!details.hasKey("rewardOffers")) {
                return balanceData
            };
            val detailsCopy = JsonData(details.toString())
            var rewardOffers = detailsCopy.getChildList("rewardOffers")

            if (rewardOffers.isEmpty()) {
                return balanceData
            }

            //Retrieving data from derived key of the response
            val derivedData = balanceData.getChild("derivedData") ?: JsonData()
            // retrieve offer UDK attributions from static content
            val offerUDKAttributesData = UiHelper.loadPageData("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
            // retrieve offer priorities
            val offerUDKPriorityData = UiHelper.loadPageData("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")
            // Each offer is given an attributionUdk (or the string "null") before grouping, so
            // every offer lands in some group.
            for (offer in rewardOffers.items) {
                applyOfferAttributes(offer, offerUDKAttributesData)
            }

            // Group the Data based on attributionUdk
            val sortedRewards = DataList()

            // Offers are grouped by their attributionUdk value, and only the first offer of each
            // group is kept, carrying the sums. For example, offers A1 with totalRewards "10" and
            // A2 with "5.5" under attribution "A" give one entry with totalRewards 15.5 and
            // offerUdks ["A1","A2"]. A value that does not parse as a number adds 0.
            val groups = rewardOffers.groupBy("attributionUdk")
            for ((key, value) in groups) {
                if (!key.isEmpty()) { // do not process groups when no attribution UDK detected
                    val offer = value[0]
                    val list: MutableList<String> = ArrayList()
                    var totalRewards = 0.0
                    var redeemableRewards = 0.0
                    var unRedeemableRewards = 0.0
                    for (item in value) {
                        totalRewards += item.getStringOrEmpty("totalRewards").toDoubleOrNull() ?: 0.0
                        redeemableRewards += item.getStringOrEmpty("redeemableRewards").toDoubleOrNull() ?: 0.0
                        unRedeemableRewards += item.getStringOrEmpty("unRedeemableRewards").toDoubleOrNull() ?: 0.0
                        list.add(item.getStringOrEmpty("offerUdk"))
                    }
                    offer.putDouble("totalRewards", totalRewards)
                    offer.putDouble("redeemableRewards", redeemableRewards)
                    offer.putDouble("unRedeemableRewards", unRedeemableRewards)
                    // A null or empty attribution falls back to "Other Reward"
                    if (offer.hasKey("attributionUdk")) {
                        if (!offer.isNullValue("attributionUdk")) {
                            val attributionUdk = offer.getStringOrEmpty("attributionUdk")
                            if (attributionUdk.isEmpty() || attributionUdk == "null") {
                                offer.putString("attributionUdk", "Other Reward")
                            }
                        } else {
                            offer.putString("attributionUdk", "Other Reward")
                        }
                    }
                    if (offer.hasKey("attribution")) {
                        if (!offer.isNullValue("attribution")) {
                            val attribution = offer.getStringOrEmpty("attribution")
                            if (attribution.isEmpty() || attribution == "null") {
                                offer.putString("attribution", "Other Reward")
                            }
                        } else {
                            offer.putString("attribution", "Other Reward")
                        }
                    }
                    // The single offerUdk is replaced by a JSON array string that lists every
                    // offerUdk in the group.
                    offer.remove("offerUdk")
                    offer.putJsonArrayString("offerUdks", JSONArray(list).toString())
                    sortedRewards.add(offer)
                }
            }


            // Groups are first ordered by totalRewards. sortByPriority then moves the offers named
            // in the priority table to the front, and the remaining offers keep this total order.
            var sortedByTotal = sortedRewards.sortedBy("totalRewards", false)
            // sort data based on priority
            sortedByTotal = sortByPriority(sortedByTotal, offerUDKPriorityData)
            derivedData.putDataListFrom("sortedRewardsByOffer", sortedByTotal)
            balanceData.putChild("derivedData", derivedData)
            return balanceData
        }

        /**
         * Used OfferComparator to sort priority UDK
         */
        internal class OfferComparator : kotlin.Comparator<Pair<String?, String?>?> {
            /**
             * Orders pairs by their second element using compareValues. A null value sorts first,
             * and string values compare character by character, so "10" sorts before "2". Both
             * pairs must be non-null.
             */
            override fun compare(o1: Pair<String?, String?>?, o2: Pair<String?, String?>?): Int {
                return compareValues(o1!!.second, o2!!.second)
            }
        }

        private fun addParticipantRewards(balanceData: JsonData): JsonData {
            if (!balanceData.hasKey("rewardDetails")) {
                return balanceData
            }
            val rewardDetails = balanceData.getChild("rewardDetails")
            // The method goes on if either the participant list or the per-type balances are
            // present, and each is handled independently below.
            if (!rewardDetails.hasKey("rewardsByParticipant") && !rewardDetails.hasKey("balanceByRewardType")) {
                return balanceData
            }

            // Read the default retailer from the settings in DataStore
            val settings = DataStore.getInstance().getData("SettingsData")
            // The default retailer comes from the "defaultRetailerUdk" setting. When that is
            // empty, the "participantUdk" setting is used instead. The result later selects the
            // "defaultRetailer" entry for each reward type.
            var DefaultretailerUDK = settings.getStringOrEmpty("defaultRetailerUdk")
            if(DefaultretailerUDK.isEmpty()){
                val settings1 = DataStore.getInstance().getData("SettingsData")
                DefaultretailerUDK = settings1.getStringOrEmpty("participantUdk")
            }
               //Retrieving data from derived key of the response
            val derivedData = balanceData.getChild("derivedData") ?: JsonData()
            var participants = rewardDetails.getChildList("rewardsByParticipant")
            if (!participants.isEmpty()) {
                val participantsData = JsonData()
                val sortedRewards = participants.sortedBy("totalRewards", false)

                // A participant with no display-name entry gets the "OTHER" name if one exists;
                // otherwise it gets no display name.
                val displayNames = loadParticipantDisplayNames()
                var defaultRetailer = JsonData()
                for (participant in sortedRewards.items) {
                    val participantUdk = participant.getStringOrEmpty("participantUdk")
                    if (displayNames.hasKey(participantUdk)) {
                        participant.putString("participantUdkDisplayName", displayNames.getStringOrEmpty(participantUdk))
                    } else if (displayNames.hasKey("OTHER")) {
                        participant.putString("participantUdkDisplayName", displayNames.getStringOrEmpty("OTHER"))
                    }
                    // The participant whose UDK equals this fixed value is remembered and moved to
                    // the head of the sorted list after the loop, whatever its total.
                    if (participantUdk == "49004") {
                        defaultRetailer = participant
                    }
                    // Participants are keyed by UDK, so a later participant with the same UDK
                    // replaces an earlier one in this map, while both stay in the sorted list.
                    participantsData.putChild(participantUdk, participant)
                }
                if (!defaultRetailer.isEmpty()) {
                    sortedRewards.remove(defaultRetailer)
                    sortedRewards.insert(0, defaultRetailer)
                }
                derivedData.putChild("participants", participantsData)
                derivedData.putDataListFrom("sortedRewardsByParticipants", sortedRewards)
                balanceData.putChild("derivedData", derivedData)
            }
            // Any failure while converting reward types is logged and not rethrown. Whatever
            // derivedData holds at that point is still stored below.
            try {
                val balanceByRewardType = rewardDetails.getChild("balanceByRewardType")

                val iterator = balanceByRewardType.getKeys()
                  while (iterator.hasNext()) {
                    val rewardType = iterator.next()
                    val balance = balanceByRewardType.getChild(rewardType)
                    // Each reward type's balance is stored directly under its own type name in
                    // derivedData, next to "participants" and "sortedRewardsByParticipants".
                    derivedData.putChild(rewardType, Processor.convertParticipantBalances(balance, DefaultretailerUDK))
                }
            } catch (e: Exception) {
                Logger.e("Balance", "Exception : ${e.apply { printStackTrace() }}")
            }

            balanceData.putChild("derivedData", derivedData)

            return balanceData
        }

        private fun convertParticipantBalances(data: JsonData, defaultRetailerUDK: String): JsonData {
            val rewardsByParticipant = data.getChild("rewardsByParticipant")
            val iterator = rewardsByParticipant.getKeys()
            while (iterator.hasNext()) {
                val participantUdk = iterator.next()
                val participantData = rewardsByParticipant.getChild(participantUdk)
                // Each participant's entry is replaced by the same data with the conversion
                // figures added.
                rewardsByParticipant.putChild(participantUdk, Processor.computeConversionProgress(participantData))
            }
            // The default retailer's entry is also placed under the key "defaultRetailer", which
            // gives a fixed place to read it from.
            if (!defaultRetailerUDK.isEmpty() && rewardsByParticipant.getChild(defaultRetailerUDK) != null) {
                rewardsByParticipant.putChild("defaultRetailer", rewardsByParticipant.getChild(defaultRetailerUDK))
            }
            data.putChild("rewardsByParticipant", rewardsByParticipant)
            return data
        }

        /**
         * With redeemableRewards 2500, sourceCurrencyValue 1000, sourceCurrencyLimit 2000 and
         * destinationCurrencyValue 10.0, progress is 2500 % 1000 = 500. The redeemable amount is
         * min(2500, 2000) / 1000 = 2, using integer division, and 2 * 10.0 = 20.0. A limit of 3000
         * gives 2500 / 1000 = 2, which is also 20.0.
         */
        private fun computeConversionProgress(data: JsonData): JsonData {
            try {
                val redeemableRewards = data.getInt("redeemableRewards", 0)

                val conversionValue = data.getPathValue("conversion.sourceCurrencyValue")
                val sourceCurrencyValue = conversionValue.toInt()
                val sourceVal = data.getPathValue("conversion.sourceCurrencyLimit")
                val sourceCurrencyLimit = sourceVal.toInt()
                val cashvalue = data.getPathValue("conversion.destinationCurrencyValue")
                // Without a destination value, the method returns before either conversion field
                // is written.
                if (cashvalue == null) {
                    return data
                }
                val destinationCurrencyValue = cashvalue.toDouble()
                // A sourceCurrencyValue of zero throws here. The exception is caught, and the data
                // is returned without "progress" or "redeemableAmount".
                val progress = redeemableRewards % sourceCurrencyValue
                data.putIntAtPath("conversion.progress", progress)
                val redeemableAmount = min(redeemableRewards, sourceCurrencyLimit) / sourceCurrencyValue * destinationCurrencyValue
                data.putDoubleAtPath("conversion.redeemableAmount", redeemableAmount)
            } catch (e: Exception) {
                    e.printStackTrace()
            }
            return data
        }

        private fun loadParticipantDisplayNames(): JsonData {
            val cache = CacheManager.getInstance()
            // A cached JsonData is returned without loading the static content again.
            val cached = cache["session", "AppParticipantUDKDisplayName"]
            if (cached is JsonData) {
                return cached
            }
            val response = UiHelper.loadPageData("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|")
            // Only a non-empty response is cached, so an empty result is loaded again on the next
            // call.
            if (!response.isEmpty()) {
                CacheManager.getInstance().put("session", "AppParticipantUDKDisplayName", response)
            }
            return response
        }


        private fun applyOfferAttributes(rewardsByOfferData: JsonData, offerUDKAttributesData: JsonData): JsonData? {
            try {
                // This entry is written into the shared attributes data on every call, before the
                // match loop runs, so this offer UDK always has an attribution to match.
                offerUDKAttributesData.putString("EBO443","Goldinallitsforms")

                val iterator = offerUDKAttributesData.getKeys()
                while (iterator.hasNext()) {
                    val udk = iterator.next()
                    // The offerUdk is compared with each attributes key ignoring case. A matching
                    // key fills attributionUdk when it is missing or JSON null, and leaves any
                    // existing non-null value alone.
                    if (rewardsByOfferData.hasKey("offerUdk") && rewardsByOfferData.getStringOrEmpty("offerUdk").equals(udk, true)
                    ) {
                        if (!rewardsByOfferData.hasKey("attributionUdk")) {
                            rewardsByOfferData.putString(
                                    "attributionUdk",
                                    // Setting Display Text to JsonData Object
                                    offerUDKAttributesData.getStringOrEmpty(udk))
                        }
                        if (rewardsByOfferData.isNullValue("attributionUdk")) {
                            rewardsByOfferData.putString(
                                    "attributionUdk",
                                    // Setting Display Text to JsonData Object if a null value is found in Attribution
                                    offerUDKAttributesData.getStringOrEmpty(udk))
                        }
                    }
                }
                // After matching, a missing or "null" attributionUdk is stored as the string
                // "null", which sortRewardsByOffer later turns into "Other Reward".
                val attributionUDK = rewardsByOfferData.getStringOrEmpty("attributionUdk")
                if (!rewardsByOfferData.hasKey("attributionUdk")) {
                    rewardsByOfferData.putString("attributionUdk", "null")
                }
                if (rewardsByOfferData.hasKey("attributionUdk") && attributionUDK == JSONObject.NULL) {
                    rewardsByOfferData.putString("attributionUdk", "null")
                }
                // If comparing with a string "null"
                if (rewardsByOfferData.hasKey("attributionUdk") && attributionUDK == null) {
                    rewardsByOfferData.putString("attributionUdk", "null")
                } else if ((rewardsByOfferData.hasKey("attributionUdk") && attributionUDK.contentEquals("null"))) {
                    rewardsByOfferData.putString("attributionUdk", "null")
                }
                // The attribution field gets the same treatment: a missing or "null" value becomes
                // the string "null".
                val attribution = rewardsByOfferData.getStringOrEmpty("attribution")
                    if (!rewardsByOfferData.hasKey("attribution")) {
                        rewardsByOfferData.putString("attribution", "null")
                    }
                    if (rewardsByOfferData.hasKey("attribution") && attribution ==JSONObject.NULL) {
                        rewardsByOfferData.putString("attribution", "null")
                    }
                    // If comparing with a string "null"
                   if (rewardsByOfferData.hasKey("attribution") && attribution== null ) {
                       rewardsByOfferData.putString("attribution", "null")
                   }
                   else if ((rewardsByOfferData.hasKey("attribution")&& attribution.contentEquals("null"))) {
                     rewardsByOfferData.putString("attribution", "null")
                  }
                return rewardsByOfferData
            } catch (e: ProcessingException) {
                return null
            }
        }

        /**
         * Builds the priority order. The map starts with this fixed UDK at "0", and entries from
         * the priority content are then added, which can overwrite that value. Example:
         * {"X":"2","Y":"10"} sorts Y before X because the values compare as strings.
         */
        private fun sortByPriority(sortedRewardsByOffers: DataList, offerUDKPriorityData: JsonData): DataList {
            val priorityOffers = offerUDKPriorityData
            val sortedData = DataList()
            val sortedIdsMap: MutableMap<String, String> = HashMap()
            sortedIdsMap["EBO443"] = "0"
            val iterator = priorityOffers.getKeys()
            while (iterator.hasNext()) {
                val offerUDK = iterator.next()
                val value = priorityOffers.getStringOrEmpty(offerUDK)
                sortedIdsMap[offerUDK] = value
            }
            // toMap on the sorted pairs keeps their order. Each key is searched with surrounding
            // quotes, and each matched offer is moved out of the input list, so it cannot be
            // appended a second time below.
            for ((key) in sortedIdsMap.toList().sortedWith(OfferComparator()).toMap()) {
                val offerData = sortedRewardsByOffers.findByValue("\"$key\"")
                if (!offerData.isEmpty()) {
                    sortedData.add(offerData)
                    sortedRewardsByOffers.remove(offerData)
                }
            }
            // Offers not named in the priority map follow the prioritized ones, in the order of
            // the input list.
            for (other in sortedRewardsByOffers) {
                sortedData.add(other)
            }
            return sortedData
        }


    }
}
