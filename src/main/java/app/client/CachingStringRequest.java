/*
 * Adapts an HttpRequest into a Volley request whose result is a String. The constructor builds the
 * URL from the source's URL and params, limits the request to a single attempt and copies the
 * source's tag. parseNetworkResponse turns a 2xx body into text and, depending on the source's
 * response type, Base64-encodes it, leaves it as is or merges the status code into it as JSON. It
 * may also attach a cache entry built from the source's TTLs. Body, headers and params are read
 * from the source only when Volley asks for them, and delivery hands the string to the stored
 * listener.
 */
package app.client;

import android.util.Base64;

import app.encoding.ShiftStringDecoder;
import app.util.CryptoUtils;

import app.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.data.ConfigRegistry;
import app.data.JsonData;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

public class CachingStringRequest extends Request {

	static {
		// The static block comes before the field declarations but may still assign these blank
		// finals, so both patterns are fixed once the class loads and getBodyContentType only
		// picks between them.
		defaultHostPattern = String.format(ShiftStringDecoder.decodeShift("", 5), ShiftStringDecoder.decodeShift("", 5));
		alternateHostPattern = String.format(ShiftStringDecoder.decodeShift("", 112), ShiftStringDecoder.decodeShift("", 216));
	}

	private static final String defaultHostPattern;
	private static final String alternateHostPattern;
	HttpRequest source;
	/**
	 * The same value goes to Volley as the request method, and only 0 (Volley's GET) lets
	 * parseNetworkResponse attach a cache entry.
	 */
	int flags;
	private Response.Listener<String> responseCallback;

	public CachingStringRequest(final HttpRequest _source, final RequestFuture<String> listener, final int _flags, final int _timeout) {
		super(_flags, CryptoUtils.buildUrl(_source.getUrl(), _source.getUrlParams()), listener);
		source = _source;
		flags = _flags;
		responseCallback = listener;
		// No retries and a backoff multiplier of 1.0, so each request gets one attempt and fails
		// after _timeout milliseconds.
		setRetryPolicy(new DefaultRetryPolicy(_timeout, 0, 1.0f));
		if (_source.getTag() != null) setTag(_source.getTag());
	}

	private String encodeBody(final NetworkResponse response, String data) {
		// A body starting with "{" is treated as a JSON object and gets the status merged in,
		// while anything else is stored as a string value in a new JsonData built from a constant.
		if (data.startsWith("{")) {
			return appendStatus(response, data);
		}
		final JsonData encodedObject = new JsonData(ShiftStringDecoder.decodeShift("", 216));
		encodedObject.putString(ShiftStringDecoder.decodeShift("", 64), data);
		return encodedObject.toString();
	}

	private String appendStatus(final NetworkResponse response, String data) {
		final JsonData encodedObject = new JsonData(data);
		encodedObject.putInt(ShiftStringDecoder.decodeShift("", 26), response.statusCode);
		return encodedObject.toString();
	}

	private boolean isSuccessful(final NetworkResponse response) {
		// Integer division maps every code from 200 to 299 to 2, and any other code leaves the
		// parsed string null.
		return response.statusCode/100 == 2;
	}

	private Cache.Entry buildCacheEntry(final NetworkResponse response, final long timeToLive, final long softTtlInSeconds) {
		long now = System.currentTimeMillis();
		Map<String, String> headers = response.headers;
		String dateHeader = headers.get(ShiftStringDecoder.decodeShift("", 164));
		// A missing date header leaves serverDate at 0.
		long serverDate = dateHeader != null ? HttpHeaderParser.parseDateAsEpoch(dateHeader) : 0;
		String serverEtag = headers.get(ShiftStringDecoder.decodeShift("", 12));

		// both times are given in seconds
		long softExpire = now + softTtlInSeconds * 1000L;
		// Both expiry values are absolute epoch milliseconds, so with now = 1,000,000 and
		// timeToLive = 60, ttl becomes 1,060,000.
		long ttl = now + timeToLive * 1000L;
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = serverEtag;
		entry.serverDate = serverDate;
		entry.ttl = ttl;
		entry.softTtl = softExpire;
		entry.responseHeaders = headers;

		return entry;

	}

