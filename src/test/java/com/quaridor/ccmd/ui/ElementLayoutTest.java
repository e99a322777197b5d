/*
 * Opens four buttons, measures and lays out the page root at 400 by 800 pixels, and reads the
 * buttons' measured sizes in page order.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Sizes in content (percent, metric, min/max) become the measured sizes of the element views. */
@RunWith(RobolectricTestRunner.class)
public class ElementLayoutTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void sizesResolveAndAreClampedAndCollapsedIsGone() {
        CcmdActivity activity = Pages.open("{'type':'Button','name':'a','value':'A','sizeH':'50%','sizeV':'10m'},"
                + "{'type':'Button','name':'b','value':'B','sizeH':'50%','maxSizeH':'25%'},"
                + "{'type':'Button','name':'c','value':'C','sizeH':'50%','minSizeH':'75%'},"
                + "{'type':'Button','name':'d','value':'D','visibility':'collapsed'}");
        View root = activity.pageRoot;
        // Exact specs fix the root's width at 400, which gives the percentages a known base.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);
        List<Button> buttons = Pages.all(root, Button.class, new ArrayList<>());
        // 50% of 400 is 200.
        assertEquals(200, buttons.get(0).getMeasuredWidth());
        assertEquals(10, buttons.get(0).getMeasuredHeight()); // 10m at density 1
        // 50% would be 200, but maxSizeH 25% caps it at 100.
        assertEquals(100, buttons.get(1).getMeasuredWidth());
        // 50% would be 200, but minSizeH 75% raises it to 300.
        assertEquals(300, buttons.get(2).getMeasuredWidth());
        // The collapsed visibility value becomes GONE.
        assertEquals(View.GONE, buttons.get(3).getVisibility());
    }
}
