/*
 * Static helpers for a JSON-driven UI layer: they copy array indexes from a binding onto a path,
 * render an element's view to a bitmap, flatten page data into name/value pairs, and map a barcode
 * suffix to a ZXing format. They also read and cache app settings, compute element sizes from the
 * screen down the parent chain, search element trees for bound containers, and check stored client
 * credentials. getSettings keeps its result under "session"/"Settings" in the shared CacheManager,
 * which getErrorColor reads through it. On a cache miss getSettings may call loadPageData, and
 * getMinSize depends on getViewSize.
 */
package app.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.ui.GroupElement;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.ccmd.ui.UiElement;

import app.util.SizeValue;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.DataStore;
import app.data.CacheManager;

import app.error2.HorizontalContainer;
import app.error2.VerticalContainer;

import app.auth.AuthCache;
import com.google.zxing.BarcodeFormat;
import app.data.JsonData;
import app.util.ColorValue;
import app.util.Logger;

public class UiHelper {
    /**
     * Log tag passed to Logger.e when loadPageData finds no children.
     */
    private static final String tag = "s";

    // Copies the array indexes found in the binding's segments onto the matching segments of the path.
    public static String resolvePathIndexes(String binding, String path) {
        try {
            if (!TextUtils.isEmpty(binding) && !TextUtils.isEmpty(path)) {
                String[] dataList = binding.split("\\.");
                // The limit of -1 keeps trailing empty segments, so the join below rebuilds a path
                // with the same number of dots as the input.
                String[] keyList = path.split("\\.", -1);
                Map<String, String> indexedMapTemp = new HashMap<>();

                for(int k = 0; k < dataList.length; ++k) {
                    String item = dataList[k];
                    if (item.contains("[")) {
                        // The key is the segment with only numeric brackets removed, so "items[2]"
                        // is stored under "items". If two segments share a base name, the later
                        // one overwrites the earlier.
                        indexedMapTemp.put(item.replaceAll("\\[[0-9]*\\]", ""), dataList[k]);
                    }
                }

                for(int k = 0; k < keyList.length; ++k) {
                    if (indexedMapTemp.containsKey(keyList[k])) {
                        // Only the matching whole segment is swapped. For example, binding
                        // "cart.items[2].name" and path "items.price" give "items[2].price".
                        keyList[k] = indexedMapTemp.get(keyList[k]);
                    }
                }

                path = TextUtils.join(".", keyList);
            }

            return path;
        } catch (StateException e) {
            return null;
        }
    }

    /**
     * Returns null if either argument is null; otherwise the view is measured and laid out at the
     * element's own size and then drawn into a new bitmap.
     */
    public static Bitmap captureViewBitmap(UiElement uiElement, View view) {
        if (uiElement == null) {
            return null;
        } else if (view == null) {
            return null;
        } else {
            SizeValue hs = uiElement.getSizeHorizontal();
            // resolve is given 0 as the reference size, so the width comes from the element's own
            // size value with no parent size to scale against.
            int width = hs.resolve(0);
            SizeValue vs = uiElement.getSizeVertical();
            int height = vs.resolve(0);
            // View.MeasureSpec.EXACTLY forces the view to exactly
            // the element's size instead of its wrapped content size.
            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(measureSpecWidth, measureSpecHeight);
            // Layout must follow measure and come before draw, or the view has no bounds to paint.
            // Placing it at 0,0 puts it at the bitmap's top-left corner.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // Bitmap.createBitmap throws IllegalArgumentException when width or height is zero or
            // negative.
            Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }
    }

    /**
     * An empty input gives an empty JsonData. Otherwise the template is resolved to a JSON string,
     * parsed, and each child's "name" and "value" are copied into a flat object.
     */
    public static JsonData loadPageData(String pageString) {
        try {
            JsonData result = new JsonData();
            if (TextUtils.isEmpty(pageString)) {
                return result;
            } else {
                String pageDataString = ExpressionUtils.resolveTemplateNoParams(pageString);
                if (!TextUtils.isEmpty(pageDataString)) {
                    result = new JsonData(pageDataString);
                    JsonData pageData = result;
                    // result is replaced, so the caller gets only the flattened pairs and never
                    // the parsed page. When there are no children, the empty object is returned
                    // after logging.
                    result = new JsonData();
                    List<JsonData> childrenPages = pageData.getChildren();
                    if (childrenPages == null) {
                        Logger.e(tag, "No Page Items for this page : " + pageString);
                        Logger.e(tag, "pageDataString" + pageDataString);
                    } else {
                        for(JsonData item : childrenPages) {
                            result.putString(item.getStringOrEmpty("name"), item.getStringOrEmpty("value"));
                        }
                    }
                }

                return result;
            }
        } catch (StateException e) {
            return null;
        }
    }

