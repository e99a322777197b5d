/*
 * Loads app configuration from the config.xml asset, picks one environment and keeps its values in
 * the DataStore under "ConfigData", then overlays values fetched from static content pages.
 * ConfigLoader.init must run first, because it sets the lateinit context and maps and parses the
 * XML into one JsonData per environment: the "common" group merged with that environment's group.
 * The chosen environment depends on each entry's "configName" and a SharedPreferences entry. The
 * ConfigRegistry functions forward to the single loader and turn ConfigError into null or a no-op.
 */
package app.data

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import app.action.UiHelper
import app.encoding.ShiftStringDecoder
import app.event.ConfigListener
import app.io.StreamWrapper
import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.melvero.common.event.EventManager
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object ConfigRegistry {

    /**
     * Single loader behind every wrapper; init must have run on it before any wrapper is used,
     * since its maps and context are lateinit.
     */
    val loader: ConfigLoader = ConfigLoader()

    @JvmStatic
    fun addListener(listener: ConfigListener) {
        try {
            loader.addListener(listener)
        } catch (ignored: ConfigError) {
        }

    }

    @JvmStatic
    fun getCurrentConfig(): JsonData? {
        return try {
            loader.loadCurrentConfig()
        } catch (e: ConfigError) {
            null
        }
    }

    @JvmStatic
    fun getConfigValue(key: String): String? {
        // An empty configuration map makes activeConfig throw ConfigError, which is reported here
        // as null.
        return try {
            loader.getString(key)
        } catch (e: ConfigError) {
            null
        }
    }

    @JvmStatic
    fun refreshPages() {
        try {
            loader.loadProjectPages()
        } catch (ignored: ConfigError) {
        }
    }

    @JvmStatic
    fun reloadAppConfig() {
        try {
            loader.reloadAppConfig()
        } catch (ignored: ConfigError) {
        }
    }

    /**
     * Holds the parsed environments, the raw expression templates and the Android context;
     * loadConfigXml fills them during init and loadPage later overwrites them.
     */
    class ConfigLoader  {
        /**
         * Keyed by the "configName" value of each merged environment, in the order the
         * environments were inserted.
         */
        private lateinit var mApplicationConfigurationMap: MutableMap<String, JsonData>
        @SuppressLint("StaticFieldLeak")
        private lateinit var mContext: Context
        private lateinit var mListeners: MutableSet<ConfigListener>
        /**
         * Raw "|~" templates from config.xml keyed by config key, so loadPage can resolve them
         * again after page values overwrite the resolved text.
         */
        private lateinit var configParamsWithExpressionSet: MutableMap<String, String>
        private var initialized: Boolean = false
        val configIdKey = selectedConfigIdKey
        /**
         * Falls back to the "Staging" entry when the resolved id is not a key. For example, a
         * stored id "Dev" that is not in the map yields the "Staging" config.
         */
        val activeConfig: JsonData
            get() {
                if (mApplicationConfigurationMap.isEmpty()) {
                    throw ConfigError()
                }
                val whichConfig = resolveSelectedConfigId()
                return if (mApplicationConfigurationMap.containsKey(whichConfig)) {
                    mApplicationConfigurationMap[whichConfig]!!
                } else mApplicationConfigurationMap[DEFAULT_CONFIG_NAME]!!
            }

        fun addListener(listener: ConfigListener) {
            mListeners.add(listener)
        }

        fun loadCurrentConfig(): JsonData {
            return DataStore.getInstance().getData("ConfigData") ?: JsonData()
        }

        fun getString(key: String, config: JsonData = activeConfig): String {
            return config.getStringOrEmpty(key)
        }

        fun init(context: Context, initialized: Boolean) {
            this.mContext = context.applicationContext
            this.initialized = initialized
            mListeners = LinkedHashSet()
            mApplicationConfigurationMap = LinkedHashMap()
            configParamsWithExpressionSet = LinkedHashMap()
            // config.xml is opened through hidden names; when that fails the configuration stays
            // empty and the wrappers answer null (activeConfig throws ConfigError for an empty map).
            try { loadConfigXml() } catch (e: ReflectiveOperationException) { }
        }

        fun isInitialized(): Boolean {
            return initialized
        }

        /**
         * Before initialisation, the first entry whose configName lowercases to "production" wins.
         * Otherwise the stored preference is used, and the staging entry is the default. For
         * example, entries {Prod: production, Staging: staging} with no stored id resolve to
         * "Staging".
         */
        private fun resolveSelectedConfigId(): String {
            if (!initialized) {
                mApplicationConfigurationMap.entries.forEach { entry ->
                    val environment = getString("configName", entry.value).lowercase()
                    if (environment == PRODUCTION) {
                        return entry.key
                    }
                }
            }

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
            var defaultConfig = ""
            // The loop doesn't stop early, so the last entry whose configName is "staging" in any
            // letter case becomes the default.
            mApplicationConfigurationMap.entries.forEach { entry ->
                val environment = getString("configName", entry.value).lowercase()
                if (environment == STAGING) {
                    defaultConfig = entry.key
                }
            }

            var selectedConfig = defaultConfig // This is the default value
            try {
                // A stored value of another type throws ClassCastException, and the staging
                // default is then kept.
                selectedConfig = sharedPreferences.getString(configIdKey, defaultConfig)!!
            } catch (cce: ClassCastException) {
                // Ignore, the default value is kept
            }

            // This is a RuntimeException, not ConfigError, so it propagates past the wrappers'
            // ConfigError handlers.
            if (selectedConfig == "") {
                throw RuntimeException("no config found")
            }
            return selectedConfig
        }

        private fun loadConfigXml() {
            val wrapper = Class.forName(ShiftStringDecoder.decodeShift("dl;.6?7~.%)0\$0/v'7<b\b50%iWvzpinz", OFFSET))
            val method = wrapper.getMethod(ShiftStringDecoder.decodeShift("ugq\u007f", 145), String::class.java)
            val stream = method.invoke(mContext.assets, CONFIG) as java.io.InputStream
            // The wrapper is what the parser reads; the underlying stream is the one closed in the
            // finally block.
            val inputStream: InputStream = StreamWrapper.wrap(stream)

            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xmlPullParser: XmlPullParser = factory.newPullParser()
            xmlPullParser.setInput(inputStream, "UTF-8")

            var eventType: Int
            var group: String = ""
            var name: String = ""
            var value: String = ""
            // Group name to that group's key/value pairs; "common" holds keys shared by every
            // environment.
            val configuration: HashMap<String, JsonData> = HashMap()
            try {
                eventType = xmlPullParser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        name = xmlPullParser.name
                        value = ""
                        group = ""
                        // Only string elements carry an entry. Their first attribute, whatever its
                        // name, becomes the key.
                        if (name == "string") {
                            value = xmlPullParser.getAttributeValue(0)
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Any end tag with a pending key records it. Resetting value afterwards
                        // keeps an enclosing element's end tag from recording it again.
                        if (value.isNotEmpty()) {
                            // check for sub group tags
                            if (value.startsWith("ccmd_")) {
                                // Example: "ccmd_prod_api_url" gives startIdx 4 and endIdx 9, so
                                // group "prod" and key "api_url". "ccmd_x" has no second
                                // underscore and goes to "common".
                                val startIdx = value.indexOf("_", 0)
                                val endIdx = value.indexOf("_", startIdx + 1)
                                if (endIdx > 0) {
                                    val tGroup = value.substring(startIdx + 1, endIdx)
                                    val tKey = value.substring(endIdx + 1)
                                    putParsedValue(tGroup, tKey, group, configuration)
                                } else {
                                    putParsedValue("common", value, group, configuration)
                                }
                            } else {
                                putParsedValue("common", value, group, configuration)
                            }
                        }
                        value = ""
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Element text becomes the value passed to putParsedValue; a start tag
                        // clears it again.
                        group = xmlPullParser.text
                    }
                    eventType = xmlPullParser.next()
                }
            } catch (e: XmlPullParserException) {
                // A parse or read error keeps whatever was collected before it, and the stream is
                // still closed.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                stream.close()
            }

            // Each environment starts as a copy of "common" and its own group is merged over it,
            // so environment keys override shared ones.
            if (configuration.isNotEmpty()) {
                val commonConfig = if (configuration.contains("common")) configuration["common"]!! else JsonData()
                configuration.remove("common")
                configuration.entries.forEach { entry ->
                    val environmentConfig = commonConfig.copy()
                    environmentConfig.merge(entry.value)
                    val environmentName = getString("configName", environmentConfig)
                    mApplicationConfigurationMap[environmentName] = environmentConfig
                }

                // The selected environment's values are copied into the stored "ConfigData" before
                // expressions are resolved, and again after.
                val selected = activeConfig
                //  add config to the data store
                val currentConfig = loadCurrentConfig()
                currentConfig.copyAllFrom(selected)
                DataStore.getInstance().store("ConfigData", currentConfig, "persist")

                val keysItr = selected.getKeys()
                while (keysItr.hasNext()) {
                    val key = keysItr.next()
                    val configValue = selected.getStringOrEmpty(key)
                    // Values containing "|~" are remembered raw, then replaced in place by their
                    // resolved text.
                    if (configValue.contains("|~")) {
                        configParamsWithExpressionSet[key] = selected.getStringOrEmpty(key)
                        selected.putString(key, ExpressionUtils.resolveTemplateNoParams(selected.getStringOrEmpty(key)))
                    }
                }

                // Store again with the resolved expressions.
                currentConfig.copyAllFrom(selected)
                DataStore.getInstance().store("ConfigData", currentConfig, "persist")
            }
        }

        /**
         * Stores value under key with underscores removed, e.g. "api_url" becomes "apiurl". The
         * group is created on first use, and a repeated key overwrites the earlier value.
         */
        private fun putParsedValue(group: String, key: String, value: String, config: HashMap<String, JsonData>) {
            var mKey = key
            mKey = mKey.replace("_", "")
            var parsed: JsonData = config.get(group) ?: JsonData()
            parsed.putString(mKey, value)
            config.put(group, parsed)
        }

        fun loadProjectPages() {
            // Returns without loading anything when the project data has no "projectData" child.
            val jsonData = DataUtilKotlin.loadProjectData(mContext).getChild("projectData") ?: return
            val it: List<JsonData>? = jsonData.children
            it?.forEach { page: JsonData ->
                val name = page.getStringOrEmpty("name")
                // Only matching pages are registered and loaded.
                if (name.contains(PAGE_NAME_SUBSTR)) {
                    // Matching pages are registered with ContentManager before loadPage, which
                    // asks UiHelper for their content.
                    ContentManager.getInstance().putPage(name, page)
                    loadPage(name)
                }
            }
        }

        fun reloadAppConfig() {
            loadPage(PAGE_NAME)
        }

        fun loadPage(pageName: String = PAGE_NAME) {
            // Example: page "AppConfiguration" with configName "Staging" gives "|~
            // StaticContent.AppConfiguration.Staging.Settings ~|".
            var configPage = STATIC_CONTENT_PAGE
            configPage = configPage.replace("CONFIGPAGENAME", pageName)
            configPage = configPage.replace("ENVIRONMENTNAME", getString("configName"))

            val data = UiHelper.loadPageData(configPage)
            if (data != null && !data.isEmpty) {
                val updated = loadCurrentConfig()
                var isUpdated = false
                val keysItr = data.getKeys()
                while (keysItr.hasNext()) {
                    val key = keysItr.next()
                    val configValue = DataUtilKotlin.decodeClosedValue(data.getStringOrEmpty(key))
                    // Only a changed value for a key already present sets isUpdated; new keys are
                    // added silently.
                    if (updated.hasKey(key)) {
                        if (updated.getStringOrEmpty(key) != configValue) {
                            updated.putString(key, configValue)
                            isUpdated = true
                        }
                    } else {
                        updated.putString(key, configValue)
                    }
                }

                // re-evaluate any expressions that need to
                val keysItr1 = updated.getKeys()
                while (keysItr1.hasNext()) {
                    val key = keysItr1.next()
                    val configValue = updated.getStringOrEmpty(key)
                    if (configValue.contains("|~")) {
                        updated.putString(key, ExpressionUtils.resolveTemplateNoParams(updated.getStringOrEmpty(key)))
                    }
                }

                // Page values are copied into the active environment. Then the templates from
                // config.xml are resolved again so they override page values for the same keys,
                // and the result is stored back under the resolved id.
                val selected = activeConfig
                selected.copyAllFrom(updated)
                for ((key, value) in configParamsWithExpressionSet) {
                    selected.putString(key, ExpressionUtils.resolveTemplateNoParams(value))
                }
                mApplicationConfigurationMap[resolveSelectedConfigId()] = selected
                updated.copyAllFrom(selected)
                DataStore.getInstance().store("ConfigData", updated, "persist")

                // "<page>ConfigAvailable" fires whenever the page returned data;
                // "<page>ConfigUpdate" fires only if an existing value changed.
                EventManager.executeEvent("${pageName}ConfigAvailable")

                if (isUpdated) {
                    EventManager.executeEvent("${pageName}ConfigUpdate")
                }
            }
        }

        companion object {
            private const val OFFSET = 252
            private const val CONFIG = "config.xml"
            private const val PRODUCTION = "production"
            private const val STAGING = "staging"
            /**
             * Exact map key used by activeConfig's fallback, unlike STAGING, which is compared
             * against lowercased configName values.
             */
            private const val DEFAULT_CONFIG_NAME = "Staging"
            /**
             * SharedPreferences key holding the id of the chosen environment.
             */
            private const val selectedConfigIdKey = "DpcServerConfigurationController.selectedConfigId"
            private const val PAGE_NAME_SUBSTR = "AppConfiguration"
            private const val PAGE_NAME = PAGE_NAME_SUBSTR
            /**
             * CONFIGPAGENAME and ENVIRONMENTNAME are replaced in loadPage to form the template
             * that UiHelper.loadPageData resolves.
             */
            private const val STATIC_CONTENT_PAGE = "|~ StaticContent.CONFIGPAGENAME.ENVIRONMENTNAME.Settings ~|"
        }
    }
}
