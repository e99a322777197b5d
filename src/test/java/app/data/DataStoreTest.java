/*
 * Exercises the DataStore singleton: launch counting on init, session values with expiry, merging
 * a list by ids into a prefixed copy, and the storage tiers no, page, persist and secure. It also
 * covers reload and how data-changed broadcasts are held while paused. State is shared across
 * tests, so each test uses keys of its own.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.melvero.common.ConstantKt;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private final DataStore ds = DataStore.getInstance();

    @Test
    public void eachStartCountsTheLaunchInSystemData() {
        // Reads the current count first, since earlier inits in the same process may already have
        // raised it.
        int launches = Integer.parseInt(ds.getValue("SystemData.totalAppLaunchCount"));
        ds.init(RuntimeEnvironment.getApplication());
        assertEquals(String.valueOf(launches + 1), ds.getValue("SystemData.totalAppLaunchCount"));
        assertEquals("android", ds.getValue("SystemData.os"));
    }

    @Test
    public void expiredSessionValuesReadEmptyAndAreDropped() {
        // Session values live under Internal_SessionData as objects with value and optional
        // expiry, and are read through the SessionData prefix. An expiry of 1 lies in the past, so
        // old reads empty and is removed by that read.
        ds.store("Internal_SessionData", new JsonData("{\"tok\":{\"value\":\"abc\"},\"old\":{\"value\":\"x\",\"expiry\":\"1\"}}"), "no");
        assertEquals("abc", ds.getValue("SessionData.tok"));
        assertEquals("", ds.getValue("SessionData.old"));
        assertTrue(!ds.getData("Internal_SessionData").hasKey("old"));
    }

    @Test
    public void mergedListFollowsTheIdsWithStubsForUnknownOnes() {
        ds.store("Tabs", new JsonData("{\"items\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"name\":\"B\"}]}"), "no");
        // Items come out in the order of the ids. B matches the item with id b, unmatched ids
        // become stubs with id, image and name (name set to the id), and a, not listed, is
        // dropped. The result is stored under Sorted_Tabs while Tabs keeps both items.
        assertTrue(ds.mergeListItems("Sorted_", "Tabs.items", "id", new ArrayList<>(java.util.Arrays.asList("B", "", "z"))));
        assertEquals("[{\"id\":\"b\",\"name\":\"B\"},{\"id\":\"\",\"image\":\"\",\"name\":\"\"},{\"id\":\"z\",\"image\":\"\",\"name\":\"z\"}]",
                ds.getData("Sorted_Tabs").getDataListAsString("items"));
        assertEquals(2, ds.getList("Tabs.items").size());
    }

    @Test
    public void storedTiersOutliveTheCacheAndRemovalClearsThem() {
        ds.store("SecureX", new JsonData("{\"a\":\"1\"}"), "secure");
        ds.store("PersistX", new JsonData("{\"b\":\"2\"}"), "persist");
        ds.store("PageX", new JsonData("{\"c\":\"3\"}"), "page");
        ds.store("RamX", new JsonData("{\"d\":\"4\"}"), "no");
        // clearPageKeys drops only page-type entries. clearCache then drops what is only in
        // memory, while the secure and persist entries are read back from storage.
        ds.clearPageKeys();
        assertNull(ds.getData("PageX"));
        assertEquals("4", ds.getValue("RamX.d"));
        ds.clearCache();
        assertEquals("1", ds.getValue("SecureX.a"));
        assertEquals("2", ds.getValue("PersistX.b"));
        assertNull(ds.getData("RamX"));

        // The first write's type stays with the key: saveData persists it again
        ds.saveData("PersistX", new JsonData("{\"b\":\"5\"}"));
        // Removing the only key of SecureX from secure storage leaves no stored copy, so after
        // clearCache it reads null.
        ds.removeData("SecureX.a", "secure");
        ds.clearCache();
        assertEquals("5", ds.getValue("PersistX.b"));
        assertNull(ds.getData("SecureX"));
    }

    @Test
    public void reloadDropsUnsavedChangesOfStoredKeysOnly() {
        ds.store("PersistY", new JsonData("{\"b\":\"2\"}"), "persist");
        ds.store("RamY", new JsonData("{\"d\":\"4\"}"), "no");
        ds.getData("PersistY").putString("b", "changed");
        // Entries saved to storage are read again from it, discarding the in-memory edit. The
        // memory-only entry stays as it is.
        ds.reload();
        assertEquals("2", ds.getValue("PersistY.b"));
        assertEquals("4", ds.getValue("RamY.d"));
    }

    @Test
    public void dataChangedIsHeldWhilePausedAndSkipsInternalKeys() {
        Context context = RuntimeEnvironment.getApplication();
        // Delivers broadcasts still pending from earlier stores before the receiver is registered,
        // so it only hears this test's changes.
        ShadowLooper.idleMainLooper();
        List<String> changed = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                changed.add(intent.getStringExtra("dataContainer"));
            }
        }, new IntentFilter(ConstantKt.BROADCAST_ACTION_DATA_CHANGED));
        ds.store("Started", new JsonData("{}"), "no");
        ShadowLooper.idleMainLooper();
        assertEquals("[Started]", changed.toString());

        // While paused, changes are held. The Internal_ key never produces a broadcast, so
        // resuming delivers only Paused.
        ds.pauseNotifications();
        ds.store("Paused", new JsonData("{}"), "no");
        ds.store("Internal_State", new JsonData("{}"), "no");
        ShadowLooper.idleMainLooper();
        assertEquals(1, changed.size());
        ds.resumeNotifications();
        ShadowLooper.idleMainLooper();
        assertEquals("[Started, Paused]", changed.toString());
    }
}
