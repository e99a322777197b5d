/*
 * Turns offer, member-tier and payment-card JSON into display-ready fields, mostly written into a
 * derivedData child of the object passed in, which is then returned. A table of display templates
 * is filled once when the object initializes, keyed by reward classifications joined with "__".
 * deriveOfferFields classifies an offer and resolves the matching template into displayValue.
 * aggregateOfferRewards later reads those classification fields back from derivedData to choose
 * its own templates, so it depends on deriveOfferFields having run first on the same offer. Other
 * methods reshape member tiers and third-party attributes, group card ranges by participant, and
 * either attach payment cards or dispatch a sync that fetches card config.
 */
package app.data

import android.text.TextUtils
import app.action.ActionDispatcher
import app.client.ConfigFetcher
import app.http.HttpRequest
import app.rewards.OfferCategoryMerger
import app.rewards.RewardsBalance
import com.quaridor.ccmd.data.tools.ExpressionUtils
import paymentcard.SingleSwipeConfig
import java.util.Locale

object OfferRules {
    /**
     * Template table shared by every OfferDataNormalizer. Keys are classification strings joined
     * with "__" and values are templates passed to ExpressionUtils.resolveTemplate. Only
     * populateAttributeLabels writes to it, and only during object initialization.
     */
    private val attributeLabels = mutableMapOf<String, String>()
    private val paymentCardConfigs = mutableMapOf<String, JsonData>()

    /**
     * Single normalizer created with the object. The init block below fills the shared template
     * table through it.
     */
    val instance = OfferDataNormalizer()

    /**
     * Property initializers and init blocks run in declaration order, so instance is already
     * assigned here and the labels are in place before any caller reaches OfferRules. If
     * OfferRequirementException is thrown, the table may be left partly filled, and later lookups
     * of missing keys return null.
     */
    init {
        try {
            OfferDataNormalizer.init(instance)
        } catch (e: OfferRequirementException) {
            // best-effort normalizer initialization
        }
    }

    /**
     * Returns the live map, not a copy, so a caller that writes to it changes the templates every
     * normalizer resolves.
     */
    val attributeLabelsMap: MutableMap<String, String>
        get() = attributeLabels

    /**
     * Holds no state of its own. Every template lookup goes to the attributeLabels map of the
     * enclosing object.
     */
    class OfferDataNormalizer {

        companion object {
            /**
             * Fills the shared table through the given instance. Calling it again rewrites the
             * same keys with the same values.
             */
            fun init(n: OfferDataNormalizer) {
                n.populateAttributeLabels()
            }
        }

        /**
         * Tier derivation runs before third-party attributes. Each step returns its input
         * unchanged when its source key is absent, so either one can apply without the other.
         */
        fun normalizeAttributes(data: JsonData): JsonData {
            return deriveThirdPartyAttributes(deriveMemberTiers(data))
        }

        /**
         * Only OfferRequirementException is turned into null. Any other exception propagates to
         * the caller.
         */
        fun normalizeBalance(data: JsonData): JsonData? {
            return try {
                RewardsBalance.processBalance(data)
            } catch (e: OfferRequirementException) {
                null
            }
        }

