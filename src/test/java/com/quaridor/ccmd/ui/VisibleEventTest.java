/*
 * Builds a page with a tall top label and a short low label inside a ScrollView. It scrolls a
 * little, then to the bottom, and checks that the low label's SetData action writes Seen.low only
 * after the label comes into view.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;

/** An element's VISIBLE actions run when scrolling brings it into its container's view. */
@RunWith(RobolectricTestRunner.class)
public class VisibleEventTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void scrollingAnElementIntoViewRunsItsVisibleActions() {
        // The top label is tall enough that a 10-pixel scroll still leaves the low label out of
        // view, which the first assertion relies on.
        CcmdActivity activity = Pages.open("{'type':'Label','name':'top','value':'Top','sizeV':'2000m'},"
                + "{'type':'Label','name':'low','value':'Low','sizeV':'100m','visibleActions':[{'cmd':'SetData','key':'Seen.low','value':'yes'}]}");
        ScrollView scroll = Pages.first(activity.pageRoot, ScrollView.class);
        scroll.scrollTo(0, 10);
        // Runs the work that the scroll posted to the main looper, so any visibility check has
        // happened before the DataStore is read.
        ShadowLooper.idleMainLooper();
        // A key that no action has set reads back as an empty string.
        assertEquals("", DataStore.getInstance().getValue("Seen.low"));
        scroll.scrollTo(0, 5000); // to the end
        ShadowLooper.idleMainLooper();
        assertEquals("yes", DataStore.getInstance().getValue("Seen.low"));
    }
}
