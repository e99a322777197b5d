/*
 * Tracks paging per request: applyPage stamps the next PageNumber and a PageSize of 20 onto
 * request data, and recordPage stores the page just loaded, or -1 once the response reports no
 * more records. Both share the companion's pages map, keyed by the uppercased actionName plus the
 * data manager key, so recordPage should follow the applyPage that built that request.
 */
package app.data

import android.content.Context
import java.util.Locale

class DataEvents {

    private object Holder {
        val tracker = DataEvents()
        fun get() = tracker
    }

    companion object {
        private var context: Context? = null

        // Last requested page per request key; -1 once no more records are available
        private val pages = HashMap<String, Int>()

        fun get(): DataEvents? {
            return try {
                return Holder.get()
            } catch (e: CacheException) {
                null
            }
        }
    }

    private fun keyFor(apiData: JsonData): String {
        return apiData.getStringOrEmpty("actionName") + "-" + DataLoader.instance.resolveDataManagerKey(apiData)
    }

    fun clear() {
        try {
            pages.clear()
        } catch (e: CacheException) {
        }
    }


    fun removePage(apiData: JsonData) {
        val key = keyFor(apiData).uppercase(Locale.ROOT)
        pages.remove(key)
    }

    fun applyPage(apiData: JsonData): JsonData {
        val key = keyFor(apiData).uppercase(Locale.ROOT)
        // With no entry p is 0, so the first request asks for page 1; after recordPage stores 1,
        // the next asks for page 2.
        val p = if (pages.containsKey(key)) pages[key]!! else 0
        // -1 is passed on unchanged rather than incremented, so an exhausted key keeps sending -1.
        apiData.putInt("PageNumber", if (p == -1) p else p + 1)
        apiData.putInt("PageSize", 20)
        return apiData
    }

    fun init(context: Context) {
        try {
            DataEvents.context = context
            clear()
        } catch (e: CacheException) {
        }
    }

    fun recordPage(apiData: JsonData, currentData: JsonData) {
        val key = keyFor(apiData).uppercase(Locale.ROOT)
        // Defaults to -1 and is overwritten only when the response reports moreRecordsAvailable as
        // true.
        pages[key] = -1
        if (currentData.hasKey("moreRecordsAvailable") && currentData.getBoolean("moreRecordsAvailable"))
            pages[key] = apiData.getInt("PageNumber", 1)
    }
}
