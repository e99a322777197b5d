package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import app.data.DataStore;
import app.data.JsonData;

/** A Button's click goes through app.action.ActionDispatcher to ActionHandler. */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    private static CcmdActivity click(String actions) {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'Label','name':'sub','value':'Sub'},"
                + "{'type':'Button','name':'btn','value':'Go','actions':" + actions + "}");
        Pages.first(activity.pageRoot, Button.class).performClick();
        return activity;
    }

    @Test
    public void clickRunsSetOnTheTargetAfterTheClickDelay() {
        CcmdActivity activity = click("[{'cmd':'Set','target':'title','property':'value','value':'Bye'}]");
        assertNotNull(Pages.text(activity.pageRoot, "Hello"));
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(activity.pageRoot, "Bye"));
    }

    @Test
    public void groupKeyRunsEachItemOfItsList() {
        CcmdActivity activity = click("{'SET':[{'target':'title','property':'value','value':'A'},"
                + "{'target':'sub','property':'value','value':'B'}]}");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(activity.pageRoot, "A"));
        assertNotNull(Pages.text(activity.pageRoot, "B"));
    }

    @Test
    public void switchRunsTheActionsOfTheFirstCaseThatHolds() {
        String cases = "{'SWITCH':[{'condition':'|~Flags.on~|','actions':{'SET':[{'target':'title','property':'value','value':'On'}]}},"
                + "{'condition':'true','actions':{'SET':[{'target':'title','property':'value','value':'Off'}]}}]}";
        DataStore.getInstance().store("Flags", new JsonData("{\"on\":\"true\"}"), "no");
        CcmdActivity on = click(cases);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(on.pageRoot, "On"));
        DataStore.getInstance().store("Flags", new JsonData("{\"on\":\"false\"}"), "no");
        CcmdActivity off = click(cases);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(off.pageRoot, "Off"));
    }

    @Test
    public void hideCollapsesTheTargetView() {
        CcmdActivity activity = click("[{'cmd':'Hide','target':'title'},{'cmd':'Collapse','target':'sub'}]");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, visibility(Pages.text(activity.pageRoot, "Hello")));
        assertEquals(View.GONE, visibility(Pages.text(activity.pageRoot, "Sub")));
    }

    @Test
    public void setDataStoresTheValueUnderItsKey() {
        click("[{'cmd':'SetData','key':'Draft.note','value':'kept'}]");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("kept", DataStore.getInstance().getValue("Draft.note"));
    }

    /** The element's wrapper (SwipeableView) may hide a parent of the text view. */
    private static int visibility(View v) {
        while (v.getVisibility() == View.VISIBLE && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v.getVisibility();
    }
}
