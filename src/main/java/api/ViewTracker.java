package api;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.api.AnalyticsTracker;

/**
 * Logs each page and custom popup shown as a Firebase Analytics screen view (event "screen_view"
 * with "screen_name" and "screen_class").
 */
public class ViewTracker {
    public enum ViewType { SCREEN_VIEW, CUSTOM_POPUP_VIEW }

    private static ViewTracker instance;

    public static synchronized ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
        }
        return instance;
    }

    /**
     * The page's analytics tag names the screen; the page name stands in when the tag is empty.
     */
    public void trackView(String analyticsTag, ViewType type, String pageName, Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_name", TextUtils.isEmpty(analyticsTag) ? pageName : analyticsTag);
        params.putString("screen_class", type == ViewType.CUSTOM_POPUP_VIEW ? "CustomPopup" : activity.getClass().getSimpleName());
        AnalyticsTracker.Companion.getInstance().logEvent("screen_view", params);
    }
}
