/*
 * Holds the process-wide module registries. Each getter returns the live HashSet itself, not a
 * copy, and ModuleRegistry fills the sets by adding to the returned sets directly.
 */
package app.bridge

import com.melvero.common.action.IActionHandler
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

object ModuleStore {
    private val actionHandlers = HashSet<IActionHandler>()
    private val permissionModules = HashSet<IPermissionModule>()
    private val modules = HashSet<Module>()
    fun getActionHandlers(): HashSet<IActionHandler> {
        return actionHandlers
    }
    fun getPermissionModules(): HashSet<IPermissionModule> {
        return permissionModules
    }

    fun getModules(): HashSet<Module> {
        return modules
    }
}
