/*
 * Frame layout params that keep percent sizing and then clamp the resulting width and height
 * between optional minimum and maximum SizeValues. Each bound is resolved against the parent's
 * size hints. The clamping lives in a PercentLayoutInfo that is created once, on first request,
 * and returned on every later call. Width and height attributes are read through
 * PercentLayoutHelper rather than the default base-attribute handling.
 */
package app.error2;

import android.content.res.TypedArray;
import android.view.ViewGroup;

import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;

import app.util.SizeValue;

public class MinMaxLayoutParams extends PercentFrameLayout.LayoutParams {

    private SizeValue maxWidth = null;
    private SizeValue maxHeight = null;
    private SizeValue minWidth = null;
    private SizeValue minHeight = null;

    private PercentLayoutHelper.PercentLayoutInfo adjuster;

    /**
     * w1 and h1 are the minimums and w2 and h2 the maximums. A null bound disables that check.
     */
    public MinMaxLayoutParams(int width, int height, SizeValue w1, SizeValue h1, SizeValue w2, SizeValue h2) {
        super(width, height);
        maxWidth = w2;
        minWidth = w1;
        maxHeight = h2;
        minHeight = h1;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
        if (adjuster == null) {
            adjuster = new PercentLayoutHelper.PercentLayoutInfo() {
                @Override
                public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
                    // Percentages are applied first, so the clamps below act on the
                    // percent-derived pixel size.
                    super.fillLayoutParams(params, widthHint, heightHint);
                    int pxHeight;
                    int pxWidth;

                    // clamp the percent-based size to the configured minimum and maximum
                    if (minHeight != null && params.height < minHeight.resolve(heightHint)) {
                        pxHeight = minHeight.resolve(heightHint);
                        params.height = pxHeight;
                    }
                    if (minWidth != null && params.width < minWidth.resolve(widthHint)) {
                        pxWidth = minWidth.resolve(widthHint);
                        params.width = pxWidth;
                    }

                    // Maximums are checked after minimums, so max wins when they conflict. For
                    // example, with height 100, min 200 and max 150, the height is raised to 200
                    // and then lowered to 150.
                    if (maxHeight != null && params.height > maxHeight.resolve(heightHint)) {
                        pxHeight = maxHeight.resolve(heightHint);
                        params.height = pxHeight;
                    }
                    if (maxWidth != null && params.width > maxWidth.resolve(widthHint)) {
                        pxWidth = maxWidth.resolve(widthHint);
                        params.width = pxWidth;
                    }
                }
            };
        }
        return adjuster;
    }

    @Override
    protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
        PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
    }
}
