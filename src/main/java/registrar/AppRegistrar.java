package registrar;

import android.content.Context;

/**
 * Stand-in for the app's registration with its host service, made on every resume of
 * CcmdActivity. No host is reachable here, so nothing is sent.
 */
public class AppRegistrar {
    public static void register(Context context) {
    }
}
