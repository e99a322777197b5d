package com.melvero.permissionlocation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.melvero.common.TestGraph
import com.melvero.common.event.EventManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LocationPromptTest {
    private lateinit var activity: Activity
    private lateinit var graph: TestGraph
    private val module = PermissionLocationInit()
    private val statuses = ArrayList<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        graph = TestGraph(activity)
        module.init(activity)
    }

    private fun prompt(type: String = "Allow", target: String = "inUse") = module.actionHandler.executeCommand(
        hashMapOf("actionsData" to hashMapOf(
            "cmd" to "TriggerLocationPermissionPrompt", "type" to type, "target" to target)),
        HashMap(), { statuses.add(it) }, activity)

    private fun answer(result: Int) = with(module) {
        activity.onThisPermissionResult(911, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(result))
    }

    @Test
    fun grantedPromptStoresStatusAndFinishesAction() {
        prompt()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(911, request.requestCode)
        assertEquals(listOf(ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        assertEquals(listOf("waiting"), statuses)

        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("true", graph.system("locationPermissionStatus"))
        assertEquals("foreground", graph.system("locationPermission"))
        assertNull(graph.system("LOCATION_PERMISSION_ACTION"))
    }

    @Test
    fun deniedPromptStoresStatusAndDropsTheGrantedTask() {
        prompt()
        answer(PackageManager.PERMISSION_DENIED)

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", graph.system("locationPermissionStatus"))
        // A later grant must not finish this action a second time.
        EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
        assertEquals(listOf("waiting", "success"), statuses)
    }

    @Test
    fun alwaysPromptAsksForBackgroundOnceForegroundIsGranted() {
        prompt(target = "always")
        assertEquals(471, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        with(module) { activity.onThisPermissionResult(471, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED)) }

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(53, request.requestCode)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())
        assertEquals(listOf("waiting"), statuses)

        shadowOf(activity.application).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        with(module) { activity.onThisPermissionResult(53, arrayOf(ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED)) }

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("background", graph.system("locationPermission"))
    }

    @Test
    fun denyWhileGrantedFinishesWhenTheUserComesBackFromSettings() {
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        prompt("Deny")
        assertEquals(listOf("app"), graph.opened)
        assertEquals(listOf("waiting"), statuses)

        shadowOf(activity.application).denyPermissions(ACCESS_COARSE_LOCATION)
        with(module) { activity.onCcmdActivityResume() }

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", graph.system("locationPermissionStatus"))
    }

    @Test
    fun servicesOffAsksForDeviceSettingsAndFinishesAction() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(false)
        prompt()

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("location"), graph.opened)
        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", graph.system("locationPermissionStatus"))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
