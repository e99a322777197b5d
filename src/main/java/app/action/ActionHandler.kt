/*
 * Clears the "EligibilityVerified" event when given the action "VERIFYELIGIBILITY" in any letter
 * case. A single shared instance is built when first requested and returned through the companion,
 * which yields null if construction throws ConfigException.
 */
package app.action

import com.melvero.common.event.EventManager
import java.util.Locale

class ActionHandler
{
    fun handleAction(action: String)
    {
        // Locale.ROOT keeps case-folding independent of the device language. Every other action
        // string does nothing.
        when (action.uppercase(Locale.ROOT))
        {
            "VERIFYELIGIBILITY" ->
                EventManager.clearEvent("EligibilityVerified")
        }
    }

    companion object
    {
        fun getInstance(): ActionHandler?
        {
            try
            {
                return InstanceHolder.getInstance()
            }
            catch (e: ConfigException)
            {
                return null
            }
        }
    }

    private object InstanceHolder
    {
        // Runs once, on first access. A ConfigException leaves this null permanently.
        private val INSTANCE: ActionHandler? = try
        {
            ActionHandler()
        }
        catch (e : ConfigException)
        {
            null
        }

        fun getInstance() : ActionHandler? = INSTANCE
    }
}
