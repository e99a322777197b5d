/*
 * Drives popup actions from buttons on a page. ShowCustomPopup names a page held in ContentManager
 * and should show it inside activity.customPopupRoot; that page's CloseCustomPopup button should
 * hide the root and remove the fragment tagged with the page name. ShowSystemPopup should show an
 * AlertDialog inside a DialogFragment tagged "SHOWSYSTEMPOPUP", which goes away after its positive
 * button is clicked.
 */
package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.ContentManager;
import app.data.JsonData;

/** Popup actions: custom popups are pages in the popup root, system popups are alert dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void buttonOpensThePopupPageAndItsOwnButtonClosesIt() {
        // The popup page must be in ContentManager before the button runs, since ShowCustomPopup
        // finds it by the target "Pop". This JSON is written with double quotes because it does
        // not pass through Pages.open.
        ContentManager.getInstance().putPage("Pop", new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"Pop\",\"loggedOutAllowed\":true,\"children\":["
                + "{\"type\":\"Label\",\"name\":\"msg\",\"value\":\"In popup\"},"
                + "{\"type\":\"Button\",\"name\":\"close\",\"value\":\"Close\",\"actions\":[{\"cmd\":\"CloseCustomPopup\",\"target\":\"Pop\"}]}]}"));
        CcmdActivity activity = Pages.open("{'type':'Button','name':'open','value':'Open','actions':[{'cmd':'ShowCustomPopup','target':'Pop'}]}");
        Pages.first(activity.pageRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, activity.customPopupRoot.getVisibility());
        assertNotNull(Pages.text(activity.customPopupRoot, "In popup"));

        // The search starts at customPopupRoot, so the button found is the popup's Close button,
        // not the page's Open button.
        Pages.first(activity.customPopupRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.GONE, activity.customPopupRoot.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Pop"));
    }

    @Test
    public void systemPopupShowsTitleAndMessageUntilOk() {
        CcmdActivity activity = Pages.open("{'type':'Button','name':'open','value':'Open','actions':[{'cmd':'ShowSystemPopup','title':'Note','message':'Saved'}]}");
        Pages.first(activity.pageRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP");
        // The title is read through the shadow because android.app.AlertDialog has no public
        // getter for it. The message is read from the standard android.R.id.message view.
        AlertDialog dialog = (AlertDialog) popup.getDialog();
        assertEquals("Saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Note", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before the test checks that the fragment is gone.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
    }
}
