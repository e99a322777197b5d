/*
 * Checks the IndexedPathTracker singleton, which keeps a selected index for each list path so that
 * [selected] in a path resolves to that item. It also tells registered ContentListener objects
 * when an entry is stored or removed.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexedPathTrackerTest {
    private final IndexedPathTracker tracker = IndexedPathTracker.getInstance();

    @Test
    public void commandsMoveTheSelectionWithinTheList() {
        DataStore.getInstance().store("Cards", new JsonData("{\"items\":[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"}]}"), "no");
        // set 1 selects b, and increment 1 moves the selection to index 2, c.
        assertTrue(tracker.applyCommand("set", "1", "Cards.items"));
        assertTrue(tracker.applyCommand("increment", "1", "Cards.items"));
        assertEquals("c", DataStore.getInstance().getValue("Cards.items[selected].n"));
        // Past either end the selection stays
        assertFalse(tracker.applyCommand("increment", "1", "Cards.items"));
        assertFalse(tracker.applyCommand("decrement", "3", "Cards.items"));
        assertFalse(tracker.applyCommand("set", "x", "Cards.items"));
        assertEquals("2", tracker.getValueText("Cards.items[selected]"));
    }

    @Test
    public void listenersHearSelectionsAsAddedAndRemovalsAsRemoved() {
        List<String> heard = new ArrayList<>();
        tracker.addListener(new ContentListener() {
            @Override
            public void onContentAdded(String id) {
                heard.add("added " + id);
            }

            @Override
            public void onContentRemoved(String id) {
                heard.add("removed " + id);
            }
        });
        // An entry has the form path:index, and storing one is announced as added under its path.
        tracker.storeEntry("Offers.list[selected]:0");
        tracker.removeValue("Offers.list[selected]");
        // restoreState after the removal adds no further notice to the list.
        tracker.restoreState();
        assertEquals("[added Offers.list[selected], removed Offers.list[selected]]", heard.toString());
    }
}
