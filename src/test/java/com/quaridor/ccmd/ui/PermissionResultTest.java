/*
 * Runs DIALPHONE through Actions and checks that no ACTION_CALL intent starts while CALL_PHONE is
 * missing. It then grants the permission on the shadow application and passes the result back
 * through onRequestPermissionsResult with the recorded request. Finally it expects the stored
 * action to start a call to "tel:5550100".
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.data.JsonData;

/** DIALPHONE asks for CALL_PHONE first; granting it re-runs the stored action, which then dials. */
@RunWith(RobolectricTestRunner.class)
public class PermissionResultTest {
    @Test
    public void grantedPermissionReRunsTheStoredAction() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'DIALPHONE','target':'5550100'}", new JsonData());
        Intent before = shadowOf(activity.getApplication()).getNextStartedActivity(); // the permission screen, if any; no call yet
        assertTrue(before == null || !Intent.ACTION_CALL.equals(before.getAction()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // The permission is granted before the callback, so any permission check made while the
        // action re-runs passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // 0 is PackageManager.PERMISSION_GRANTED. Reusing the recorded request code and permission
        // array makes the callback match the request the activity made.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes each intent it returns, so the one taken before the grant
        // is not seen again here.
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }
}
