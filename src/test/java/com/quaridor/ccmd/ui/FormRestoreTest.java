/*
 * Checks that pausing the activity copies an InputText's value into the DataStore entry
 * "StrippedFormData", keyed by the element name. It also checks that resuming writes the value
 * back into the field, even after the field was cleared. The page is opened through Pages, and the
 * test drives its lifecycle with the controller that Pages.started keeps.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;
import app.error2.SecureEditText;

/** onPause keeps the page's form values as StrippedFormData; onResume puts them back. */
@RunWith(RobolectricTestRunner.class)
public class FormRestoreTest {
    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void formValuesSurvivePauseAndResume() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'nick'}");
        // Pages.open adds each controller it starts to started, and this test opens one page, so
        // index 0 is its controller.
        ActivityController<CcmdActivity> controller = Pages.started.get(0);
        SecureEditText input = Pages.first(activity.pageRoot, SecureEditText.class);
        input.setText("Sam");
        controller.pause();
        assertEquals("Sam", DataStore.getInstance().getData("StrippedFormData").getStringOrEmpty("nick"));
        // Clearing the field shows that the value seen after resume comes from the stored data,
        // not from the text the field already held.
        input.setText("");
        controller.resume();
        ShadowLooper.idleMainLooper();
        // The field is looked up again after resume, so the check holds whether resume reuses the
        // view or builds a new one.
        assertEquals("Sam", Pages.first(activity.pageRoot, SecureEditText.class).getText().toString());
    }
}
