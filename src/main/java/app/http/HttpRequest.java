package app.http;

import android.net.Uri;

import app.data.JsonData;
import com.melvero.common.network.BaseHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One request to the member API (or any URL): method, URL, auth type, headers, URL params and a
 * JSON body. ConfigFetcher.loadConfig adds the auth headers for the auth type and sends it. The
 * static builders put a path on one of the four server bases (member, service, fulfillment,
 * content), which come from the setting file endpoints.properties shipped with the app.
 */
public class HttpRequest extends BaseHttpRequest {

    public enum RequestType { GET, POST, PUT, DELETE }

    /** Volley's default timeout. */
    public static final int DEFAULT_TIMEOUT_MS = 2500;

    private static final String SETTINGS = "/endpoints.properties";
    private static Properties endpoints;

    private final RequestType requestType;
    private String url;
    private String authType;
    private transient JsonData body;
    private final HashMap<String, String> headers = new HashMap<>();
    private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<>();
    private final HashMap<String, String> params = new HashMap<>();
    private String responseType = "json";
    private boolean errorBody;
    private int timeout = DEFAULT_TIMEOUT_MS;
    private long cacheTtl;
    private long cacheSoftTtl;
    private Object tag;

    public HttpRequest(RequestType requestType) {
        this.requestType = requestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The auth type name ("apiAuthType", "memberAuthType", "combinedAuthType"…), or null for none. */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getHeaderType() {
        return authType;
    }

    public void setBody(JsonData body) {
        this.body = body;
    }

    public JsonData getBody() {
        return body;
    }

    /** A header whose name is empty is not sent. */
    @Override
    public void putHeader(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        headers.put(key, value == null ? "" : value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addParam(String key, String value) {
        urlParams.put(key, value);
    }

    public void addQueryParam(String key, String value) {
        urlParams.put(key, value);
    }

    public void putParam(String key, String value) {
        urlParams.put(key, value);
    }

    /** Parameters appended to the URL. */
    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    /** Form parameters; when there are any, they are sent instead of the JSON body. */
    public Map<String, String> getParams() {
        return params;
    }

    /** An HTTP error reply is handed back as the body (with its status) instead of null. */
    public void allowHttpErrors() {
        errorBody = true;
    }

    public boolean returnsErrorBody() {
        return errorBody;
    }

    public void setResponseFormat(String responseFormat) {
        setResponseType(responseFormat);
    }

    public void setResponseType(String responseType) {
        if (responseType != null) {
            this.responseType = responseType;
        }
    }

    public String getResponseType() {
        return responseType;
    }

    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Cache lifetimes in seconds; a GET reply is cached only when one of them is above 0. */
    public void setCacheTtl(long ttl, long softTtl) {
        this.cacheTtl = ttl;
        this.cacheSoftTtl = softTtl;
    }

    public long getCacheTtl() {
        return cacheTtl;
    }

    public long getCacheSoftTtl() {
        return cacheSoftTtl;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Sends the JSON content type unless the caller set one. */
    public void applyDefaults() {
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
        }
    }

    /** Gives a body-carrying request an (empty) JSON body when it has none. */
    public void prepare() {
        applyDefaults();
        if (body == null && (requestType == RequestType.POST || requestType == RequestType.PUT)) {
            body = new JsonData();
        }
    }

    public String getSummary() {
        return requestType + " " + url + " params=" + urlParams + " body=" + body;
    }

    // Server bases. Each is a setting in endpoints.properties.

    static synchronized String base(String key) {
        if (endpoints == null) {
            endpoints = new Properties();
            try (InputStream in = HttpRequest.class.getResourceAsStream(SETTINGS)) {
                if (in != null) {
                    endpoints.load(in);
                }
            } catch (java.io.IOException ignored) {
            }
        }
        return endpoints.getProperty(key, "");
    }

    private static Uri at(String baseKey, String path) {
        return Uri.parse(base(baseKey)).buildUpon().appendEncodedPath(path).build();
    }

    // Member API: members/…, offers, locations, login, settings, categories.
    public static Uri buildUri(String path) { return at("memberBaseUrl", path); }
    public static Uri buildUrl(String path) { return at("memberBaseUrl", path); }
    public static Uri buildApiUrl(String path) { return at("memberBaseUrl", path); }
    public static Uri apiUri(String path) { return at("memberBaseUrl", path); }
    public static Uri apiUrl(String path) { return at("memberBaseUrl", path); }
    public static Uri memberUrl(String path) { return at("memberBaseUrl", path); }
    public static Uri buildUriFromPath(String path) { return at("memberBaseUrl", path); }
    public static Uri buildUrlFromPath(String path) { return at("memberBaseUrl", path); }
    public static Uri buildPaymentCardUrl(String path) { return at("memberBaseUrl", path); }
    public static Uri buildPath(String path) { return at("memberBaseUrl", path); }

    // Program service: card link, promo codes, retailers, mail check.
    public static Uri serviceUri(String path) { return at("serviceBaseUrl", path); }
    public static Uri buildServiceUrl(String path) { return at("serviceBaseUrl", path); }
    public static Uri buildCardLinkUrl(String path) { return at("serviceBaseUrl", path); }

    /** Each path segment is percent-encoded (resolved values may hold spaces or symbols). */
    public static Uri buildEncodedUrl(String path) {
        Uri.Builder builder = Uri.parse(base("serviceBaseUrl")).buildUpon();
        for (String segment : path.split("/")) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    // Card fulfillment.
    public static Uri fulfillmentUrl(String path) { return at("fulfillmentBaseUrl", path); }

    // Project content.
    public static Uri contentUri() { return Uri.parse(base("contentUrl")); }
}
