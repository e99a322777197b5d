/*
 * Checks SHOWCUSTOMPOPUP: the target page is added as a fragment tagged with its name and
 * customPopupRoot becomes visible over the shown page, and BACK removes the fragment and hides the
 * root. The Tip page in Actions.CONTENT is marked oneTimeContent, so a second request for it shows
 * nothing.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionPopupTest {
    @Test
    public void showCustomPopupOpensThePageOverTheCurrentOneAndBackClosesIt() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'SHOWCUSTOMPOPUP','target':'Offers'}", new JsonData());
        assertEquals(View.VISIBLE, activity.customPopupRoot.getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Offers"));

        Actions.run(activity, "{'cmd':'BACK'}", new JsonData());
        assertEquals(View.GONE, activity.customPopupRoot.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Offers"));
        // The page under the popup is still Home once the popup closes.
        assertEquals("Home", Actions.shown(activity).getPageController().getName());
    }

    @Test
    public void aOneTimePopupIsShownOnlyOnce() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'SHOWCUSTOMPOPUP','target':'Tip'}", new JsonData());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Tip"));
        Actions.run(activity, "{'cmd':'BACK'}", new JsonData());
        // This is the second request for Tip, made after the first popup was closed.
        Actions.run(activity, "{'cmd':'SHOWCUSTOMPOPUP','target':'Tip'}", new JsonData());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Tip"));
        // No popup opened, so the popup root stays hidden.
        assertEquals(View.GONE, activity.customPopupRoot.getVisibility());
    }
}
