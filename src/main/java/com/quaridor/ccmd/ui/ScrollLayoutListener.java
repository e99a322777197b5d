/*
 * One-shot layout listener for a group's scroll view: on the first layout pass where the view
 * exists, it notifies visibility, sends the group's own visible event, then sends one to the
 * group's children.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final GroupElement pageView;

    ScrollLayoutListener(GroupElement pageView) {
        this.pageView = pageView;
    }

    @Override
    public void onGlobalLayout() {
        // While no view exists, the listener stays registered and tries again on the next pass.
        if (pageView.getView() != null) {
            if (pageView.getView().getView() != null) {
                this.pageView.notifyIfVisible();
                this.pageView.sendVisibleEvent((ScrollView) this.pageView.getView().getView());
                this.pageView.scrollChildrenTo((ScrollView) this.pageView.getView().getView());

                // Only needed for the first layout pass.
                this.pageView.getView().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
