/*
 * Builds UI page components from project JSON and caches them by name. loadContent flattens the
 * project tree through collectChildren. It turns each qualifying page into a UiElement in pages
 * and passes it through DeepLinkRouter.routeLaunch, then builds and routes the pages queued by
 * addPending. getPage starts that load on demand from DataStore project data and, on a miss,
 * registers an event task keyed by the name plus availabilityTag. getContentValue resolves dotted
 * Content/StaticContent paths against the cache. The application must be set, by init or the first
 * getPage, before a load, because tracing and broadcasts use it.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaridor.ccmd.data.content.ContentException;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;
import com.melvero.common.event.EventManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentManager {

    /**
     * Suffix added to page names to form event task keys; it is shared by getPage and the
     * AppConfiguration registration in loadContent.
     */
    public static String availabilityTag = "Available";
    private Context context;
    private CcmdApplication application;
    /**
     * Cache of built pages by name; a plain HashMap, not synchronized like pending.
     */
    public Map<String, UiElement> pages = new HashMap();
    /**
     * Pages queued by addPending and drained by flushPending; its concurrent iterator lets entries
     * be removed while iterating.
     */
    private ConcurrentHashMap<String, JsonData> pending = new ConcurrentHashMap<>();
    /**
     * True while loadContent runs, so getPage does not start a second load from inside one.
     */
    private boolean creating = false;

    /**
     * Lazy holder: the singleton is created on the first getInstance call. If construction throws
     * ContentException, instance stays null.
     */
    private static class InstanceHolder {
        public static final ContentManager instance;

        static {
            ContentManager created = null;
            try {
                created = new ContentManager();
            } catch (ContentException e) {
            }
            instance = created;
        }
    }

    public static ContentManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Handles three shapes. Without projectData it returns ccmd's own children. With missing or
     * empty componentData it returns projectData's children. Only in the third case does it append
     * to and return dataList. Then the five fixed pages come first, in listed order, followed by
     * CommonComponents holding every componentData entry, then the remaining children in HashMap
     * order. For example, children Home, AppTheme and AppCertificates give AppCertificates,
     * AppTheme, CommonComponents, Home.
     */
    private List<JsonData> collectChildren(List<JsonData> dataList, JsonData ccmd) {
        JsonData projectData = ccmd.getChild("projectData");
        JsonData componentData = ccmd.getChild("componentData");
        if (projectData == null) {
            return ccmd.getDataList("children");
        }
        if (componentData == null || componentData.isEmpty()) {
            return projectData.getDataList("children");
        }
        HashMap<String, JsonData> children = projectData.getDataMap("children", "name");
        JsonData componentPage = null;
        if (children.containsKey("CommonComponents")) {
            componentPage = children.get("CommonComponents");
        } else {
            // When the project has no CommonComponents page, a fresh vertical container stands in
            // for it.
            componentPage = new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");
        }
        // pages that go first, in this order, ahead of the common components
        List<String> orderedPages = new ArrayList<>();
        orderedPages.add("AppCertificates");
        orderedPages.add("AppLaunchActions");
        orderedPages.add("AppTheme");
        orderedPages.add("AppImageCDN");
        orderedPages.add("AppFormats");
        List<JsonData> commonComponents = new ArrayList<>();
        Iterator<String> iter = componentData.getKeys();
        while (iter.hasNext()) {
            commonComponents.add(componentData.getChild(iter.next()));
        }
        assert componentPage != null;
        componentPage.putList("children", commonComponents);
        for (String name : orderedPages) {
            if (children.containsKey(name)) {
                dataList.add(children.get(name));
                // Removed here so the loop over the remaining children does not add it twice.
                children.remove(name);
            }
        }
        dataList.add(componentPage);
        for (Map.Entry<String, JsonData> entry : children.entrySet()) {
            dataList.add(entry.getValue());
        }
        return dataList;
    }

    /**
     * Builds each queued page, overwriting any same-named cached page, routes its launch data, and
     * removes it through the iterator.
     */
    private void flushPending(JsonData ccmd, Boolean projectDataChanged, JsonData launchData) {
        if (this.pending.size() > 0) {
            Iterator<Map.Entry<String, JsonData>> entries = this.pending.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, JsonData> entry = entries.next();
                String name = entry.getKey();
                JsonData page = entry.getValue();
                this.pages.put(name, UiElement.createComponent(page, null));
                DeepLinkRouter.routeLaunch(name, ccmd, projectDataChanged, launchData);
                entries.remove();
            }
        }
    }

    /**
     * Clears the cache first, so every load replaces all pages. Pages already pending are skipped
     * in the first pass and are built and routed only when flushed.
     */
    public void loadContent(JsonData ccmd, Boolean projectDataChanged, JsonData launchData) {
        try {
            this.creating = true;
            this.application.startTrace("CreatingContentElements");
            clearPages();
            List<JsonData> dataList = collectChildren(new ArrayList<>(), ccmd);
            // With nothing to build, the cache stays empty, so the next getPage tries to load
            // again.
            if (dataList.isEmpty()) {
                this.application.stopTrace("CreatingContentElements");
                this.creating = false;
                return;
            }
            for (JsonData page : dataList) {
                // The check is on the page's whole JSON text in lower case, so "children" anywhere
                // in it qualifies the page.
                if (page.toString().toLowerCase(Locale.ROOT).contains("children")) {
                    String name = page.getStringOrEmpty("name");
                    this.pages.put(name, UiElement.createComponent(page, null));
                    if (name.startsWith("AppConfiguration")) {
                        // Registers a PageAvailableTask under the page name plus availabilityTag.
                        EventManager.addEventTask(name + availabilityTag,
                                new DataUtilKotlin.PageAvailableTask(name));
                    }
                    if (!this.pending.containsKey(name)) {
                        DeepLinkRouter.routeLaunch(name, ccmd, projectDataChanged, launchData);
                    }
                }
            }
            this.application.stopTrace("CreatingContentElements");
            // Repeats because routing during a flush may queue further pending pages.
            while (this.pending.size() > 0) {
                flushPending(ccmd, projectDataChanged, launchData);
            }
            this.creating = false;
        } catch (ContentException e) {
            this.application.stopTrace("CreatingContentElements");
            this.creating = false;
        }
    }

    /**
     * On the first request, builds all pages if project data exists and no load is running.
     * Returns null for an unknown page and registers an ActionEventTask under the name plus
     * availabilityTag. The activity must be non-null until the application has been set.
     */
    public UiElement getPage(String name, JsonData data, CcmdActivity activity) {
        if (this.application == null) {
            this.application = (CcmdApplication) activity.getApplication();
        }
        // The project is loaded only while the cache is empty; once pages exist, later calls never
        // reload it here.
        if (this.pages.size() <= 0) {
            JsonData projectData = DataStore.getInstance().getProjectData(null);
            if (projectData != null && !projectData.isEmpty() && !this.creating) {
                loadContent(projectData, Boolean.FALSE, new JsonData());
            }
        }
        if (this.pages.containsKey(name)) {
            return this.pages.get(name);
        }
        if (data == null) {
            data = new JsonData();
        }
        if (activity == null) {
            activity = CcmdActivity.instance;
        }
        // the page is requested again once it becomes available
        EventManager.addEventTask(name + availabilityTag, new ActionEventTask(data, activity));
        return null;
    }

    public void clearPages() {
        try {
            this.pages.clear();
        } catch (ContentException e) {
        }
    }

    /**
     * The first stored page for a name wins, unlike flushPending, which overwrites.
     */
    public void putPage(String name, JsonData data) {
        if (this.pages.containsKey(name)) {
            return;
        }
        this.pages.put(name, UiElement.createComponent(data, null));
    }

    public boolean hasPage(String name) {
        try {
            return this.pages.containsKey(name);
        } catch (ContentException e) {
            return false;
        }
    }

    /**
     * Keeps the first data queued for a name; later calls for the same name are ignored.
     */
    public void addPending(String pageName, JsonData page) {
        if (!this.pending.containsKey(pageName)) {
            this.pending.put(pageName, page);
        }
    }

    /**
     * Clears cached pages so a later getPage loads again with the new context.
     */
    public void init(Context context2, CcmdApplication application2) {
        clearPages();
        this.context = context2;
        this.application = application2;
    }

    /**
     * Splits on dots. "Content.Home.title" gives the page Home and the path "Home.title", which
     * contains a dot and goes to getProperty. "Content.Home" gives the path "Home", which equals
     * the page name and returns the initial data. Empty input, another prefix or no page name
     * gives ""; only a ContentException gives null.
     */
    public String getContentValue(String uriString) {
        try {
            if (TextUtils.isEmpty(uriString)) {
                return "";
            }
            String[] parts = uriString.split("\\.");
            String prefix = parts[0];
            String pageName = parts.length > 1 ? parts[1] : "";
            if (!"Content".equalsIgnoreCase(prefix) && !"StaticContent".equalsIgnoreCase(prefix) || TextUtils.isEmpty(pageName)) {
                return "";
            }
            // Checking hasPage first means the cache is non-empty, so getPage neither loads nor
            // registers an event task here.
            if (getInstance().hasPage(pageName)) {
                UiElement page = getPage(pageName, null, null);
                if (page == null) {
                    return "";
                }
                String path = uriString.replaceFirst(prefix + ".", "");
                if (path.contains(".")) {
                    return page.getProperty(path);
                }
                if (path.equalsIgnoreCase(pageName)) {
                    return page.getInitialData().toString();
                }
            }
            return "";
        } catch (ContentException e) {
            return null;
        }
    }

    /**
     * Does nothing when launch data is null; otherwise the launch data is sent as a JSON string in
     * a local broadcast.
     */
    public void broadcastFetchFinished(Boolean projectDataChanged, JsonData launchDataEx) {
        if (launchDataEx == null) return;
        Intent intent = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        intent.putExtra("projectDataChanged", projectDataChanged);
        intent.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", launchDataEx.toString());
        LocalBroadcastManager.getInstance(this.application).sendBroadcast(intent);
    }
}
