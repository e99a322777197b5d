/*
 * Runs once, just before a view's first draw, when its measured size is known: records width and
 * height on the owning UiElement, then applies the border for the height and the text size for the
 * width.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawSizeListener implements ViewTreeObserver.OnPreDrawListener {

    final UiElement owner;
    final View target;

    PreDrawSizeListener(UiElement owner, View target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public boolean onPreDraw() {
        target.getViewTreeObserver().removeOnPreDrawListener(this);
        int height = target.getMeasuredHeight();
        int width = target.getMeasuredWidth();

        owner.setMeasuredWidth(width);
        owner.setMeasuredHeight(height);

        if (target.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) target.getBackground()).setGradientRadius(Math.min(height, width) / 2);
        }

        UiElement.attachLayoutListener(owner, height, target);
        owner.applyTextSize(width, target, owner.getActivity());
        return true;
    }
}
