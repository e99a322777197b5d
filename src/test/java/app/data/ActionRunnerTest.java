package app.data;

import static org.junit.Assert.assertEquals;

import com.quaridor.ccmd.ui.ActionHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data actions as ActionHandler dispatches them to ActionRunner, and SWITCH's conditions. */
@RunWith(RobolectricTestRunner.class)
public class ActionRunnerTest {
    private final DataStore ds = DataStore.getInstance();

    private static void run(String action) {
        new ActionHandler(null, new JsonData(action), null, null).execute(null);
    }

    @Test
    public void filterAndGroupWriteUnderTheTarget() {
        ds.store("Src", new JsonData("{\"list\":[{\"t\":\"b\",\"n\":\"10\"},{\"t\":\"a\",\"n\":\"9\"},{\"t\":\"b\",\"n\":\"1\"}]}"), "no");
        ds.store("Out", new JsonData("{}"), "no");
        run("{\"cmd\":\"FILTER\",\"source\":\"Src.list\",\"conditions\":\".t == 'b' && .n < 5\",\"target\":\"Out.small\"}");
        run("{\"cmd\":\"GROUPBYASARRAY\",\"source\":\"Src.list\",\"key\":\".t\",\"target\":\"Out.groups\"}");
        assertEquals("[{\"t\":\"b\",\"n\":\"1\"}]", ds.getData("Out").getDataListAsString("small"));
        assertEquals("a", ds.getValue("Out.groups[0].value"));
        assertEquals("2", ds.getValue("Out.groups[1].items"));
    }

    /** A mapping whose source names a store entry that is not loaded yet ends with an empty result, not a crash. */
    @Test
    public void mappingFromAStoreEntryNotLoadedEndsEmpty() {
        ds.store("Out", new JsonData("{}"), "no");
        run("{\"cmd\":\"GROUPBYASMAP\",\"source\":\"NotLoaded.list.t\",\"key\":\".t\",\"target\":\"Out.groups\"}");
        assertEquals("{}", ds.getData("Out").toString());
    }
}
