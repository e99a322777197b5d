/*
 * Opens a ContainerPunches with replicatingChildCount 8 and selectedChildCount 3 and writes each
 * ImageElement's visibility as a character, in tree order. The test expects eight visible punches
 * out of twelve. It then navigates to the current page again, which builds the rows again, and
 * expects the same string.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.JsonData;

/** ContainerPunches shows its visible count over a grid of 12 images. */
@RunWith(RobolectricTestRunner.class)
public class PunchesTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    /**
     * Writes 'o' for VISIBLE and '-' for any other visibility, in the order Pages.all walks the
     * tree.
     */
    private static String states(View root) {
        StringBuilder out = new StringBuilder();
        List<ImageElement> punches = Pages.all(root, ImageElement.class, new ArrayList<>());
        for (ImageElement p : punches) out.append(p.getVisibility() == View.VISIBLE ? 'o' : '-');
        return out.toString();
    }

    @Test
    public void visibleCountShowsPunchesInOrderAlsoAfterARebuild() {
        CcmdActivity activity = Pages.open("{'type':'ContainerPunches','name':'pun','value':'p.png','replicatingChildCount':8,'selectedChildCount':3}");
        // The visible count here follows replicatingChildCount 8. The expected string shows that
        // selectedChildCount 3 does not hide any punch.
        assertEquals("oooooooo----", states(activity.pageRoot));
        // showing the page again builds the punch rows again
        activity.navigateTo(new JsonData("{\"target\":\"" + activity.getCurrentPage() + "\"}"), "");
        ShadowLooper.idleMainLooper();
        assertEquals("oooooooo----", states(activity.pageRoot));
    }
}