    /**
     * Input without "|" defaults to CODE_128. With "|", only a split into exactly two parts is
     * read, and the suffix picks the format. For example, "123|qrcode" gives QR_CODE, while
     * "a|b|c" or an unknown suffix leaves null.
     */
    public static BarcodeFormat parseBarcodeType(String data) {
        BarcodeFormat result = null;

        try {
            if (data.contains("|")) {
                String[] temp = data.split("\\|");
                if (temp.length == 2) {
                    // Locale.ROOT keeps upper-casing independent of the device language, so a
                    // Turkish locale cannot turn "qrcode" into a dotted capital I.
                    switch (temp[1].trim().toUpperCase(Locale.ROOT)) {
                        case "QRCODE":
                            result = BarcodeFormat.QR_CODE;
                            break;
                        case "CODE128":
                            result = BarcodeFormat.CODE_128;
                            break;
                        case "PDF417":
                            result = BarcodeFormat.PDF_417;
                            break;
                        case "UPCA":
                            result = BarcodeFormat.UPC_A;
                            break;
                        case "UPCE":
                            result = BarcodeFormat.UPC_E;
                            break;
                        case "UPCEANEXTENSION":
                            result = BarcodeFormat.UPC_EAN_EXTENSION;
                            break;
                        case "EAN13":
                            result = BarcodeFormat.EAN_13;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                result = BarcodeFormat.CODE_128;
            }
        } catch (StateException e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the text before the first dot: "user.name" gives "user", and a string with no dot
     * comes back whole.
     */
    public static String getFirstSegment(String binding) {
        try {
            String[] split = binding.split("\\.");
            return split[0];
        } catch (StateException e) {
            return null;
        }
    }

    /**
     * Returns null when no settings exist or they lack "errorColor". "Transparent" is the fallback
     * passed to getColorValue.
     */
    public static ColorValue getErrorColor() {
        try {
            JsonData settings = getSettings(null);
            if (settings == null) {
                return null;
            } else if (!settings.hasKey("errorColor")) {
                return null;
            } else {
                ColorValue color = settings.getColorValue("errorColor", "Transparent");
                return color;
            }
        } catch (StateException e) {
            return null;
        }
    }

    // Settings are cached in the session; otherwise they come from the project data or the static settings container.
    public static JsonData getSettings(JsonData pageData) {
        // A cached value wins, so pageData only matters on the first call before anything is
        // cached.
        JsonData settings = (JsonData) CacheManager.Companion.getInstance().get("session", "Settings");
        if (settings != null) {
            return settings;
        } else {
            if (pageData == null) {
                pageData = DataStore.getInstance().getProjectData(null);
            }

            if (pageData == null) {
                return null;
            } else {
                if (pageData.hasKey("settings")) {
                    settings = pageData.getChild("settings");
                } else {
                    // Used only when the project data has no "settings" child; the template result
                    // is flattened by loadPageData into name/value pairs.
                    settings = loadPageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
                }

                // Whatever was found is stored, and later calls return it without consulting the
                // data store again.
                CacheManager.Companion.getInstance().put("session", "Settings", settings);
                return settings;
            }
        }
    }

    /**
     * Smaller of the computed width and height, for example 1080 x 1920 gives 1080.
     */
    public static int getMinSize(UiElement element) {
        Integer[] size = getViewSize(element);
        return Math.min(size[0], size[1]);
    }

    /**
     * An element that is its own parent is the root and stops the recursion. Every other element
     * is sized against its parent's computed size, recursing up to that root.
     */
    public static Integer[] getViewSize(UiElement element) {
        UiElement parentElement = element.getParent2();
        Integer[] parentView;
        if (element.equals(parentElement)) {
            WindowManager wm = (WindowManager)element.getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            DisplayMetrics realMetrics = new DisplayMetrics();
            display = wm.getDefaultDisplay();
            display.getRealMetrics(realMetrics);
            // If either root dimension is -1, both values come from the display size rather than
            // the element.
            if (element.getWidth2() == -1 || element.getHeight2() == -1) {
                parentView = new Integer[2];
                parentView[0] = size.x;
                parentView[1] = size.y;
                return parentView;
            }

            parentView = new Integer[2];
            parentView[0] = element.getWidth2();
            parentView[1] = element.getHeight2();
            return parentView;
        } else {
            parentView = getViewSize(parentElement);
            // An axis whose size is neither a percent nor a ratio takes the element's own size.
            Integer[] view = new Integer[2];
            if (element.getSizeHorizontal().isPercent()) {
                // A percent scales the parent's size, for example 50 of a 1080 parent gives 540.
                view[0] = (int)((float)parentView[0] * (element.getSizeHorizontal().getAmount() / 100.0F));
            } else if (element.getSizeHorizontal().isWidthRatio()) {
                // A ratio multiplies directly, so 0.5 of a 1080 parent also gives 540.
                view[0] = (int)((float)parentView[0] * element.getSizeHorizontal().getAmount());
            } else {
                view[0] = element.getSizeHorizontal().resolve(parentView[0]);
            }

            if (element.getSizeVertical().isPercent()) {
                view[1] = (int)((float)parentView[1] * (element.getSizeVertical().getAmount() / 100.0F));
            } else if (element.getSizeVertical().isHeightRatio()) {
                view[1] = (int)((float)parentView[1] * element.getSizeVertical().getAmount());
            } else {
                view[1] = element.getSizeVertical().resolve(parentView[1]);
            }

            return view;
        }
    }

    /**
     * Returns true for a vertical, horizontal or scroll-page container with a non-empty binding.
     * Groups are searched depth-first and the search stops at the first match.
     */
    public static boolean containsText(UiElement element) {
        try {
            if ((element instanceof VerticalContainer || element instanceof HorizontalContainer || element instanceof ScrollPageView) && !TextUtils.isEmpty(element.getBinding())) {
                return true;
            }

            if (element instanceof GroupElement) {
                GroupElement group = (GroupElement)element;

                for(int j = 0; j < group.getChildren().size(); ++j) {
                    if (containsText(group.getChildren().get(j))) {
                        return true;
                    }
                }
            }
        } catch (StateException e) {
        }

        return false;
    }

    /**
     * Requires both the client id and the client secret in AuthCache to be non-empty.
     */
    public static boolean hasCredentials() {
        return !TextUtils.isEmpty(AuthCache.getInstance().getClientId()) && !TextUtils.isEmpty(AuthCache.getInstance().getClientSecret());
    }
}
