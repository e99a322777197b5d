/*
 * Checks what ConfigFetcher.loadConfig returns when the server cannot be reached: null normally,
 * an empty string once the request allows HTTP errors.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import app.http.HttpRequest;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {

    /** loadConfig blocks until Volley delivers on the main looper, so it runs on a thread of its own. */
    private static String load(HttpRequest request) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> ConfigFetcher.getInstance().loadConfig(request));
        new Thread(task).start();
        // There is no time limit: the test waits until loadConfig returns, idling the main looper
        // every 20 ms so Volley's delivery can run.
        while (!task.isDone()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return task.get();
    }

    @Test
    public void unreachableServerGivesNullOrAnEmptyBodyWhenErrorsAreAllowed() throws Exception {
        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        request.setUrl("http://localhost:1/member/settings");
        assertNull(load(request));
        // The same request is reused; allowHttpErrors alone turns the null result into "".
        request.allowHttpErrors();
        assertEquals("", load(request));
    }
}
