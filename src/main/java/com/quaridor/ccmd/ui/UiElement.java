/*
 * Base of the elements of a UI built from JSON: each instance is built from a JSON node and its
 * parent, resolves static parameters and StaticContent placeholders, snapshots the result, then
 * reads core attributes, actions, layout, style, typography and border into fields. Subclasses
 * create the Android view in buildView; attachDrawListener, applyLayout and applyBorder turn the
 * parsed values into layout params, backgrounds, borders and text sizes, deferring measurement to
 * pre-draw and layout listeners. Elements form a tree through parent and root, where the root is
 * its own parent, and click and swipe actions, static parameters, fonts, the dynamic flag and the
 * dirty flag flow along it. A static page cache keyed by page id and index and a static instance
 * counter are shared by all elements. ContentListener notifications lead to UI-thread updates
 * through the bound SwipeableView.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.support.percent.PercentLayoutHelper;

import app.action.ActionDispatcher;
import app.action.ActionLog;
import app.action.UiHelper;
import app.api.AnalyticsTracker;
import app.data.ContentListener;
import app.data.ContentManager;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.pager.PagingViewPager;
import app.util.ColorValue;
import app.util.SizeValue;
import app.util.GradientBuilder;
import app.util.ImageLoader;
import app.util.InputSpec;
import app.util.StateValue;
import widget.DynamicReference;
import app.error2.HorizontalContainer;
import app.error2.FontLoader;
import app.error2.MinMaxLayoutParams;
import app.error2.VerticalContainer;
import widget.UnusedSignalException;

import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.scriveneroil.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class UiElement implements ContentListener {
    /**
     * Upper-case key looked up in FontLoader.typefaces; also the font kept when neither the
     * project data nor a parent supplies a textFont.
     */
    private static final String DEFAULT_FONT = "OPENSANS-REGULAR";
    /**
     * Action type passed to getTapValue and AnalyticsTracker by fireViewEvent.
     */
    private static final String ANALYTICS_TAG_VIEW = "View";

    /**
     * Shared by every element; nextId hands out its current value and then increments it, so ids
     * start at 0 after resetPageCounter.
     */
    private static int pageCounter;
    /**
     * Created lazily by initPageCache. A key is the page id, a colon and the index, e.g. "home"
     * and 3 give "home:3".
     */
    private static HashMap<String, JsonData> pageCache;

    /**
     * -1 means not yet measured; getHeight2 and getWidth2 treat both -1 and 0 as unknown and ask
     * the live view instead.
     */
    private int measuredHeight = -1, measuredWidth = -1;
    protected String name;
    private String label;
    protected UiElement parent;
    protected UiElement root;
    protected JsonData data;
    /**
     * Copy of data built from its JSON text right after static expansion, so later putString calls
     * on data do not reach it; reload reads all attributes again from it.
     */
    private JsonData initialData;
    private String dataKey;
    private String binding;
    /**
     * Binding prefixed with a page name by rebindChildren; getBinding prefers it over binding
     * whenever it is non-empty.
     */
    private String resolvedBinding;
    /**
     * Key last used by updateValue to read from DataStore.
     */
    private String activeKey;
    protected StateValue visibility;
    protected GradientBuilder foreColor;
    protected GradientBuilder backgroundColor;
    protected String textFont = DEFAULT_FONT;
    private CcmdActivity activity;
    private JsonData staticParams;
    /**
     * Accumulates staticParams through mergeStaticParams and supplies the values for
     * StaticParameters placeholders in expandStaticContent.
     */
    private JsonData mergedStaticParams;
    private Fragment fragment = null;
    public Integer instanceId;
    protected String backImage;
    protected int alignH, alignV;
    protected String style;
    protected String elevation;
    protected SizeValue textSize;
    protected ColorValue textColor;
    protected boolean loggedOutAllowed;
    protected boolean loggedOutRequired;
    protected boolean oneTimeContent;
    protected SizeValue marginLeft, marginTop, marginRight, marginBottom;
    protected SizeValue sizeVertical, sizeHorizontal;
    protected SizeValue minSizeHorizontal, minSizeVertical, maxSizeHorizontal, maxSizeVertical;
    private String type;
    protected String value;
    protected boolean selected;
    private String selectedElement;
    protected UiElement selectedElementComponent;
    protected boolean autoSelect;
    /**
     * Set once the VISIBLE actions have fired, so sendVisibleEvent runs them at most once per
     * load; cleared by clearView and by both content notifications.
     */
    private boolean loadHandled = false;
    private int currentIndex = -1;

    /**
     * Each action kind has a list form, filled when the JSON value is an array, and a single form,
     * filled when it is an object; for click and swipe kinds loadActions may take both from the
     * parent.
     */
    private List<JsonData> clickActions = new ArrayList<>();
    private JsonData clickAction;

    private List<JsonData> deepLinkActions = new ArrayList<>();
    private JsonData deepLinkAction;

    private List<JsonData> loadActions = new ArrayList<>();
    private JsonData loadAction;

    private List<JsonData> swipeActions = new ArrayList<>();
    private JsonData swipeAction;

    private List<JsonData> swipeLeftActions = new ArrayList<>();
    private JsonData swipeLeftAction;

    private List<JsonData> swipeRightActions = new ArrayList<>();
    private JsonData swipeRightAction;

    private List<JsonData> swipeUpActions = new ArrayList<>();
    private JsonData swipeUpAction;

    private List<JsonData> swipeDownActions = new ArrayList<>();
    private JsonData swipeDownAction;

    protected SizeValue borderSize;
    protected SizeValue borderRadius;
    protected boolean shadow;
    protected ColorValue borderColor;

    /**
     * Set by bindView; most view work in this class is skipped while it is null.
     */
    protected SwipeableView view;
    protected boolean locationRequired;
    protected boolean debugMode;
    protected String analyticsTag = "";
    protected String analyticsValue = "";
    protected InputSpec format = null;

    protected List<JsonData> changeActions = new ArrayList<>();
    protected List<JsonData> focusActions = new ArrayList<>();
    protected List<JsonData> lostFocusActions = new ArrayList<>();
    protected List<JsonData> keyActions = new ArrayList<>();
    protected List<JsonData> visibleActions = new ArrayList<>();

    protected String boundedActionParam;
    protected boolean enabled;
    protected boolean dirty;
    /**
     * True when the parent has a binding or is itself dynamic, so it spreads to every descendant
     * of a bound element; updateValue then resolves path indexes, and onContentAdded refreshes the
     * parent instead of the element.
     */
    protected boolean dynamic;

    /**
     * The steps depend on each other: parent and root must be linked before static parameters are
     * resolved, the merged parameters must exist before static content is expanded, and the
     * snapshot and load read the expanded data. For a root the parent is the element itself, so
     * reads from parent see its own field values at that moment.
     */
    public UiElement(JsonData jsonData, UiElement parent) {
        linkParent(parent);
        resolveStaticParameters(jsonData);
        mergedStaticParams = mergeStaticParams();
        this.data = expandStaticContent(jsonData);
        this.name = this.data.getStringOrEmpty("name");
        this.initialData = new JsonData(this.data.toString());
        // Ids count up across all elements created since the last resetPageCounter;
        // removeFromCache pairs this id with the root name to form the page cache key.
        instanceId = nextId();
        load(this.data);
    }

    public void onReady() {
    }

    /**
     * Order matters: core attributes store the binding before anything reads it, and
     * resolveSelectedElement needs selectedElement from them. loadLayout reads selected again
     * after loadCoreAttributes, with default false, and its value is the one that stays.
     */
    public void load(JsonData jsonData) {
        loadCoreAttributes(jsonData);
        loadActions(jsonData);
        loadLayout(jsonData);
        loadStyle(jsonData);
        loadTypography(jsonData);
        loadBorderStyle(jsonData);
        resolveSelectedElement();
    }

    /**
     * A root points parent and root at itself, which lets inheriting code read parent fields
     * without null checks and makes setDirty and findComponent stop there. Only the root reads the
     * project's default font; other elements get theirs from the parent in loadTypography.
     */
    private void linkParent(UiElement parent) {
        if (parent == null) {
            this.parent = this;
            this.root = this;
            loadDefaultFont();
        } else {
            this.parent = parent;
            this.root = parent.root;
        }
    }

    /**
     * Rewrites this element's own keys in place: each string value holding a StaticContent
     * placeholder is replaced by the resolved content, stored as an object when it starts with {,
     * as an array when it starts with [, and as text otherwise. StaticParameters placeholders are
     * resolved against mergedStaticParams first, and a result that itself holds StaticContent is
     * resolved again. When content resolves empty, the root, or this JSON when the root has no
     * data, is registered as pending with ContentManager.
     */
    private JsonData expandStaticContent(JsonData jsonData) {
        try {
            // A text check on the whole JSON lets elements without placeholders skip the key walk.
            if (!jsonData.toString().contains("StaticContent") && !jsonData.toString().contains("StaticParameters")) {
                return jsonData;
            }

            Iterator<String> iterator = jsonData.getKeys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Children are skipped, so only this element's own keys are rewritten here.
                if (key.equalsIgnoreCase("children")) {
                    continue;
                }

                String value = jsonData.getStringOrEmpty(key);
                if (value.contains("StaticContent")) {
                    String content = ExpressionUtils.replaceDelimited("|~ StaticContent.", value, null);
                    if (TextUtils.isEmpty(content)) {
                        UiElement rootElement = getRoot();
                        if (rootElement != null && rootElement.getData() != null) {
                            ContentManager.getInstance().addPending(rootElement.getName(), rootElement.getData());
                        } else {
                            ContentManager.getInstance().addPending(jsonData.getStringOrEmpty("name"), jsonData);
                        }
                    } else if (content.startsWith("{")) {
                        jsonData.putChild(key, new JsonData(content));
                    } else if (content.startsWith("[")) {
                        jsonData.putJsonArrayString(key, content);
                    } else {
                        jsonData.putString(key, content);
                    }
                }

                if (value.contains("StaticParameters") && mergedStaticParams != null) {
                    String resolved = ExpressionUtils.replaceDelimited("|~ StaticParameters.", value, mergedStaticParams);

                    if (resolved.contains("StaticContent")) {
                        String content = ExpressionUtils.replaceDelimited("|~ StaticContent.", resolved, null);
                        if (TextUtils.isEmpty(content)) {
                            UiElement rootElement = getRoot();
                            if (rootElement != null && rootElement.getData() != null) {
                                ContentManager.getInstance().addPending(rootElement.getName(), rootElement.getData());
                            } else {
                                ContentManager.getInstance().addPending(jsonData.getStringOrEmpty("name"), jsonData);
                            }
                        } else if (content.startsWith("{")) {
                            jsonData.putChild(key, new JsonData(content));
                        } else if (content.startsWith("[")) {
                            jsonData.putJsonArrayString(key, content);
                        } else {
                            jsonData.putString(key, content);
                        }
                        // If the content was empty, resolved becomes empty too and the store below
                        // is skipped, so the key keeps its placeholder text.
                        resolved = content;
                    }

                    // Only a non-empty resolution overwrites the key; e.g. a lookup giving Hi
                    // stores the text Hi, while a result starting with { becomes a nested object.
                    if (!TextUtils.isEmpty(resolved)) {
                        if (resolved.startsWith("{")) {
                            jsonData.putChild(key, new JsonData(resolved));
                        } else if (resolved.startsWith("[")) {
                            jsonData.putJsonArrayString(key, resolved);
                        } else {
                            jsonData.putString(key, resolved);
                        }
                    }
                }
            }
            return jsonData;
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * An element with its own non-empty staticParameters object uses it, with the parent's
     * parameters merged in; otherwise it takes the parent's object by reference, so a root without
     * parameters ends up with null. A value of {} counts as absent.
     */
    private void resolveStaticParameters(JsonData staticParameters) {
        if (staticParameters.hasKey("staticParameters") && !staticParameters.getStringOrEmpty("staticParameters").equalsIgnoreCase("{}")) {
            this.staticParams = staticParameters.getChild("staticParameters");

            if (parent != null) {
                if (parent.staticParams != null) {
                    this.staticParams.merge(parent.staticParams);
                }
            }
        } else {
            this.staticParams = parent.staticParams;
        }
    }

    /**
     * The default comes from the textFont of the project data; when DataStore has no project data
     * the field keeps DEFAULT_FONT.
     */
    private void loadDefaultFont() {
        JsonData projectData = DataStore.getInstance().getProjectData(null);
        if (projectData != null) {
            textFont = projectData.getStringOrDefault("textFont", DEFAULT_FONT);
        }
    }

    /**
     * Resolves the reference template. On success the entry, minus its reference and type keys, is
     * merged onto the referenced JSON, the parent's data has the entry text swapped for the
     * result, and createComponent builds it, so the type comes from the referenced JSON. On an
     * empty resolution the root, or the parent when there is no root, is registered as pending and
     * null is returned, as it also is when there is no reference.
     */
    private static UiElement resolveReference(JsonData json, UiElement parent) {
        String reference = json.getStringOrEmpty("reference");
        // Captured before the removals below so the text still matches the entry as it appears
        // inside the parent's data.
        String jsonString = json.toString();

        if (!TextUtils.isEmpty(reference)) {
            String refData = ExpressionUtils.resolveDelimitedTemplate(reference, null);
            if (!TextUtils.isEmpty(refData)) {
                JsonData referencedJson = new JsonData(refData);
                json.remove("reference");
                json.remove("type");
                referencedJson.merge(json);

                // The parent's data gets the referenced content in place of the reference entry
                JsonData parentData = parent.getData();
                // A plain text replace: it only takes effect when the entry's text appears
                // unchanged inside the parent's JSON text.
                parent.data = new JsonData(parentData.toString().replace(jsonString, referencedJson.toString()));
                // An empty staticParameters counts as absent in resolveStaticParameters, so the
                // new component takes the parent's static parameters.
                if (!referencedJson.hasKey("staticParameters")) {
                    referencedJson.putChild("staticParameters", new JsonData("{}"));
                }
                return createComponent(referencedJson, parent);
            } else {
                UiElement rootElement = parent.getRoot();
                if (rootElement != null) {
                    ContentManager.getInstance().addPending(rootElement.getName(), rootElement.getData());
                } else {
                    ContentManager.getInstance().addPending(parent.getName(), parent.getData());
                }
            }
        }
        return null;
    }

    private static int nextId() {
        try {
            return pageCounter++;
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * Resets the shared counter so the next element created gets id 0.
     */
    public static void resetPageCounter(String key) {
        pageCounter = 0;
    }

    /**
     * Returns null for a negative index or an unknown key. A null id is treated as empty, so index
     * 3 gives the key :3.
     */
    public static JsonData getPage(String pageId, Integer pageIndex) {
        if (pageId == null) {
            pageId = "";
        }

        if (pageIndex < 0) {
            return null;
        }

        initPageCache();

        StringBuilder builder = new StringBuilder();
        builder.append(pageId);
        builder.append(':');
        builder.append(pageIndex.toString());

        String cacheKey = builder.toString();
        return pageCache.get(cacheKey);
    }

    /**
     * Null for an empty property name or a missing page; otherwise the page's getStringOrEmpty
     * result for the property.
     */
    public static String getPageString(String pageId, int pageIndex, String propertyName) {
        try {
            if (pageId == null) {
                pageId = "";
            }

            if (propertyName == null || propertyName.length() == 0) {
                return null;
            }

            JsonData page = getPage(pageId, pageIndex);
            if (page == null) {
                return null;
            }

            return page.getStringOrEmpty(propertyName);
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * Same lookup as getPageString, but reads an integer with 0 passed to getInt as the default.
     */
    public static Integer getPageInteger(String pageId, int pageIndex, String propertyName) {
        try {
            if (pageId == null) {
                pageId = "";
            }

            if (propertyName == null || propertyName.length() == 0) {
                return null;
            }

            JsonData page = getPage(pageId, pageIndex);
            if (page == null) {
                return null;
            }

            return page.getInt(propertyName, 0);
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * Every page method reaches this before using the map, directly or through getPage, so the map
     * is created on first use.
     */
    public static void initPageCache() {
        if (pageCache == null) {
            pageCache = new HashMap<>();
        }
    }

    /**
     * Removes every cached page whose key starts with the prefix, e.g. home: removes home:0 and
     * home:3, while a bare home would also match ids such as homepage. Removal goes through the
     * iterator so the map can change during the walk. Returns false only for an empty prefix.
     */
    public static boolean clearPagesWithPrefix(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            return false;
        }

        initPageCache();

        Iterator<Map.Entry<String, JsonData>> iterator = pageCache.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            if (key.startsWith(prefix)) {
                iterator.remove();
            }
        }

        return true;
    }

    /**
     * Builds the same id:index key as getPage; returns false for a negative index and true
     * otherwise, whether or not a page was cached.
     */
    public static boolean removePage(String pageId, Integer pageIndex) {
        if (pageId == null) {
            pageId = "";
        }

        if (pageIndex < 0) {
            return false;
        }

        initPageCache();

        StringBuilder builder = new StringBuilder();
        builder.append(pageId);
        builder.append(':');
        builder.append(pageIndex.toString());

        String cacheKey = builder.toString();
        pageCache.remove(cacheKey);

        return true;
    }

    /**
     * Read-modify-write: the existing page, or a new empty one, gets the property and is stored
     * back under the same key, so its other properties are kept. A negative index or empty name
     * does nothing.
     */
    public static void putPageProperty(String pageId, Integer pageIndex, String propertyName, String propertyValue) {
        if (pageId == null) {
            pageId = "";
        }

        if (pageIndex < 0) {
            return;
        }

        if (propertyName == null || propertyName.length() == 0) {
            return;
        }

        JsonData page = getPage(pageId, pageIndex);
        if (page == null) {
            page = new JsonData();
        }

        page.putString(propertyName, propertyValue);
        putPage(pageId, pageIndex, page);
    }

    /**
     * Stores the page object under id:index, replacing any previous page; null data or a negative
     * index is refused with false.
     */
    public static boolean putPage(String pageId, Integer pageIndex, JsonData pageData) {
        if (pageId == null) {
            pageId = "";
        }

        if (pageIndex < 0) {
            return false;
        }

        if (pageData == null) {
            return false;
        }

        initPageCache();

        StringBuilder builder = new StringBuilder();
        builder.append(pageId);
        builder.append(':');
        builder.append(pageIndex.toString());

        String cacheKey = builder.toString();
        pageCache.put(cacheKey, pageData);

        return true;
    }

    /**
     * Entry point for PreDrawSizeListener; applyBorderAfterLayout waits for layout when the height
     * is still 0.
     */
    static void attachLayoutListener(UiElement element, int measuredHeight, View view) {
        try {
            element.applyBorderAfterLayout(measuredHeight, view);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Entry point for LayoutChangeListener, which applies the border on each layout pass with the
     * latest height.
     */
    static void applyBorderTo(UiElement element, int measuredHeight, View view) {
        try {
            element.applyBorder(measuredHeight, view);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Picks the subclass from the type, compared in upper case with Locale.ROOT, so label and
     * LABEL give the same element. REFERENCE works on a new JsonData built from the text, so the
     * removals in resolveReference act on that object rather than the caller's. Unknown types are
     * logged and give null, which callers must handle.
     */
    public static UiElement createComponent(JsonData json, UiElement parent) {
        try {
            String type = json.getStringOrEmpty("type").toUpperCase(Locale.ROOT);
            switch (type) {
                case "CONTAINERHORIZONTAL":
                    return new HorizontalContainer(json, parent);
                case "CONTAINERVERTICAL":
                    return new VerticalContainer(json, parent);
                case "CONTAINEROVERLAY":
                    return new ScrollPageView(json, parent);
                case "CONTAINERTAB":
                    return new TabbedPanel(json, parent);
                case "MAP":
                    return new MapElement(json, parent);
                case "LABEL":
                    return new LongTextComponent(json, parent);
                case "IMAGE":
                    return new ImageField(json, parent);
                case "INPUTTEXT":
                    return new InputFieldComponent(json, parent);
                case "DATEPICKER":
                    return new DateField(json, parent);
                case "BUTTON":
                    return new ButtonView(json, parent);
                case "TOGGLE":
                    return new SwitchComponent(json, parent);
                case "WEB":
                    return new WebComponent(json, parent);
                case "CONTAINERPUNCHES":
                    return new PunchesView(json, parent);
                case "SPLITVIEW":
                    return new SplitResizer(json, parent);
                case "CONTAINERPROGRESS":
                    return new ProgressView(json, parent);
                case "REFERENCE":
                    return resolveReference(new JsonData(json.toString()), parent);
                case "DYNAMICREFERENCE":
                    return new DynamicReference(json, parent);
                default:
                    ActionLog.addEntry(new StringBuilder("Invalid Type :").append(type).append("  name").append(json.getStringOrEmpty("name")).toString());
                    return null;
            }
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * Maps MIN, MID and MAX, in any case, to left, centre and right gravity; any other value is
     * logged and falls back to left. alignH and alignV are ORed together later, e.g. MID and MAX
     * give CENTER_HORIZONTAL with BOTTOM.
     */
    protected int parseAlignH(String s) {
        try {
            switch (s.toUpperCase(Locale.ROOT)) {
                case "MID":
                    return Gravity.CENTER_HORIZONTAL;
                case "MAX":
                    return Gravity.RIGHT;
                case "MIN":
                    return Gravity.LEFT;
                default:
                    ActionLog.addEntry(new StringBuilder("Invalid Alignment : ").append(s).toString());
                    return Gravity.LEFT;
            }
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * Vertical counterpart: MIN top, MID centre, MAX bottom, anything else logged and top.
     */
    protected int parseAlignV(String s) {
        try {
            switch (s.toUpperCase(Locale.ROOT)) {
                case "MID":
                    return Gravity.CENTER_VERTICAL;
                case "MAX":
                    return Gravity.BOTTOM;
                case "MIN":
                    return Gravity.TOP;
                default:
                    ActionLog.addEntry(new StringBuilder("Invalid Alignment : ").append(s).toString());
                    return Gravity.TOP;
            }
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * applyBorder only adds a stroke when the size amount is above 0, so an element without
     * borderSize gets no border layer.
     */
    private void loadBorderStyle(JsonData json) {
        try {
            borderSize = json.getSize("borderSize", "0m");
            borderRadius = json.getSize("borderRadius", "0m");
            borderColor = json.getColorValue("borderColor", "Transparent");
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Reads scalar attributes; an absent key leaves the current field value, except value, which
     * becomes empty. The binding is stored before the dynamic check, so for a root, whose parent
     * is itself, its own binding makes it dynamic.
     */
    private void loadCoreAttributes(JsonData json) {
        if (json.hasKey("value")) {
            value = json.getStringOrEmpty("value");
        } else {
            value = "";
        }

        debugMode = json.getBooleanOrDefault("debugMode", false);
        if (json.hasKey("binding")) {
            setBinding(json.getStringOrEmpty("binding"));
        }

        if (json.hasKey("selected")) {
            selected = Boolean.parseBoolean(json.getStringOrEmpty("selected"));
        }

        if (getParent2().hasBinding() || getParent2().isDynamic()) {
            dynamic = true;
        }

        if (json.hasKey("analyticsTag")) {
            analyticsTag = json.getStringOrEmpty("analyticsTag");
        }

        if (json.hasKey("boundedActionParam")) {
            boundedActionParam = json.getStringOrEmpty("boundedActionParam");
        }

        if (json.hasKey("format")) {
            format = new InputSpec(json.getStringOrEmpty("format"));
        }

        if (json.hasKey("style")) {
            style = json.getStringOrEmpty("style");
        }

        if (json.hasKey("oneTimeContent")) {
            oneTimeContent = json.getBoolean("oneTimeContent");
        }

        if (json.hasKey("locationRequired")) {
            locationRequired = json.getBoolean("locationRequired");
        }

        if (json.hasKey("loggedOutAllowed")) {
            loggedOutAllowed = json.getBoolean("loggedOutAllowed");
        }

        if (json.hasKey("loggedOutRequired")) {
            loggedOutRequired = json.getBoolean("loggedOutRequired");
        }

        if (json.hasKey("type")) {
            type = json.getStringOrEmpty("type");
        }

        if (json.hasKey("selectedElement")) {
            selectedElement = json.getStringOrEmpty("selectedElement");
        }

        // An empty autoSelect string leaves the flag as it was; other text is parsed, so only
        // true, in any case, gives true.
        if (json.hasKey("autoSelect")) {
            String autoSelectStr = json.getStringOrEmpty("autoSelect");

            if (!TextUtils.isEmpty(autoSelectStr)) {
                autoSelect = Boolean.parseBoolean(autoSelectStr);
            }
        }
    }

    /**
     * Called with the pre-draw height. The listener added for a zero height is never removed, so
     * the border is applied again with the new height on every later layout of the view.
     */
    final void applyBorderAfterLayout(int height, View target) {
        try {
            // Without a measured height the border is applied once the view has been laid out
            if (height == 0) {
                target.addOnLayoutChangeListener(new LayoutChangeListener(this));
                return;
            }
            applyBorder(height, target);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Looks the named element up once and caches it; the found element is taken out of the
     * parent's children, which assumes the parent is a GroupElement, and buildSelectedView builds
     * its view separately.
     */
    private void resolveSelectedElement() {
        if (!TextUtils.isEmpty(selectedElement)) {
            if (selectedElementComponent == null) {
                selectedElementComponent = findComponent(selectedElement, null);
            }
            if (selectedElementComponent != null) {
                ((GroupElement) getParent2()).detachChild(selectedElementComponent);
            }
        }
    }

    /**
     * Callers pass exactly one of the three parameter objects, as applyLayout does. The percent
     * info comes from the last non-null one, and the object set on the view is the pager params if
     * given, else the percent-linear params, else the screen params.
     */
    public void applyLayoutParams(MinMaxLayoutParams screenLayoutParams, PercentLinearLayout.LayoutParams percentLayoutParams, PagingViewPager.PercentLayoutParams layoutParams, View childView) {
        ViewGroup.MarginLayoutParams marginParams = percentLayoutParams;
        ViewGroup.LayoutParams finalParams = layoutParams;
        // Pixel margins are set first. Any margin given in percent is also given as a fraction, which
        // PercentLayoutHelper uses instead of the pixel value, e.g. an amount of 5 becomes 0.05.
        int leftMargin = marginLeft.resolve(0);
        int topMargin = marginTop.resolve(0);
        int rightMargin = marginRight.resolve(0);
        int bottomMargin = marginBottom.resolve(0);

        PercentLayoutHelper.PercentLayoutInfo percentInfo = null;

        if (screenLayoutParams != null) {
            screenLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            screenLayoutParams.gravity = alignH | alignV;
            percentInfo = screenLayoutParams.getPercentLayoutInfo();
        }

        if (percentLayoutParams != null) {
            percentLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            percentLayoutParams.gravity = alignH | alignV;
            percentInfo = percentLayoutParams.getPercentLayoutInfo();
        } else {
            marginParams = screenLayoutParams;
        }

        if (layoutParams != null) {
            layoutParams.gravity = alignH | alignV;
            percentInfo = layoutParams.getPercentLayoutInfo();
        } else {
            finalParams = marginParams;
        }

        if (marginLeft.isPercent()) percentInfo.leftMarginPercent = marginLeft.getAmount() / 100;
        if (marginTop.isPercent()) percentInfo.topMarginPercent = marginTop.getAmount() / 100;
        if (marginRight.isPercent()) percentInfo.rightMarginPercent = marginRight.getAmount() / 100;
        if (marginBottom.isPercent()) percentInfo.bottomMarginPercent = marginBottom.getAmount() / 100;

        // E.g. sizeH 50% gives widthPercent 0.5; a zero amount is left out so the WRAP_CONTENT
        // chosen in applyLayout stands.
        if (sizeVertical.isPercent() && sizeVertical.getAmount() != 0f) {
            percentInfo.heightPercent = sizeVertical.getAmount() / 100;
        }
        if (sizeHorizontal.isPercent() && sizeHorizontal.getAmount() != 0f) {
            percentInfo.widthPercent = sizeHorizontal.getAmount() / 100;
        }

        childView.setLayoutParams(finalParams);
    }

    /**
     * backgroundColor is only read when there is no backImage, so elements with an image get their
     * look from loadBackImage instead.
     */
    public void applyBackground(View targetView) {
        if (backgroundColor != null) {
            targetView.setBackground(backgroundColor.build());
        }
    }

    /**
     * Looks the font up in FontLoader.typefaces by its upper-case name and falls back to the
     * DEFAULT_FONT entry when that name is not loaded; an exception during the lookup leaves the
     * view's typeface as it was.
     */
    protected void applyTypeface(View targetView, CcmdActivity activity) {
        if (targetView instanceof TextView) {
            if (textColor != null) {
                ((TextView) targetView).setTextColor(textColor.getColor());
            }
            try {
                Map<String, Typeface> fontCache = FontLoader.typefaces;
                Typeface defaultFont = fontCache.get(DEFAULT_FONT);

                if (fontCache.get(textFont.toUpperCase(Locale.ROOT)) != null) {
                    defaultFont = fontCache.get(textFont.toUpperCase(Locale.ROOT));
                }

                ((TextView) targetView).setTypeface(defaultFont, Typeface.NORMAL);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Margins default to 0% and sizes to 100%, so an element without sizes fills its parent; min
     * and max sizes stay null when absent. enabled is false only when given as text other than
     * true.
     */
    protected void loadLayout(JsonData json) {
        marginLeft = json.getSize("marginL", "0%");
        marginTop = json.getSize("marginT", "0%");
        marginRight = json.getSize("marginR", "0%");
        marginBottom = json.getSize("marginB", "0%");
        sizeVertical = json.getSize("sizeV", "100%");
        sizeHorizontal = json.getSize("sizeH", "100%");

        maxSizeVertical = json.getSize("maxSizeV", null);
        maxSizeHorizontal = json.getSize("maxSizeH", null);
        minSizeVertical = json.getSize("minSizeV", null);
        minSizeHorizontal = json.getSize("minSizeH", null);

        alignH = parseAlignH(json.getStringOrDefault("alignH", "MIN"));
        alignV = parseAlignV(json.getStringOrDefault("alignV", "MIN"));

        selected = json.getBooleanOrDefault("selected", false);
        enabled = Boolean.parseBoolean(json.getStringOrDefault("enabled", "true"));
        visibility = new StateValue(json.getStringOrDefault("visibility", "VISIBLE"));
    }

    /**
     * elevation stays text here and is parsed with Integer.parseInt in applyBorder when shadow is
     * on, so it must be whole-number text; the default is 10.
     */
    protected void loadStyle(JsonData json) {
        backImage = json.getStringOrEmpty("backImage");
        if (TextUtils.isEmpty(backImage)) {
            backgroundColor = json.getColor("backColor");
        }

        if (json.hasKey("foreColor")) {
            foreColor = json.getColor("foreColor");
        }

        if (json.hasKey("shadow")) {
            shadow = Boolean.parseBoolean(json.getStringOrEmpty("shadow"));
        }

        if (json.hasKey("elevation")) {
            elevation = json.getStringOrDefault("elevation", "10");
        } else {
            elevation = "10";
        }
    }

    /**
     * For a root, parent is itself, so the default font is the one loadDefaultFont took from the
     * project data; children default to their parent's font.
     */
    protected void loadTypography(JsonData json) {
        textSize = json.getSize("textSize", "10m");
        textColor = json.getColorValue("textColor", "Black");
        textFont = json.getStringOrDefault("textFont", parent != null ? parent.textFont : DEFAULT_FONT);
    }

    /**
     * Click and swipe kinds share one rule: an array fills the list, an object fills the single
     * action, and an absent key copies the parent's list and single action references, so those
     * lists are the same objects as the parent's, and a root, being its own parent, keeps its
     * defaults. The other kinds are never inherited and only change when present.
     */
    protected void loadActions(JsonData json) {
        if (json.hasKey("actions")) {
            if (json.isArray("actions")) {
                clickActions = json.getDataList("actions");
            } else {
                clickAction = json.getChild("actions");
            }
        } else {
            clickActions = parent.clickActions;
            clickAction = parent.clickAction;
        }

        if (json.hasKey("swipeActions")) {
            if (json.isArray("swipeActions")) {
                swipeActions = json.getDataList("swipeActions");
            } else {
                swipeAction = json.getChild("swipeActions");
            }
        } else {
            swipeActions = parent.swipeActions;
            swipeAction = parent.swipeAction;
        }

        if (json.hasKey("swipeLeftActions")) {
            if (json.isArray("swipeLeftActions")) {
                swipeLeftActions = json.getDataList("swipeLeftActions");
            } else {
                swipeLeftAction = json.getChild("swipeLeftActions");
            }
        } else {
            swipeLeftActions = parent.swipeLeftActions;
            swipeLeftAction = parent.swipeLeftAction;
        }

        if (json.hasKey("swipeRightActions")) {
            if (json.isArray("swipeRightActions")) {
                swipeRightActions = json.getDataList("swipeRightActions");
            } else {
                swipeRightAction = json.getChild("swipeRightActions");
            }
        } else {
            swipeRightActions = parent.swipeRightActions;
            swipeRightAction = parent.swipeRightAction;
        }

        if (json.hasKey("swipeUpActions")) {
            if (json.isArray("swipeUpActions")) {
                swipeUpActions = json.getDataList("swipeUpActions");
            } else {
                swipeUpAction = json.getChild("swipeUpActions");
            }
        } else {
            swipeUpActions = parent.swipeUpActions;
            swipeUpAction = parent.swipeUpAction;
        }

        if (json.hasKey("swipeDownActions")) {
            if (json.isArray("swipeDownActions")) {
                swipeDownActions = json.getDataList("swipeDownActions");
            } else {
                swipeDownAction = json.getChild("swipeDownActions");
            }
        } else {
            swipeDownActions = parent.swipeDownActions;
            swipeDownAction = parent.swipeDownAction;
        }

        if (json.hasKey("loadActions")) {
            if (json.isArray("loadActions")) {
                loadActions.clear();
                loadActions = json.getDataList("loadActions");
            } else {
                loadAction = json.getChild("loadActions");
            }
        }

        if (json.hasKey("deepLinkActions")) {
            if (json.isArray("deepLinkActions")) {
                deepLinkActions.clear();
                deepLinkActions = json.getDataList("deepLinkActions");
            } else {
                deepLinkAction = json.getChild("deepLinkActions");
            }
        }

        if (json.hasKey("changeActions") && json.isArray("changeActions")) {
            changeActions.clear();
            changeActions = json.getDataList("changeActions");
        }

        if (json.hasKey("focusActions") && json.isArray("focusActions")) {
            focusActions.clear();
            focusActions = json.getDataList("focusActions");
        }

        if (json.hasKey("lostFocusActions") && json.isArray("lostFocusActions")) {
            lostFocusActions.clear();
            lostFocusActions = json.getDataList("lostFocusActions");
        }

        // keyActions and visibleActions are read only in list form; an object value for them is
        // not read.
        if (json.isArray("keyActions")) {
            keyActions.clear();
            keyActions = json.getDataList("keyActions");
        }

        // Dirty is set on this element and, through setDirty, on each ancestor up to the root.
        if (json.isArray("visibleActions")) {
            visibleActions.clear();
            visibleActions = json.getDataList("visibleActions");
            setDirty(true);
        }
    }

    /**
     * Changes data only, not the page cache; setProperties and reload are what turn data back into
     * fields.
     */
    public void putPageState(String key, String value) {
        try {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            data.putString(key, value);
        } catch (UnusedSignalException ignored) {
        }
    }

    public void onDataChanged(JsonData json) {
    }

    // Looks for the token inside each "|~ ... ~|" section of the text
    protected boolean containsToken(String token, String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        if (!data.contains("|~")) {
            return false;
        }

        if (!data.contains("~|")) {
            return false;
        }

        // Each call checks only the first section, then cuts it out and searches the rest. E.g.
        // token z in a |~x~| b |~z~|: the first section x fails, the text becomes a  b |~z~|, and
        // the second call finds z. An empty first section such as |~~|, or a ~| before the first
        // |~, ends the search with false.
        if (data.indexOf("|~") + 2 < data.indexOf("~|")) {
            String relevantText = data.substring(data.indexOf("|~") + 2, data.indexOf("~|"));
            if (relevantText.contains(token)) {
                return true;
            }

            String remainingText = data.replace("|~" + relevantText + "~|", "");
            return containsToken(token, remainingText);
        }
        return false;
    }

    /**
     * Type is matched in upper case; an unknown type gives null. Returns the list form only;
     * getAction gives the single form, which exists just for click, load, deep link and swipe
     * kinds.
     */
    public List<JsonData> getActions(String type) {
        try {
            switch (type.toUpperCase(Locale.ROOT)) {
                case "CLICK":
                    return clickActions;
                case "LOAD":
                    return loadActions;
                case "DEEPLINK":
                    return deepLinkActions;
                case "CHANGE":
                    return changeActions;
                case "ON_FOCUS":
                    return focusActions;
                case "LOST_FOCUS":
                    return lostFocusActions;
                case "KEYPRESS":
                    return keyActions;
                case "VISIBLE":
                    return visibleActions;
                case "SWIPE":
                    return swipeActions;
                case "SWIPELEFT":
                    return swipeLeftActions;
                case "SWIPERIGHT":
                    return swipeRightActions;
                case "SWIPEUP":
                    return swipeUpActions;
                case "SWIPEDOWN":
                    return swipeDownActions;
                default:
                    break;
            }
            return null;
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    public JsonData getAction(String type) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "CLICK":
                return clickAction;
            case "LOAD":
                return loadAction;
            case "DEEPLINK":
                return deepLinkAction;
            case "SWIPE":
                return swipeAction;
            case "SWIPELEFT":
                return swipeLeftAction;
            case "SWIPERIGHT":
                return swipeRightAction;
            case "SWIPEUP":
                return swipeUpAction;
            case "SWIPEDOWN":
                return swipeDownAction;
            default:
                return null;
        }
    }

    /**
     * Only the part before the first dot of dataName is tested, e.g. orders.items tests orders.
     * True when the binding contains both that part and [selected], or when sections of the
     * loadActions text contain each of them. These are substring tests, so orders also matches a
     * binding on ordersArchive.
     */
    public boolean shouldLoad(String dataName) {
        String[] split = dataName.split("\\.");

        if (!TextUtils.isEmpty(getBinding()) && getBinding().contains(split[0]) && getBinding().contains("[selected]")) {
            return true;
        }

        if (containsToken(split[0], getData().getStringOrEmpty("loadActions")) && containsToken("[selected]", getData().getStringOrEmpty("loadActions"))) {
            return true;
        }
        return false;
    }

    /**
     * Writes the pairs into data in order, then rereads every attribute group except actions and
     * the selected element before refreshing. Mismatched lengths write nothing, but an empty name
     * stops midway with false after the earlier pairs are already written. A null value is stored
     * as empty text and is also replaced in the caller's array.
     */
    public boolean setProperties(String[] fieldNames, String[] fieldValues) {
        if (data == null) {
            return false;
        }

        if (fieldNames.length != fieldValues.length) {
            return false;
        }

        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] == null || fieldNames[i].length() == 0) {
                return false;
            }

            if (fieldValues[i] == null) {
                fieldValues[i] = "";
            }
            data.putString(fieldNames[i], fieldValues[i]);
        }

        loadCoreAttributes(data);
        loadLayout(data);
        loadStyle(data);
        loadTypography(data);
        loadBorderStyle(data);
        refresh();
        return true;
    }

    /**
     * Paths are element or element.property, and the element part must equal this name, ignoring
     * case, unless it is empty. E.g. header.title gives the title text, header or header. gives
     * the whole data JSON, .title skips the name check, and a.b.c gives empty text. A missing
     * property also gives empty text.
     */
    public String getProperty(String propertyPath) {
        try {
            String propertyName = "";
            if (TextUtils.isEmpty(propertyPath)) {
                return "";
            }
            String objectPath = propertyPath;
            if (propertyPath.contains(".")) {
                String[] pathSegments = propertyPath.split("\\.");
                if (pathSegments.length == 2) {
                    objectPath = pathSegments[0];
                    propertyName = pathSegments[1];
                } else if (pathSegments.length == 1) {
                    objectPath = pathSegments[0];
                } else {
                    return "";
                }
            }

            if (!TextUtils.isEmpty(objectPath) && !getName().equalsIgnoreCase(objectPath)) {
                return "";
            }

            if (TextUtils.isEmpty(propertyName)) {
                return getData().toString();
            }

            if (hasProperty(propertyName)) {
                return getDataString(propertyName);
            }

            return "";
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * The key match ignores case and walks all keys of data; null data gives false.
     */
    boolean hasProperty(String propertyName) {
        try {
            if (data == null) {
                return false;
            }

            Iterator<String> keys = data.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equalsIgnoreCase(propertyName)) {
                    continue;
                }
                return true;
            }
        } catch (UnusedSignalException ignored) {
        }
        return false;
    }

    /**
     * Snapshot of run-time state: name, value, the action lists, visibility in its StateValue text
     * form and the keyPress entry of data. Single-object actions are not included.
     */
    public JsonData toStateJson() {
        JsonData json = new JsonData();
        json.putString("name", name);
        json.putString("value", value);
        if (clickActions != null) {
            json.putDataList("actions", clickActions);
        }
        if (loadActions != null) {
            json.putDataList("loadActions", loadActions);
        }
        json.putString("visibility", visibility.toString());
        json.putString("keyPress", getDataString("keyPress"));
        return json;
    }

    public String getDataString(String key) {
        try {
            if (data == null) {
                return "";
            }
            if (key == null || key.length() == 0) {
                return "";
            }
            return data.getStringOrEmpty(key);
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    /**
     * Counts only click and swipe kinds, in list or single form; since those are inherited, a
     * child with none of its own reports the parent's.
     */
    public boolean hasActions() {
        return clickActions.size() > 0
                || swipeActions.size() > 0
                || swipeLeftActions.size() > 0
                || swipeUpActions.size() > 0
                || swipeRightActions.size() > 0
                || swipeDownActions.size() > 0 || clickAction != null
                || swipeAction != null
                || swipeUpAction != null
                || swipeDownAction != null
                || swipeLeftAction != null
                || swipeRightAction != null;
    }

    /**
     * Builds the view of the element found through selectedElement; null when none was found.
     */
    public View buildSelectedView(CcmdActivity activity, JsonData json) {
        try {
            UiElement selectedComponent = this.selectedElementComponent;
            if (selectedComponent != null) {
                return selectedComponent.buildView(activity, json);
            }
        } catch (UnusedSignalException ignored) {
        }
        return null;
    }

    /**
     * The value is reread from DataStore before the bound view redraws; without a bound view only
     * the value is updated.
     */
    public void refresh() {
        updateValue();
        if (view != null) {
            view.show();
        }
    }

    /**
     * A dynamic element's key is built by UiHelper.resolvePathIndexes from its data key and
     * binding; otherwise the binding itself is the key. With no key the value keeps its last
     * content; otherwise the DataStore value goes into the field and into data.
     */
    public void updateValue() {
        if (isDynamic()) {
            activeKey = UiHelper.resolvePathIndexes(getDataKey(), getBinding());
        } else {
            activeKey = getBinding();
        }

        if (!TextUtils.isEmpty(activeKey)) {
            DataStore dataStore = DataStore.getInstance();
            value = dataStore.getValue(activeKey);
            data.putString("value", value);
        }
    }

    /**
     * Ignored until a view is bound and when shouldLoad rejects the name. Dynamic elements ask
     * their parent to reselect them instead; others clear loadHandled, so VISIBLE actions can fire
     * again, and post an update marked isFirstTimePageLoad to the UI thread, which needs an
     * activity.
     */
    @Override
    public void onContentAdded(String identifier) {
        try {
            if (getView() == null) {
                return;
            }

            if (!shouldLoad(identifier)) {
                return;
            }

            if (dynamic) {
                refreshParent();
                return;
            }

            loadHandled = false;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData json = new JsonData();
                        json.putBoolean("isFirstTimePageLoad", true);
                        sendUpdate(json);
                    }
                });
            }
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Same flow as onContentAdded, but the match comes from matchesAction and dynamic elements are
     * not handled separately.
     */
    @Override
    public void onContentRemoved(String identifier) {
        if (getView() == null) {
            return;
        }

        if (matchesAction(identifier)) {
            loadHandled = false;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonData json = new JsonData();
                            json.putBoolean("isFirstTimePageLoad", true);
                            sendUpdate(json);
                        } catch (UnusedSignalException ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the part before the first dot. A text check on all of data comes first, then substring
     * tests on the binding and on the loadActions list text; e.g. cart.total matches a binding
     * that contains cart.
     */
    public boolean matchesAction(String dataName) {
        String[] split = dataName.split("\\.");

        if (!getData().toString().contains(split[0])) {
            return false;
        }

        if (!TextUtils.isEmpty(getData().getStringOrEmpty("binding")) && getData().getStringOrEmpty("binding").contains(split[0])) {
            return true;
        }

        if (getData().getDataListAsString("loadActions").contains(split[0])) {
            return true;
        }
        return false;
    }

    /**
     * Needs both the SwipeableView and its Android view; before bindView or after clearView the
     * update is dropped.
     */
    public void sendUpdate(JsonData json) {
        if (view == null || view.getView() == null) {
            return;
        }
        view.bind(json);
    }

    public boolean hasBinding() {
        return getBinding() != null && !getBinding().isEmpty();
    }

    /**
     * Prefixes the binding, and the first binding segment inside this element's JSON text, with
     * the page name. E.g. pageName p1 and binding cart.total give resolvedBinding p1cart.total,
     * and each cart right after a quote or a space in data becomes p1cart, whether it is a key or
     * part of a value. data is then rebuilt from the edited text.
     */
    public void rebindChildren(String pageName) {
        if (binding != null) {
            StringBuilder rebuiltBinding = new StringBuilder();
            rebuiltBinding.append(pageName);
            rebuiltBinding.append(binding);
            resolvedBinding = rebuiltBinding.toString();

            String[] split = binding.split("\\.");
            String childName = split[0];
            String pageNameKey = pageName + childName;
            String dtaValue = data.toString();

            dtaValue = dtaValue.replace("\"" + childName, "\"" + pageNameKey);
            dtaValue = dtaValue.replace(" " + childName, " " + pageNameKey);
            data = new JsonData(dtaValue);
        }
    }

    /**
     * The cached measurement wins when set; 0 and -1 fall through to the live measured height, and
     * without a bound view the cached value, possibly -1, is returned.
     */
    public int getHeight2() {
        try {
            if (getView() == null) {
                return measuredHeight;
            }

            if (getView().getView() == null) {
                return measuredHeight;
            }

            if (measuredHeight == 0 || measuredHeight == -1) {
                return getView().getView().getMeasuredHeight();
            }
            return measuredHeight;
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * Width counterpart of getHeight2 with the same fallbacks.
     */
    public int getWidth2() {
        try {
            if (getView() == null) {
                return measuredWidth;
            }

            if (getView().getView() == null) {
                return measuredWidth;
            }

            if (measuredWidth == 0 || measuredWidth == -1) {
                return getView().getView().getMeasuredWidth();
            }

            return measuredWidth;
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * resolvedBinding, set by rebindChildren, takes precedence; when it is empty the raw binding
     * is returned.
     */
    public String getBinding() {
        try {
            if (TextUtils.isEmpty(resolvedBinding)) {
                return binding;
            }

            return resolvedBinding;
        } catch (UnusedSignalException ignored) {
            return null;
        }
    }

    public void setBinding(String binding) {
        try {
            this.binding = binding;
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Border size and radius are resolved against the given height, and the radius also goes to
     * the SwipeableView. The stroke shape is added only when the border size amount is above 0,
     * layered over any existing background, which is why attachDrawListener sets the background
     * first. Shadow elevation is the elevation text times the display density plus 0.5, e.g. 10 at
     * density 2 gives 20.5 pixels.
     */
    final void applyBorder(int height, View target) {
        target.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        int border = borderSize.resolve(height);
        int radius = borderRadius.resolve(height);

        if (view != null) {
            view.setCornerRadius(radius);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);
        shape.setStroke(border, borderColor.getColor());
        shape.setCornerRadius(radius);

        if (borderSize.getAmount() > 0f) {
            Drawable existingBg = target.getBackground();
            if (existingBg != null) {
                Drawable[] layers = {existingBg, shape};
                LayerDrawable combined = new LayerDrawable(layers);
                target.setBackground(combined);
            } else {
                target.setBackground(shape);
            }

            // View.setForeground exists from API 23, so there the stroke also goes on top and the
            // existing background gets rounded corners; older versions keep a square stroke and
            // inset the content by the border width through padding.
            if (Build.VERSION.SDK_INT >= 23) {
                if (existingBg instanceof GradientDrawable) {
                    ((GradientDrawable) existingBg).setCornerRadius(radius);
                } else if (existingBg instanceof RoundedBitmapDrawable) {
                    ((RoundedBitmapDrawable) existingBg).setCornerRadius(radius);
                }
                target.setForeground(shape);
            } else {
                shape.setCornerRadius(0f);
                target.setPadding(border, border, border, border);
            }

            // Clipping to the background outline set at the top keeps the content inside the
            // rounded shape.
            target.setClipToOutline(true);
        }

        if (shadow) {
            float density = getActivity().getResources().getDisplayMetrics().density;
            float elevationValue = Integer.parseInt(elevation) * density;
            target.setElevation(elevationValue + 0.5f);
        }
    }

    public abstract View buildView(CcmdActivity activity, JsonData json);

    /**
     * Chooses the layout params by where the view sits. The condition reads as parent being
     * neither ScrollPageView nor MapElement, or this being the root, so a root always takes the
     * first branch; children of those two parents get MinMaxLayoutParams. A zero size amount
     * becomes WRAP_CONTENT in every branch.
     */
    protected void applyLayout(View targetView) {
        tagView(targetView);
        targetView.setEnabled(enabled);

        ElementLayoutHolder.ElementLayout.applyVisibility(this, targetView);

        int sizeV = sizeVertical.resolve(0);
        int sizeH = sizeHorizontal.resolve(0);

        if (!(parent instanceof ScrollPageView) && !(parent instanceof MapElement) || parent == this) {
            // The pager check reads getParent, so it only holds for a view already added to its
            // pager; any other view gets PercentLinearLayout params.
            if (targetView.getParent() instanceof PagingViewPager) {
                int width = sizeHorizontal.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeH;
                int height = sizeVertical.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeV;
                PagingViewPager.PercentLayoutParams pagerParams = new PagingViewPager.PercentLayoutParams(width, height, minSizeHorizontal, minSizeVertical, maxSizeHorizontal, maxSizeVertical);
                applyLayoutParams(null, null, pagerParams, targetView);
            } else {
                int width = sizeHorizontal.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeH;
                int height = sizeVertical.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeV;
                PercentLinearLayout.LayoutParams percentParams = new PercentLinearLayout.LayoutParams(width, height, minSizeHorizontal, minSizeVertical, maxSizeHorizontal, maxSizeVertical);
                applyLayoutParams(null, percentParams, null, targetView);
            }
        } else {
            int width = sizeHorizontal.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeH;
            int height = sizeVertical.getAmount() == 0f ? ViewGroup.LayoutParams.WRAP_CONTENT : sizeV;
            MinMaxLayoutParams screenParams = new MinMaxLayoutParams(width, height, minSizeHorizontal, minSizeVertical, maxSizeHorizontal, maxSizeVertical);
            applyLayoutParams(screenParams, null, null, targetView);
        }
    }

    /**
     * Percentage sizes need a measurement: with 0 a layout listener sets the text from the view's
     * measured width on each layout, otherwise the given value is used, and PreDrawSizeListener
     * passes the width. Other units resolve against 0. Sizes are set in pixels.
     */
    protected void applyTextSize(int measuredHeight, View targetView, CcmdActivity context) {
        if (!(targetView instanceof TextView)) {
            return;
        }

        if (textSize.getUnit() == SizeValue.UnitType.PERCENTAGE) {
            if (measuredHeight == 0) {
                targetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int width = v.getMeasuredWidth();
                        setMeasuredWidth(width);
                        ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(width));
                    }
                });
            } else {
                ((TextView) targetView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(measuredHeight));
            }
        } else {
            ((TextView) targetView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(0));
        }
    }

    public void tagView(View targetView) {
        try {
            tagViewWithParam(targetView, null);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * The plain tag holds the name, which bindView matches to find the view again; the keyed tags
     * hold the instance id, an optional action parameter and the analytics tag.
     */
    public void tagViewWithParam(View targetView, String tag) {
        targetView.setTag(name);
        targetView.setTag(R.id.instance_tag, instanceId);
        targetView.setTag(R.id.action_param_tag, tag);
        targetView.setTag(R.id.analytics_tag, analyticsTag);
    }

    /**
     * Needs a bound view, since the image is loaded into the SwipeableView.
     */
    protected void loadBackImage() {
        if (!TextUtils.isEmpty(backImage)) {
            ImageLoader.getInstance().loadUrlIntoTarget(backImage, view);
        }
    }

    /**
     * The given view is used when its own tag equals the name, ignoring case; otherwise a
     * descendant is found with findViewWithTag, which compares tags with equals, so that match is
     * case-sensitive. With no match the current view stays.
     */
    public void bindView(View targetView) {
        if (targetView.getTag() != null && targetView.getTag().toString().equalsIgnoreCase(name)) {
            view = new SwipeableView(targetView, this);
        } else {
            View foundView = targetView.findViewWithTag(name);
            if (foundView != null) {
                view = new SwipeableView(foundView, this);
            }
        }
    }

    public void deselect() {
        try {
            setSelected(false);
        } catch (UnusedSignalException ignored) {
        }
    }

    public void disable() {
        try {
            setEnabled2(false);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Releases the view's actions, destroys children for containers, then drops the view and
     * resets loadHandled.
     */
    public void destroy() {
        if (view != null) {
            view.releaseActions();
        }

        if (isContainer()) {
            ((GroupElement) this).destroyChildren();
        }

        clearView();
    }

    public void clearView() {
        try {
            view = null;
            loadHandled = false;
        } catch (UnusedSignalException ignored) {
        }
    }

    public void enable() {
        try {
            setEnabled2(true);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Tracks only when getTapValue gives text for View; for that type it returns analyticsValue,
     * which stays empty until resolveAnalyticsTag runs.
     */
    public void fireViewEvent() {
        try {
            if (TextUtils.isEmpty(getTapValue(ANALYTICS_TAG_VIEW))) {
                return;
            }

            AnalyticsTracker.Companion.getInstance().trackElement(ANALYTICS_TAG_VIEW, this);
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Containers are exactly the GroupElement subclasses, as isPageView checks.
     */
    public boolean isContainer() {
        return isPageView();
    }

    public void notifyIfVisible() {
        if (isFullyVisible()) {
            fireViewEvent();
        }
    }

    /**
     * True only when the global visible rectangle has the view's full width and height, so any
     * clipping by the screen or by ancestors gives false.
     */
    public boolean isFullyVisible() {
        if (getView() == null) {
            return false;
        }

        if (getView().getView() == null) {
            return false;
        }

        Rect bounds = new Rect();
        return getView().getView().getGlobalVisibleRect(bounds)
                && getView().getView().getHeight() == bounds.height() && getView().getView().getWidth() == bounds.width();
    }

    /**
     * True when any part of the view is visible, as getLocalVisibleRect reports.
     */
    public boolean isVisibleInScroll(ScrollView scrollView) {
        if (getView() == null) {
            return false;
        }

        if (getView().getView() == null) {
            return false;
        }

        Rect bounds = new Rect();
        scrollView.getHitRect(bounds);
        return getView().getView().getLocalVisibleRect(bounds);
    }

    /**
     * Fires the VISIBLE actions through ActionDispatcher the first time the element shows inside
     * the scroll view; loadHandled blocks repeats until clearView or a content notification resets
     * it.
     */
    public void sendVisibleEvent(ScrollView scrollView) {
        try {
            if (loadHandled) {
                return;
            }

            if (getActions("VISIBLE").isEmpty()) {
                return;
            }

            if (getView() == null) {
                return;
            }

            if (getView().getView() == null) {
                return;
            }

            if (scrollView != null && isVisibleInScroll(scrollView)) {
                ActionDispatcher.handleEvent(this, "VISIBLE", activity, getView().getView());
                loadHandled = true;
            }
        } catch (UnusedSignalException ignored) {
        }
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public String getActiveKey() {
        return activeKey;
    }

    /**
     * Only a page-view parent is asked; it selects this child by instance id.
     */
    public void refreshParent() {
        if (getParent2().isPageView()) {
            ((GroupElement) getParent2()).selectChildById(getInstanceId());
        }
    }

    /**
     * With autoSelect, a binding that has no [selected] entry in IndexedPathTracker gets one
     * pointing at index 0, e.g. binding items stores items[selected]:0; an existing selection is
     * kept.
     */
    protected void syncSelectedState() {
        if (autoSelect) {
            IndexedPathTracker trackerInstance = IndexedPathTracker.getInstance();
            StringBuilder bindingBuilder = new StringBuilder();
            bindingBuilder.append(getBinding());
            bindingBuilder.append("[selected]");

            if (trackerInstance.getValueText(bindingBuilder.toString()).length() == 0) {
                IndexedPathTracker tracker = IndexedPathTracker.getInstance();
                StringBuilder trackerBuilder = new StringBuilder();
                trackerBuilder.append(getBinding());
                tracker.storeEntry(trackerBuilder.append("[selected]:0").toString());
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public List<JsonData> getLoadActions() {
        return loadActions;
    }

    /**
     * For Tap with no analytics tag, the value comes from the nearest ancestor with a tag,
     * stopping at the root, which returns its own value. Every other case returns this element's
     * analyticsValue.
     */
    public String getTapValue(String actionType) {
        if ("Tap".equalsIgnoreCase(actionType)
                && TextUtils.isEmpty(analyticsTag)) {
            if (getRoot() == this) {
                return analyticsValue;
            }
            return getParent2().getTapValue(actionType);
        }
        return analyticsValue;
    }

    /**
     * Tags holding ${ or |~ are treated as templates and resolved through ExpressionUtils, plain
     * tags are used as they are, and an empty tag leaves analyticsValue unchanged.
     */
    public void resolveAnalyticsTag() {
        if (TextUtils.isEmpty(analyticsTag)) {
            return;
        }

        if (analyticsTag.contains("${") || analyticsTag.contains("|~")) {
            analyticsValue = ExpressionUtils.resolveTemplate(analyticsTag, null);
        } else {
            analyticsValue = analyticsTag;
        }
    }

    public void toggleSelected() {
        setSelected(!isSelected());
    }

    /**
     * Mirrors the flag into data so later rereads of data, such as setProperties, keep it, then
     * refreshes.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        putPageState("selected", Boolean.toString(this.selected));
        refresh();
    }

    /**
     * Same pattern as setSelected for the enabled flag; applyLayout passes it on to the view.
     */
    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
        putPageState("enabled", Boolean.toString(this.enabled));
        refresh();
    }

    public boolean isPageView() {
        return this instanceof GroupElement;
    }

    public void onScrollChanged(ScrollView scrollView) {
        try {
            sendVisibleEvent(scrollView);
        } catch (UnusedSignalException ignored) {
        }
    }

    public UiElement getRoot() {
        return root;
    }

    /**
     * The key is the root name with this element's instance id, e.g. home:5.
     */
    public boolean removeFromCache() {
        try {
            return removePage(root.name, instanceId);
        } catch (UnusedSignalException ignored) {
            return false;
        }
    }

    /**
     * Drops this element's cached page unless withPreviousState is true, ignoring case; a null
     * argument keeps the cache. Then the view is cleared and all attributes are read again from
     * the initial snapshot.
     */
    public void reload(JsonData json) {
        if (json != null && (!json.hasKey("withPreviousState") || !json.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true"))) {
            removeFromCache();
        }
        clearView();
        load(getInitialData());
    }

    /**
     * hide, show and setHidden each replace the StateValue and refresh, so the bound view shows
     * the new state.
     */
    public void hide() {
        try {
            visibility = new StateValue(false);
            refresh();
        } catch (UnusedSignalException ignored) {
        }
    }

    public void setLabel(String newLabel) {
        try {
            label = newLabel;
        } catch (UnusedSignalException ignored) {
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Also writes the index into data as text, e.g. 2 becomes the text 2, which through
     * setProperties rereads attributes and refreshes.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        setProperties(new String[]{"currentIndex"}, new String[]{index + ""});
    }

    /**
     * Spreads the flag up through each parent; the root is its own parent, so the check against
     * the root ends the walk there.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (this != getRoot()) {
            getParent2().setDirty(dirty);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public UiElement getParent2() {
        return parent;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Starts with the activity's manager and walks up from the parent; the first ancestor below
     * the root with both a view and a fragment supplies its child fragment manager. The root
     * itself is never checked, and for a root the loop does not run. Null without an activity.
     */
    public FragmentManager getFragmentManager() {
        if (getActivity() == null) {
            return null;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        UiElement rootElement = getRoot();
        UiElement traversal = getParent2();

        // Walks up until the root is reached
        while (rootElement != traversal) {
            if (traversal.getView() != null && traversal.getFragment() != null) {
                fragmentManager = traversal.getFragment().getChildFragmentManager();
                break;
            }
            traversal = traversal.getParent2();
        }
        return fragmentManager;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getType() {
        return type;
    }

    public void setFragment(Fragment fragment) {
        try {
            this.fragment = fragment;
        } catch (UnusedSignalException ignored) {
        }
    }

    public SizeValue getSizeHorizontal() {
        return sizeHorizontal;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    public SizeValue getSizeVertical() {
        return sizeVertical;
    }

    public SwipeableView getView() {
        return view;
    }

    public void setDataKey(String dataKey) {
        try {
            this.dataKey = dataKey;
        } catch (UnusedSignalException ignored) {
        }
    }

    public void setActivity(CcmdActivity activity) {
        try {
            this.activity = activity;
        } catch (UnusedSignalException ignored) {
        }
    }

    public void select() {
        try {
            setSelected(true);
        } catch (UnusedSignalException ignored) {
        }
    }

    public abstract void render();

    public void show() {
        try {
            visibility = new StateValue(true);
            refresh();
        } catch (UnusedSignalException ignored) {
        }
    }

    public void setHidden() {
        try {
            visibility = new StateValue("collapsed");
            refresh();
        } catch (UnusedSignalException ignored) {
        }
    }

    public void redraw() {
        if (view != null) {
            view.show();
        }
    }

    public void setMeasuredHeight(int height) {
        try {
            measuredHeight = height;
        } catch (UnusedSignalException ignored) {
        }
    }

    public void setMeasuredWidth(int width) {
        try {
            measuredWidth = width;
        } catch (UnusedSignalException ignored) {
        }
    }

    public void setName(String name) {
        try {
            this.name = name;
        } catch (UnusedSignalException ignored) {
        }
    }

    /**
     * Searches outward from the nearest container: this element if it is a GroupElement, otherwise
     * its parent, or the parent's parent when the parent is a MapElement inside a GroupElement.
     * The container's own name and then its children are matched, and searched container names go
     * into visitedComponents, which is passed on. Without a match the search climbs to the
     * container's parent group. Climbing needs a parent and root whose names differ from this
     * name, which stops it at the root because the root is its own parent.
     */
    public UiElement findComponent(String selector, HashSet<String> visitedComponents) {
        if (visitedComponents == null) {
            visitedComponents = new HashSet<>();
        }

        GroupElement container = null;

        if (this instanceof GroupElement) {
            container = (GroupElement) this;
        } else if (parent != null && !parent.getName().equalsIgnoreCase(getName()) && !root.getName().equalsIgnoreCase(getName())) {
            if (parent instanceof GroupElement || parent instanceof MapElement) {
                if (parent instanceof MapElement && ((MapElement) parent).parent instanceof GroupElement) {
                    container = (GroupElement) ((MapElement) parent).parent;
                } else {
                    container = (GroupElement) parent;
                }
            }
        }

        if (container == null) {
            return null;
        }

        UiElement matchedElement = null;
        if (container.getName().equalsIgnoreCase(selector)) {
            matchedElement = container;
        }

        if (matchedElement == null) {
            matchedElement = container.findChildByName(selector, visitedComponents);
        }

        visitedComponents.add(container.getName());

        if (matchedElement == null) {
            GroupElement parentContainer = null;
            if (parent != null && !parent.getName().equalsIgnoreCase(getName()) && !root.getName().equalsIgnoreCase(getName()) && parent instanceof GroupElement) {
                UiElement containerParent = container.parent;
                if (containerParent instanceof GroupElement) {
                    parentContainer = (GroupElement) containerParent;
                } else if (containerParent.parent instanceof GroupElement) {
                    parentContainer = (GroupElement) containerParent.parent;
                }
            }

            if (parentContainer != null) {
                return parentContainer.findComponent(selector, visitedComponents);
            }
        }

        return matchedElement;
    }

    /**
     * Leaf form of the lookup: only this element's name is compared, ignoring case.
     */
    public UiElement findSelf(String selector, HashSet<String> visitedComponents) {
        try {
            if (getName().equalsIgnoreCase(selector)) {
                return this;
            }
        } catch (UnusedSignalException ignored) {
        }
        return null;
    }

    public int getInstanceId() {
        try {
            return instanceId;
        } catch (UnusedSignalException ignored) {
            return 0;
        }
    }

    /**
     * Creates the merged object on first use and merges staticParams into it on every call; null
     * when this element has no static parameters, in which case StaticParameters placeholders are
     * not expanded.
     */
    public JsonData mergeStaticParams() {
        if (staticParams != null) {
            if (mergedStaticParams == null) {
                mergedStaticParams = new JsonData("{}");
            }
            mergedStaticParams.merge(staticParams);
            return mergedStaticParams;
        }
        return null;
    }

    /**
     * Background and typeface are applied at once, while sizing waits for PreDrawSizeListener. The
     * background must come first because the pre-draw step rounds a gradient background and the
     * border is layered over whatever background is there.
     */
    protected void attachDrawListener(View targetView) {
        ViewTreeObserver observer = targetView.getViewTreeObserver();
        applyBackground(targetView);
        applyTypeface(targetView, getActivity());
        observer.addOnPreDrawListener(new PreDrawSizeListener(this, targetView));
    }

    public JsonData getData() {
        return data;
    }

    public JsonData getInitialData() {
        return initialData;
    }
}
