/*
 * Splits a transaction detail record's transactionDetail list into issuance and redemption lists
 * stored under derivedData. The same record is mutated and returned.
 */
package app.rewards

import app.data.DataList
import app.data.JsonData

open class TransactionDetailMerger : DataNode() {

    companion object {
        fun splitTransactions(transactionDetailData: JsonData): JsonData {
            // A record without transactionDetail comes back untouched, with no derivedData.
            if (!transactionDetailData.hasKey("transactionDetail")) return transactionDetailData
            val transactions = DataList(transactionDetailData.getDataList("transactionDetail"))
            val derivedData =  JsonData()
            val issuances =  DataList()
            val redemptions =  DataList()
            // Empty lists are attached first, so an empty transactionDetail still yields
            // derivedData with both keys.
            derivedData.putDataListFrom("issuance", issuances)
            derivedData.putDataListFrom("redemption", redemptions)
            transactionDetailData.putChild("derivedData", derivedData)
            if (transactions.isEmpty()) return transactionDetailData

            transactions.forEach { item ->
                val transactionItem = item as JsonData
                val transactionType = transactionItem.getStringOrEmpty("transactionType")
                // Matching is exact and case-sensitive, so any other transactionType, such as
                // lowercase issuance, is left out of both lists.
                when (transactionType) {
                    "Issuance" -> issuances.add(transactionItem)
                    "Redemption" -> redemptions.add(transactionItem)
                }
            }

            // The lists are stored again after filling, so derivedData holds the filled lists.
            derivedData.putDataListFrom("issuance", issuances)
            derivedData.putDataListFrom("redemption", redemptions)
            transactionDetailData.putChild("derivedData", derivedData)
            return transactionDetailData
        }
    }
}
