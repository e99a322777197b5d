/*
 * Binds a ContainerProgress to DataStore values, measures and lays out the page at a fixed size,
 * and finds the fill by looking for a PercentLinearLayout with no children. A second test only
 * checks that a bar with a back image still lets the page build.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.data.DataStore;
import app.data.JsonData;

/** A ContainerProgress bar fills its track by progress over total, read from its bindings. */
@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void boundProgressFillsThatShareOfTheTrack() {
        // Done 1 over total 4 is a quarter. The bar is 100% of the 400-pixel width, so the fill is
        // expected to be 100 pixels wide.
        DataStore.getInstance().store("Prog", new JsonData("{\"done\":\"1\",\"total\":\"4\"}"), "no");
        CcmdActivity activity = Pages.open("{'type':'ContainerProgress','name':'prog','sizeH':'100%','sizeV':'20m',"
                + "'progressBinding':'Prog.done','totalBinding':'Prog.total'}");
        View root = activity.pageRoot;
        // Measuring and laying out by hand at 400 by 800 gives measured widths at a known size
        // without waiting for a real screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);
        // Starting at -1 means the assertion fails with -1 if no empty layout is found. If there
        // were several empty layouts, the last one would win.
        int filled = -1;
        for (PercentLinearLayout l : Pages.all(root, PercentLinearLayout.class, new ArrayList<>())) {
            if (l.getChildCount() == 0) filled = l.getMeasuredWidth(); // the fill is the only empty layout
        }
        assertEquals(100, filled);
    }

    @Test
    public void barWithABackImageBuilds() {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'ContainerProgress','name':'prog','backImage':'file:///track.png','value':'1'}");
        // The label shows that building went on past the progress bar with its back image.
        assertNotNull(Pages.text(activity.pageRoot, "Hello"));
    }
}
