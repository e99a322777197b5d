package app.error2;

import android.content.Context;
import android.text.TextUtils;

import app.action.UiHelper;
import app.data.JsonData;

/**
 * Builds image URLs on the app's image CDN. initialize reads the AppImageCDN page, whose items
 * name a CDN code and give its base URL. The source "CDN" uses the code "default"; "CDN|code"
 * (spaces allowed around the bar) uses the named code. Until then, or for a code the page does
 * not name, or for an empty value, the URL is "", which loads nothing.
 */
public class UrlFormatter {

    private static JsonData cdnBases = new JsonData();

    /**
     * Called each time the AppImageCDN page becomes available; the page read replaces the last.
     */
    public static void initialize(Context context) {
        cdnBases = UiHelper.loadPageData("|~ StaticContent.AppImageCDN.Container.ImageCDNContainer ~|");
    }

    /**
     * The base URL and the value joined by one "/": base "https://cdn.example/img/" and value
     * "/a.png" give "https://cdn.example/img/a.png".
     */
    public static String format(String source, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String code = "default";
        int bar = source == null ? -1 : source.indexOf('|');
        if (bar >= 0) {
            code = source.substring(bar + 1).trim();
        }
        String base = cdnBases.getStringOrEmpty(code);
        if (TextUtils.isEmpty(base)) {
            return "";
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return value.startsWith("/") ? base + value : base + "/" + value;
    }
}
