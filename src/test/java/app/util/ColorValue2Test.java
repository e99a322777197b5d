package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorValue2Test {

    @Test
    public void sizesResolveToPixelsByUnit() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        ColorValue2.setDisplayMetrics(metrics);

        ColorValue2 percent = new ColorValue2("25%");
        assertTrue(percent.isPercent());
        assertEquals(25f, percent.getAmount(), 0f);
        assertEquals(200, percent.resolve(800));
        assertEquals(0, percent.resolve(0));

        assertEquals(ColorValue2.UnitType.METRIC, new ColorValue2("10m").getUnit());
        assertEquals(21, new ColorValue2("10.5m").resolve(0));
        assertTrue(new ColorValue2("0.5w").isWidthRatio());
        assertEquals(300, new ColorValue2("0.5h").resolve(600));
        assertEquals(12, new ColorValue2("12").resolve(500));
        assertEquals(0, new ColorValue2("wide").resolve(500));
    }
}
