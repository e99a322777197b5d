package app.http;

/** Opens a new session; the reply is parsed like the configuration (it carries a sessionId). */
public class SessionRequest extends HttpRequest {
    public SessionRequest() {
        super(RequestType.POST);
        setUrl(buildUri("session").toString());
        setAuthType(null);
        prepare();
    }
}
