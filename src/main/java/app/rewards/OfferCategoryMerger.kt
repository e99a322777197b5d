/*
 * Adds a primary category, an image name and a display name to each offer in a rewards-in-progress
 * record, then groups the offers by that category. Two lookup tables are read from the session
 * cache, or loaded from page data and cached when non-empty. mergeCategoryDetails needs both
 * tables to be non-empty and otherwise returns the input unchanged. Each offer is copied,
 * annotated and passed through OfferRules.deriveOfferFields. The results and the category grouping
 * are then written under derivedData.
 */
package app.rewards

import app.action.UiHelper
import app.data.CacheManager
import app.data.DataList
import app.data.JsonData
import app.data.OfferRules

class OfferCategoryMerger : DataNode() {

    companion object {
        /**
         * Returns null when loading throws LoadException. loadImageMap has no such catch, so its
         * load failures reach the caller.
         */
        private fun loadDisplayNames(): JsonData? {
            return try {
                var cache = CacheManager.getInstance().get("session", "AppOfferCategoryDisplayName")
                if (cache is JsonData) return cache
                val loaded = UiHelper.loadPageData("|~ StaticContent.AppOfferCategoryDisplayName.Container.AppOfferCategoryDisplayNameContainer ~|") as JsonData
                // Empty results are not cached, so the next call tries loading again.
                if (!loaded.isEmpty()) CacheManager.getInstance().put("session", "AppOfferCategoryDisplayName", loaded)
                loaded
            } catch (e: LoadException) {
                null
            }
        }

        private fun loadImageMap(): JsonData {
            var cache = CacheManager.getInstance().get("session", "AppOfferCategoryImageMap")
            if (cache is JsonData) return cache
            val loaded = UiHelper.loadPageData("|~ StaticContent.AppOfferCategoryImageMap.Container.AppOfferCategoryImageMapContainer ~|") as JsonData
            if (!loaded.isEmpty()) CacheManager.getInstance().put("session", "AppOfferCategoryImageMap", loaded)
            return loaded
        }

        fun mergeCategoryDetails(rewardsInProgressData: JsonData): JsonData {
            val derivedData =  JsonData()
            val categories =  JsonData()
            val offerRewardDetails = DataList(rewardsInProgressData.getDataList("offerRewardDetails"))
            val updatedOfferRewardDetails =  DataList()

            // Returns the input unchanged, with no derivedData child, when there are no offers or
            // when either lookup table is empty or missing.
            if (offerRewardDetails.isEmpty()) return rewardsInProgressData

            val imageNameMap = loadImageMap()
            val categoryDisplayNameMap = loadDisplayNames()

            if (imageNameMap.isEmpty() || categoryDisplayNameMap == null || categoryDisplayNameMap.isEmpty()) return rewardsInProgressData

            offerRewardDetails.forEach { item ->
                val offerDetail = item as JsonData
                // updatedOffer is built from the offer's string form, so the entries in
                // offerRewardDetails are not edited.
                val updatedOffer =  JsonData(offerDetail.toString())
                val offerCategories = offerDetail.getStringList("offerCategories")

                if (offerCategories.isNotEmpty()) {
                    // Only the first listed category is used, so ["DINING","TRAVEL"] gives
                    // primaryCategory DINING. An unknown category falls back to the OTHER entry.
                    // If OTHER is also absent, that name field is left unset.
                    val primaryCategory = offerCategories.first()
                    updatedOffer.putString("primaryCategory", primaryCategory)

                    if (imageNameMap.hasKey(primaryCategory)) {
                        updatedOffer.putString("primaryCategoryImageName", imageNameMap.getStringOrEmpty(primaryCategory))
                    } else if (imageNameMap.hasKey("OTHER")) {
                        updatedOffer.putString("primaryCategoryImageName", imageNameMap.getStringOrEmpty("OTHER"))
                    }

                    if (categoryDisplayNameMap.hasKey(primaryCategory)) {
                        updatedOffer.putString("primaryCategoryDisplayName", categoryDisplayNameMap.getStringOrEmpty(primaryCategory))
                    } else if (categoryDisplayNameMap.hasKey("OTHER")) {
                        updatedOffer.putString("primaryCategoryDisplayName", categoryDisplayNameMap.getStringOrEmpty("OTHER"))
                    }
                }

                // Offers with no categories still reach this call. The grouping key is read from
                // the result of deriveOfferFields, not from updatedOffer.
                OfferRules.instance.deriveOfferFields(updatedOffer).apply {
                    updatedOfferRewardDetails.add(this)
                    categories.appendToDataList(getStringOrEmpty("primaryCategory"), this)
                }
            }

            derivedData.putChild("categories", categories)
            derivedData.putDataListFrom("offerRewardDetails", updatedOfferRewardDetails)
            // The same rewardsInProgressData object is mutated and returned, so callers see
            // derivedData on their input.
            rewardsInProgressData.putChild("derivedData", derivedData)

            return rewardsInProgressData
        }
    }
}
