/*
 * Carries out the notification-permission command. triggerNotificationPrompt marks the prompt as
 * shown and settles a requested type, Allow or Deny, against the current permission. It then
 * requests POST_NOTIFICATIONS at runtime, shows a dialog leading to the notification settings, or
 * calls triggerNotificationPermissionChange. Each path through the try sets resultData["status"],
 * and every path except the settings dialog also calls setActionStatus.
 */
package com.melvero.notifications

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil


class NotificationActionHandlerException : RuntimeException()
class SetStateArrayOutOfBoundsException : RuntimeException()

class NotificationMessageParseException: RuntimeException()

private const val DEFAULT_NOTIFICATION_ALLOW_MESSAGE = "Do you want to turn on notification from the settings screen"
private const val DEFAULT_NOTIFICATION_DENY_MESSAGE = "Do you want to turn off notification from the settings screen"
private const val NOTIFICATION_ALLOW_MESSAGE = "notificationAllowMessage"
private const val NOTIFICATION_DENY_MESSAGE = "notificationDenyMessage"

const val constTrue = "true"
const val constFalse = "false"

/**
 * Proceed registers the status-check task under TRIGGER_STATUS_CHECK, which onCcmdActivityResume
 * executes, before opening the settings. resultData is marked success once the dialog is
 * requested, whichever button is pressed.
 */
private fun goToNotificationSettings(
    message: String,
    activity: Activity,
    resultData: MutableMap<String, Any>
): MutableMap<String, Any> {
    DialogUtil.showOKCancel(
        activity,
        "Proceed",
        "Cancel",
        message,
        { dialog, _ ->
            EventManager.addEventTask(TRIGGER_STATUS_CHECK, TriggerStatusCheckEvent())
            CommonInit.util.openNotificationSettings()
            dialog?.dismiss()
        },
        { dialog, _ ->
            dialog?.dismiss()
        }
    )
    resultData["status"] = "success"
    return resultData
}

fun Activity.triggerNotificationPrompt(
    setActionStatus: (status: String) -> Unit,
    resultData: MutableMap<String, Any>,
    actionsData: MutableMap<String, Any?>?
): MutableMap<String, Any> {
    // This step runs outside the try, so a data-store failure here propagates to the caller
    // instead of reporting failed.
    val internal_SessionData = CommonInit.dataManager.get("Internal_SessionData").toMutableMap()
    internal_SessionData[NOTIFICATION_PROMPT_SHOWN] = hashMapOf("value" to true)
    CommonInit.dataManager.put("Internal_SessionData", internal_SessionData, "no")
    // Looks up a string in the settings data, or null when absent
    val settingsStringLookup: (String) -> String? = {
        CommonInit.dataManager.get("SettingsData").getString(it, null)
    }
    try {
        val permissionGranted = checkNotificationPermission()
        // A null actionsData skips every check and just reports success.
        actionsData?.let { acd ->
            if (!(acd.containsKey("type"))) {
                // A missing type becomes the opposite of the current state, so a bare command
                // always takes the change branch below.
                acd["type"] = if (permissionGranted) "Deny" else "Allow"
            }

            // The type matches Allow ignoring case and counts as Allow when absent; any other
            // value picks the deny message.
            val message = if ("Allow".equals(acd.getString("type", "Allow"), true)) settingsStringLookup(
                NOTIFICATION_ALLOW_MESSAGE
            )
                ?: DEFAULT_NOTIFICATION_ALLOW_MESSAGE
            else settingsStringLookup(NOTIFICATION_DENY_MESSAGE)
                ?: DEFAULT_NOTIFICATION_DENY_MESSAGE

            // True when the requested type differs from the current state. For example,
            // granted=false with "allow" gives true, and granted=true with "Deny" gives true.
            // granted=true with "Allow" gives false and goes to
            // triggerNotificationPermissionChange.
            if ((!permissionGranted && "Allow".equals(acd.getString("type", "Allow"), true)) || (permissionGranted && !"Allow".equals(acd.getString("type", "Allow"), true))) {
                // A runtime request exists only from Android 13 (TIRAMISU) and only while the
                // permission isn't held; older versions, turning notifications off and a held
                // permission with notifications switched off go through settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //Request notification permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        val setState = { setActionStatus("success") }
                        // Both outcomes report success through the same callback, and each task
                        // clears the other outcome's event when it fires.
                        EventManager.addEventTask("NOTIFICATION_PERMISSION_TRIGGERAVAILABLE", NotificationPermissionGrantedTask(setState))
                        EventManager.addEventTask("NOTIFICATION_PERMISSION_TRIGGERDENIED", NotificationPermissionDeniedTask(setState))

                        requestNotificationPermission()

                        // Success is reported before the user answers. Whichever task runs later
                        // calls setActionStatus("success") again, so the callback can run twice.
                        setActionStatus("success")
                        resultData["status"] = "success"
                    } else {
                        goToNotificationSettings(message, this, resultData)
                    }
                } else {
                    goToNotificationSettings(message, this, resultData)
                }
                // Because let is inline, this returns from triggerNotificationPrompt itself, so
                // the settings path never calls setActionStatus.
                return resultData
            } else  {
                triggerNotificationPermissionChange()
            }
        }
        setActionStatus("success")
        resultData["status"] = "success"
    } catch (e: Exception) {
        Log.w(ACTION_TRIGGER_NOTIFICATION, e.toString())
        setActionStatus("failed")
        resultData["status"] = "failed"
    }
    return resultData
}
