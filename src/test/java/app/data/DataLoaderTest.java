/*
 * Runs DataLoader end to end against a local HTTP API server, StandInApiServer, on port 8089. The
 * server is started once for the class from a temporary copy of the JSON data file. Each load
 * registers EventManager tasks that record which events fire. It then sends a GET through
 * loadApiWithHelper and pumps the main looper until the command's SUCCESS or FAILURE event shows
 * up. Results are checked in the fired-event order and in the values DataStore holds under the
 * CUSTOM_Feed container.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.CcmdActivity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInApiServer;

/** The load pipeline against the stand-in member API (endpoints.properties: localhost:8089). */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    /**
     * Shared by every test in the class, started in startServer and stopped in stopServer.
     */
    private static StandInApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = Files.createTempFile("standin", ".json");
        Files.copy(Paths.get("stubs/standin/standin-data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new StandInApiServer(data);
        // Another run of the stand-in may still hold the port for a moment
        for (int i = 0; ; i++) {
            try {
                server.start(8089);
                return;
            } catch (java.net.BindException e) {
                if (i == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The options text is spliced just before cmd inside actionsData, so it must be empty or end
     * with a comma. The activity may be null when no broadcast is needed.
     */
    private static List<String> load(String cmd, String url, String options, CcmdActivity activity) throws InterruptedException {
        // Synchronized because the event tasks add to this list while the loop below reads it.
        List<String> fired = Collections.synchronizedList(new ArrayList<>());
        for (String event : new String[]{"CUSTOM_FeedAvailable", "CUSTOM_FeedError", "FeedDone", cmd + "SUCCESS", cmd + "FAILURE"}) {
            EventManager.addEventTask(event, () -> fired.add(event));
        }
        JsonData loadData = new JsonData("{\"requestMethod\":\"GET\",\"url\":\"" + url + "\",\"cacheType\":\"no\","
                + "\"completedEvent\":\"FeedDone\",\"actionsData\":{" + options + "\"cmd\":\"" + cmd + "\",\"dataContainer\":\"CUSTOM_Feed\"}}");
        DataLoader.Companion.getInstance().loadApiWithHelper(activity, cmd, loadData, new DataLoadHelperImpl());
        // Waits at most 500 rounds of 20 ms, about 10 seconds, and returns whatever fired even if
        // neither end event did.
        for (int i = 0; i < 500 && !fired.contains(cmd + "SUCCESS") && !fired.contains(cmd + "FAILURE"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return fired;
    }

    @Test
    public void successStoresUnderTheContainerAndFiresItsEvents() throws Exception {
        // On success the events fire in this order: the container's Available event, then the
        // completedEvent, then the command's SUCCESS.
        assertEquals("[CUSTOM_FeedAvailable, FeedDone, GETFEEDSUCCESS]", load("GETFEED", "categories", "", null).toString());
        // A further load into the same container merges into what is cached
        load("GETFEED", "offers", "", null);
        // categories[1] from the first load is still readable after the offers load, which shows
        // the second reply was merged in rather than stored over the first.
        assertEquals("Dine", DataStore.getInstance().getValue("CUSTOM_Feed.categories[1].name"));
        assertEquals("OF2", DataStore.getInstance().getValue("CUSTOM_Feed.offers[1].id"));
    }

    @Test
    public void errorReplyFiresErrorAndFailureAndIsKeptWhenAsked() throws Exception {
        // An error reply fires the container's Error event and FAILURE, and not the
        // completedEvent. writeErrorToCache keeps the error body under errors.
        assertEquals("[CUSTOM_FeedError, GETOFFERFAILURE]", load("GETOFFER", "offers/NONE", "\"writeErrorToCache\":true,", null).toString());
        assertEquals("Unknown offer", DataStore.getInstance().getValue("CUSTOM_Feed.errors[0].errorMessage"));
    }

    @Test
    public void finishedBroadcastTellsWhetherTheErrorIsSuppressed() throws Exception {
        // A running activity is passed so that the loader posts its finish broadcast.
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        List<Boolean> suppressed = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                suppressed.add(intent.getBooleanExtra("suppressError", false));
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        // The suppressError extra comes out true only when suppressCodes holds the reply's status.
        // Only the second list, which adds 404, gives true.
        load("GETOFFER", "offers/NONE", "\"suppressCodes\":[\"401\"],", activity);
        load("GETOFFER", "offers/NONE", "\"suppressCodes\":[\"401\",\"404\"],", activity);
        ShadowLooper.idleMainLooper();
        assertEquals("[false, true]", suppressed.toString());
    }
}
