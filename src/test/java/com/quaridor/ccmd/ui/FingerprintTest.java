/*
 * Tests the biometric commands. Each test starts CcmdActivity through Actions, fakes an enrolled
 * fingerprint with Robolectric's ShadowFingerprintManager, and puts login form data into the
 * shared DataStore under "secure". It then runs a command through Actions.run and checks the
 * fingerprint fragment that appears, found by its tag. The acquire test goes on to report a
 * successful scan and then checks what was written back to DataStore. The back test checks that
 * cancelling the dialog leaves no authentication request pending.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;
import app.data.JsonData;
import ui.popup.FingerprintDialogFragment;

/** With an enrolled fingerprint, the biometric commands show the fingerprint dialog. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Extracts the shadow behind the activity's fingerprint service and sets it to report hardware
     * and one enrolled fingerprint, so the code under test takes the fingerprint path. The shadow
     * is returned so a test can later report a scan result.
     */
    private static ShadowFingerprintManager enrolled(CcmdActivity activity) {
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    @Test
    public void acquirePromptYesEnablesFingerprintSignIn() {
        CcmdActivity activity = Actions.start();
        ShadowFingerprintManager fingerprints = enrolled(activity);
        // The saved login data is cleared and a temporary copy is stored. This gives the acquire
        // flow data to move, and the last assertion checks that "sam" ends up under the saved key.
        DataStore.getInstance().store("Internal_Login_FormData", null, "secure");
        DataStore.getInstance().store("Internal_Login_FormData_TEMP", new JsonData("{\"user\":\"sam\"}"), "secure");
        Actions.run(activity, "{'cmd':'ACQUIREBIOMETRICAUTHENTICATION'}", new JsonData());
        // The prompt is the latest alert dialog. Clicking its positive button posts work, so the
        // main looper is idled before the fragment lookup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForAcquire"));
        // Reports success to the pending authenticate call. Idling afterwards lets the success
        // callbacks run before DataStore is read.
        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertEquals(true, DataStore.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled"));
        assertEquals("sam", DataStore.getInstance().getData("Internal_Login_FormData").getStringOrEmpty("user"));
    }

    @Test
    public void verifyShowsTheSignInDialog() {
        CcmdActivity activity = Actions.start();
        enrolled(activity);
        DataStore.getInstance().store("Internal_Login_FormData", new JsonData("{\"user\":\"sam\"}"), "secure");
        Actions.run(activity, "{'cmd':'BIOMETRICAUTHENTICATION','target':'Home'}", new JsonData());
        // The verify flow's fragment is found by its tag and cast. A fragment of another type
        // there would make the test fail with a ClassCastException instead of an assertion.
        FingerprintDialogFragment shown = (FingerprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForVerify");
        assertEquals("Sign in", shadowOf(((AlertDialog) shown.getDialog())).getTitle().toString());
    }

    @Test
    public void verifyDialogClosedByBackStopsListening() {
        CcmdActivity activity = Actions.start();
        ShadowFingerprintManager fingerprints = enrolled(activity);
        DataStore.getInstance().store("Internal_Login_FormData", new JsonData("{\"user\":\"sam\"}"), "secure");
        Actions.run(activity, "{'cmd':'BIOMETRICAUTHENTICATION','target':'Home'}", new JsonData());
        FingerprintDialogFragment shown = (FingerprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForVerify");
        shown.getDialog().cancel(); // the back key cancels the dialog
        // Idling lets the cancel handling run before the test checks that nothing is still
        // listening.
        ShadowLooper.idleMainLooper();
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds); // no request is listening
    }
}
