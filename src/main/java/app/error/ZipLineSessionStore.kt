/*
 * Keeps ZipLine session data in the shared DataStore: the enrolled card picked from a card list,
 * and the SessionID and Token from transaction-token responses, which ZipLineDataLoader routes
 * here through processAction.
 */
package app.error

import app.data.DataStore
import app.data.JsonData

object ZipLineSessionStore {
    val handler = Operations()

    class Operations() {

        // The last card whose enrollmentStatus has a Zipline key wins; if none does, null is
        // saved, replacing any earlier card.
        fun saveCardData(data: JsonData) {
            var zipLineCardData: JsonData? = null
            val cards = data.getDataList("cards")
            for (card in cards) {
                val status = card.getChild("enrollmentStatus")
                if (status != null && !status.isEmpty()) {
                    if (status.hasKey("Zipline")) {
                        zipLineCardData = card
                    }
                }

            }

            DataStore.getInstance().saveData("ZipLineCardData", zipLineCardData)
        }

        // Merges into the stored token object, so keys absent from this response keep their
        // earlier values, and returns the input unchanged.
        private fun storeAuthToken(jsonData: JsonData): JsonData {
            var token = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (token == null || token.isEmpty()) {
                // if ZipLinePaymentAuth was not found,
                // start a new object to hold the data
                token = JsonData()
            }
            if (jsonData.hasKey("SessionID")) token.putString(
                "SessionID",
                jsonData.getStringOrEmpty("SessionID")
            )
            if (jsonData.hasKey("Token")) token.putString("Token", jsonData.getStringOrEmpty("Token"))
            // save up the ZipLinePaymentAuth data using the dataStore mechanism
            DataStore.getInstance().saveData("ZipLinePaymentAuthTokenData", token)
            return jsonData
        }

        // Only ZipLineGetTransactionToken has a side effect; every action returns the data it was
        // given.
        fun processAction(actionName: String, data: JsonData): JsonData? {
            when (actionName) {
                "ZipLineGetTransactionToken" -> return storeAuthToken(data)
                else -> return data
            }
        }
    }
}
