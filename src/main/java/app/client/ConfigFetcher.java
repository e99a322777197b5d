/*
 * Sends HTTP requests through two request queues after making sure the configuration, session and
 * token state held in AuthCache is loaded, and returns response bodies as strings. loadConfig is
 * the entry point: refreshByType picks header helpers by the request's header type, and those
 * helpers refresh state through prepareConfig and refreshIfStale. Those refreshes send their own
 * requests with executeRequest on the secondary queue, and the main request then goes through
 * fetchResponseBody on the primary queue. init must run before any request so that both queues
 * exist, and the single instance is reached through getInstance. Both sending paths block the
 * calling thread on a future until the queue delivers a result.
 */
package app.client;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.CcmdActivity;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.auth.AuthCache;

import app.data.JsonData;
import app.data.ApiResponse;

import encoding.EncodingUtil;

import app.http.ConfigRequest;
import app.http.HttpRequest;
import app.http.SessionRequest;
import app.http.TokenRequest;

import org.json.JSONException;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

public class ConfigFetcher {

    private static final String TAG = ConfigFetcher.class.getSimpleName();
    /**
     * Shared tag on every request sent by fetchResponseBody, so loadConfig can cancel those
     * pending primary-queue requests in one call; requests sent by executeRequest carry no tag.
     */
    private static final Object token = EncodingUtil.decodeShift("", 126);

    /**
     * Time of the last reload retry taken in loadConfig's time-limited branch; null until the
     * first one, and shared by all calls on the single instance.
     */
    private Date lastFetchTime;
    private Context context;
    /**
     * Receives the main requests from fetchResponseBody and is the only queue loadConfig cancels.
     */
    private RequestQueue primaryQueue;
    /**
     * Carries the state-refresh requests from executeRequest, so cancelling the primary queue
     * never drops a config, session or token request.
     */
    private RequestQueue secondaryQueue;

    /**
     * Lazy holder: INSTANCE is built the first time getInstance touches this class, and class
     * initialisation makes that happen once.
     */
    private static class InstanceHolder {
        public static final ConfigFetcher INSTANCE;

