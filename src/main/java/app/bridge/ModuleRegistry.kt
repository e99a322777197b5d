/*
 * Loads optional feature modules by reflection from a fixed list of class names and registers each
 * one in ModuleStore. Each module is also added to the action-handler or permission set according
 * to its capabilities. Classes that are absent or fail to instantiate are skipped silently, so the
 * app runs with whatever subset is present. Context.initModules must run before the getters return
 * anything.
 */
package app.bridge

import android.content.Context
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

class ModuleRegistry {
    companion object {
        fun getActionHandlers(): HashSet<IActionHandler> {
            return ModuleStore.getActionHandlers()
        }

        fun getPermissionModules(): HashSet<IPermissionModule> {
            return ModuleStore.getPermissionModules()
        }

        fun Context.initModules() {
            val moduleList = "com.melvero.common.CommonInit,com.melvero.permissionbackgroundlocation.PermissionBackgroundLocationInit,com.melvero.permissionactivityrecognition.PermissionActivityRecognitionInit,com.melvero.permissionlocation.PermissionLocationInit,com.melvero.notifications.PermissionNotificationInit,com.melvero.arity.ArityInit,com.melvero.foursquare.FoursquareInit"
            for (id in moduleList.split(",").filter { it.isNotEmpty() }) {
                val clazz: Class<*>?
                try {
                    // A class that is not on the classpath is skipped without logging.
                    clazz = Class.forName(id)
                } catch (e: Exception) {
                    continue
                }

                try {
                    val module = clazz.newInstance() as Module
                    // The module is stored before init runs. If init or a later cast throws, the
                    // module stays in getModules but may be missing from the handler and
                    // permission sets.
                    ModuleStore.getModules().add(module)

                    module.writeModuleVersion()
                    if (module.hasInit()) (module as IInitModule).init(this)
                    if (module.hasActionHandler()) ModuleStore.getActionHandlers()
                        .add((module as IActionHandlerModule).actionHandler)
                    if (module.isPermission()) ModuleStore.getPermissionModules()
                        .add(module as IPermissionModule)
                } catch (e: Exception) {
                    continue
                }
            }

            EventManager.executeEvent("OnModulesInit")
        }
    }
}
