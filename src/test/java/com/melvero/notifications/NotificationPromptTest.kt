/*
 * Drives the notification-permission module through its action handler on a Robolectric-built
 * CcmdActivity, then checks the system data it writes and the statuses it reports. prompt wraps
 * the command in an actionsData map and adds every status the callback receives to statuses.
 * Results come back through the module's permission-result and resume extensions, which are called
 * inside with(module) because they are members of the module. The tests cover a fresh request that
 * is granted, a deny routed through notification settings while the permission is held, and an
 * Allow while the permission is held but notifications are off.
 */
package com.melvero.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import app.data.DataStore
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.event.EventManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NotificationPromptTest {
    private lateinit var activity: Activity
    private val module = PermissionNotificationInit()
    /**
     * Statuses arrive here in order, so its length shows how many times the action reported back.
     */
    private val statuses = ArrayList<String>()

    /**
     * Reads a key under the SystemData prefix of the shared data store, where the tests expect the
     * module's stored status.
     */
    private fun system(key: String) = DataStore.getInstance().getValue("SystemData.$key")

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(CcmdActivity::class.java).setup().get()
    }

    /**
     * The command goes under actionsData, an empty map fills the second argument, and the lambda
     * records each status.
     */
    private fun prompt(actionsData: Map<String, Any>) = module.actionHandler.executeCommand(
        hashMapOf("actionsData" to HashMap(actionsData)), HashMap(), { statuses.add(it) }, activity)

    @Test
    fun requestOnApi33StoresGrantAndDropsTheDeniedTask() {
        prompt(mapOf("cmd" to "TriggerNotificationPermissionPrompt"))
        // The permission is not held yet, so the module asks Android directly and no dialog is
        // shown first.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(999, request.requestCode)
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())

        with(module) {
            activity.onThisPermissionResult(999, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }

        assertEquals("true", system("notificationPermissionStatus"))
        // One granted prompt yields two success statuses, and the test pins that count.
        assertEquals(listOf("success", "success"), statuses)
        // The count must stay the same after the denied event fires, which shows the grant removed
        // the pending denied task.
        EventManager.executeEvent("NOTIFICATION_PERMISSION_TRIGGERDENIED")
        assertEquals(listOf("success", "success"), statuses)
    }

    @Test
    fun denyWhileGrantedGoesThroughSettingsAndRechecksOnResume() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        val result = prompt(mapOf("cmd" to "TriggerNotificationPermissionPrompt"))
        assertEquals("success", result["status"])

        // A deny while the permission is held shows a dialog, and its positive button opens
        // notification settings once the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Turns notifications off as the user would in settings, so the resume hook finds them
        // disabled and stores false.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        with(module) { activity.onCcmdActivityResume() }

        assertEquals("false", system("notificationPermissionStatus"))
    }

    @Test
    fun allowWithPermissionHeldButNotificationsOffOpensSettings() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(notificationManager).setNotificationsEnabled(false)

        prompt(mapOf("cmd" to "TriggerNotificationPermissionPrompt", "type" to "Allow"))

        // Because the permission is already held but notifications are off, an Allow shows a
        // dialog and requests nothing.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
