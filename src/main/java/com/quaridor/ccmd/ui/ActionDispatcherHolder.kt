/*
 * Routes an action to the registered module handlers, as a command or as an API action, and turns
 * the first non-empty answer into JsonData. Each call resolves an Activity, then offers every
 * handler, in registry order, map copies of the action's combined data and the result data plus a
 * finish callback. Exceptions are reported to Crashlytics, and every failure path returns an empty
 * JsonData.
 */
package com.quaridor.ccmd.ui

import android.app.Activity
import app.bridge.toDataObject
import app.bridge.toMap
import app.bridge.ModuleRegistry
import app.data.JsonData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.exception.InvalidActionException

class ActionDispatcherHolder
{
    companion object ActionDispatcher
    {
        // Hands the action to each registered handler; the first non-empty result is returned.
        fun runCommand(action: ActionHandler, resultData: JsonData): JsonData
        {
            try
            {
                // Falls back to CcmdActivity.instance only when it is an Activity; otherwise ctx
                // stays null and no handler is called.
                val ctx: Activity? = action.activity ?:
                    if (CcmdActivity.instance is Activity)
                    {
                        CcmdActivity.instance
                    }
                    else { null }

                if (ctx != null)
                {
                    for (actionHandler in ModuleRegistry.getActionHandlers())
                    {
                        // toMutableMap gives each handler fresh maps, so its edits don't reach
                        // action or resultData; a null toMap() throws here and lands in the catch.
                        val result = actionHandler.executeCommand(
                            action.combinedData.toMap()!!.toMutableMap() as MutableMap<String, Any>,
                            resultData.toMap()!!.toMutableMap() as MutableMap<String, Any>,
                            { s ->
                                action.finish(s)
                            },
                            ctx)

                        // An empty result means this handler declined, so the order of
                        // ModuleRegistry.getActionHandlers() decides which handler wins.
                        if (!result.isNullOrEmpty())
                        {
                            // A non-empty answer ends the loop even when toDataObject yields null,
                            // and the next handler isn't tried.
                            return result.toDataObject() ?: JsonData()
                        }
                    }
                }
            }
            catch (e: Exception)
            {
                // The action's toString is recorded with the cause, and the exception is swallowed
                // rather than rethrown.
                FirebaseCrashlytics.getInstance().recordException(InvalidActionException(action.toString(), e))
            }

            // Reached with no context, when all handlers answered null or empty, or after a
            // recorded exception.
            return JsonData()
        }

        // Same as runCommand, but dispatches through executeApiAction.
        fun runApiAction(action: ActionHandler, resultData: JsonData): JsonData
        {
            try
            {
                // Same context fallback as runCommand.
                val ctx: Activity? = action.activity ?:
                if (CcmdActivity.instance is Activity)
                {
                    CcmdActivity.instance
                }
                else { null }

                if (ctx != null)
                {
                    for (actionHandler in ModuleRegistry.getActionHandlers())
                    {
                        val result = actionHandler.executeApiAction(
                            action.combinedData.toMap()!!.toMutableMap() as MutableMap<String, Any>,
                            resultData.toMap()!!.toMutableMap() as MutableMap<String, Any>,
                            { s ->
                                action.finish(s)
                            },
                            ctx)

                        if (!result.isNullOrEmpty())
                        {
                            // As in runCommand, the first non-empty answer wins even if conversion
                            // fails.
                            return result.toDataObject() ?: JsonData()
                        }
                    }
                }
            }
            catch (e: Exception)
            {
                FirebaseCrashlytics.getInstance().recordException(InvalidActionException(action.toString(), e))
            }

            return JsonData()
        }
    }
}
