package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;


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
}
