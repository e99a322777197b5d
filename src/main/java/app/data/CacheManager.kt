/*
 * Keeps two in-memory LRU caches, "page" and "session", chosen by a string on every call and
 * shared through getInstance, which returns the single instance held in CacheHolder. Any other
 * cacheType string is ignored by put, resize and evictCache, and get returns null for it.
 */
package app.data

import android.util.LruCache

class CacheManager {
    private object CacheHolder {
        val cache = CacheManager()
    }

    private val maxSize = 1024
    /**
     * Both caches start with room for 1024 entries, because LruCache counts each entry as size 1
     * unless sizeOf is overridden. resize changes either cache on its own.
     */
    private val pageCache: LruCache<String, Any> = LruCache(maxSize)
    private val sessionCache: LruCache<String, Any> = LruCache(maxSize)

    fun evictCache(cacheType: String) {
        if (cacheType == "page") {
            pageCache.evictAll()
        } else if (cacheType == "session") {
            sessionCache.evictAll()
        }
    }

    fun evictAll() {
        pageCache.evictAll()
        sessionCache.evictAll()
    }

    operator fun get(cacheType: String, key: String): Any? {
        return when (cacheType) {
            "page" -> if (pageCache.size() > 0) pageCache.get(key) else null
            "session" -> if (sessionCache.size() > 0) sessionCache.get(key) else null
            else -> null
        }
    }

    fun clear() {
        evictAll()
    }

    fun put(cacheType: String, key: String, value: Any) {
        if (cacheType == "page") {
            pageCache.put(key, value)
        } else if (cacheType == "session") {
            sessionCache.put(key, value)
        }
    }

    fun resize(cacheType: String, size: Int) {
        if (cacheType == "page") {
            pageCache.resize(size)
        } else if (cacheType == "session") {
            sessionCache.resize(size)
        }
    }

    companion object {
        fun getInstance() : CacheManager {
           return CacheHolder.cache
        }
    }
}
