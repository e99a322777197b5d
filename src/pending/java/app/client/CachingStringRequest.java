package app.client;

import android.util.Base64;

import app.encoding.ShiftStringDecoder;
import app.util.CryptoUtils;

import app.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.data.ConfigRegistry;
import app.data.JsonData;

import y0.m_2;
import y0.o_2;
import y0.u_2;

public class CachingStringRequest extends m_2 {

	static {
		defaultHostPattern = String.format(ShiftStringDecoder.decodeShift("", 5), ShiftStringDecoder.decodeShift("", 5));
		alternateHostPattern = String.format(ShiftStringDecoder.decodeShift("", 112), ShiftStringDecoder.decodeShift("", 216));
	}

	private static final String defaultHostPattern;
	private static final String alternateHostPattern;
	HttpRequest source;
	int flags;
	private o_2.b_2<String> responseCallback;

	public CachingStringRequest(final HttpRequest _source, final z0.m_2<String> listener, final int _flags, final int _timeout) {
		super(_flags, CryptoUtils.buildUrl(_source.getUrl(), _source.getUrlParams()), listener);
		source = _source;
		flags = _flags;
		responseCallback = listener;
		S(new y0.e_2(_timeout, 0, 1.0f));
		if (_source.getTag() != null) U(_source.getTag());
	}

	private String encodeBody(final y0.k_2 response, String data) {
		if (data.startsWith("")) {
			return appendStatus(response, data);
		}
		final JsonData encodedObject = new JsonData(ShiftStringDecoder.decodeShift("", 216));
		encodedObject.putString(ShiftStringDecoder.decodeShift("", 64), data);
		return encodedObject.toString();
	}

	private String appendStatus(final y0.k_2 response, String data) {
		final JsonData encodedObject = new JsonData(data);
		encodedObject.putInt(ShiftStringDecoder.decodeShift("", 26), response.a);
		return encodedObject.toString();
	}

	private boolean isSuccessful(final y0.k_2 response) {
		return response.a/100 == 2;
	}

	private y0.b_2.a_2 buildCacheEntry(final y0.k_2 response, final long timeToLive, final long softTtlInSeconds) {
		long now = System.currentTimeMillis();
		Map<String, String> headers = response.c;
		String dateHeader = headers.get(ShiftStringDecoder.decodeShift("", 164));
		long serverDate = dateHeader != null ? z0.g_2.e(dateHeader) : 0;
		String serverEtag = headers.get(ShiftStringDecoder.decodeShift("", 12));

		// both times are given in seconds
		long softExpire = now + softTtlInSeconds * 1000L;
		long ttl = now + timeToLive * 1000L;
		y0.b_2.a_2 entry = new y0.b_2.a_2();
		entry.a = response.b;
		entry.b = serverEtag;
		entry.c = serverDate;
		entry.e = ttl;
		entry.f = softExpire;
		entry.g = headers;

		return entry;

	}

	@Override protected o_2<String> N(final y0.k_2 response) {
		String str = null;

		if (isSuccessful(response)) {
			// a 204 reply carries no body
			if (response.a == 204 && response.b.length == 0) {
				str = ShiftStringDecoder.decodeShift("", 310);
			} else {
				str = new String(response.b);
			}

			String responseType = source.getResponseType();
			if (responseType.equals(ShiftStringDecoder.decodeShift("", 158))) {
				str = Base64.encodeToString(str.getBytes(), Base64.NO_PADDING);
				str = encodeBody(response, str);
			} else if (!responseType.equals(ShiftStringDecoder.decodeShift("", 1711))) {
				str = appendStatus(response, str);
			}
		}

		if (flags == 0) {
			if (!(source.getCacheTtl() <= 0 && source.getCacheSoftTtl() <= 0) && str != null && str.contains(ShiftStringDecoder.decodeShift("", 224))) {
				return o_2.c(str, buildCacheEntry(response, source.getCacheTtl(), source.getCacheSoftTtl()));
			}
		}

		return o_2.c(str, null);
	}

	protected void notifyListener(String response) {
		try {
			responseCallback.a(response);
		} catch (ItemsUnavailableException e) {
			// listener failures are ignored
		}

	}

	@Override protected void l(final Object response) {
		try {
			notifyListener((String) response);
		} catch (ItemsUnavailableException e) {
			// listener failures are ignored
		}
	}

	@Override public byte[] p() {
		try {
			// if params are present in the request, send those
			Map<String, String> params = v();
			if(params!=null && params.size() > 0) {
				return super.p();
			}

			// otherwise send the body as a string
			return (source.getBody() == null) ? null : source.getBody().toString().getBytes(ShiftStringDecoder.decodeShift("", 133));
		}catch(UnsupportedEncodingException e){
			u_2.b(ShiftStringDecoder.decodeShift("", 258), new Object[]{source.getBody().toString(), ShiftStringDecoder.decodeShift("", 4)});
			return null;
		}
	}

	@Override public String q() {
		return (source.getUrl().contains(ConfigRegistry.lookup(ShiftStringDecoder.decodeShift("", 100)))) ? alternateHostPattern : defaultHostPattern;
	}

	@Override public Map<String, String> t() {
		try {
			return source.getHeaders();
		} catch (ItemsUnavailableException e) {
			return null;
		}
	}

	@Override protected Map<String, String> v() {
		try {
			return source.getParams();
		} catch (ItemsUnavailableException e) {
			return null;
		}
	}
}
