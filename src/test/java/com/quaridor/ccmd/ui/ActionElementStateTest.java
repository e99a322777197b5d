/*
 * Checks the element commands on the Home page that Actions.start builds. SET writes a property of
 * a named element, and HIDE, SHOW and COLLAPSE map to the Android visibility constants. The
 * selection commands flip a UiElement's selected state, and a target that is not on the page ends
 * in "failed". The last test builds its own page with Pages.open and checks that a form request
 * refused while a required field is empty succeeds on a second execute once the field has text.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.JsonData;
import app.error2.SecureEditText;

@RunWith(RobolectricTestRunner.class)
public class ActionElementStateTest {
    /**
     * JUnit runs this after each test, failed ones included, so Pages.closeAll is reached whatever
     * the outcome.
     */
    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void setWritesTheTargetElementsPropertyAndAMissingTargetFails() {
        CcmdActivity activity = Actions.start();
        ActionHandler set = Actions.run(activity, "{'cmd':'SET','target':'title','property':'value','value':'Hello'}", new JsonData());
        assertEquals("success", set.getStatus());
        // getTargetPage returns the element the handler resolved from target, here the title
        // label.
        assertEquals("Hello", set.getTargetPage().getValue());

        // ghost is not among Home's children in Actions.CONTENT, so the lookup finds no element.
        ActionHandler missing = Actions.run(activity, "{'cmd':'SET','target':'ghost','property':'value','value':'x'}", new JsonData());
        assertEquals("failed", missing.getStatus());
    }

    @Test
    public void hideShowAndCollapseSetTheTargetsViewVisibility() {
        CcmdActivity activity = Actions.start();
        assertEquals("success", Actions.run(activity, "{'cmd':'HIDE','target':'promo'}", new JsonData()).getStatus());
        // HIDE keeps the view's space (INVISIBLE), while COLLAPSE below removes it (GONE).
        assertEquals(View.INVISIBLE, activity.findViewByTag("promo").getVisibility());
        assertEquals("success", Actions.run(activity, "{'cmd':'SHOW','target':'promo'}", new JsonData()).getStatus());
        assertEquals(View.VISIBLE, activity.findViewByTag("promo").getVisibility());
        assertEquals("success", Actions.run(activity, "{'cmd':'COLLAPSE','target':'promo'}", new JsonData()).getStatus());
        assertEquals(View.GONE, activity.findViewByTag("promo").getVisibility());
        assertEquals("failed", Actions.run(activity, "{'cmd':'HIDE','target':'ghost'}", new JsonData()).getStatus());
    }

    @Test
    public void selectToggleSelectionAndDeselectSetTheTargetsSelectedState() {
        CcmdActivity activity = Actions.start();
        // Each later command builds a new handler, yet the asserts read this one UiElement, so
        // every command must reach the same element object.
        UiElement promo = Actions.run(activity, "{'cmd':'SELECT','target':'promo'}", new JsonData()).getTargetPage();
        assertTrue(promo.isSelected());
        // Two toggles from selected give false, then true again.
        Actions.run(activity, "{'cmd':'TOGGLESELECTION','target':'promo'}", new JsonData());
        assertFalse(promo.isSelected());
        Actions.run(activity, "{'cmd':'TOGGLESELECTION','target':'promo'}", new JsonData());
        assertTrue(promo.isSelected());
        Actions.run(activity, "{'cmd':'DESELECT','target':'promo'}", new JsonData());
        assertFalse(promo.isSelected());
    }

    /** A form request refused for an invalid form goes out once the user has filled the form in. */
    @Test
    public void formRequestsGoOutOnceTheFormIsFilledAfterAFailedTry() {
        // Both commands should behave the same way, so one loop checks each on a fresh page; the
        // command name is the assert message and identifies which one failed.
        for (String cmd : new String[]{"VERIFYELIGIBILITY", "GETSECURITYQUESTIONS"}) {
            CcmdActivity activity = Pages.open("{'type':'InputText','name':'zip','required':true}");
            // The handler is built once and executed twice, so the second try reuses the same
            // action and page controller.
            ActionHandler handler = new ActionHandler(Actions.shown(activity).getPageController(),
                    new JsonData("{\"cmd\":\"" + cmd + "\"}"), activity, null);
            // The required zip field is still empty at this point.
            assertEquals(cmd, "failed", handler.execute(new JsonData(), new JsonData()).getStringOrEmpty("status"));
            // Pages.first returns the first SecureEditText under the page root, here the zip
            // field.
            Pages.first(activity.pageRoot, SecureEditText.class).setText("12345");
            assertEquals(cmd, "success", handler.execute(new JsonData(), new JsonData()).getStringOrEmpty("status"));
            // After the success, getCombinedData holds the form values under formData, keyed by
            // field name.
            assertEquals(cmd, "12345", handler.getCombinedData().getChild("formData").getStringOrEmpty("zip"));
        }
    }
}
