/*
 * Checks how actions chain inside a started CcmdActivity. A SETDATA parent gets a pushed follow-up
 * that picks on tier, and the follow-up's result becomes the parent's status. A command no handler
 * serves is passed on to the modules, and its target page opens once the permission is granted.
 * setDataThenPick builds the parent, pushes ActionFlowTest's PICK action and runs the parent with
 * the tier as its data.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionChainTest {
    static ActionHandler setDataThenPick(CcmdActivity activity, String tier) {
        ActionHandler set = new ActionHandler(Actions.shown(activity).getPageController(),
                new JsonData("{\"cmd\":\"SETDATA\",\"key\":\"Flow.seen\",\"value\":\"yes\"}"), activity, null);
        // PICK is written with single quotes, so they are swapped for JSON's double quotes, and
        // any escaped double quote that results becomes a single quote again.
        set.pushData(new JsonData(ActionFlowTest.PICK.replace('\'', '"').replace("\\\"", "'")));
        set.execute(new JsonData("{\"tier\":\"" + tier + "\"}"));
        return set;
    }

    @Test
    public void aFollowUpRunsWithTheActionsDataAndItsFinishReachesTheParent() {
        CcmdActivity activity = Actions.start();
        ActionHandler set = setDataThenPick(activity, "gold");
        assertEquals("gold", ActionFlowTest.picked());
        assertEquals("success", set.getStatus());
    }

    @Test
    public void aFailedFollowUpFailsTheParent() {
        CcmdActivity activity = Actions.start();
        // With tier bronze the follow-up fails, and the parent reports failed as well.
        assertEquals("failed", setDataThenPick(activity, "bronze").getStatus());
    }

    @Test
    public void aCommandNoHandlerServesGoesToTheModulesAndItsTargetFollows() {
        CcmdActivity activity = Actions.start();
        ActionHandler prompt = Actions.run(activity, "{'cmd':'TriggerNotificationPermissionPrompt','target':'Offers'}", new JsonData());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The result goes through the activity's own callback, so it reaches the module the same
        // way a real answer would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Queued main-thread work runs here before the shown page's name is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Offers", Actions.shown(activity).getPageController().getName());
    }
}