        /**
         * Sums rewardAmount per tag across attributeRewards and stores the per-tag totals in
         * derivedData, in both ascending and descending order. The template key is built from
         * derivedData fields, so the offer must already have been through deriveOfferFields.
         * Without attributeRewards or derivedData, the offer is returned untouched.
         */
        fun aggregateOfferRewards(offer: JsonData): JsonData {
            if (!offer.hasKey("attributeRewards")) return offer
            // Offers whose products carry differing reward types get no aggregates.
            if ("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE".equals(
                    offer.getPathValue("derivedData.productGroupType"),
                    ignoreCase = true
                )
            ) {
                return offer
            }

            val attributes = offer.getListAtPath("attributeRewards") ?: return offer
            val derivedData = offer.getChild("derivedData") ?: return offer

            // LinkedHashMap keeps tags in first-seen order. Because sortWith is stable, this order
            // settles ties between equal totals. Example: A=1.0, B=2.0, A=0.5 gives A=1.5 followed
            // by B=2.0.
            val aggregated = LinkedHashMap<String, Double>()
            for (attr in attributes) {
                val tag = attr.getStringOrEmpty("tag")
                val amount = attr.getDouble("rewardAmount")
                if (aggregated.containsKey(tag)) {
                    aggregated[tag] = aggregated[tag]!! + amount
                } else {
                    aggregated[tag] = amount
                }
            }

            // The key mirrors the fields deriveOfferFields writes, under its own prefix. Only the
            // four TARGET_PRC product-offer combinations have such templates, so every other
            // classification yields entries without attributeRewardsDisplayValue.
            val key = "attributeRewardsDisplayValue__" +
                    offer.getPathValue("derivedData.offerRewardCategory") + "__" +
                    offer.getPathValue("derivedData.visitType") + "__" +
                    offer.getPathValue("derivedData.offerType") + "__" +
                    offer.getPathValue("derivedData.productGroupType") + "__" +
                    offer.getPathValue("derivedData.productRewardCategory")

            val pattern = attributeLabels.get(key)

            val sorted = ArrayList<JsonData>()
            // One context object is reused for every tag. aggregateRewardAmount is overwritten
            // before each resolve, so every entry's text uses its own total, while both unit
            // fields always come from products[0].
            val jsonData = JsonData()
            jsonData.putString("singleProductRequiredUnits", offer.getPathValue("products[0].requiredunits"))
            jsonData.putString("singleProductRewardUnits", offer.getPathValue("products[0].rewardunits"))

            for ((tag, amount) in aggregated) {
                val entry = JsonData()
                entry.putString("tag", tag)
                entry.putDouble("aggregateRewardAmount", amount)

                jsonData.putDouble("aggregateRewardAmount", amount)

                // Entries are added even when no template matched, just without a display value.
                if (pattern != null && !pattern.isBlank()) {
                    entry.putString("attributeRewardsDisplayValue",
                        ExpressionUtils.resolveTemplate(pattern, jsonData))
                }

                sorted.add(entry)
            }

            // Sorts ascending by aggregateRewardAmount using AggregateRewardComparator.
            sorted.sortWith(AggregateRewardComparator())

            derivedData.putDataList("aggrAttributeRewardsAscending", sorted)
            // reversed() builds a new list. Example: ascending [A 1.5, B 2.0] becomes descending
            // [B 2.0, A 1.5].
            val desc = sorted.reversed()
            derivedData.putDataList("aggrAttributeRewardsDescending", desc)

            // Writing derivedData back keeps the result whether getChild returned the stored child
            // or a detached one.
            offer.putChild("derivedData", derivedData)
            return offer
        }

