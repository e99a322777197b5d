package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.ContentManager;
import app.data.JsonData;

/** SHOWCUSTOMPOPUP builds the popup page into the popup root; CLOSECUSTOMPOPUP removes it. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void buttonOpensThePopupPageAndItsOwnButtonClosesIt() {
        ContentManager.getInstance().putPage("Pop", new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"Pop\",\"loggedOutAllowed\":true,\"children\":["
                + "{\"type\":\"Label\",\"name\":\"msg\",\"value\":\"In popup\"},"
                + "{\"type\":\"Button\",\"name\":\"close\",\"value\":\"Close\",\"actions\":[{\"cmd\":\"CloseCustomPopup\",\"target\":\"Pop\"}]}]}"));
        CcmdActivity activity = Pages.open("{'type':'Button','name':'open','value':'Open','actions':[{'cmd':'ShowCustomPopup','target':'Pop'}]}");
        Pages.first(activity.pageRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, activity.customPopupRoot.getVisibility());
        assertNotNull(Pages.text(activity.customPopupRoot, "In popup"));

        Pages.first(activity.customPopupRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.GONE, activity.customPopupRoot.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Pop"));
    }
}
