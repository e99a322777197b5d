/*
 * Reacts to every layout pass of a view by storing its measured height on the owning UiElement and
 * reapplying that element's border for the new height.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {

    final UiElement owner;

    LayoutChangeListener(UiElement owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int height = v.getMeasuredHeight();
        owner.setMeasuredHeight(height);
        UiElement.applyBorderTo(owner, height, v);
    }
}
