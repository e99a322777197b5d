package app.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.ui.AppHelper;
import com.quaridor.scriveneroil.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import com.melvero.common.module.IPermissionModule;

import app.action.UiHelper;
import app.auth.PrefsRepository;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.bridge.ModuleRegistry;
import app.tracking.TrackingHelper;
import app.util.Logger;
import app.updatecheck.AppVersion;
import app.updatecheck.AppVersionKt;
import location.CoreLocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Central session and persistence store.
 *
 * Storage type selection
 *
 *   "no"      — RAM only.
 *   "persist" — Written via PrefsRepository.
 *   "secure"  — Written via PrefsRepository.
 *   "page"    — RAM only, but keys tracked in pageKeys so they can be
 *               evicted together.
 */
public class DataStore {

    private static final String TAG = "c0";

    /** Lazy holder — the JVM guarantees construction happens exactly once. */
    private static class InstanceHolder {
        public static final DataStore INSTANCE = new DataStore();
    }

    /** Returns the singleton, initialising it on first access. */
    public static DataStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    /** Record of every key that was stored as "page", for bulk eviction. */
    private static HashSet<String> pageKeys;

    /**
     * L1 in-memory cache. Consulted first on every read; populated on first
     * persistent or repository read so subsequent reads hit RAM directly.
     */
    private static Map<String, JsonData> cache;

    /** Storage type recorded per key to prevent it mutating once assigned. */
    private static Map<String, String> storageTypes;

    /** Key-value storage used for "persist" and "secure" writes. */
    private PrefsRepository repository;

    private Context context;
    private boolean loggedInLaunchCounted = false;
    private boolean launchCounted = false;
    private boolean broadcastEnabled = false;
    private Stack<String> pendingBroadcasts = new Stack<>();

    // Static initializer: runs once on the first access to DataStore.
    static {
        pageKeys = new HashSet<>();
        cache = new HashMap<>();
        storageTypes = new HashMap<>();
    }

    // ── init ─────────────────────────────────────────────────────────────────

    /**
     * Bootstraps the store on each app launch. Clears the in-memory cache, rebuilds
     * SystemData (device info, launch counts), loads default launch-action
     * rules, then defers module initialisation until OnModulesInit.
     */
    public void init(Context context) {
        // Order matters: clearing the cache first forces the reads below to reload from persistent
        // storage, and the flags are reset so this launch can be counted once.
        this.context = context;
        cache.clear();
        this.loggedInLaunchCounted = false;
        this.launchCounted = false;
        initSystemData();
        recordLaunch();
        countLoggedInLaunch();
        loadDefaultLaunchActions(context);
        updateOptimizationLevel();
        updateCoreVersion();
        // Drops notifications queued by the writes above.
        this.pendingBroadcasts.clear();
    }

    // ── Read ─────────────────────────────────────────────────────────────────

    /**
     * Reads a value via dot-notation path (e.g. "CartData.total").
     * Resolves ${selected} if present, then delegates to the root JsonData.
     */
    public String getValue(String path) {
        // Only the segment before the first dot picks the container; "CartData.total" reads
        // container "CartData", and the whole path is then passed to it.
        if (TextUtils.isEmpty(path)) return "";
        if (path.contains("${selected}"))
            path = IndexedPathTracker.getInstance().buildSelectedKey(path);
        String key = path.split("\\.")[0];
        // Any first segment starting with "SessionData" is routed to the session store, and only
        // the text after the first dot is used as the session key.
        if (key.startsWith("SessionData"))
            return getSessionValue(path.substring(path.indexOf(".") + 1));
        JsonData data = getData(key);
        return data != null ? data.getPathValue(path) : "";
    }

