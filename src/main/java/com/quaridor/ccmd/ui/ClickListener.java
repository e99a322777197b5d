package com.quaridor.ccmd.ui;

import android.view.View;

/**
 * Every click posts its own ClickRunnable, so repeated clicks each queue a run.
 */
class ClickListener implements View.OnClickListener {
    final ButtonView buttonView;

    ClickListener(ButtonView buttonView) {
        this.buttonView = buttonView;
    }

    // Runs the click actions after a short delay
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.buttonView.getActivity().getMainHandler().postDelayed(new ClickRunnable(this, view), 500L);
    }
}
