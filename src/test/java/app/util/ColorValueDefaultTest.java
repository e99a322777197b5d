/*
 * Checks ColorValue defaults and TimeInterval parsing.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorValueDefaultTest {

    @Test
    public void unsetValueTakesHexOrNamedDefault() {
        // An empty value falls back to the default, keeping its 80 alpha.
        assertEquals(0x80666666, new ColorValue("", "#80666666").getColor());
        // NOTSET also counts as unset, and a named default gives an opaque color.
        assertEquals(0xFF00008B, new ColorValue("NOTSET", "DarkBlue").getColor());
        // A set value wins over the default, and six hex digits get full FF alpha.
        assertEquals(0xFF112233, new ColorValue("#112233", "#80666666").getColor());
    }

    @Test
    public void nonIntegerIntervalIsInvalidNotThrown() {
        // 1.5d is not a whole count, so it gives 0 instead of throwing. 2d gives an absolute time
        // two days from now, checked within 5 seconds.
        assertEquals(0L, new TimeInterval("1.5d").getMillis());
        long expected = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
        assertTrue(Math.abs(new TimeInterval("2d").getMillis() - expected) < 5000);
    }
}
