/*
 * Runs Volley requests over OkHttp. Each call builds a client with the request's timeout, copies
 * the Volley headers, method and body into an OkHttp request, executes it synchronously through
 * the Firebase Performance wrapper, and converts the response back into Volley's HttpResponse.
 * setConnectionParametersForRequest maps Volley method codes to OkHttp methods and uses
 * buildRequestBody for the methods that carry a body. ConfigFetcher passes one instance to both of
 * its queues, and the class itself keeps no fields.
 */
package app.client;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import kotlin.Pair;

import encoding.EncodingUtil;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;

import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

public class OkHttpStack extends BaseHttpStack {

      /**
       * Execute the specified request.
       *
       * @param request        Request to process
       * @param additionalHeaders Maps of additional headers to be included in this request.
       * @return An {@link HttpResponse} for the request, or null if building the request failed.
       */
      @Override
      public HttpResponse executeRequest(com.android.volley.Request<?> request,
                   Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            try {
            // A fresh builder on each call takes this request's timeout as its connect, read and
            // write limit; a 2500 ms Volley timeout, for example, gives 2500 ms for each phase.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            int timeoutMs = request.getTimeoutMs();
            builder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

            // The client is built from the builder ClientHolder returns, not from the local one
            // directly.
            OkHttpClient.Builder client = ClientHolder.INSTANCE.getClient(builder);

            Request.Builder okBuilder = new Request.Builder();
            okBuilder.url(request.getUrl());


            // The request's own headers go first, then the additional ones. addHeader appends
            // rather than replaces, so a name present in both maps is sent twice. A null value
            // throws NullPointerException instead of being skipped.
            Map<String, String> requestHeaders = request.getHeaders();
            for (String headerName : requestHeaders.keySet()) {
                  String headerValue = requestHeaders.get(headerName);
                  Objects.requireNonNull(headerValue);
                  okBuilder.addHeader(headerName, headerValue);
            }
            for (String headerName : additionalHeaders.keySet()) {
                  String headerValue = additionalHeaders.get(headerName);
                  Objects.requireNonNull(headerValue);
                  okBuilder.addHeader(headerName, headerValue);
            }

            setConnectionParametersForRequest(okBuilder, request);

            // Initialize client and execute the request.
            OkHttpClient client1 = client.build();
            Request okRequest = okBuilder.build();
            Call call = client1.newCall(okRequest);
            // Runs the call synchronously on the calling thread, with the Firebase Performance
            // wrapper recording it.
            Response response = FirebasePerfOkHttpClient.execute(call);

            ArrayList<Header> headers = new ArrayList<>();
            // OkHttp headers iterate as name-value Pair objects; copying them keeps their order
            // and any repeated names.
            for (Object entry : response.headers()) {
                  Pair header = (Pair) entry;
                  headers.add(new Header((String) header.getFirst(), (String) header.getSecond()));
            }

            ResponseBody body = response.body();
            assert body != null;
            // contentLength is -1 when the length is unknown and is narrowed to int; the body
            // stream is handed to Volley, which reads the content from it.
            return new HttpResponse(response.code(), headers,
                    (int) body.contentLength(), body.byteStream());
            } catch (HttpStackException e) {
                  return null;
            }
      }

      /**
       * Creates the appropriate subclass of RequestBody for {@code request}'s body data; a request
       * without body data gets an empty one without a type, as OkHttp requires a body for POST,
       * PUT and PATCH.
       */
      private static RequestBody buildRequestBody(com.android.volley.Request<?> request) throws AuthFailureError {
            try {
            byte[] body = request.getBody();
            // Otherwise the media type is parsed from the request's getBodyContentType string.
            return body == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
            } catch (HttpStackException e) {
                  return null;
            }
      }

      /**
       * configure the okhttp request object with the volley request object's method and body.
       *
       */
      private static void setConnectionParametersForRequest(Request.Builder builder,
                                                            com.android.volley.Request<?> request) throws AuthFailureError {
            try {
            switch (request.getMethod()) {
                  // Volley's legacy code -1, which is also what getCacheMode returns for request
                  // types it does not map.
                  case -1:
                        // A null body leaves the request as a GET.
                        byte[] postBody = request.getPostBody();
                        if (postBody != null) {
                              builder.post(RequestBody.create(MediaType
                                      .parse(request.getPostBodyContentType()), postBody));
                        }
                        break;
                  case 0:
                        builder.get();
                        break;
                  // POST, PUT and PATCH always get a body from buildRequestBody, an empty one if
                  // the request has none.
                  case 1:
                        builder.post(buildRequestBody(request));
                        break;
                  case 2:
                        builder.put(buildRequestBody(request));
                        break;
                  // DELETE is sent without a body, even if the request has one.
                  case 3:
                        builder.delete();
                        break;
                  case 4:
                        builder.head();
                        break;
                  // Codes 5 and 6 set a method by name with no body.
                  case 5:
                        builder.method(EncodingUtil.decodeShift("", 174), null);
                        break;
                  case 6:
                        builder.method(EncodingUtil.decodeShift("", 286), null);
                        break;
                  case 7:
                        builder.patch(buildRequestBody(request));
                        break;
                  // Any other code throws IllegalStateException, which the HttpStackException
                  // catch does not intercept, so it reaches the caller.
                  default:
                        throw new IllegalStateException(EncodingUtil.decodeShift("", -87));
            }
            } catch (HttpStackException e) {

            }
      }
}
