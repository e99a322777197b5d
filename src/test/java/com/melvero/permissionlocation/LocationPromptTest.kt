/*
 * Exercises the location-permission module end to end on a Robolectric-built CcmdActivity. prompt
 * sends a TriggerLocationPermissionPrompt command with a type and a target. answer feeds the
 * system's permission result back through the module's result extension. The statuses list shows
 * the action waiting and then finishing with success once, and SystemData keys in the data store
 * show what was stored. The tests follow a foreground grant and denial, the two-step request for
 * background access, a deny sent to app settings and finished on resume, the dialog shown when
 * location services are off, and a one-time location update that is dropped after 30 seconds of
 * looper time without a fix.
 */
package com.melvero.permissionlocation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import app.data.DataStore
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.event.EventManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationPromptTest {
    private lateinit var activity: Activity
    private val module = PermissionLocationInit()
    /**
     * Every status the module reports, in order; an action that finished twice would show two
     * success entries.
     */
    private val statuses = ArrayList<String>()

    private fun system(key: String) = DataStore.getInstance().getValue("SystemData.$key")

    @Before
    fun setUp() {
        // Each test gets a fresh activity, and the module is initialised with it before any
        // prompt.
        activity = Robolectric.buildActivity(CcmdActivity::class.java).setup().get()
        module.init(activity)
    }

    /**
     * The defaults make a foreground Allow request; tests switch type to Deny or target to always.
     */
    private fun prompt(type: String = "Allow", target: String = "inUse") = module.actionHandler.executeCommand(
        hashMapOf("actionsData" to hashMapOf(
            "cmd" to "TriggerLocationPermissionPrompt", "type" to type, "target" to target)),
        HashMap(), { statuses.add(it) }, activity)

    // The system's answer ends the request in flight (else Android refuses the next one at once)
    private fun answer(result: Int, code: Int = 911, permission: String = ACCESS_COARSE_LOCATION) = with(module) {
        // The activity keeps this flag in a private field, so reflection clears it.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // The code and permission default to the foreground request (911 with coarse location);
        // the background step passes 53 with the background permission.
        activity.onThisPermissionResult(code, arrayOf(permission), intArrayOf(result))
    }

    @Test
    fun grantedPromptStoresStatusAndFinishesAction() {
        prompt()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(911, request.requestCode)
        assertEquals(listOf(ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // The action stays waiting until the system's answer arrives.
        assertEquals(listOf("waiting"), statuses)

        // The shadow records the grant before the answer, so any recheck of the permission finds
        // it held.
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("true", system("locationPermissionStatus"))
        assertEquals("foreground", system("locationPermission"))
        // Once the action succeeds, the pending-action key is left empty.
        assertEquals("", system("LOCATION_PERMISSION_ACTION"))
    }

    @Test
    fun deniedPromptStoresStatusAndDropsTheGrantedTask() {
        prompt()
        answer(PackageManager.PERMISSION_DENIED)

        // A denial still finishes the action with success, while the stored status says false.
        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", system("locationPermissionStatus"))
        // A later grant must not finish this action a second time.
        EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
        assertEquals(listOf("waiting", "success"), statuses)
    }

    @Test
    fun alwaysPromptAsksForBackgroundOnceForegroundIsGranted() {
        prompt(target = "always")
        // With target always, the first request carries code 471, and its foreground answer is
        // given under that code.
        assertEquals(471, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED, 471)

        // After the foreground grant a dialog appears, and its positive button leads to the
        // background request once the main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(53, request.requestCode)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())
        // The status is still only waiting, because a foreground grant alone does not finish an
        // always request.
        assertEquals(listOf("waiting"), statuses)

        shadowOf(activity.application).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED, 53, ACCESS_BACKGROUND_LOCATION)

        assertEquals(listOf("waiting", "success"), statuses)
        // The stored level moves from foreground to background once the second grant is answered.
        assertEquals("background", system("locationPermission"))
    }

    @Test
    fun denyWhileGrantedFinishesWhenTheUserComesBackFromSettings() {
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        prompt("Deny")
        // A deny while the permission is held opens the app's details settings directly and leaves
        // the action waiting.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf("waiting"), statuses)

        shadowOf(activity.application).denyPermissions(ACCESS_COARSE_LOCATION)
        // Revoking in the shadow and then resuming stands for the user's return from settings, and
        // the resume hook finishes the action.
        with(module) { activity.onCcmdActivityResume() }

        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", system("locationPermissionStatus"))
    }

    @Test
    fun servicesOffAsksForDeviceSettingsAndFinishesAction() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With location services off, the prompt shows a dialog before it requests any permission.
        shadowOf(locationManager).setLocationEnabled(false)
        prompt()

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Choosing settings finishes the action and stores false, and no permission request was
        // ever made.
        assertEquals(listOf("waiting", "success"), statuses)
        assertEquals("false", system("locationPermissionStatus"))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun settingsDialogClosedWithBackShowsAgainOnTheNextPrompt() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(false)
        prompt()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        first.cancel() // back button or a tap outside
        shadowOf(Looper.getMainLooper()).idle()

        prompt()
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // A cancelled dialog must not block the next prompt, which has to build and show a new
        // one.
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        // The negative button closes the second dialog so that none is left showing.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oneTimeUpdateStopsSystemUpdatesWhenItExpiresWithoutAFix() {
        prompt()
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)
        // Reflection reaches through the static helper and its provider to the listener that the
        // module registered with LocationManager.
        val provider = ReflectionHelpers.getField<Any>(PermissionLocationInit.locationHelper, "locationProvider")
        val listener = ReflectionHelpers.getField<LocationListener>(provider, "locationListener")
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertTrue(listener in shadowOf(locationManager).locationUpdateListeners)

        // This advances 30 seconds of main-looper time with no location delivered, after which the
        // listener must be unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        assertFalse(listener in shadowOf(locationManager).locationUpdateListeners)
    }
}
