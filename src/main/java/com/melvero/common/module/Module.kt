package com.melvero.common.module

import com.melvero.common.CommonInit
import com.melvero.common.extensions.getMap

/**
 * Abstract base for application modules.
 *
 * Modules implement [writeModuleVersion] to record their installed version, typically
 * through the helper [writeModuleVersion] that takes a module name and a version.
 */
abstract class Module {
    class IOException : RuntimeException()
    /**
     * Implement this to write the module's version information.
     */
    abstract fun writeModuleVersion()
    /**
     * Flags the host reads to decide which roles this module takes: permission, init or action
     * handler.
     */
    abstract fun isPermission(): Boolean
    abstract fun hasInit(): Boolean
    abstract fun hasActionHandler(): Boolean
    /**
     * Writes the module version into the persisted data store.
     *
     * Reads a copy of the "InstallData" map, extracts or creates its "ModuleData" map,
     * then extracts or creates the module-specific map and sets its "version" value.
     * The updated whole map is written back under "InstallData".
     *
     * @param moduleName Name of the module to record the version for.
     * @param version Version string to persist.
     */
    fun writeModuleVersion(moduleName: String, version: String) {
        // toMutableMap copies the top-level map, so changes to it take effect only when put writes
        // it back.
        val newInstallData = CommonInit.dataManager.get("InstallData").toMutableMap()
        var newMap = newInstallData.getMap("ModuleData")
        // A missing ModuleData entry starts as an empty map, so the first write creates the path.
        newMap = newMap ?: hashMapOf()
        var newMap2 =
            newMap.getMap(moduleName)
        // Same for a module seen for the first time, e.g. writing "0.1" yields
        // ModuleData[moduleName]["version"] = "0.1".
        newMap2 = newMap2 ?: hashMapOf()
        newMap2["version"] = version
        newMap[moduleName] = newMap2
        newInstallData["ModuleData"] = newMap
        // The whole InstallData map is rewritten; entries of other modules survive because they
        // were read first.
        CommonInit.dataManager.put("InstallData", newInstallData)
    }
}
