/*
 * String constants shared by the notification module: the command name, an Android extra key, the
 * status-check event key, dialog labels and data keys.
 */
package com.melvero.notifications

class ConstantParseException : RuntimeException()

const val ACTION_TRIGGER_NOTIFICATION = "TriggerNotificationPermissionPrompt"
const val EXTRA_PACKAGE_URI = "android.provider.extra.APP_PACKAGE"
const val TRIGGER_STATUS_CHECK = "triggerStatusCheck"
const val LABEL_PROCEED = "Proceed"
const val LABEL_CANCEL = "Cancel"
/**
 * triggerNotificationPrompt stores the map {"value": true} under this key in Internal_SessionData.
 */
const val NOTIFICATION_PROMPT_SHOWN = "isNotificationPromptShown"
const val NOTIFICATION_PERMISSION_STATUS ="notificationPermissionStatus"