        static {
            try {
                INSTANCE = new ConfigFetcher();
            } catch (ConfigException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private ConfigFetcher() {
    }

    /**
     * Stores the context and, on the first call only, creates both queues over one shared
     * OkHttpStack; later calls replace the context but keep the existing queues.
     */
    public void init(Context context) {
        OkHttpStack stack;
        try {
            stack = new OkHttpStack();
        } catch (Exception e) {
            stack = new OkHttpStack();
        }
        this.context = context;
        if (this.primaryQueue == null) {
            this.primaryQueue = Volley.newRequestQueue(context, stack);
            this.secondaryQueue = Volley.newRequestQueue(context, stack);
        }
    }

    /**
     * Loads configuration with a ConfigRequest unless AuthCache already has it; a null or empty
     * response or a JSONException gives false, otherwise the result of parseConfig. It shares the
     * instance lock with refreshSession and refreshIfStale, so the nested calls from
     * refreshIfStale through prepareConfig re-enter that lock rather than block on it.
     */
    private synchronized boolean refreshConfig() {
        try {
            if (AuthCache.getInstance().isConfigLoaded()) {
                return true;
            }
            String response = executeRequest(new ConfigRequest());
            if (!TextUtils.isEmpty(response)) {
                return AuthCache.getInstance().parseConfig(response);
            }
        } catch (JSONException e) {
        }
        return false;
    }

    public static ConfigFetcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Refreshes state through prepareConfig, then sets the session id header and a fixed header;
     * the headers are set even when the refresh failed, and only the returned flag reports the
     * failure.
     */
    private boolean addBasicHeaders(HttpRequest httpRequest, boolean reloadingConfig) {
        boolean status = prepareConfig(reloadingConfig);
        httpRequest.putHeader(EncodingUtil.decodeShift("", 164), AuthCache.getInstance().getSessionId());
        httpRequest.putHeader(EncodingUtil.decodeShift("", 216), EncodingUtil.decodeShift("", 115));
        return status;
    }

    /**
     * Same order as addBasicHeaders, but the session id is sent with a fixed prefix before it.
     */
    private boolean addBuilderHeaders(HttpRequest httpRequest, boolean reloadingConfig) {
        boolean status = prepareConfig(reloadingConfig);
        String append = EncodingUtil.decodeShift("", 198) + AuthCache.getInstance().getSessionId();
        httpRequest.putHeader(EncodingUtil.decodeShift("", 6), append);
        httpRequest.putHeader(EncodingUtil.decodeShift("", 70), EncodingUtil.decodeShift("", 213));
        return status;
    }

    /**
     * A valid token with no reload requested short-circuits to true without any request; otherwise
     * refreshIfStale decides. The token header is read after that refresh, so it carries any newly
     * parsed token.
     */
    private boolean addAuthHeaders(HttpRequest httpRequest, boolean reloadingConfig) {
        boolean status;
        try {
            status = (AuthCache.getInstance().isTokenValid() && !reloadingConfig) || refreshIfStale(reloadingConfig);
            httpRequest.putHeader(EncodingUtil.decodeShift("", 328), AuthCache.getInstance().getAuthToken());
            httpRequest.putHeader(EncodingUtil.decodeShift("", 615), EncodingUtil.decodeShift("", 288));
        } catch (ConfigException e) {
            status = false;
        }
        return status;
    }

    /**
     * Sends the main request on the primary queue with the shared tag and waits for it. On
     * failure, requests that ask for an error body get the result of buildMigrationHeaders, which
     * can be a JSON string, an empty string or null; other requests get null.
     */
    private String fetchResponseBody(HttpRequest paramRequest) {
        String str;
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> req = new CachingStringRequest(paramRequest, future, getCacheMode(paramRequest), paramRequest.getTimeout());
        req.setTag(token);
        primaryQueue.add(req);
        try {
            str = future.get();
        } catch (InterruptedException e) {
            if (paramRequest.returnsErrorBody()) {
                str = buildMigrationHeaders(e);
                return str;
            }
            str = null;
        } catch (ExecutionException e) {
            if (paramRequest.returnsErrorBody()) {
                str = buildMigrationHeaders(e);
                return str;
            }
            str = null;
        }
        return str;
    }

    /**
     * Turns a failed request into a response body: a server error becomes its body with the
     * status code added, a missing connection becomes an empty string.
     */
    private String buildMigrationHeaders(Exception e) {
        // Causes other than the two checked below, such as a timeout, leave the result null.
        String str = null;
        if (e.getCause() instanceof ServerError) {
            VolleyError ex = (ServerError) e.getCause();
            NetworkResponse error = ex.networkResponse;
            int stCode = error.statusCode;
            String respString = new String(ex.networkResponse.data);

            JsonData apiData;
            // A body starting with this marker is stored whole as one string field instead of
            // being parsed as JSON.
            if (respString.startsWith(EncodingUtil.decodeShift("", 583))) {
                apiData = new JsonData();
                apiData.putString(EncodingUtil.decodeShift("", 1953), respString);
            }
            else {
                apiData = new JsonData(respString);
            }

            // An empty parsed object yields an empty string, so the status code is only added to a
            // non-empty one; for example, a 500 with a JSON error object comes back as that object
            // plus the code.
            if (apiData.isEmpty()) {
                str = "";
            } else {
                apiData.putInt(EncodingUtil.decodeShift("", 57), stCode);
                str = apiData.toString();
            }
        }
        if (e.getCause() instanceof NoConnectionError) {
            str = "";
        }
        return str;
    }

    /**
     * With configuration loaded and no reload asked, returns true at once. Otherwise a stored
     * session is tried first through refreshSession, with a full config load as the fallback;
     * without a session only the config load runs. On a reload where the session refresh fails but
     * configuration is already loaded, refreshConfig returns true without sending a request.
     */
    private boolean prepareConfig(boolean reloadingConfig) {
        boolean status = false;
        try {
            if (!AuthCache.getInstance().isConfigLoaded() || reloadingConfig) {
                if (AuthCache.getInstance().hasSession()) {
                    status = refreshSession(reloadingConfig);
                    if (!status) {
                        status = refreshConfig();
                    }
                } else {
                    status = refreshConfig();
                }
            } else {
                status = true;
            }
        } catch (ConfigException e) {
        }
        return status;
    }

    /**
     * Counterpart of refreshConfig that sends a SessionRequest, and unlike refreshConfig it still
     * sends it when reloadingConfig is true even if configuration is loaded.
     */
    synchronized boolean refreshSession(boolean reloadingConfig) {
        try {
            if (AuthCache.getInstance().isConfigLoaded() && !reloadingConfig) {
                return true;
            }
            String response = executeRequest(new SessionRequest());
            if (!TextUtils.isEmpty(response)) {
                return AuthCache.getInstance().parseConfig(response);
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Gets a new token only when the current one is invalid or a reload is asked. It needs a
     * non-empty refresh URL and a successful prepareConfig without reload, then sends a
     * TokenRequest with the session id header through executeRequest.
     */
    private synchronized boolean refreshIfStale(boolean reloadingConfig) {
        AuthCache tracker = AuthCache.getInstance();
        boolean recv = false;
        if (tracker.isTokenValid() && !reloadingConfig) {
            recv = true;
        } else {
            if (!TextUtils.isEmpty(tracker.getRefreshUrl()) && prepareConfig(false)) {
                HttpRequest req = new TokenRequest(tracker.getRefreshUrl());
                req.putHeader(EncodingUtil.decodeShift("", 31), tracker.getSessionId());

                String strResp = executeRequest(req);

                // A null response means the request failed or was interrupted, and no error
                // handling runs.
                if (strResp == null)
                    return false;


                if (!tracker.parseToken(strResp)) {
                    // A body that is not a token is read as an API error. A valid error whose code
                    // is not empty, a null code included, makes the current activity, if there is
                    // one, handle the error on its UI thread, while this method still returns
                    // false.
                    ApiResponse err = new ApiResponse(strResp);
                    if (err.isValid() && !"".equalsIgnoreCase(err.getErrorCode())) {
                        final CcmdActivity activity = CcmdActivity.instance;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        activity.handleConfigError(null);
                                    } catch (ConfigException e) {

                                    }
                                }
                            });
                        }
                    }
                } else recv = true;

            }
        }
        return recv;

    }

