/*
 * Checks the SWITCH and TIMER commands. A SWITCH runs the actions of the first case whose
 * condition holds for the data passed to execute. A TIMER runs its nested actions with that data
 * after its interval and repeats; a page-scoped one stops once a GOTO shows another page. The main
 * looper is advanced in simulated time to fire the timer, and results are read back from the Flow
 * data that the SETDATA steps write.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;
import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionFlowTest {
    /**
     * Once Actions.run swaps single quotes for double, the backslash before each inner quote
     * becomes a JSON escape, so the condition keeps its quoted string. Each case sets Flow.picked
     * to the tier it matched.
     */
    static final String PICK = "{'cmd':'SWITCH','cases':["
            + "{'condition':'.tier == \\'silver\\'','actions':[{'cmd':'SETDATA','key':'Flow.picked','value':'silver'}]},"
            + "{'condition':'.tier == \\'gold\\'','actions':[{'cmd':'SETDATA','key':'Flow.picked','value':'gold'}]}]}";

    /**
     * Returns null when no Flow data is stored and an empty string when Flow exists without
     * picked; the page-scoped timer test depends on the difference.
     */
    static String picked() {
        JsonData flow = DataStore.getInstance().getData("Flow");
        return flow == null ? null : flow.getStringOrEmpty("picked");
    }

    @Test
    public void switchRunsTheActionsOfTheFirstCaseThatHoldsForTheData() {
        CcmdActivity activity = Actions.start();
        ActionHandler sw = Actions.run(activity, PICK, new JsonData("{\"tier\":\"gold\"}"));
        assertEquals("success", sw.getStatus());
        assertEquals("gold", picked());
    }

    @Test
    public void switchWithNoMatchingCaseFailsAndRunsNothing() {
        CcmdActivity activity = Actions.start();
        ActionHandler sw = Actions.run(activity, PICK, new JsonData("{\"tier\":\"bronze\"}"));
        // bronze matches neither case, so no SETDATA runs and Flow stays unset.
        assertEquals("failed", sw.getStatus());
        assertNull(picked());
    }

    @Test
    public void timerRunsItsActionsWithTheDataAfterTheIntervalAndRepeats() {
        CcmdActivity activity = Actions.start();
        String timer = "{'cmd':'TIMER','timeInterval':'2s','repeat':true,'actions':[" + PICK + "]}";
        ActionHandler t = Actions.run(activity, timer, new JsonData("{\"tier\":\"silver\"}"));
        assertEquals("success", t.getStatus());
        // Nothing has run before the 2s interval elapses.
        assertNull(picked());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("silver", picked());
        // Clearing Flow before the next interval shows that the second silver comes from a repeat,
        // not from the first run.
        DataStore.getInstance().saveData("Flow", new JsonData());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("silver", picked());
    }

    @Test
    public void aPageScopedTimerStopsWhenAnotherPageIsShown() {
        CcmdActivity activity = Actions.start();
        String timer = "{'cmd':'TIMER','scope':'page','timeInterval':'2s','repeat':true,'actions':[" + PICK + "]}";
        Actions.run(activity, timer, new JsonData("{\"tier\":\"gold\"}"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("gold", picked());
        Actions.run(activity, "{'cmd':'GOTO','target':'Offers'}", new JsonData());
        DataStore.getInstance().saveData("Flow", new JsonData());
        // Four seconds covers two intervals. An empty picked, rather than gold, shows that no run
        // happened after the GOTO, and the saved empty Flow keeps the result from being null.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("", picked());
    }
}
