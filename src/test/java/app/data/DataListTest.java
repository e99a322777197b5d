/*
 * Checks DataList filtering and sorting on four items, one of which has no n value. Filter
 * conditions compare .field values numerically, with and, or and parentheses. Sorting compares n
 * as a number and puts empty values last in either direction.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataListTest {
    private static DataList list() {
        List<JsonData> items = new ArrayList<>();
        for (String item : new String[]{"{\"t\":\"b\",\"n\":\"10\"}", "{\"t\":\"a\",\"n\":\"9\"}", "{\"t\":\"b\"}", "{\"t\":\"a\",\"n\":\"2\"}"}) {
            items.add(new JsonData(item));
        }
        return new DataList(items);
    }

    /**
     * Joins t and n of each item with spaces, so the item without n prints as just b.
     */
    private static String names(Iterable<JsonData> items) {
        StringBuilder text = new StringBuilder();
        for (JsonData item : items) {
            text.append(item.getStringOrEmpty("t")).append(item.getStringOrEmpty("n")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void filterKeepsItemsMeetingTheCondition() {
        // b10 passes through n >= 10 and a9 through t == 'a'; the item without n and a2 fail n >
        // 5.
        assertEquals("b10 a9", names(list().filter(".n > 5 and (.t == 'a' or .n >= 10)")));
    }

    @Test
    public void sortsNumbersAsNumbersWithEmptyValuesLast() {
        // Numbers compare by value, so 9 comes before 10. The empty n sorts last both ascending
        // and descending.
        assertEquals("a2 a9 b10 b", names(list().sortedBy("n", true)));
        assertEquals("b10 a9 a2 b", names(list().sortedBy("n", false)));
        // Sorting is by t first and then by n, so the two a items come first, ordered 2 then 9,
        // and the b item without n follows b10.
        assertEquals("a2 a9 b10 b", names(list().sortedByKeys(new String[]{"t", ".n"}, true)));

        // Long lists with several empty values (two empties compare equal, else the sort throws)
        List<JsonData> items = new ArrayList<>();
        // A fixed seed makes the 64 items the same on every run. About one item in three is empty
        // and the rest have a number below 1000.
        Random random = new Random(1);
        for (int i = 0; i < 64; i++) {
            items.add(new JsonData(random.nextInt(3) == 0 ? "{}" : "{\"n\":\"" + random.nextInt(1000) + "\"}"));
        }
        // Index 63 is the last item, so an empty n there shows the empties sorted last. The same
        // holds for sortedByKeys in descending order.
        assertEquals("", new DataList(items).sortedBy("n", true).getItems().get(63).getStringOrEmpty("n"));
        assertEquals("", new DataList(items).sortedByKeys(new String[]{"n"}, false).get(63).getStringOrEmpty("n"));
    }
}
