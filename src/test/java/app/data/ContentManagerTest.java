/*
 * Checks how ContentManager turns project content into pages. loadContent builds the pages
 * synchronously, then posts a finish broadcast through LocalBroadcastManager that carries the
 * launch data. The test must idle the main looper before that broadcast is delivered. getPage,
 * after clearPages, builds pages again from the content held in DataStore under ContentRepoData.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
    /**
     * Home and AppTheme each have a children array, Blank has none, and componentData holds one
     * component. The tests expect Home and AppTheme as pages, Blank left out, and a
     * CommonComponents page.
     */
    private static final String CONTENT = "{\"projectData\":{\"settings\":{\"loggedOutDefaultPage\":\"AppTheme\"},"
            + "\"children\":[{\"name\":\"Home\",\"type\":\"ContainerVertical\",\"children\":[]},"
            + "{\"name\":\"AppTheme\",\"type\":\"ContainerVertical\",\"children\":[]},"
            + "{\"name\":\"Blank\",\"type\":\"ContainerVertical\"}]},"
            + "\"componentData\":{\"Btn\":{\"name\":\"Btn\",\"type\":\"ContainerVertical\",\"children\":[]}}}";
    private final ContentManager content = ContentManager.getInstance();

    @Test
    public void buildsEachPageOnceWithTheCommonComponents() {
        List<String> finished = new ArrayList<>();
        // The receiver records the launch-data extra of each finish broadcast, so the count of
        // entries shows how often loading was announced.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));

        content.loadContent(new JsonData(CONTENT), false, new JsonData("{\"from\":\"test\"}"));
        // Runs the work posted to the main looper, so the finish broadcast reaches the receiver
        // before the assertions.
        ShadowLooper.idleMainLooper();

        assertTrue(content.hasPage("Home") && content.hasPage("AppTheme") && content.hasPage("CommonComponents"));
        // An entry without a children key is not turned into a page.
        assertFalse(content.hasPage("Blank"));
        // The default page (here one of the pages that go first) is routed, and announced, once
        assertEquals("[{\"from\":\"test\"}]", finished.toString());
    }

    @Test
    public void firstRequestBuildsPagesFromStoredContent() {
        // getPage reads this stored content once clearPages has emptied the built pages, so
        // storing must come first.
        DataStore.getInstance().store("ContentRepoData", new JsonData(CONTENT), "no");
        content.clearPages();
        assertNotNull(content.getPage("Home", null, null));
        // A name absent from the content yields null rather than an empty page.
        assertNull(content.getPage("Missing", null, null));
    }
}
