package app.http;

/** Loads the client configuration (client id/secret, token refresh URL) before any auth call. */
public class ConfigRequest extends HttpRequest {
    public ConfigRequest() {
        super(RequestType.GET);
        setUrl(buildUri("config").toString());
        setAuthType(null);
    }
}