    /**
     * Tiered read in order of descending speed:
     * 1. In-memory cache (result may be promoted from a lower tier).
     * 2. SharedPreferences (persistent keys written in a previous session).
     * 3. PrefsRepository (keys that were stored as "secure").
     * Returns null only if the key is absent from all three tiers.
     */
    public JsonData getData(String key) {
        // A key mapped to null in the cache still counts as present, so after a removal this
        // returns null without consulting the persistent tiers until the cache is cleared.
        if (cache.containsKey(key)) return cache.get(key);
        JsonData stored = loadFromPreferences(key);
        // The first tier that yields a value records the storage type, unless a type was already
        // assigned.
        if (!storageTypes.containsKey(key) && stored != null)
            storageTypes.put(key, "persist");
        if (stored == null) {
            stored = loadFromRepository(key);
            if (!storageTypes.containsKey(key) && stored != null)
                storageTypes.put(key, "secure");
        }
        if (stored != null) {
            cache.put(key, stored);
            return stored;
        }
        return null;
    }

    public void putInMemory(String key, JsonData data) {
        if (!storageTypes.containsKey(key)) storageTypes.put(key, "no");
        cache.put(key, data);
    }

    public List<JsonData> getList(String path) {
        List<JsonData> result = new ArrayList<>();
        if (TextUtils.isEmpty(path)) return result;
        if (path.contains("${selected}"))
            path = IndexedPathTracker.getInstance().buildSelectedKey(path);
        String key = path.split("\\.")[0];
        JsonData data = getData(key);
        if (data != null) result = data.getListAtPath(path.replace(key + ".", ""));
        return result;
    }

