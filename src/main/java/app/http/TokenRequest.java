package app.http;

/** Fetches a new access token from the refresh URL the configuration names. */
public class TokenRequest extends HttpRequest {
    public TokenRequest(String refreshUrl) {
        super(RequestType.POST);
        setUrl(refreshUrl.contains("://") ? refreshUrl : buildUri(refreshUrl).toString());
        setAuthType(null);
        prepare();
    }
}
