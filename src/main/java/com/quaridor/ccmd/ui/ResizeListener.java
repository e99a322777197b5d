/*
 * Delays rendering of markup text until the TextView is measured. On the first pre-draw it stores
 * the height and width in page state, then renders the value.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

class ResizeListener implements ViewTreeObserver.OnPreDrawListener {
    final TextView view;
    final LongTextComponent outer;

    ResizeListener(LongTextComponent outer, TextView view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        // Unregistered first so that later draws do not render again; returning true lets this
        // draw proceed.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        outer.putPageState("height", String.valueOf(view.getMeasuredHeight()));
        outer.putPageState("width", String.valueOf(view.getMeasuredWidth()));
        outer.renderText(outer.value, view);
        return true;
    }
}
