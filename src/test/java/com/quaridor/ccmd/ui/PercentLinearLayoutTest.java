package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.ColorValue2;

@RunWith(RobolectricTestRunner.class)
public class PercentLinearLayoutTest {

    private int measureChildWidth(float widthPercent, ColorValue2 minW, ColorValue2 maxW) {
        PercentLinearLayout layout = new PercentLinearLayout(RuntimeEnvironment.getApplication(), null);
        View child = new View(RuntimeEnvironment.getApplication());
        PercentLinearLayout.LayoutParams params = new PercentLinearLayout.LayoutParams(0, 10, minW, null, maxW, null);
        params.getPercentLayoutInfo().widthPercent = widthPercent;
        layout.addView(child, params);
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        return child.getMeasuredWidth();
    }

    @Test
    public void percentWidthIsClampedToBounds() {
        assertEquals(200, measureChildWidth(0.5f, null, null));
        assertEquals(100, measureChildWidth(0.5f, null, new ColorValue2("25%")));
        assertEquals(300, measureChildWidth(0.5f, new ColorValue2("75%"), null));
    }
}
