package app.client;

import app.auth.AuthCache;
import app.data.DataStore;
import app.data.JsonData;

/**
 * Handles a reply that reports an auth error: the member's token and stored UserData are
 * dropped, so the next member call starts from a signed-out state.
 */
public class AuthErrorHandler {

    public static void handle() {
        AuthCache.getInstance().clearMemberSession();
        DataStore.getInstance().store("UserData", (JsonData) null, "secure");
    }
}
