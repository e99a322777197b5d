/*
 * Checks that clicking a Button built by Pages.open runs its actions, given either as a list of
 * commands or as a map from a command name to a list of parameter sets. The actions run after a
 * delay, so each test advances the main looper by 500 ms before checking. Further tests cover a
 * Turkish default locale, a list target for GETMOREDATA, and a ZipLine command that ends in the
 * system error popup.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.Locale;

import app.data.DataStore;
import app.util.ResponseCache;


/** A Button's click goes through app.action.ActionDispatcher to ActionHandler. */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    /**
     * Builds a page with two labels and a button carrying the given actions, then clicks the
     * button; the caller advances the looper.
     */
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
        // Hello still shows right after the click, so the command has not run yet.
        assertNotNull(Pages.text(activity.pageRoot, "Hello"));
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(activity.pageRoot, "Bye"));
    }

    @Test
    public void groupKeyRunsEachItemOfItsList() {
        // SET maps to two parameter sets, and each runs as its own SET on its target.
        CcmdActivity activity = click("{'SET':[{'target':'title','property':'value','value':'A'},"
                + "{'target':'sub','property':'value','value':'B'}]}");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotNull(Pages.text(activity.pageRoot, "A"));
        assertNotNull(Pages.text(activity.pageRoot, "B"));
    }

    /** On a Turkish device, where "i" upper-cases to "İ", the page still builds and a lower-case group key runs. */
    @Test
    public void turkishDeviceBuildsThePageAndRunsALowerCaseGroupKey() {
        Locale before = Locale.getDefault();
        // In a Turkish locale Java upper-cases hide to HİDE with a dotted capital, so a
        // locale-dependent toUpperCase would not produce HIDE.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            CcmdActivity activity = click("{'hide':[{'target':'title'},{'target':'sub'}]}");
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.INVISIBLE, activity.findViewByTag("title").getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewByTag("sub").getVisibility());
        } finally {
            // Restoring the previous default locale keeps it from leaking into later tests.
            Locale.setDefault(before);
        }
    }

    /** A command's target that is no page (a list here) queues a GOTO that shows nothing; the command still ends success. */
    @Test
    public void loadMoreOnAListTargetEndsSuccess() {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'FeedList','binding':'Feed.items'},"
                + "{'type':'Button','name':'more','value':'More','actions':[{'cmd':'GETMOREDATA','target':'FeedList'}]}");
        Pages.first(activity.pageRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        // The command's status is read from ResponseCache, keyed by the command name.
        assertEquals("success", ResponseCache.Companion.getInstance().getStatus("GETMOREDATA"));
    }

    /** ZipLine's definitions file is read through a hidden name (README): the request has no method, so no answer comes and the error popup shows. */
    @Test
    public void zipLineCommandWithItsDefinitionsUnreadEndsInTheErrorPopup() throws InterruptedException {
        CcmdActivity activity = click("[{'cmd':'ZipLineACHValidateCard'}]");
        DialogFragment popup = null;
        // Polls up to 100 times, each time idling 100 ms of looper time and sleeping 50 ms of real
        // time so that work on other threads can post back; the wait is about 5 s of real time at
        // most.
        for (int i = 0; i < 100 && popup == null; i++) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(50);
            popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP");
        }
        assertNotNull(Pages.text(popup.getDialog().getWindow().getDecorView(), "system Error"));
        // Nothing is stored under the command's data key when it ends in the error popup.
        assertNull(DataStore.getInstance().getData("ZipLineValidateCardData"));
    }
}
