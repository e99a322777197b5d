package app.tracking;

import android.content.Context;

/**
 * App-tracking consent, as PermissionsData.isAppTrackingAllowed reads it. Android has no
 * app-tracking prompt (the SHOWAPPTRACKINGPERMISSIONPOPUP and TRIGGERAPPTRACKINGPERMISSIONPROMPT
 * actions only succeed), so tracking is allowed.
 */
public class TrackingHelper {

    public static boolean isAppTrackingAllowed(Context context) {
        return true;
    }
}