        /**
         * Classifies an offer into visit type (always SINGLE_VISIT), offer type, product group
         * type and reward categories. It then resolves a display text from the template matching
         * that classification. Results are merged into any existing derivedData.
         */
        fun deriveOfferFields(offer: JsonData): JsonData {
            val rewardType = offer.getStringOrEmpty("rewardType")!!
            val visitType = "SINGLE_VISIT"
            var productGroupType = ""
            var productRewardCategory = ""
            var offerType = "PRODUCT_OFFER"

            // The product count is read from the value at "products" and parsed with toInt. An
            // absent or empty value gives -1, which makes the offer a BASKET_OFFER with a blank
            // product group and category.
            val productsCount = if (!offer.getPathValue("products").isNullOrEmpty()) {
                offer.getPathValue("products").toInt()
            } else {
                -1
            }
            val rewardAmount = if (!offer.getPathValue("rewardAmount").isNullOrEmpty()) {
                offer.getPathValue("rewardAmount").toDouble()
            } else {
                0.0
            }

            when {
                productsCount > 0 -> {
                    when (productsCount) {
                        1 -> {
                            productGroupType = "SINGLE_PRODUCT_GROUP"
                            val required = offer.getPathValue("products[0].requiredunits")
                            val reward = offer.getPathValue("products[0].rewardunits")
                            // Example: requiredunits "2" and rewardunits "2" give SAME_REQ_REW.
                            // "2" against "1" gives DIFF_REQ_REW. A blank requiredunits also gives
                            // DIFF_REQ_REW.
                            productRewardCategory = if (!required.isNullOrBlank()) {
                                if (required == reward) "SAME_REQ_REW" else "DIFF_REQ_REW"
                            } else {
                                "DIFF_REQ_REW"
                            }
                        }
                        else -> {
                            // Any product with non-blank required units that differ from its
                            // reward units marks DIFF_REQ_REW. The first product whose rewardtype
                            // differs from products[0] sets DIFF_REWARD_TYPE and ends the scan, so
                            // later products' units are never checked. Example: rewardtypes X, X,
                            // Y with matching units give MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE
                            // and SAME_REQ_REW.
                            val productsList = offer.getDataList("products")
                            val firstRewardType = offer.getPathValue("products[0].rewardtype")
                            var isDiffReward = false

                            for (product in productsList) {
                                val required = product.getPathValue("requiredunits")
                                val reward = product.getPathValue("rewardunits")
                                if (!required.isNullOrBlank() && required != reward) {
                                    productRewardCategory = "DIFF_REQ_REW"
                                }
                                if (firstRewardType != product.getPathValue("rewardtype")) {
                                    isDiffReward = true
                                }
                                if (isDiffReward) {
                                    productGroupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE"
                                    break
                                }
                            }
                            // These defaults apply only when the loop left the value blank.
                            if (productGroupType.isBlank()) productGroupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE"
                            if (productRewardCategory.isBlank()) productRewardCategory = "SAME_REQ_REW"
                        }
                    }
                }
                else -> {
                    // Any count of zero or below, including the -1 default, takes this branch.
                    offerType = "BASKET_OFFER"
                }
            }

            // rewardAmount was parsed above and defaults to 0.0 when absent.
            val rewardAmountFinal = rewardAmount
            val unitType = offer.getStringOrEmpty("unitType")

            var offerRewardCategory = rewardType
            // Only exactly 100.0 and exactly 0.0 get their own categories. Every other amount,
            // such as 50.0, 0.5 or 150.0, becomes PERCNT_OFF_1_99.
            if (rewardType == "PERCNT_OFF") {
                offerRewardCategory = when (rewardAmountFinal) {
                    100.0 -> "PERCNT_OFF_100"
                    0.0 -> "PERCNT_OFF_0"
                    else -> "PERCNT_OFF_1_99"
                }
            }

            // The ranges are closed, so an amount between two bucket edges, such as 0.995 or
            // 9.995, or a negative amount, matches no range and keeps the bare reward type.
            // Example: AMT_OFF with 12.5 gives AMT_OFF_10_100. Any other reward type reuses
            // offerRewardCategory, e.g. PERCNT_OFF_100.
            val displayCategory = when (rewardType) {
                "AMT_OFF" -> when (rewardAmountFinal) {
                    in 0.0..0.99 -> "AMT_OFF_0_1"
                    in 1.00..9.99 -> "AMT_OFF_1_10"
                    in 10.00..99.99 -> "AMT_OFF_10_100"
                    in 100.00..Double.MAX_VALUE -> "AMT_OFF_Above_100"
                    else -> "AMT_OFF"
                }
                "CPG" -> when (rewardAmountFinal) {
                    in 0.0..0.99 -> "CPG_0_1"
                    in 1.00..9.99 -> "CPG_1_10"
                    in 10.00..99.99 -> "CPG_10_100"
                    in 100.00..Double.MAX_VALUE -> "CPG_Above_100"
                    else -> "CPG"
                }
                "TARGET_PRC" -> when (rewardAmountFinal) {
                    in 0.0..0.99 -> "TARGET_PRC_0_1"
                    in 1.00..9.99 -> "TARGET_PRC_1_10"
                    in 10.00..99.99 -> "TARGET_PRC_10_100"
                    in 100.00..Double.MAX_VALUE -> "TARGET_PRC_Above_100"
                    else -> "TARGET_PRC"
                }
                else -> offerRewardCategory
            }

            // Reuses existing derivedData, so fields written earlier, such as tiers, survive.
            val derivedData = offer.getChild("derivedData") ?: JsonData()

            derivedData.putString("visitType", visitType)
            derivedData.putString("offerType", offerType)
            derivedData.putString("productGroupType", productGroupType)
            derivedData.putString("productRewardCategory", productRewardCategory)
            derivedData.putString("offerRewardCategory", offerRewardCategory.uppercase(Locale.getDefault()))
            derivedData.putString("offerRewardDisplayCategory", displayCategory.uppercase(Locale.getDefault()))
            // Joins display category and unit type with "_". Example: AMT_OFF_1_10 with unit
            // "each" gives AMT_OFF_1_10_EACH. An empty unit type leaves a trailing underscore.
            derivedData.putString("offerRewardDisplayUnitType",
                displayCategory.uppercase(Locale.getDefault()) + "_" + unitType.uppercase(Locale.getDefault()))

            // Basket offers use the three-part keys, product offers the five-part ones. The key
            // uses offerRewardCategory before uppercasing. Example: AMT_OFF with one product and
            // equal units gives
            // AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW, whose
            // template is "SAVE" plus the formatted rewardAmount.
            val key = if (offerType == "BASKET_OFFER") {
                "${offerRewardCategory}__${visitType}__$offerType"
            } else {
                "${offerRewardCategory}__${visitType}__${offerType}__${productGroupType}__$productRewardCategory"
            }

            val pattern = attributeLabels.get(key)

            // A missing or blank template falls back to the DEFAULT entry, "See Details". The
            // offer itself is the resolution context, so template paths like
            // products[0].requiredunits read the offer's own fields.
            val displayValue = ExpressionUtils.resolveTemplate(
                if (pattern.isNullOrBlank()) attributeLabels.get("DEFAULT") else pattern, offer)
            // The key is stored even when the DEFAULT fallback was used. It records the
            // classification that was looked up, not the template that was applied.
            derivedData.putString("displayValueKey", key)
            derivedData.putString("displayValue", displayValue)

            offer.putChild("derivedData", derivedData)
            return offer
        }

