/*
 * Covers JsonData and the MapExtension helpers. It checks how paths read values: indexes, a list's
 * size, [selected] through IndexedPathTracker, and a first segment that can be skipped when
 * missing. It also checks that whole doubles read without a fraction, that merge is deep, the
 * typed put and get pairs, and how input that is not a JSON object is handled.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvero.common.extensions.MapExtension;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonDataTest {

    @Test
    public void wholeNumbersPastTheIntRangeReadWhole() {
        // A whole-valued double past the int range reads as plain digits, not with .0 or an
        // exponent.
        assertEquals("12345678901", new JsonData("{\"id\":12345678901.0}").getPathValue("id"));
        Map<String, Object> map = new HashMap<>(Collections.singletonMap("n", Collections.singletonMap("n", "12345678901")));
        assertEquals("12345678901", MapExtension.getPathValue(map, "n"));
    }

    /** The map form of a path: an empty list's count and a written map read back. */
    @Test
    public void mapPathCountsAnEmptyListAndKeepsAWrittenMap() {
        Map<String, Object> map = new HashMap<>(Collections.singletonMap("ids", Collections.emptyList()));
        // An empty [] on a list path reads as the list's size, here 0 for an empty list.
        assertEquals("0", MapExtension.getPathValue(map, "ids[]"));
        MapExtension.putPathObjectValue(map, "card", Collections.singletonMap("n", "1"));
        assertEquals("1", MapExtension.getPathValue(map, "card.n"));
    }

    @Test
    public void pathReadsIndexSelectedAndSkipMissingFirstSegment() {
        JsonData data = new JsonData("{\"a\":{\"b\":[\"x\",\"y\",\"z\"]},\"total\":3.0,"
                + "\"order\":{\"items\":[{\"name\":\"p\"},{\"name\":\"q\"}]}}");
        assertEquals("z", data.getPathValue("a.b[2]"));
        // A path ending on an array reads as its size: three items give 3.
        assertEquals("3", data.getPathValue("a.b"));
        assertEquals("q", data.getPathValue("order.items[1].name"));
        // x does not exist, so the read skips it and takes total from the top. The whole value 3.0
        // reads as 3.
        assertEquals("3", data.getPathValue("x.total"));

        // With no selection stored for the path, [selected] reads empty. The entry stored next
        // stays in the shared tracker.
        assertEquals("", data.getPathValue("order.items[selected].name"));
        IndexedPathTracker.getInstance().storeEntry("order.items[selected]:1");
        assertEquals("q", data.getPathValue("order.items[selected].name"));
    }

    @Test
    public void mergeIsDeepAndAppendsArrays() {
        JsonData data = new JsonData("{\"a\":{\"x\":1},\"l\":[1],\"s\":\"old\"}");
        data.merge(new JsonData("{\"a\":{\"y\":2},\"l\":[2],\"s\":\"new\"}"));
        // Objects merge key by key, arrays are appended, and a plain value is replaced by the
        // incoming one.
        assertEquals("{\"a\":{\"x\":1,\"y\":2},\"l\":[1,2],\"s\":\"new\"}", data.toString());
    }

    @Test
    public void putGetPairs() {
        JsonData data = new JsonData();
        data.putString("s", "v");
        data.putInt("i", 4);
        data.putBoolean("b", true);
        data.putChild("c", new JsonData());
        // getChild returns the stored child, so writing to it shows up when the path is read.
        data.getChild("c").putString("k", "shared");
        // Missing levels p and q are created as objects along the path.
        data.putStringAtPath("p.q.r", "deep");
        assertEquals("v", data.getStringOrEmpty("s"));
        assertEquals("", data.getStringOrEmpty("none"));
        assertEquals("d", data.getStringOrDefault("none", "d"));
        assertEquals(4, data.getInt("i", 0));
        assertTrue(data.getBoolean("b"));
        assertEquals("shared", data.getPathValue("c.k"));
        assertEquals("deep", data.getPathValue("p.q.r"));

        data.putDataList("l", Collections.singletonList(new JsonData("{\"n\":1}")));
        data.putDataList("l", Collections.singletonList(new JsonData("{\"n\":2}")));
        data.appendToDataList("l", new JsonData("{\"n\":3}"));
        // putDataList adds to an existing list instead of replacing it, so two puts and one append
        // give three items. putList, below, replaces the list.
        assertEquals(3, data.getDataList("l").size());
        data.putList("l", Collections.singletonList(new JsonData("{\"n\":4}")));
        assertEquals("[{\"n\":4}]", data.getDataListAsString("l"));

        JsonData notObject = new JsonData("[1]");
        // A JSON array is not an object, so the data reads as empty and toString gives null.
        assertTrue(notObject.isEmpty());
        assertNull(notObject.toString());
    }
}
