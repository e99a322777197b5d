/*
 * Checks the URL helpers of HttpRequest against the server bases configured in
 * endpoints.properties. Each builder adds its own base path, buildEncodedUrl percent-encodes path
 * segments, and CachingStringRequest produces the final URL with the query parameters.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import app.client.CachingStringRequest;

import com.android.volley.toolbox.RequestFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL builders put paths on the server bases of endpoints.properties. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestUrlTest {

    @Test
    public void eachBuilderUsesItsServerBase() {
        // Each builder puts a different first path segment on the same server: member, service,
        // fulfillment and content.
        assertEquals("http://localhost:8089/member/members/1000001/cards", HttpRequest.buildUrl("members/1000001/cards").toString());
        assertEquals("http://localhost:8089/service/cardlink", HttpRequest.buildCardLinkUrl("cardlink").toString());
        assertEquals("http://localhost:8089/fulfillment/cardfulfillment", HttpRequest.fulfillmentUrl("cardfulfillment").toString());
        assertEquals("http://localhost:8089/content/project", HttpRequest.contentUri().toString());
    }

    @Test
    public void encodedUrlEscapesEachSegmentAndQueryParamsFollowInOrder() {
        // Each segment is encoded on its own, so the slash stays a separator while the space
        // becomes %20 and the & becomes %26.
        assertEquals("http://localhost:8089/service/retailer/A%20%26%20B", HttpRequest.buildEncodedUrl("retailer/A & B").toString());

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        request.setUrl(HttpRequest.apiUri("members/security/questions").toString());
        // Query values are form-encoded, with the space as + and @ as %40, and follow in the order
        // they were added.
        request.addQueryParam("userId", "a b@x.com");
        request.addQueryParam("pageSize", "10");
        assertEquals("http://localhost:8089/member/members/security/questions?userId=a+b%40x.com&pageSize=10",
            new CachingStringRequest(request, RequestFuture.newFuture(), 0, 1000).getUrl());
    }
}
