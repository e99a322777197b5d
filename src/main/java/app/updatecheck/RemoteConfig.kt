/*
 * Keeps a persisted JSON copy of remote config values and decides whether the installed app is
 * below the required minimum version. init seeds the stored data, then chains settings, defaults,
 * fetch and activate. Its last step copies the active values and a needForceUpdate flag into the
 * store. isForceUpdateRequired reads the live remote value, not the stored copy.
 */
package app.updatecheck

import android.app.Application
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.scriveneroil.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import app.data.DataStore
import app.data.JsonData
import java.util.concurrent.TimeUnit

/**
 * Non-null once init has built its chain; later init calls then return early.
 */
private var initTask: Task<Unit>? = null

private val remoteConfigStore: DataStore
    get() = DataStore.getInstance()

/**
 * Callers wait on this task to know the stored data is refreshed; it throws before init runs.
 */
val initTaskProvider: Task<Unit>
    get() = initTask ?: throw UninitializedPropertyAccessException("sInitTask")

private val fetchIntervalSeconds: Long
    get() {
        val instance: Application =
            CcmdApplication.instance!!
        // The resource is in hours, so 12 becomes 43200 seconds.
        val hours =
            ((instance.getResources().getInteger(R.integer.firebase_remote_minimum_fetch_interval_in_hours))).toLong()
        return TimeUnit.HOURS.toSeconds(hours)
    }

private val remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()

private val configData: JsonData?
    get() = remoteConfigStore.getData("FirebaseConfigData")

fun init() {
    val instance: Task<Unit>? = initTask
    if (instance != null) {
        return
    }
    // Stores empty JSON on first launch so the later non-null reads of configData succeed.
    if (configData == null) {
        remoteConfigStore.store("FirebaseConfigData", JsonData("{}"), "persist")
    }
    val instance2: AppVersion? = getCurrentAppVersion()
    // Seed the stored minimum version with the installed version (or 0.0.0) on first run
    if (configData!!.getStringOrEmpty("minAppVersion").isEmpty()) {
        val instance3: JsonData? = configData
        // With no readable installed version, "0.0.0" is stored; needForceUpdate starts false.
        instance3!!.putString("minAppVersion", ("" + (instance2
            ?: AppVersion(listOf<Int>(0, 0, 0)))
                ))
        instance3.putBoolean("needForceUpdate", false)
    }
    val instance4: FirebaseRemoteConfig = remoteConfig
    val p_: FirebaseRemoteConfigSettings =
        FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(fetchIntervalSeconds).build()
    // Each step runs after the previous task completes, even if that task failed, since no step
    // reads the earlier result.
    instance4.setConfigSettingsAsync(p_)
        .continueWithTask {
            // With this default equal to the installed version, a missing remote value gives no
            // forced update.
            remoteConfig.setDefaultsAsync(
                mapOf(
                    "minAppVersion" to ("" + (instance2 ?: AppVersion(listOf<Int>(0, 0, 0))))
                ))
        }
        .continueWithTask {
            remoteConfig.fetch(fetchIntervalSeconds)
        }
        .continueWithTask {
            remoteConfig.activate()
        }
        .continueWith {
            // Copy every fetched value into the stored config data, then persist it
            val all: Map<String, FirebaseRemoteConfigValue> = remoteConfig.all
            // Every active key overwrites its stored string, including minAppVersion.
            for (entry in all) {
                val value: FirebaseRemoteConfigValue = entry.value
                configData!!
                    .putString(entry.key, value.asString())
            }
            val data: JsonData? = configData
            val needForceUpdate: Boolean = isForceUpdateRequired
            data!!.putBoolean("needForceUpdate", needForceUpdate)
            remoteConfigStore.store("FirebaseConfigData", configData!!, "persist")
            Unit
        }.also { initTask = it }
}

val isForceUpdateRequired: Boolean
    get() {
        val parseVersion: AppVersion? = remoteConfig
            .getString("minAppVersion").parseVersion()
        val instance: AppVersion? = getCurrentAppVersion()
        // False unless both versions parse and the minimum is higher; [2,1,0] against [2,0,5]
        // gives 1, so true.
        return instance != null && parseVersion != null && ((parseVersion.compareWith(instance)) > 0)
    }
