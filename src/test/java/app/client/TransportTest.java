/*
 * Exercises CachingStringRequest and OkHttpStack outside ConfigFetcher. The stack is tested
 * against a StandInApiServer on port 8089; the request's parsing, caching and body are tested
 * against hand-built replies. The int passed beside each RequestType follows Volley's
 * Request.Method numbering: 0 GET, 1 POST, 3 DELETE.
 */
package app.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.ApiPipelineTest;
import app.data.JsonData;
import app.http.HttpRequest;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.RequestFuture;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInApiServer;

/** CachingStringRequest (Volley request of ConfigFetcher) and OkHttpStack (its HTTP stack). */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * No cache lifetimes are set here, which the last cache assertion relies on.
     */
    private static CachingStringRequest request(HttpRequest.RequestType type, int method, String url) {
        HttpRequest source = new HttpRequest(type);
        source.setUrl(url);
        return new CachingStringRequest(source, RequestFuture.newFuture(), method, HttpRequest.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Each reply is not-modified false, with network time 0 and only the headers given.
     */
    private static NetworkResponse reply(int status, String body, Header... headers) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, List.of(headers));
    }

    @Test
    public void stackPassesStatusHeadersAndBodyOfEachReply() throws Exception {
        // The shared helper is used, so this test also retries while another build holds the port.
        StandInApiServer server = ApiPipelineTest.startStandIn();
        try {
            OkHttpStack stack = new OkHttpStack();
            HttpResponse ok = stack.executeRequest(request(HttpRequest.RequestType.GET, 0, "http://localhost:8089/member/card/config"), Collections.emptyMap());
            byte[] body = ok.getContent().readAllBytes();
            assertEquals(200, ok.getStatusCode());
            // The reported content length matches the bytes actually read.
            assertEquals(body.length, ok.getContentLength());
            assertTrue(new String(body, StandardCharsets.UTF_8).contains("\"mastercard\""));
            assertTrue(ok.getHeaders().stream().anyMatch(h -> h.getName().equalsIgnoreCase("Content-Type") && h.getValue().equals("application/json")));

            // A DELETE to an unknown path gets a 404 whose body names the method.
            HttpResponse missing = stack.executeRequest(request(HttpRequest.RequestType.DELETE, 3, "http://localhost:8089/elsewhere"), Collections.emptyMap());
            assertEquals(404, missing.getStatusCode());
            assertTrue(new String(missing.getContent().readAllBytes(), StandardCharsets.UTF_8).contains("No such endpoint: DELETE"));

            // a POST without params or body goes out with an empty body
            HttpResponse bodyless = stack.executeRequest(request(HttpRequest.RequestType.POST, 1, "http://localhost:8089/elsewhere"), Collections.emptyMap());
            // Getting the server's 404 shows the bodyless POST was sent.
            assertEquals(404, bodyless.getStatusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyTwoHundredRepliesGiveABody() {
        CachingStringRequest get = request(HttpRequest.RequestType.GET, 0, "http://localhost/x");
        // Status 201 still yields the body (id "7"), while 404 and 302 yield a null result.
        Response<?> created = get.parseNetworkResponse(reply(201, "{\"id\":\"7\"}"));
        assertEquals("7", new JsonData((String) created.result).getStringOrEmpty("id"));
        assertNull(get.parseNetworkResponse(reply(404, "{\"id\":\"7\"}")).result);
        assertNull(get.parseNetworkResponse(reply(302, "{}")).result);
    }

    @Test
    public void getReplyIsCachedForItsLifetimesInSecondsOtherMethodsNever() {
        HttpRequest source = new HttpRequest(HttpRequest.RequestType.GET);
        source.setUrl("http://localhost/x");
        // The lifetimes are in seconds: ttl should be about now + 60,000 ms and softTtl about now
        // + 30,000 ms, each checked within a 1-second window.
        source.setCacheTtl(60, 30);
        long before = System.currentTimeMillis();
        Response<?> cached = new CachingStringRequest(source, RequestFuture.newFuture(), 0, 1000).parseNetworkResponse(reply(200, "{}"));
        assertTrue(cached.cacheEntry.ttl >= before + 60_000 && cached.cacheEntry.ttl < before + 61_000);
        assertTrue(cached.cacheEntry.softTtl >= before + 30_000 && cached.cacheEntry.softTtl < before + 31_000);
        assertArrayEquals("{}".getBytes(), cached.cacheEntry.data);

        // The same GET source sent as method 1 (POST) gets no cache entry. A GET without
        // setCacheTtl gets none either.
        assertNull(new CachingStringRequest(source, RequestFuture.newFuture(), 1, 1000).parseNetworkResponse(reply(200, "{}")).cacheEntry);
        assertNull(request(HttpRequest.RequestType.GET, 0, "http://localhost/x").parseNetworkResponse(reply(200, "{}")).cacheEntry);
    }

    @Test
    public void formParamsAreSentInsteadOfTheJsonBody() throws Exception {
        HttpRequest source = new HttpRequest(HttpRequest.RequestType.POST);
        source.setUrl("http://localhost/x");
        source.setBody(new JsonData("{\"a\":\"b\"}"));
        source.getParams().put("grant", "client credentials");
        CachingStringRequest post = new CachingStringRequest(source, RequestFuture.newFuture(), 1, 1000);
        // The JSON body {"a":"b"} is dropped. The params are form-encoded, with the space as "+"
        // and a trailing "&".
        assertEquals("grant=client+credentials&", new String(post.getBody(), StandardCharsets.UTF_8)); // Volley's form encoding
    }
}