    /**
     * Sends the request untagged on the secondary queue and blocks until it finishes. Any failure,
     * including interruption or an error status, returns null, so callers cannot tell failures
     * apart.
     */
    public String executeRequest(HttpRequest request) {
        RequestFuture<String> future = RequestFuture.newFuture();
        CachingStringRequest req = new CachingStringRequest(request, future, getCacheMode(request), request.getTimeout());
        secondaryQueue.add(req);
        try {
            String value = future.get();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds headers for the request's type and, if that succeeds, fetches the body; a failed header
     * step returns null with nothing sent. A response containing one marker and also a second
     * marker triggers one header reload and refetch: at once for one header type, otherwise at
     * most once per time window. If the final response contains a third marker, every pending
     * tagged request on the primary queue is cancelled and EventBridge.executeEvents runs.
     */
    public String loadConfig(HttpRequest httpRequest) {
        boolean status = refreshByType(httpRequest, false);
        String respString = null;
        if (status) {
            respString = fetchResponseBody(httpRequest);

            if (respString != null) {
                if (respString.contains(EncodingUtil.decodeShift("", 66))) {
                    if (respString.contains(EncodingUtil.decodeShift("", 4))) {
                        if (EncodingUtil.decodeShift("", 5).equalsIgnoreCase(httpRequest.getHeaderType())) {
                            if (refreshByType(httpRequest, true)) {
                                respString = fetchResponseBody(httpRequest);
                            }

                        } else if (lastFetchTime == null || TimeUnit.MILLISECONDS.toMinutes((new Date()).getTime() - lastFetchTime.getTime()) > 1) {
                            // Reached when no retry time is stored or when toMinutes, which
                            // truncates, exceeds 1: 90 s gives 1 and skips, 125 s gives 2 and
                            // retries. The time is recorded before the retry, so a failed retry
                            // still starts a new window.
                            lastFetchTime = new Date();
                            if (refreshByType(httpRequest, true)) {
                                respString = fetchResponseBody(httpRequest);
                            }
                        }
                    }

                    // Checks the refetched body when a retry ran, otherwise the first one.
                    if (respString != null && respString.contains(EncodingUtil.decodeShift("", 137))) {
                        // Cancels only requests carrying token on the primary queue; refresh
                        // requests on the secondary queue keep running.
                        primaryQueue.cancelAll(token);
                        EventBridge.executeEvents();
                    }
                }
            }
        }
        return respString;
    }

    /**
     * Maps the request type to the method code passed to the Volley request.
     */
    private int getCacheMode(HttpRequest httpRequest) {
        // The codes match Volley's Request.Method values (GET 0, POST 1, PUT 2, DELETE 3). Any
        // other type returns -1, which OkHttpStack treats as the legacy case that picks GET or
        // POST by whether a post body exists. A ConfigException falls back to GET.
        try {
            if (HttpRequest.RequestType.POST == httpRequest.getRequestType()) {
                return 1;
            }
            if (HttpRequest.RequestType.GET == httpRequest.getRequestType()) {
                return 0;
            }
            if (HttpRequest.RequestType.PUT == httpRequest.getRequestType()) {
                return 2;
            }
            if (HttpRequest.RequestType.DELETE == httpRequest.getRequestType()) {
                return 3;
            }
        } catch (ConfigException e) {
            return 0;
        }

        return -1;
    }

    /**
     * Dispatches on the header type: one type gets auth headers, two others get basic or prefixed
     * session headers, and one needs both basic and auth headers. A null type needs nothing and
     * returns true. An unrecognised non-null type returns false, so loadConfig sends nothing. The
     * flag is passed on as reloadingConfig.
     */
    private boolean refreshByType(HttpRequest httpRequest, boolean setRevisionHeader) {
        boolean status = false;
        if (EncodingUtil.decodeShift("", 148).equals(httpRequest.getHeaderType())) {
            status = addAuthHeaders(httpRequest, setRevisionHeader);
        } else if (EncodingUtil.decodeShift("", 2499).equals(httpRequest.getHeaderType())) {
            status = addBasicHeaders(httpRequest, setRevisionHeader);
        } else if (EncodingUtil.decodeShift("", -30).equals(httpRequest.getHeaderType())) {
            status = addBuilderHeaders(httpRequest, setRevisionHeader);
        } else if (EncodingUtil.decodeShift("", 4).equals(httpRequest.getHeaderType())) {
            // The && short-circuits, so if the basic step fails no auth headers are added or
            // refreshed.
            status = addBasicHeaders(httpRequest, setRevisionHeader) && addAuthHeaders(httpRequest, setRevisionHeader);
        } else if (httpRequest.getHeaderType() == null) {
            status = true;
        }
        return status;
    }

}