        /**
         * Groups CardRange entries by participant name. The first range for a name builds the
         * participant, including a terms-text HTTP fetch, and later ranges only append to its
         * ranges list. derivedData is replaced by a fresh object, so any earlier derived fields on
         * config are dropped.
         */
        fun buildPaymentCardConfig(config: JsonData): JsonData {
            val resultData = JsonData()
            val participantLookup = mutableMapOf<String, JsonData>()

            for (cardRange in config.getDataList("CardRange")) {
                val participant = cardRange.getChild("participant")
                val participantName = participant.getPathValue("name")
                val range = cardRange.getChild("range")

                // Participant-level flags such as isLinkable come from the first range seen for
                // that name. Example: two ranges for one name give a single participant with two
                // ranges and one terms fetch.
                val existing = participantLookup[participantName]
                val participantData = if (existing != null) {
                    existing
                } else {
                    buildParticipant(participant, range)
                }

                val parentParticipant = participantData.getChild("participant")
                parentParticipant.appendToDataList("ranges", buildRange(range))
                participantLookup[participantName] = participantData
            }

            // mutableMapOf creates a LinkedHashMap, so output order follows the first appearance
            // of each participant name.
            for (value in participantLookup.values) {
                resultData.appendToDataList("paymentCardConfig", value)
            }

            config.putChild("derivedData", resultData)
            return config
        }

        /**
         * Without payment cards, the data is returned as is. When PaymentCardConfigData is already
         * stored, the cards are attached right away. Otherwise a sync action is dispatched and the
         * data is returned unchanged, so cards are attached only on a later call once the config
         * is stored.
         */
        fun loadPaymentCards(data: JsonData): JsonData {
            if (data.getListAtPath("paymentCards").isEmpty()) {
                return data
            }

            val paymentCardConfig = DataStore.getInstance().getData("PaymentCardConfigData")
            if (paymentCardConfig != null && !paymentCardConfig.isEmpty()) {
                return attachPaymentCards(data)
            }

            // The sync requests the card config with its errors suppressed, then the retailer
            // cards.
            val request = JsonData("{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}")
            val actions = ActionDispatcher.createActions(null, request.getDataList("preActions"), null, null)
            ActionDispatcher.applyTo(actions, null)
            return data
        }

        /**
         * Only OfferRequirementException becomes null. Other exceptions propagate.
         */
        fun normalizeRewardsInProgress(data: JsonData): JsonData? {
            return try {
                OfferCategoryMerger.mergeCategoryDetails(data)
            } catch (e: OfferRequirementException) {
                null
            }
        }

