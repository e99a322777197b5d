/*
 * Checks that CacheManager keeps only the page and session caches, each on its own: a put to any
 * other cache type reads back null, evicting one cache leaves the other intact, and a resized
 * cache drops entries once it holds more than its new size.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void pageAndSessionCachesAreSeparateAndBounded() {
        CacheManager cache = new CacheManager();
        cache.put("page", "home", "homePage");
        cache.put("session", "home", "sessionValue");
        cache.put("other", "home", "ignored");

        cache.evictCache("page");
        assertNull(cache.get("page", "home"));
        assertEquals("sessionValue", cache.get("session", "home"));
        assertNull(cache.get("other", "home"));

        // With the session cache cut to one entry, putting a second key pushes out the earlier
        // key.
        cache.resize("session", 1);
        cache.put("session", "second", "newer");
        assertNull(cache.get("session", "home"));
        assertEquals("newer", cache.get("session", "second"));
    }
}