    /** Reads from the default SharedPreferences unless cached, caching the result. */
    public JsonData loadFromPreferences(String key) {
        // Returns a cached value even if it came from another tier.
        if (cache.containsKey(key)) return cache.get(key);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JsonData data = new JsonData(prefs.getString(key, null));
        // A value is cached only when its string form is non-null, so a miss is never cached.
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }
        return null;
    }

    /** Reads via PrefsRepository unless cached, caching the result. */
    public JsonData loadFromRepository(String key) {
        if (cache.containsKey(key)) return cache.get(key);
        // A missing key is read as an empty string rather than null.
        JsonData data = new JsonData(getRepository(context).getString(key, ""));
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }
        return null;
    }

    public JsonData getProjectData(JsonData contentRepo) {
        JsonData result = new JsonData();
        // A null argument falls back to the stored "ContentRepoData". If no "projectData" is
        // found, an empty object is returned, never null.
        if (contentRepo == null) contentRepo = getData("ContentRepoData");
        if (contentRepo != null && contentRepo.hasKey("projectData"))
            result = contentRepo.getChild("projectData");
        return result;
    }

    public Map<String, JsonData> getCache() {
        // This is the live map, so callers' changes affect every reader.
        return cache;
    }

    public String getSessionValue(String key) {
        JsonData sessionData = getInstance().getData("Internal_SessionData");
        if (sessionData == null) return "";
        JsonData value = sessionData.getChild(key);
        if (value == null) return "";
        // Expired entries are removed lazily, on read. The rewrite uses "no", so only the RAM copy
        // loses the entry.
        if (getInstance().isExpired(value)) {
            sessionData.remove(key);
            getInstance().store("Internal_SessionData", sessionData, "no");
            return "";
        }
        return value.getStringOrEmpty("value");
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    public void removeData(String key, String reason) {
        if (key == null || key.isEmpty()) return;
        // Removal works on whole containers, so "CartData.total" removes all of "CartData".
        if (key.contains(".")) key = key.substring(0, key.indexOf("."));
        // The reason is used as the storage type: "persist" or "secure" also write null through
        // the repository.
        store(key, null, reason);
        // Sent explicitly because putCache skips notifications for null values.
        notifyChanged(context, key);
    }

    /** Stores the value using the storage type already recorded for the key, or "no". */
    public void saveData(String key, JsonData value) {
        String storageType = storageTypes.containsKey(key) ? storageTypes.get(key) : "no";
        store(key, value, storageType);
    }

    /**
     * Full write path. Once a storageType is assigned to a key it stays fixed —
     * the first call's type wins. putCache always updates the L1 cache and, for
     * non-null values, fires a change notification; the storageType determines
     * whether persistValue also runs (PrefsRepository for "persist" and "secure") or the
     * key is just tracked in pageKeys ("page"). "no" writes to cache only.
     */
    public void store(String key, JsonData value, String storageType) {
        // Only the recorded type is fixed. The switch below uses the type passed in this call, so
        // each call decides whether this write persists.
        if (!storageTypes.containsKey(key)) storageTypes.put(key, storageType);
        putCache(key, value);
        switch (storageType) {
            case "persist":
            case "secure":
                persistValue(key, value);
                break;
            case "page":
                pageKeys.add(key);
                break;
        }
    }

    /** Writes the value to the RAM cache and notifies listeners when it is non-null. */
    private void putCache(String key, JsonData data) {
        cache.put(key, data);
        if (data != null) notifyChanged(context, key);
    }

    /** Serializes the value and writes it through PrefsRepository. */
    private void persistValue(String key, JsonData data) {
        getRepository(context).putString(key,
                data != null ? data.toString() : null);
    }

    /**
     * Called after a login was stored: drops the RAM copies of "persist" and "secure" keys, so the
     * next reads come from the stored tiers, and counts this launch as a logged-in one.
     */
    public void reload() {
        for (Map.Entry<String, String> entry : storageTypes.entrySet()) {
            if ("persist".equals(entry.getValue()) || "secure".equals(entry.getValue()))
                cache.remove(entry.getKey());
        }
        countLoggedInLaunch();
    }

    /** Evicts a single key from the RAM cache without touching any persistent tier. */
    public void removeCache(String key) {
        cache.remove(key);
    }

    /** Evicts all keys that were stored as "page" from the RAM cache. */
    public void clearPageKeys() {
        // pageKeys is kept after eviction, so later calls evict the same keys again.
        for (String key : pageKeys) removeCache(key);
    }

    /** Wipes the entire RAM cache. */
    public void clearCache() {
        cache.clear();
    }

    public void removePreference(String key) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        // commit() writes synchronously. The RAM cache keeps any copy of the key.
        editor.commit();
    }

    // ── SystemData helpers ────────────────────────────────────────────────────

    public void putSystemString(String field, String value) {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        data.putString(field, value);
        // Each field update re-stores the whole SystemData object.
        store("SystemData", data, "persist");
    }

    public void putSystemBool(String field, boolean value) {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        data.putBoolean(field, value);
        store("SystemData", data, "persist");
    }

    public void putSystemData(String field, JsonData value) {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        data.putChild(field, value);
        store("SystemData", data, "persist");
    }

    public void removeSystemField(String field) {
        JsonData data = getData("SystemData");
        if (data != null) {
            data.remove(field);
            store("SystemData", data, "persist");
        }
    }

    public JsonData getSystemDataWithNow() {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        // getData returns the cached instance, so "now" also stays in the cached SystemData
        // without being stored.
        data.putString("now",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return data;
    }

    public void recordLaunch() {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        String lastCount = data.getStringOrEmpty("totalAppLaunchCount");
        // The stored count must be numeric, or parseInt throws. "4" becomes 5, and a missing value
        // counts as 0.
        int count = Integer.parseInt(TextUtils.isEmpty(lastCount) ? "0" : lastCount);
        data.putInt("totalAppLaunchCount", count + 1);
        try {
            long installTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            data.putString("appInstallDate",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(installTime));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Package Not Fond Exception : " + e.getMessage());
        }
        store("SystemData", data, "persist");
    }

    public void updateOptimizationLevel() {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Mapping: ignoring and not restricted gives "unrestricted", ignoring and restricted gives
        // "backgroundRestricted", restricted only gives "restricted", neither gives
        // "batteryOptimized".
        boolean ignoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        // Below Android S, restricted is always false.
        boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .isBackgroundRestricted();
        String level;
        if (ignoring && !restricted) {
            level = "unrestricted";
        } else if (ignoring) {
            level = "backgroundRestricted";
        } else {
            level = restricted ? "restricted" : "batteryOptimized";
        }
        data.putString("optimizationLevel", level);
        store("SystemData", data, "persist");
    }

    private void updateCoreVersion() {
        if (getInstance().getData("SettingsData") == null) return;
        JsonData settings = getInstance().getData("SettingsData").getChild("versionInfo");
        if (settings == null) return;
        String prevCoreVer = settings.getStringOrEmpty("coreVersion");
        JsonData sysData = getInstance().getData("SettingsData");
        // The flag goes on the SettingsData root, not inside versionInfo. It is true when the
        // stored coreVersion differs from the current one.
        sysData.putBoolean("isCoreVersion",
                !prevCoreVer.equals(DataUtilKotlin.Companion.getVersion()));
        getInstance().store("SettingsData", sysData, "persist");
    }

    /**
     * Loads "Default_App_Launch_Actions.json" into AppLaunchActionsData when that
     * data is missing or empty.
     */
    private void loadDefaultLaunchActions(Context context) {
        if (!DataUtilKotlin.Companion.assetExists(context, "Default_App_Launch_Actions.json"))
            return;
        // Only the preferences tier is checked here, not the repository.
        JsonData existing = loadFromPreferences("AppLaunchActionsData");
        if (existing != null && !existing.isEmpty()) return;
        JsonData defaults = new JsonData(
                ExpressionUtils.readAssetText("Default_App_Launch_Actions.json", this.context));
        if (defaults.isEmpty()) return;
        store("AppLaunchActionsData", defaults, "persist");
    }

    public void countLoggedInLaunch() {
        JsonData data = getData("SystemData");
        if (data == null) data = new JsonData();
        String lastCount = data.getStringOrEmpty("loggedInAppLaunchCount");
        int count = Integer.parseInt(TextUtils.isEmpty(lastCount) ? "0" : lastCount);
        // The flag limits the increment to once per init() call. The count is still written back
        // when unchanged.
        if (UiHelper.hasCredentials() && !loggedInLaunchCounted) {
            count++;
            loggedInLaunchCounted = true;
        }
        data.putInt("loggedInAppLaunchCount", count);
        store("SystemData", data, "persist");
    }

    private void updateLaunchCounts(JsonData data) {
        int launchCount = data.getInt("appLaunchCountPerVersion", 0);
        int count = data.getInt("loggedInAppLaunchCountPerVersion", 0);
        // Data with no stored version is treated as version "1.0.0".
        AppVersion prevVer = AppVersionKt.parseVersion(data.getStringOrDefault("appVersion", "1.0.0"));
        String currentVersion = context.getString(R.string.version_name_string);
        // On a newer version, both per-version counts restart at 1, even when the user is not
        // logged in.
        if (prevVer.compareTo(AppVersionKt.parseVersion(currentVersion)) < 0) {
            count = 1;
            launchCount = 1;
        } else {
            launchCount++;
            if (UiHelper.hasCredentials() && !launchCounted) {
                launchCounted = true;
                count++;
            }
        }
        data.putInt("appLaunchCountPerVersion", launchCount);
        data.putInt("loggedInAppLaunchCountPerVersion", count);
        // Only mutates data; the caller stores it.
        data.putString("appVersion", currentVersion);
    }

    private void initSystemData() {
        JsonData data = getData("SystemData");
        // Device fields are set only when SystemData is first created. osVersion below is
        // refreshed on every launch.
        if (data == null) {
            data = new JsonData("{}");
            data.putString("os", "android");
            data.putString("deviceModel", Build.MODEL);
            data.putString("appName", AppHelper.getAppLabel(context));
        }
        data.putString("osVersion", Build.VERSION.RELEASE);
        updateLaunchCounts(data);
        store("SystemData", data, "persist");
        // Modules are updated only when "OnModulesInit" fires, not during init().
        EventManager.addEventTask("OnModulesInit", new ModulesInitTask(context));
    }

    private static class ModulesInitTask implements EventTask {
        private Context context;

        public ModulesInitTask(Context context) {
            this.context = context;
        }

        private void updateModule(IPermissionModule module) {
            module.updateDataOnStart(context);
        }

        @Override
        public void onEvent() {
            ModuleRegistry.Companion.getPermissionModules().forEach(module -> updateModule(module));
        }
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    /**
     * Returns "1" or "0" for boolean permission flags and the location value
     * for "location". Unknown keys return empty string.
     */
    public String getPermissionState(String key) {
        switch (key) {
            case "location":
                // String concatenation turns a null location into "null".
                return "" + CoreLocationManager.getLocation(context);
            case "isAppTrackingAllowed":
                return TrackingHelper.isAppTrackingAllowed(context) ? "1" : "0";
            case "isPrecise":
                return CoreLocationManager.isPreciseLocation(context) ? "1" : "0";
        }
        return "";
    }

    // ── Session TTL ───────────────────────────────────────────────────────────

    /**
     * Returns true if the value has an "expiry" timestamp that has passed.
     * A missing or empty "expiry" field means the value never expires.
     */
    public boolean isExpired(JsonData value) {
        // "expiry" is compared as epoch milliseconds, and a value equal to now counts as expired.
        // A non-numeric value makes parseLong throw.
        String expiryStr = value != null ? value.getStringOrEmpty("expiry") : "";
        if (TextUtils.isEmpty(expiryStr)) return false;
        long expiryTime = Long.parseLong(value.getStringOrEmpty("expiry"));
        return new Date().getTime() >= expiryTime;
    }

    // ── PrefsRepository ───────────────────────────────────────────────────────

    public PrefsRepository getRepository(Context context) {
        // Created lazily. The first context passed in is kept for later calls.
        if (repository == null) repository = new PrefsRepository(context);
        return repository;
    }

    // ── List merge ────────────────────────────────────────────────────────────

    /**
     * Reorders the list at targetPath to match the order of ids in idList.
     * Items not in the root list are created as stubs. Empty ids produce an
     * empty-item placeholder. The merged result is written back to
     * prefix+rootKey in "no" (RAM-only) storage.
     */
    public boolean mergeListItems(String prefix, String targetPath, String fieldName, ArrayList<String> idList) {
        if (TextUtils.isEmpty(targetPath)) return false;
        String mainKey = targetPath.split("\\.")[0];
        JsonData root = getData(mainKey);
        // A null idList throws here rather than returning false.
        if (root == null || TextUtils.isEmpty(prefix)
                || TextUtils.isEmpty(fieldName) || idList.size() == 0)
            return false;
        List<JsonData> merged = new ArrayList<>();
        List<JsonData> existing = getList(targetPath);
        HashMap<String, JsonData> idMap = new HashMap<>();
        // Ids are matched case-insensitively. If two items share an id, the later one wins.
        for (JsonData data : existing) {
            String id = data.getPathValue(fieldName);
            idMap.put(id.toUpperCase(), data);
        }
        // With an empty existing list, merged stays empty.
        if (idList.size() > 0 && existing.size() > 0) {
            for (String id : idList) {
                if (idMap.containsKey(id.toUpperCase())) {
                    JsonData data = idMap.get(id.toUpperCase());
                    merged.add(data);
                } else if (id.equalsIgnoreCase("")) {
                    JsonData data = new JsonData();
                    data.putString("id", "");
                    data.putString("image", "");
                    data.putString("name", "");
                    merged.add(data);
                } else {
                    JsonData data = new JsonData();
                    data.putString("id", id);
                    data.putString("image", "");
                    data.putString("name", id);
                    merged.add(data);
                }
            }
        }
        // For prefix "Sorted_" and targetPath "CartData.items", the result is stored as
        // "Sorted_CartData".
        String newKey = new StringBuilder().append(prefix).append(mainKey).toString();
        // Works on a copy made through the string form, so the cached root is not changed.
        JsonData updated = new JsonData(root.toString());
        updated.putListAtPath(targetPath, merged);
        store(newKey, updated, "no");
        return true;
    }

    // ── Notifications ─────────────────────────────────────────────────────────

    public void pauseNotifications() {
        broadcastEnabled = false;
    }

    public void resumeNotifications() {
        broadcastEnabled = true;
        // notifyChanged now broadcasts instead of queuing, so the loop ends. The stack replays
        // keys newest first, with duplicates kept.
        while (!pendingBroadcasts.isEmpty())
            notifyChanged(context, pendingBroadcasts.pop());
    }

    private void notifyChanged(Context context, String key) {
        // Internal containers never broadcast or queue.
        if (key.contains("Internal_")) return;
        if (key.equalsIgnoreCase("Internal_LocalMessageState")) return;
        if (broadcastEnabled) {
            Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            intent.putExtra("dataContainer", key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // While paused, keys are queued until resumeNotifications(). Since broadcastEnabled
            // starts false, writes before the first resume are queued.
            pendingBroadcasts.push(key);
        }
    }
}
