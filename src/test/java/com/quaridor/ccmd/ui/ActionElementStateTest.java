package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionElementStateTest {
    @Test
    public void setWritesTheTargetElementsPropertyAndAMissingTargetFails() {
        CcmdActivity activity = Actions.start();
        ActionHandler set = Actions.run(activity, "{'cmd':'SET','target':'title','property':'value','value':'Hello'}", new JsonData());
        assertEquals("success", set.getStatus());
        assertEquals("Hello", set.getTargetPage().getValue());

        ActionHandler missing = Actions.run(activity, "{'cmd':'SET','target':'ghost','property':'value','value':'x'}", new JsonData());
        assertEquals("failed", missing.getStatus());
    }

    @Test
    public void hideShowAndCollapseSetTheTargetsViewVisibility() {
        CcmdActivity activity = Actions.start();
        assertEquals("success", Actions.run(activity, "{'cmd':'HIDE','target':'promo'}", new JsonData()).getStatus());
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
        UiElement promo = Actions.run(activity, "{'cmd':'SELECT','target':'promo'}", new JsonData()).getTargetPage();
        assertTrue(promo.isSelected());
        Actions.run(activity, "{'cmd':'TOGGLESELECTION','target':'promo'}", new JsonData());
        assertFalse(promo.isSelected());
        Actions.run(activity, "{'cmd':'TOGGLESELECTION','target':'promo'}", new JsonData());
        assertTrue(promo.isSelected());
        Actions.run(activity, "{'cmd':'DESELECT','target':'promo'}", new JsonData());
        assertFalse(promo.isSelected());
    }
}
