/*
 * Covers ContainerTab selection by index and by name through SelectTab, a bound container that
 * makes one RecyclerView row per item, and a carousel whose indicator row shows the selected dot.
 * Clicks are followed by 500 ms of main looper time. Tests that read RecyclerView rows first
 * measure and lay out the page by hand.
 */
package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.DataStore;
import app.data.JsonData;
import app.pager.PagingViewPager;

@RunWith(RobolectricTestRunner.class)
public class TabsPagingTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void selectTabActionMovesThePagerToThatTab() {
        // With no tabNames, the tabName "1" is used as an index, so the pager moves from item 0 to
        // item 1.
        CcmdActivity activity = Pages.open("{'type':'ContainerTab','name':'tabs','children':[{'type':'Label','name':'t1','value':'One'},{'type':'Label','name':'t2','value':'Two'}]},"
                + "{'type':'Button','name':'btn','value':'Go','actions':[{'cmd':'SelectTab','target':'tabs','tabName':'1'}]}");
        PagingViewPager pager = Pages.first(activity.pageRoot, PagingViewPager.class);
        assertEquals(0, pager.getCurrentItem());
        Pages.first(activity.pageRoot, Button.class).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(Pages.text(activity.pageRoot, "Two"));
    }

    @Test
    public void tabIsFoundByItsNameAndAnUnknownNameLeavesThePager() {
        CcmdActivity activity = Pages.open("{'type':'ContainerTab','name':'tabs','tabNames':['first','second'],"
                + "'children':[{'type':'Label','name':'t1','value':'One'},{'type':'Label','name':'t2','value':'Two'}]},"
                + "{'type':'Button','name':'b1','value':'Second','actions':[{'cmd':'SelectTab','target':'tabs','tabName':'second'}]},"
                + "{'type':'Button','name':'b2','value':'Nope','actions':[{'cmd':'SelectTab','target':'tabs','tabName':'nope'}]}");
        PagingViewPager pager = Pages.first(activity.pageRoot, PagingViewPager.class);
        // Buttons are found by their text, which works because Button is a TextView.
        Pages.text(activity.pageRoot, "Second").performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        Pages.text(activity.pageRoot, "Nope").performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        // The unknown name "nope" leaves the pager on item 1 rather than resetting it to 0.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void boundContainerMakesOneRowPerItemBoundToItsIndex() {
        DataStore.getInstance().store("Orders", new JsonData("{\"items\":[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"}]}"), "no");
        CcmdActivity activity = Pages.open("{'type':'ContainerVertical','name':'list','binding':'Orders.items','children':[{'type':'ContainerVertical','name':'row','children':[{'type':'Label','name':'n','binding':'Orders.items.n'}]}]}");
        RecyclerView rows = Pages.first(activity.pageRoot, RecyclerView.class);
        // A RecyclerView only creates row views during layout, so the page is measured and laid
        // out at 480 by 800 before any rows are read.
        activity.pageRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.pageRoot.layout(0, 0, 480, 800);
        // The three items give three rows. Each row's label binding Orders.items.n resolves
        // against that row's index, which gives "a", "b", "c" in order.
        assertEquals(3, rows.getAdapter().getItemCount());
        ArrayList<String> texts = new ArrayList<>();
        for (TextView t : Pages.all(rows, TextView.class, new ArrayList<>())) texts.add(t.getText().toString());
        assertEquals(Arrays.asList("a", "b", "c"), texts);
    }

    /** A carousel's indicator row shows the selected dot at the current slide. */
    @Test
    public void carouselIndicatorShowsTheSelectedDotAtTheCurrentSlide() {
        // The label "dot" names "dotOn" as its selectedElement. The carousel "slides" names "dots"
        // as its scrollElement, which links the slides to that indicator row.
        CcmdActivity activity = Pages.open("{'type':'ContainerHorizontal','name':'dots','children':[{'type':'Label','name':'dotOn','value':'*'},{'type':'Label','name':'dot','value':'o','selectedElement':'dotOn'}]},"
                + "{'type':'ContainerHorizontal','name':'slides','carousel':'true','scrollElement':'dots','children':[{'type':'Label','name':'s1','value':'One'},{'type':'Label','name':'s2','value':'Two'},{'type':'Label','name':'s3','value':'Three'}]}");
        activity.pageRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.pageRoot.layout(0, 0, 480, 800);
        // Idling after layout lets posted updates to the indicator run before it is read.
        ShadowLooper.idleMainLooper();
        // The indicator is expected to become a RecyclerView with one dot per slide. Its first dot
        // shows "*" because slide 0 is current.
        RecyclerView dots = (RecyclerView) activity.findViewByTag("dots");
        assertEquals(3, dots.getAdapter().getItemCount());
        assertEquals("*", Pages.all(dots, TextView.class, new ArrayList<>()).get(0).getText().toString());
    }
}