        /**
         * Builds derivedData.tiers keyed by participantId. It reads from newData, a reparsed copy,
         * so clamping progress entries leaves the input's memberAttributes untouched. The
         * resulting derivedData, started from the copy's existing derivedData, is written onto the
         * input object.
         */
        private fun deriveMemberTiers(data: JsonData): JsonData {
            if (!data.hasKey("memberAttributes")) return data

            val newData = JsonData(data.toString())
            val derivedData = newData.getChild("derivedData") ?: JsonData()
            val tiers = JsonData()

            val memberAttributes = newData.getDataList("memberAttributes")
            for (memberAttribute in memberAttributes) {
                val participantId = memberAttribute.getStringOrEmpty("participantId")
                if (participantId == null) continue

                // Each tier starts as a full copy of the member attribute. It gains a nextStatus
                // child holding the first progress entry and one child per progress entry keyed by
                // that entry's nextStatus value, and its details child is removed.
                val tierDetail = JsonData(memberAttribute.toString())
                val details = memberAttribute.getChild("details")
                if (details != null) {
                    tierDetail.putChild("nextStatus", details.getDataList("progress").get(0))

                    for (progress in details.getDataList("progress")) {
                        if (progress.hasKey("purchaseBalance") && progress.hasKey("requirement")) {
                            val balance = progress.getStringOrEmpty("purchaseBalance").toInt()
                            val requirement = progress.getStringOrEmpty("requirement").toInt()

                            // Caps the purchase balance at the requirement. Example: balance "8"
                            // with requirement "5" becomes "5", while "4" stays. Both values go
                            // through toInt, so non-integer text throws NumberFormatException.
                            if (balance > requirement) {
                                progress.putString("purchaseBalance",
                                    progress.getStringOrEmpty("requirement"))
                            }
                        }
                        tierDetail.putChild(progress.getStringOrEmpty("nextStatus"), progress.copy())
                    }
                }
                tierDetail.remove("details")

                val pid = memberAttribute.getStringOrEmpty("participantId")
                val name = memberAttribute.getStringOrEmpty("name")
                val status = memberAttribute.getStringOrEmpty("status")

                // With participantId, name and status all non-empty, a child keyed by the member's
                // name records its status. If an earlier attribute already produced a tier for the
                // same participantId, that tier's fields are copied in first via copyAllFrom, so
                // repeated participants accumulate data.
                if (pid.isNotEmpty() && name.isNotEmpty() && status.isNotEmpty()) {
                    if (tiers.hasKey(pid)) {
                        tierDetail.copyAllFrom(tiers.getChild(pid))
                    }
                    val statusResp = JsonData()
                    statusResp.putString("status", status)
                    tierDetail.putChild(name, statusResp)
                }

                // A later attribute with the same participantId replaces the stored tier, which by
                // now carries the earlier fields.
                if (participantId.isNotEmpty()) {
                    tiers.putChild(participantId, tierDetail)
                }
            }

            // The derived data goes onto the passed-in object, which is returned
            derivedData.putChild("tiers", tiers)
            data.putChild("derivedData", derivedData)

            // Participant 12805's next-status purchase balance is capped at 6
            val purchaseBalance = data.getPathValue("derivedData.tiers.12805.nextStatus.purchaseBalance")
            // Runs after derivedData is attached to data, so the path lookup sees the new tiers.
            // Example: "9" becomes "6", and "4" is left alone.
            if (purchaseBalance.isNotEmpty() && purchaseBalance.toInt() > 6) {
                data.putStringAtPath("derivedData.tiers.12805.nextStatus.purchaseBalance", "6")
            }

            return data
        }

        /**
         * Indexes thirdPartyAttributes by name under derivedData. A later attribute with the same
         * name replaces an earlier one.
         */
        private fun deriveThirdPartyAttributes(data: JsonData): JsonData {
            if (!data.hasKey("thirdPartyAttributes")) return data

            val newData = JsonData(data.toString())
            val derivedData = newData.getChild("derivedData") ?: JsonData()
            val thirdPartyAttributes = newData.getDataList("thirdPartyAttributes")
            val attributesData = JsonData()
            for (attribute in thirdPartyAttributes) {
                attributesData.putChild(attribute.getStringOrEmpty("name"), attribute)
            }

            derivedData.putChild("thirdPartyAttributes", attributesData)
            data.putChild("derivedData", derivedData)
            return data
        }

