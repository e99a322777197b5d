/*
 * Drives DataLoader.loadApi end to end against a StandInApiServer on port 8089 and checks what
 * each action leaves behind: the events raised, the DataStore entries, the extras of the
 * DATA_LOAD_FINISHED broadcast, toasts and the system popup fragment. Before each test,
 * startServer starts a server from a temporary copy of stubs/standin/standin-data.json; stopServer
 * stops it after the test. listen records event names into seen in firing order. load waits for
 * the finish broadcast by pumping the main looper.
 */
package app.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.DataLoader;
import app.data.DataStore;
import app.data.JsonData;
import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.StandInApiServer;

/** DataLoader.loadApi → dispatch → ConfigFetcher → OkHttp → the stand-in server (endpoints.properties: port 8089). */
@RunWith(RobolectricTestRunner.class)
public class ApiPipelineTest {
    /**
     * Set by startServer before each test and stopped by stopServer after it, so port 8089 is free
     * again for the next startStandIn.
     */
    private StandInApiServer server;
    /**
     * Event names in the order their tasks ran, filled only by the tasks listen registers; tests
     * compare it with List.of, so order counts.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Null until the receiver in load catches the finish broadcast; load's wait loop ends as soon
     * as it is set.
     */
    private Intent finished;

    /** The stand-in on the port endpoints.properties names, with a scratch copy of its data file. */
    public static StandInApiServer startStandIn() throws Exception {
        // An empty change object serves the data file exactly as read.
        return startStandIn("{}");
    }

