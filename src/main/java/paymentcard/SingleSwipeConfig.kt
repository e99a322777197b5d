/*
 * Derives single-swipe display data for payment cards and keeps two process-wide flags that
 * summarize them. deriveSingleSwipeCards resets the flags and fetches each card's retailer config
 * through findPaymentCardConfig. It copies participant settings into a new derivedData object,
 * computes the card's status, folds it into the flags and attaches derivedData to the card.
 * addGlobalSingleSwipeStatus later copies the flags into another object, so it reflects only the
 * latest derivation. The flags are companion fields holding "true" or "false", shared by all
 * callers.
 */
package paymentcard

import app.data.CacheManager
import app.data.DataStore
import app.data.JsonData
import app.rewards.ExpressionFields

open class SingleSwipeConfig : ExpressionFields() {

    companion object {
        /**
         * Becomes "true" once any card has an enabled toggle and is not in the INPROGRESS state.
         */
        private var globalSingleSwipeToggleEnabled: String = "false"

        /**
         * Drops to "false" once any card has an enabled toggle and status "false". Neither flag is
         * reset for an empty list, so the previous call's values remain.
         */
        private var globalSingleSwipeToggleStatus: String = "false"

        private fun updateSingleSwipeStatus(paymentCard: JsonData, derivedData: JsonData) {
            if (derivedData.getStringOrEmpty("singleSwipeStatus") == "false"
                && derivedData.getStringOrEmpty("singleSwipeToggleEnabled") == "true") {
                globalSingleSwipeToggleStatus = "false"
            }

            if (paymentCard.getStringOrEmpty("enrollmentStatus.SingleSwipe") != "INPROGRESS"
                && derivedData.getStringOrEmpty("singleSwipeToggleEnabled") == "true") {
                globalSingleSwipeToggleEnabled = "true"
            }
        }

        private fun findPaymentCardConfig(retailerId: String): JsonData {
            // A non-empty entry cached under "session" and the retailer id wins. Only matches are
            // cached, so a retailer with no match searches the store again on every call.
            val session = CacheManager.getInstance()["session", retailerId]
            if (session is JsonData && !session.isEmpty()) {
                return session
            }

            val paymentCardConfig = DataStore.getInstance().getData("PaymentCardConfigData")
            if (paymentCardConfig == null || paymentCardConfig.isEmpty()) {
                return JsonData()
            }

            val paymentCardConfigDerivedList: List<JsonData> = paymentCardConfig.getListAtPath("derivedData.paymentCardConfig")
            for (paymentCardConfigDerived in paymentCardConfigDerivedList) {
                val udk: String = paymentCardConfigDerived.getPathValue("participant.udk")
                if (udk == retailerId) {
                    CacheManager.getInstance().put("session", udk, paymentCardConfigDerived)
                    return paymentCardConfigDerived
                }
            }
            return JsonData()
        }

        fun deriveSingleSwipeCards(paymentCardsList: List<JsonData>): List<JsonData> {
            if (!paymentCardsList.isEmpty()) {
                globalSingleSwipeToggleStatus = "true"
                globalSingleSwipeToggleEnabled = "false"
            }

            for (paymentCard in paymentCardsList) {
                val derivedData = JsonData()
                var singleSwipeStatus = "true"

                //Config Based Params
                val paymentCardConfig = findPaymentCardConfig(paymentCard.getStringOrEmpty("orgRetailerId"))
                if (!paymentCardConfig.isEmpty()) {
                    derivedData.putString(
                        "singleSwipeToggleDisplay",
                        paymentCardConfig.getPathValue("participant.singleSwipeToggleDisplay")
                    )
                    derivedData.putString(
                        "singleSwipeToggleDefaultValue",
                        paymentCardConfig.getPathValue("participant.singleSwipeToggleDefaultValue")
                    )
                    // Stores the negation of singleSwipeToggleDisabled. parseBoolean is true only
                    // for "true" in any letter case, so "TRUE" gives "false" and any other text,
                    // such as "no", gives "true". The !! throws if the path yields null.
                    derivedData.putString(
                        "singleSwipeToggleEnabled",
                        (!java.lang.Boolean.parseBoolean(
                            paymentCardConfig.getPathValue(
                                "participant.singleSwipeToggleDisabled"
                            )!!
                        )).toString()
                    )
                    derivedData.putString(
                        "isLinkable",
                        paymentCardConfig.getPathValue("participant.isLinkable")
                    )
                    derivedData.putString(
                        "isUnLinkable",
                        paymentCardConfig.getPathValue("participant.isUnLinkable")
                    )
                    derivedData.putString(
                        "isPLC",
                        paymentCardConfig.getPathValue("participant.isPLC")
                    )
                }

                // For example, OPTOUT gives "false". INPROGRESS with action OPTOUT, or with no
                // action key, gives "false". INPROGRESS with action OPTIN, or any other state,
                // leaves "true".
                if (paymentCard.getPathValue("enrollmentStatus.SingleSwipe") == "OPTOUT"
                    || (paymentCard.getPathValue("enrollmentStatus.SingleSwipe") == "INPROGRESS"
                            && (paymentCard.getPathValue("enrollmentStatus.action") == "OPTOUT"
                            || !paymentCard.getChild("enrollmentStatus").hasKey("action")))
                ) {
                    singleSwipeStatus = "false"
                }
                derivedData.putString("singleSwipeStatus", singleSwipeStatus)

                // Must follow the put above, because the flags are computed by reading
                // singleSwipeStatus back from derivedData. Each card is changed in place, and the
                // same list object is returned.
                updateSingleSwipeStatus(paymentCard, derivedData)
                paymentCard.putChild("derivedData", derivedData)
            }
            return paymentCardsList
        }

        /**
         * Mutates and returns the given object, using the flags from the most recent
         * deriveSingleSwipeCards call that had cards.
         */
        fun addGlobalSingleSwipeStatus(derivedData: JsonData): JsonData {
            derivedData.putString("globalSingleSwipeToggleStatus", globalSingleSwipeToggleStatus)
            derivedData.putString("globalSingleSwipeToggleEnabled", globalSingleSwipeToggleEnabled)
            return derivedData
        }
    }
}