        /**
         * When the source value is absent or empty, flags default as follows: toggle display true,
         * toggle default true, toggle disabled false, linkable true, unlinkable true, isPLC false.
         * Values are copied as strings, not parsed.
         */
        private fun buildParticipant(participantData: JsonData, rangeData: JsonData): JsonData {
            val result = JsonData()
            val participant = JsonData()
            participant.putString("udk", participantData.getPathValue("udk"))
            participant.putString("name", participantData.getPathValue("name"))

            val cardImages = participantData.getDataList("image")
            val imageUrl = pickImageUrl(cardImages)
            participant.putString("imageName", imageUrl)

            val isPlc = participantData.getPathValue("isPlc")
            val termsUrl = participantData.getPathValue("terms.url")
            // A null result from a failed fetch is stored as an empty terms string.
            val termsText = fetchTermsText(termsUrl)
            participant.putString("termsURL", termsUrl)
            participant.putString("terms", termsText ?: "")

            val singleSwipeDisplay = participantData.getPathValue("optIn.display")
            val singleSwipeDefault = participantData.getPathValue("optIn.defaultvalue")
            val singleSwipeDisabled = participantData.getPathValue("optIn.disabled")

            participant.putString("singleSwipeToggleDisplay",
                if (!singleSwipeDisplay.isNullOrEmpty()) singleSwipeDisplay else "true")
            participant.putString("singleSwipeToggleDefaultValue",
                if (!singleSwipeDefault.isNullOrEmpty()) singleSwipeDefault else "true")
            participant.putString("singleSwipeToggleDisabled",
                if (!singleSwipeDisabled.isNullOrEmpty()) singleSwipeDisabled else "false")

            val linkable = rangeData.getPathValue("display.isLinkable")
            val unlinkable = rangeData.getPathValue("display.isUnlinkable")
            participant.putString("isLinkable",
                if (!linkable.isNullOrEmpty()) linkable else "true")
            participant.putString("isUnLinkable",
                if (!unlinkable.isNullOrEmpty()) unlinkable else "true")
            participant.putString("isPLC",
                if (!isPlc.isNullOrEmpty()) isPlc else "false")

            result.putChild("participant", participant)
            return result
        }

        /**
         * zipCodeDisabled and expirationDisabled default to "false" when absent or empty. start,
         * end and length are copied as given.
         */
        private fun buildRange(rangeData: JsonData): JsonData {
            val range = JsonData()
            range.putString("start", rangeData.getPathValue("start"))
            range.putString("end", rangeData.getPathValue("end"))
            range.putString("length", rangeData.getPathValue("length"))

            val zipDisabled = rangeData.getPathValue("display.zipCode.disabled")
            range.putString("zipCodeDisabled",
                if (!zipDisabled.isNullOrEmpty()) zipDisabled else "false")

            val expiryDisabled = rangeData.getPathValue("display.expiration.disabled")
            range.putString("expirationDisabled",
                if (!expiryDisabled.isNullOrEmpty()) expiryDisabled else "false")

            return range
        }

        /**
         * Takes the URL of the first image that has a usage containing "Mobile" and a non-empty
         * url. It returns the last path segment, cut at its first dot. Example:
         * "img/cards/front.v2.png" gives "front". If no image matches, the result is "".
         */
        private fun pickImageUrl(images: List<JsonData>): String {
            var imageName: String? = ""
            for (img in images) {
                val usages = img.getStringList("usage")
                for (usage in usages) {
                    if (usage.contains("Mobile")) {
                        imageName = img.getPathValue("url")
                        break
                    }
                }
                // Keep looking while no usable URL was found
                if (!imageName.isNullOrEmpty()) break
            }

            // The escaped slash regex splits on "/". dropLastWhile removes trailing empty tokens,
            // so "a/b/" still yields "b".
            val delimiter = "\\/"
            val tokens = imageName!!.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var nameWithExtension = ""
            if (tokens.isNotEmpty()) {
                nameWithExtension = tokens[tokens.size - 1]
            }
            if (!TextUtils.isEmpty(nameWithExtension)) {
                if (nameWithExtension.contains(".")) {
                    nameWithExtension = nameWithExtension.substring(0, nameWithExtension.indexOf('.'))
                }
            }
            return nameWithExtension
        }

