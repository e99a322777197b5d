/*
 * Performs a button click after ClickListener's delay: it logs a Tap for the button's baseRef,
 * then dispatches the CLICK event with the button, its activity and the tapped view.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import app.action.ActionDispatcher;
import app.api.AnalyticsTracker;

class ClickRunnable implements Runnable {
    final ClickListener clickListener;
    final View view;

    ClickRunnable(ClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public void run() {
        AnalyticsTracker tracker = AnalyticsTracker.Companion.getInstance();
        tracker.trackElement("Tap", this.clickListener.buttonView.baseRef);
        ActionDispatcher.handleEvent(this.clickListener.buttonView, "CLICK", this.clickListener.buttonView.getActivity(), this.view);
    }
}
