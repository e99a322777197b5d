package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;
import app.error2.SecureEditText;

/** Toggle and InputText elements turn user input into state and actions. */
@RunWith(RobolectricTestRunner.class)
public class InputToggleTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void toggleClickFlipsItAndRunsItsActions() {
        CcmdActivity activity = Pages.open("{'type':'Toggle','name':'tg','actions':[{'cmd':'SetData','key':'Draft.toggled','value':'yes'}]}");
        SwitchCompat toggle = Pages.first(activity.pageRoot, SwitchCompat.class);
        toggle.performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(true, toggle.isChecked());
        assertEquals("yes", DataStore.getInstance().getValue("Draft.toggled"));
    }

    @Test
    public void typedTextRunsChangeActionsAndFollowsTheMask() {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'InputText','name':'in','format':'AA-##','changeActions':[{'cmd':'Set','target':'title','property':'value','value':'changed'}]}");
        SecureEditText input = Pages.first(activity.pageRoot, SecureEditText.class);
        input.requestFocus(); // the field listens for typing once focused
        input.setText("ab12");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("ab-12", input.getText().toString());
        assertNotNull(Pages.text(activity.pageRoot, "changed"));
    }
}
