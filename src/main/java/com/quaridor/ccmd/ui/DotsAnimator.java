/*
 * Animates a loading ellipsis after a fixed preview text. Each run appends one to three dots, sets
 * the result on the TextView on the UI thread, and reposts itself on the handler one second later.
 * This continues until the shared done flag is set.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

class DotsAnimator implements Runnable {
    /**
     * Cycles 1, 2, 3 and then resets to 0, so successive frames show "x.", "x..", "x..." and then
     * "x." again.
     */
    int dotCount = 0;
    final SpannableString text;
    final TextView view;
    final Handler handler;
    final AtomicBoolean done;
    final LongTextComponent outer;

    DotsAnimator(LongTextComponent outer, AtomicBoolean done, SpannableString text, TextView view, Handler handler) {
        this.outer = outer;
        this.done = done;
        this.text = text;
        this.view = view;
        this.handler = handler;
    }

    private void setDisplayedText(TextView view, StringBuilder builder) {
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(new SpannableString(builder.toString()));
            view.setGravity(outer.horizontalAlign | outer.verticalAlign);
        }
    }

    @Override
    public void run() {
        // Once done is true, the run neither updates the view nor reposts, so the loop ends.
        if (!done.get()) {
            dotCount++;
            StringBuilder builder = new StringBuilder(text.toString());
            switch (dotCount) {
            case 1: builder.append("."); break;
            case 2: builder.append(".."); break;
            case 3: builder.append("..."); break;
            }
            if (dotCount == 3) dotCount = 0;
            outer.getActivity().runOnUiThread(() -> setDisplayedText(view, builder));
            handler.postDelayed(this, 1000);
        }
    }
}
