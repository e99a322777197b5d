package com.melvero.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import com.melvero.common.TestGraph
import com.melvero.common.event.EventManager
import org.junit.Assert.assertEquals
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
    private lateinit var graph: TestGraph
    private val module = PermissionNotificationInit()
    private val statuses = ArrayList<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        graph = TestGraph(activity)
    }

    private fun prompt(actionsData: Map<String, Any>) = module.actionHandler.executeCommand(
        hashMapOf("actionsData" to HashMap(actionsData)), HashMap(), { statuses.add(it) }, activity)

    @Test
    fun requestOnApi33StoresGrantAndDropsTheDeniedTask() {
        prompt(mapOf("cmd" to "TriggerNotificationPermissionPrompt"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(999, request.requestCode)
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())

        with(module) {
            activity.onThisPermissionResult(999, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }

        assertEquals(true, graph.system("notificationPermissionStatus"))
        assertEquals(listOf("success", "success"), statuses)
        EventManager.executeEvent("NOTIFICATION_PERMISSION_TRIGGERDENIED")
        assertEquals(listOf("success", "success"), statuses)
    }

    @Test
    fun denyWhileGrantedGoesThroughSettingsAndRechecksOnResume() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        val result = prompt(mapOf("cmd" to "TriggerNotificationPermissionPrompt"))
        assertEquals("success", result["status"])

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("notifications"), graph.opened)

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(notificationManager).setNotificationsEnabled(false)
        with(module) { activity.onCcmdActivityResume() }

        assertEquals(false, graph.system("notificationPermissionStatus"))
    }
}
