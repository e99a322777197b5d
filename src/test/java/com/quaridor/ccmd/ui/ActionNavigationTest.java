/*
 * Checks page navigation through ActionHandler. GOTO replaces the PageFragment in the page root,
 * and BACK returns to the page before or finishes the activity on the first page. Further tests
 * cover a GOTO dispatched without an activity, a SYNC whose later step follows a GOTO, and an
 * unknown page or scheme-less deep link that leaves Home shown. Actions.shown reads the fragment
 * in ccmd_page_root, and where both are asserted it must agree with getCurrentPage.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowLooper;

import app.action.ActionDispatcher;
import app.data.DataStore;
import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionNavigationTest {
    @Test
    public void gotoShowsTheTargetPageInAPageFragmentAndBackReturns() {
        CcmdActivity activity = Actions.start();
        assertEquals("Home", Actions.shown(activity).getPageController().getName());

        Actions.run(activity, "{'cmd':'GOTO','target':'Offers'}", new JsonData());
        assertEquals("Offers", Actions.shown(activity).getPageController().getName());
        assertEquals("Offers", activity.getCurrentPage());

        Actions.run(activity, "{'cmd':'BACK'}", new JsonData());
        assertEquals("Home", Actions.shown(activity).getPageController().getName());
        assertEquals("Home", activity.getCurrentPage());
    }

    @Test
    public void aGotoBuiltWithoutAnActivityRunsOnTheCurrentOne() {
        CcmdActivity activity = Actions.start();
        // No activity or page is passed here, yet the running activity is expected to show the
        // page.
        ActionDispatcher.executeAction(new JsonData("{\"cmd\":\"GOTO\",\"target\":\"Offers\"}"));
        // The page change lands through the main looper, so the looper is idled before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("Offers", Actions.shown(activity).getPageController().getName());
    }

    @Test
    public void backOnTheFirstPageFinishesTheActivity() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'BACK'}", new JsonData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSyncRunsTheStepAfterAGotoOnceItsPageShows() {
        CcmdActivity activity = Actions.start();
        ActionHandler sync = Actions.run(activity, "{'cmd':'SYNC','syncActions':[{'cmd':'GOTO','target':'Offers'},"
                + "{'cmd':'SETDATA','key':'Trip.after','value':'Offers'}]}", new JsonData());
        // The page change and the value stored by the second step are both seen, so the sync
        // reached the step after the GOTO.
        assertEquals("Offers", activity.getCurrentPage());
        assertEquals("Offers", DataStore.getInstance().getData("Trip").getStringOrEmpty("after"));
        assertEquals("success", sync.getStatus());
    }

    @Test
    public void aGotoToAnUnknownPageLeavesTheScreenAndLaterGotosWork() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'GOTO','target':'Nowhere'}", new JsonData());
        assertEquals("Home", Actions.shown(activity).getPageController().getName());
        // A valid GOTO still works after the failed one, so the unknown target does not stop later
        // navigation.
        Actions.run(activity, "{'cmd':'GOTO','target':'Offers'}", new JsonData());
        assertEquals("Offers", Actions.shown(activity).getPageController().getName());
    }

    @Test
    public void anOpenDeepLinkWithoutASchemeLeavesTheScreen() {
        CcmdActivity activity = Actions.start();
        // offers/7 has no scheme such as https:, so no page change is expected.
        Actions.run(activity, "{'cmd':'OPENDEEPLINK','target':'offers/7'}", new JsonData());
        assertEquals("Home", Actions.shown(activity).getPageController().getName());
    }
}
