package app.client;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import d7.r_2;

import encoding.EncodingUtil;

import j8.a0_2;
import j8.b0_2;
import j8.c0_2;
import j8.d0_2;
import j8.w_2;
import j8.y_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import y0.g_2;
import y0.m_2;

import z0.b_2;
import z0.h_2;

public class OkHttpStack extends b_2 {

      /**
       * Execute the specified request.
       *
       * @param request        Request to process
       * @param additionalHeaders Maps of additional headers to be included in this request.
       * @return An {@link h_2} for the request, or null if building the request failed.
       */
      @Override
      public h_2 b(m_2<?> request,
                   Map<String, String> additionalHeaders) throws IOException {
            try {
            y_2.a_2 builder = new y_2.a_2();
            int timeoutMs = request.E();
            builder.g(timeoutMs, TimeUnit.MILLISECONDS);
            builder.Z(timeoutMs, TimeUnit.MILLISECONDS);
            builder.d0(timeoutMs, TimeUnit.MILLISECONDS);

            y_2.a_2 client = ClientHolder.INSTANCE.getClient(builder);

            a0_2.a_2 okBuilder = new a0_2.a_2();
            okBuilder.s(request.G());


            Map<String, String> requestHeaders = request.t();
            for (String headerName : requestHeaders.keySet()) {
                  String headerValue = requestHeaders.get(headerName);
                  Objects.requireNonNull(headerValue);
                  okBuilder.a(headerName, headerValue);
            }
            for (String headerName : additionalHeaders.keySet()) {
                  String headerValue = additionalHeaders.get(headerName);
                  Objects.requireNonNull(headerValue);
                  okBuilder.a(headerName, headerValue);
            }

            setConnectionParametersForRequest(okBuilder, request);

            // Initialize client and execute the request.
            y_2 client1 = client.d();
            a0_2 okRequest = okBuilder.b();
            j8.e_2 call = client1.a(okRequest);
            c0_2 response = FirebasePerfOkHttpClient.execute(call);

            ArrayList<g_2> headers = new ArrayList<>();
            for (Object entry : response.headers()) {
                  r_2 header = (r_2) entry;
                  headers.add(new g_2((String) header.c(), (String) header.d()));
            }

            d0_2 body = response.a();
            assert body != null;
            return new h_2(response.code(), headers,
                    (int) body.contentLength(), body.byteStream());
            } catch (HttpStackException e) {
                  return null;
            }
      }

      /**
       * Creates the appropriate subclass of RequestBody for {@code request}'s body data, if any.
       */
      private static b0_2 buildRequestBody(m_2<?> request) {
            try {
            byte[] body = request.p();
            return body == null ? null : b0_2.create(w_2.g(request.q()), body);
            } catch (HttpStackException e) {
                  return null;
            }
      }

      /**
       * configure the okhttp request object with the volley request object's method and body.
       *
       */
      private static void setConnectionParametersForRequest(a0_2.a_2 builder,
                                                            m_2<?> request) {
            try {
            switch (request.u()) {
                  case -1:
                        // A null body leaves the request as a GET.
                        byte[] postBody = request.x();
                        if (postBody != null) {
                              builder.m(b0_2.create(w_2
                                      .g(request.y()), postBody));
                        }
                        break;
                  case 0:
                        builder.g();
                        break;
                  case 1:
                        builder.m(buildRequestBody(request));
                        break;
                  case 2:
                        builder.n(buildRequestBody(request));
                        break;
                  case 3:
                        builder.d();
                        break;
                  case 4:
                        builder.h();
                        break;
                  case 5:
                        builder.k(EncodingUtil.decodeShift("", 174), null);
                        break;
                  case 6:
                        builder.k(EncodingUtil.decodeShift("", 286), null);
                        break;
                  case 7:
                        builder.l(buildRequestBody(request));
                        break;
                  default:
                        throw new IllegalStateException(EncodingUtil.decodeShift("", -87));
            }
            } catch (HttpStackException e) {

            }
      }
}
