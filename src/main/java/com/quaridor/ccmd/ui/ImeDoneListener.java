/*
 * Handles editor actions for a field that has a return-key label but no key actions. It records
 * keyPress in page state the same way EnterKeyListener does, but dispatches no event. On Done or
 * Next it clears the field's focus.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ImeDoneListener implements TextView.OnEditorActionListener {
    private final InputFieldComponent owner;

    ImeDoneListener(InputFieldComponent owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == owner.returnKeyAction) {
            owner.putPageState("keyPress", owner.returnKeyText);
        } else {
            owner.putPageState("keyPress", "");
        }

        // Done hides the soft keyboard before clearing focus. Clearing focus runs the owner's
        // focus listener, which validates the text and fires LOST_FOCUS.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputFieldComponent parent = owner;
            ((InputMethodManager) parent.editText.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(parent.editText.getWindowToken(), 0);

            owner.editText.clearFocus();

        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            owner.editText.clearFocus();
        }

        return false;
    }
}