    /** changes: entries that replace the data file's, e.g. {"settings": {...}} served at /member/settings. */
    static StandInApiServer startStandIn(String changes) throws Exception {
        // The changes go into a temporary file, so the checked-in stubs file is never written.
        Path data = Files.createTempFile("standin", ".json");
        JSONObject content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/standin-data.json")), UTF_8));
        JSONObject changed = new JSONObject(changes);
        // Each top-level key replaces the file's whole entry: {"settings":{"errors":[...]}} swaps
        // out the entire settings object rather than merging into it.
        for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            content.put(key, changed.get(key));
        }
        Files.write(data, content.toString().getBytes(UTF_8));
        StandInApiServer server = new StandInApiServer(data);
        // The loop has no exit condition of its own; it ends by returning the started server or by
        // rethrowing the bind failure.
        for (int i = 0; ; i++) {
            try {
                server.start(8089);
                return server;
            } catch (BindException busy) { // another build's test holds the port
                // The test gives up on the 601st failed bind, after 600 sleeps of 200 ms, about
                // 120 seconds.
                if (i == 600) throw busy;
                Thread.sleep(200);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // /member/settings now serves an errors array with code 451, which
        // replyWithErrorsFailsAndItsListedCodeIsSuppressed reads back.
        server = startStandIn("{\"settings\":{\"errors\":[{\"errorCode\":\"451\",\"errorMessage\":\"Not here\"}]}}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void listen(String... events) {
        for (String event : events) {
            EventManager.addEventTask(event, () -> seen.add(event));
        }
    }

    /** Loads the action and runs the main looper until DATA_LOAD_FINISHED arrives. */
    private Intent load(String action, String loadData) throws InterruptedException {
        // The activity is built but not taken through setup(), which is enough for loads that need
        // no popup.
        return load(action, loadData, Robolectric.buildActivity(CcmdActivity.class).get());
    }

    private Intent load(String action, String loadData, CcmdActivity activity) throws InterruptedException {
        // The receiver is registered before loadApi runs, so a finish broadcast sent early is not
        // missed.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished = intent;
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        DataLoader.Companion.getInstance().loadApi(activity, action, new JsonData(loadData));
        // At most 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds; the
        // sleep gives work off the main thread time to post its results.
        for (int i = 0; i < 200 && finished == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The test fails with this message if the loop ran out before the broadcast came.
        assertNotNull("DATA_LOAD_FINISHED", finished);
        return finished;
    }

    @Test
    public void cardConfigCallWithoutAuthIsStoredUnderItsKey() throws Exception {
        // Order expected: the dataContainer's event ("CUSTOM_CardConfig" + "Available"), then the
        // action's SUCCESS event.
        listen("CUSTOM_CardConfigAvailable", "GETPAYMENTCARDCONFIGSUCCESS");
        Intent done = load("GETPAYMENTCARDCONFIG", "{\"actionsData\":{\"dataContainer\":\"CUSTOM_CardConfig\"}}");
        JsonData stored = DataStore.getInstance().getData("CUSTOM_CardConfig");
        assertEquals("visa", stored.getPathValue("ranges[0].type"));
        assertEquals(List.of("CUSTOM_CardConfigAvailable", "GETPAYMENTCARDCONFIGSUCCESS"), seen);
        // The raw reply text also travels in the broadcast as responseData.
        assertTrue(done.getStringExtra("responseData").contains("mastercard"));
    }

    @Test
    public void failedUrlCallRaisesErrorAndFailureAndClearsItsKey() throws Exception {
        // The Available event is listened for as well, so the assertion shows it did not fire.
        listen("CUSTOM_FeedAvailable", "CUSTOM_FeedError", "GETJSONFROMURLFAILURE");
        // The target is a path the server does not know. With clearCacheOnError the key ends up
        // holding empty data rather than being absent.
        load("GETJSONFROMURL", "{\"actionsData\":{\"dataContainer\":\"CUSTOM_Feed\","
            + "\"target\":\"http://localhost:8089/no-such-feed\",\"clearCacheOnError\":true}}");
        assertEquals(List.of("CUSTOM_FeedError", "GETJSONFROMURLFAILURE"), seen);
        assertTrue(DataStore.getInstance().getData("CUSTOM_Feed").isEmpty());
    }

    /**
     * With the hidden auth-type names empty, ConfigFetcher.refreshByType refuses every auth-typed
     * request: no reply, so the running activity shows its system error popup.
     */
    @Test
    public void authTypedLoginIsRefusedWithoutCrashOrStoredSession() throws Exception {
        // setup() creates the activity so its fragment manager can show the popup. The check just
        // after proves no popup existed before this load.
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
        listen("CUSTOM_LoginAvailable", "CUSTOM_LoginError", "SUBMITLOGINSUCCESS");
        Intent done = load("SUBMITLOGIN", "{\"formData\":{\"EmailAddressInput\":\"member@example.com\","
            + "\"PasswordInput\":\"Secret123\"},\"actionsData\":{\"dataContainer\":\"CUSTOM_Login\"}}", activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
        // Neither the Available, Error nor SUCCESS event fires for the refused request.
        assertTrue(seen.isEmpty());
        assertNull(DataStore.getInstance().getData("CUSTOM_Login"));
        assertEquals(false, app.auth.AuthCache.getInstance().hasSession());
        // The default passed is true, so a false result shows the extra was sent as false.
        assertEquals(false, done.getBooleanExtra("suppressError", true));
    }

    @Test
    public void offlineLoadOnlyToastsAndSendsNothing() throws Exception {
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).get();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load is stopped before any request is sent.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        listen("CUSTOM_OfflineAvailable", "GETPAYMENTCARDCONFIGFAILURE");
        // loadApi is called directly, because load asserts that a DATA_LOAD_FINISHED broadcast
        // arrives.
        DataLoader.Companion.getInstance().loadApi(activity, "GETPAYMENTCARDCONFIG", new JsonData("{\"actionsData\":{\"dataContainer\":\"CUSTOM_Offline\"}}"));
        // The sleep comes before the single idle, so a toast posted to the main looper in the
        // meantime is shown by it.
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are not connected.", ShadowToast.getTextOfLatestToast());
        assertTrue(seen.isEmpty());
        assertNull(DataStore.getInstance().getData("CUSTOM_Offline"));
    }

    /** A reply with errors fails whatever its responseCode; an error code listed in suppressCodes quiets the popup. */
    @Test
    public void replyWithErrorsFailsAndItsListedCodeIsSuppressed() throws Exception {
        listen("CUSTOM_FeedAvailable", "CUSTOM_FeedError");
        // With writeErrorToCache the error reply is kept under CUSTOM_Feed. Because its code 451
        // is in suppressCodes, the broadcast carries suppressError true.
        Intent done = load("GETJSONFROMURL", "{\"actionsData\":{\"dataContainer\":\"CUSTOM_Feed\","
            + "\"target\":\"http://localhost:8089/member/settings\",\"suppressCodes\":[\"404\",\"451\"],\"writeErrorToCache\":true}}");
        assertEquals(List.of("CUSTOM_FeedError"), seen);
        // The stored reply's error code is the 451 set in startServer.
        assertEquals("451", new app.data.ApiResponse(DataStore.getInstance().getData("CUSTOM_Feed").toString()).getErrorCode());
        assertTrue(done.getBooleanExtra("suppressError", false));
    }

    /**
     * A load that stops before any reply (queryParams are checked against config.xml's configName,
     * which this run has not read) still hides the spinner and ends in the system error popup.
     */
    @Test
    public void loadStoppedBeforeAnyReplyEndsWithThePopup() throws Exception {
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        Intent done = load("GETOFFERDETAILS", "{\"actionsData\":{\"dataContainer\":\"CUSTOM_Offer\","
            + "\"queryParams\":{\"siteId\":\"L1\"}}}", activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // No reply was received, so the broadcast carries no responseData.
        assertNull(done.getStringExtra("responseData"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
    }
}
