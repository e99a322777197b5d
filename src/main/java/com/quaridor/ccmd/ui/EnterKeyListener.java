/*
 * Dispatches a KEYPRESS event for editor actions on a field with key actions, after first storing
 * in the owner's page state which key was pressed.
 */
package com.quaridor.ccmd.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import app.action.ActionDispatcher;

class EnterKeyListener implements TextView.OnEditorActionListener {
    private final InputFieldComponent owner;

    EnterKeyListener(InputFieldComponent owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (owner.view == null) {
            return false;
        }
        // Hardware Enter or the configured IME action counts as the return key. Any other action
        // stores an empty keyPress.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == owner.returnKeyAction) {
            owner.putPageState("keyPress", owner.returnKeyText);
        } else {
            owner.putPageState("keyPress", "");
        }
        ActionDispatcher.handleEvent(owner, "KEYPRESS", owner.getActivity(), owner.view.getView());
        return false;
    }
}