	@Override protected Response<String> parseNetworkResponse(final NetworkResponse response) {
		String str = null;

		// A non-2xx response skips all body handling, yet it is still delivered below as a success
		// carrying null.
		if (isSuccessful(response)) {
			// a 204 reply carries no body
			if (response.statusCode == 204 && response.data.length == 0) {
				str = ShiftStringDecoder.decodeShift("", 310);
			} else {
				str = new String(response.data);
			}

			// The first constant selects the Base64 path, a second constant leaves the text
			// untouched, and every other type gets the status code merged in as JSON.
			String responseType = source.getResponseType();
			if (responseType.equals(ShiftStringDecoder.decodeShift("", 158))) {
				// the body's own bytes, as a binary body doesn't survive a trip through a String
				str = Base64.encodeToString(response.data.length > 0 ? response.data : str.getBytes(), Base64.NO_PADDING);
				str = encodeBody(response, str);
			} else if (!responseType.equals(ShiftStringDecoder.decodeShift("", 1711))) {
				str = appendStatus(response, str);
			}
		}

		if (flags == 0) {
			// A cache entry is built only when at least one TTL is positive and the string
			// contains a constant marker.
			if (!(source.getCacheTtl() <= 0 && source.getCacheSoftTtl() <= 0) && str != null && str.contains(ShiftStringDecoder.decodeShift("", 224))) {
				return Response.success(str, buildCacheEntry(response, source.getCacheTtl(), source.getCacheSoftTtl()));
			}
		}

		// A null cache entry tells Volley not to store this response.
		return Response.success(str, null);
	}

	/**
	 * For a RequestFuture, onResponse completes the future that the caller waits on.
	 */
	protected void notifyListener(String response) {
		try {
			responseCallback.onResponse(response);
		} catch (ItemsUnavailableException e) {
			// listener failures are ignored
		}

	}

	/**
	 * The cast holds because parseNetworkResponse only ever produces Strings or null.
	 */
	@Override protected void deliverResponse(final Object response) {
		try {
			notifyListener((String) response);
		} catch (ItemsUnavailableException e) {
			// listener failures are ignored
		}
	}

	@Override public byte[] getBody() throws AuthFailureError {
		try {
			// if params are present in the request, send those
			Map<String, String> params = getParams();
			// Non-empty params use Volley's own form encoding; otherwise the source body's
			// toString bytes are sent.
			if(params!=null && params.size() > 0) {
				return super.getBody();
			}

			// otherwise send the body as a string
			return (source.getBody() == null) ? null : source.getBody().toString().getBytes(ShiftStringDecoder.decodeShift("", 133));
		}catch(UnsupportedEncodingException e){
			// After logging the body text, null is returned and the request goes out with no body.
			VolleyLog.wtf(ShiftStringDecoder.decodeShift("", 258), new Object[]{source.getBody().toString(), ShiftStringDecoder.decodeShift("", 4)});
			return null;
		}
	}

	@Override public String getBodyContentType() {
		// The alternate pattern is chosen when the URL contains a value looked up in
		// ConfigRegistry.
		return (source.getUrl().contains(ConfigRegistry.getConfigValue(ShiftStringDecoder.decodeShift("", 100)))) ? alternateHostPattern : defaultHostPattern;
	}

	@Override public Map<String, String> getHeaders() {
		try {
			return source.getHeaders();
		} catch (ItemsUnavailableException e) {
			return null;
		}
	}

	@Override protected Map<String, String> getParams() {
		try {
			// Null params here make getBody fall through to the source's body.
			return source.getParams();
		} catch (ItemsUnavailableException e) {
			return null;
		}
	}
}