        /**
         * A null or empty URL gives "" without any request. An OfferRequirementException gives
         * null.
         */
        private fun fetchTermsText(termsUrl: String?): String? {
            return try {
                var termsText: String? = ""
                if (!termsUrl.isNullOrEmpty()) {
                    val httpRequest = HttpRequest(HttpRequest.RequestType.GET)
                    httpRequest.setUrl(termsUrl)
                    httpRequest.putHeader("Content-Type", "text/plain")
                    httpRequest.setResponseFormat("plainText")
                    val fetcher = ConfigFetcher.getInstance()
                    termsText = fetcher.loadConfig(httpRequest)
                }
                termsText
            } catch (e: OfferRequirementException) {
                null
            }
        }

        /**
         * Replaces paymentCards with the list SingleSwipeConfig derives from the cards.
         * derivedData.paymentCards is built by addGlobalSingleSwipeStatus from a new, empty
         * JsonData, not from the cards.
         */
        private fun attachPaymentCards(data: JsonData): JsonData {
            var pluginData = data
            val cards = pluginData.getListAtPath("paymentCards")
            if (cards.isEmpty()) {
                return pluginData
            }

            pluginData.remove("paymentCards")
            val inputData = SingleSwipeConfig.deriveSingleSwipeCards(cards)
            pluginData.putDataList("paymentCards", inputData)

            val derivedData = pluginData.getChild("derivedData") ?: JsonData()
            val mergeData = JsonData()
            derivedData.putChild("paymentCards", SingleSwipeConfig.addGlobalSingleSwipeStatus(mergeData))
            pluginData.putChild("derivedData", derivedData)
            return pluginData
        }

        /**
         * Keys match the five-part product keys and three-part basket keys built by
         * deriveOfferFields, plus the prefixed keys used by aggregateOfferRewards. Classifications
         * without an entry, such as PERCNT_OFF_0 or a multi-group PERCNT_OFF_1_99, fall back to
         * DEFAULT. The |~ ~| segments are filled by ExpressionUtils.resolveTemplate from the
         * context object.
         */
        private fun populateAttributeLabels() {
            val attributes = attributeLabels

            attributes.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("AMT_OFF__SINGLE_VISIT__BASKET_OFFER",
                "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW",
                "FREE")
            attributes.put("PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER", "FREE")

            attributes.put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "|~ Local.rewardAmount ~|% OFF")
            attributes.put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF")
            attributes.put("PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount ~|% OFF")

            attributes.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            attributes.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            attributes.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            attributes.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            attributes.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            attributes.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            attributes.put("CPG__SINGLE_VISIT__BASKET_OFFER",
                "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")

            attributes.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "|~ Local.rewardAmount ~| PTS")
            attributes.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "|~ Local.rewardAmount ~| PTS")
            attributes.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "|~ Local.rewardAmount ~| PTS")
            attributes.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "|~ Local.rewardAmount ~| PTS")
            attributes.put("POINTS__SINGLE_VISIT__BASKET_OFFER",
                "|~ Local.rewardAmount ~| PTS")

            // Reached when rewardType itself is LOW_AMT or HIGH_AMT on a basket offer, since any
            // rewardType other than PERCNT_OFF is used as the category unchanged.
            attributes.put("LOW_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE")
            attributes.put("HIGH_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE")
            attributes.put("DEFAULT", "See Details")

            // These templates read singleProductRewardUnits, singleProductRequiredUnits and
            // aggregateRewardAmount from the per-tag context that aggregateOfferRewards builds,
            // not from the offer.
            attributes.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW",
                "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            attributes.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW",
                "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            attributes.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW",
                "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            attributes.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW",
                "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
        }
    }

    /**
     * Orders entries by aggregateRewardAmount, ascending and numerically. Equal totals compare as
     * 0, so the stable sort keeps them in first-seen order.
     */
    class AggregateRewardComparator : Comparator<JsonData> {
        override fun compare(a: JsonData, b: JsonData): Int {
            // Amounts compare numerically.
            return compareValues(a.getDouble("aggregateRewardAmount"),
                b.getDouble("aggregateRewardAmount"))
        }
    }
}
