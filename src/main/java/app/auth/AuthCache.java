package app.auth;

import android.text.TextUtils;

import app.data.DataStore;
import app.data.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session and token store of the member API. ConfigFetcher fills it from the config/session reply
 * (client id and secret, token refresh URL, session id, CORS token) and the token reply (access
 * token and its lifetime); login and signup replies add the member's token, which then goes out
 * as the auth token. The API token is kept under ApiAccessTokenContainer and the member's under
 * MemberAccessTokenContainer in DataStore.
 */
public class AuthCache {

    private static final AuthCache INSTANCE = new AuthCache();

    private boolean configLoaded;
    private String clientId = "";
    private String clientSecret = "";
    private String refreshUrl = "";
    private String sessionId = "";
    private String corsToken = "";
    private String accessToken = "";
    private long accessTokenExpiry;
    private String memberToken = "";

    public static AuthCache getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isConfigLoaded() {
        return configLoaded;
    }

    /** Reads a config or session reply; false when it names neither a client nor a session. */
    public synchronized boolean parseConfig(String response) throws JSONException {
        JSONObject config = new JSONObject(response);
        clientId = config.optString("clientId", clientId);
        clientSecret = config.optString("clientSecret", clientSecret);
        refreshUrl = config.optString("refreshUrl", refreshUrl);
        sessionId = config.optString("sessionId", sessionId);
        corsToken = config.optString("corsToken", corsToken);
        configLoaded = !TextUtils.isEmpty(clientId) || !TextUtils.isEmpty(sessionId);
        return configLoaded;
    }

    public synchronized boolean hasSession() {
        return !TextUtils.isEmpty(sessionId);
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getRefreshUrl() {
        return refreshUrl;
    }

    /** Reads a token reply {accessToken, expiresIn (seconds)}; false when it holds no token. */
    public synchronized boolean parseToken(String response) {
        try {
            JSONObject token = new JSONObject(response);
            String value = token.optString("accessToken", "");
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            accessToken = value;
            accessTokenExpiry = System.currentTimeMillis() + token.optLong("expiresIn", 0) * 1000L;
            store("ApiAccessTokenContainer", token);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized boolean isTokenValid() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < accessTokenExpiry;
    }

    /** The member's token once signed in, else the API access token. */
    public synchronized String getAuthToken() {
        return TextUtils.isEmpty(memberToken) ? accessToken : memberToken;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getCorsToken() {
        return corsToken;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public synchronized String getClientSecret() {
        return clientSecret;
    }

    /** Keeps the member token (and a new session id, if any) of a successful login. */
    public synchronized void saveLoginResponse(String response) {
        try {
            JSONObject login = new JSONObject(response);
            memberToken = login.optString("token", memberToken);
            sessionId = login.optString("sessionId", sessionId);
            JSONObject container = new JSONObject();
            container.put("token", memberToken);
            container.put("sessionId", sessionId);
            container.put("accountNumber", login.optString("accountNumber", ""));
            store("MemberAccessTokenContainer", container);
        } catch (JSONException ignored) {
        }
    }

    /** A signup without a verification step starts the session as a login does. */
    public void handleSignupResponse(String response) {
        saveLoginResponse(response);
    }

    /** Drops the member's token and session (sign-out or rejected credentials). */
    public synchronized void clearMemberSession() {
        memberToken = "";
        store("MemberAccessTokenContainer", null);
    }

    private static void store(String key, JSONObject value) {
        DataStore.getInstance().store(key, value == null ? null : new JsonData(value), "secure");
    }
}
