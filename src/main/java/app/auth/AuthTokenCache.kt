/*
 * Attaches authorization tokens to an outgoing request, one per category listed in the request's
 * JSON data. Tokens are reused from a map in the companion object, so the cache is shared by every
 * caller. attachAuthTokens reads the category list and hands each category to attachAuthToken.
 * That helper fills the cache on a miss and delegates the actual header work to the data-load
 * helper.
 */
package app.auth

import app.data.JsonData
import app.encoding.ShiftStringDecoder
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.BaseHttpRequest

class AuthTokenCache {
    companion object AuthTokenAttacher {
        // Tokens already fetched, keyed by token category
        private val cache = HashMap<String, String>()

        private fun attachAuthToken(
            req: BaseHttpRequest,
            tokenCategory: String,
            dlh: DataLoadHelperInterface
        ): BaseHttpRequest {
            // An empty category skips both the cache and the helper, so the request is returned
            // unchanged.
            if (tokenCategory.isEmpty()) {
                return req
            }

            val authTokenHelper = dlh.getAuthTokenHelper()
            var token: String = if (cache.containsKey(tokenCategory))
                cache[tokenCategory].toString()
            else
                ""
            // A cache miss leaves the token empty, so a new one is requested. A null from the
            // helper becomes empty and is not cached, so the next call asks again.
            if (token.isEmpty()) {
                token = authTokenHelper.getNewAuthToken(tokenCategory) ?: ""
            }
            if (token.isNotEmpty()) {
                cache[tokenCategory] = token
            }

            return authTokenHelper.addAuthToken(req, token, tokenCategory)
        }

        fun attachAuthTokens(
            req: BaseHttpRequest,
            data: JsonData,
            dlh: DataLoadHelperInterface
        ): BaseHttpRequest? {
            var tokenCategories: List<String> = ArrayList()
            try {
                if (data.hasKey(ShiftStringDecoder.decodeShift("", 182))) {
                    tokenCategories = data.getStringList(ShiftStringDecoder.decodeShift("", 609))
                }
                if (tokenCategories.isEmpty()) {
                    return req // No tokens to add
                }
                for (cat in tokenCategories) {
                    attachAuthToken(req, cat, dlh)
                }
            } catch (e: AuthTokenException) {
                // An AuthTokenException escaping the loop makes the whole call return null, even
                // if earlier categories were already processed.
                return null
            }

            return req
        }
    }
}
