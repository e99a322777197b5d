/*
 * EditText with a sensitive mode that shuts off selection, context menus, suggestions and toolbar
 * action modes. In that mode it also swallows double taps through a GestureDetector fed by its own
 * touch listener, and filters edits. setTextFromCode raises programmaticText around super.setText
 * so the filter lets code-driven text through. setEnabled switches between a transparent
 * background and one built from the stored GradientBuilder.
 */
package app.error2;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import app.util.GradientBuilder;

public class SecureEditText extends androidx.appcompat.widget.AppCompatEditText {

    private GradientBuilder gradient;
    /**
     * While sensitive, a double tap returns true, so the touch listener consumes that event before
     * the EditText sees it. Otherwise the default false lets it through.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e){
            try {
                if (sensitive) {
                    return true;
                }
                return super.onDoubleTap(e);
            } catch (GuardSignal guardSignal) {
                return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!sensitive) {
                super.onLongPress(e);
            }
        }
    });
    private boolean sensitive;

    public SecureEditText(Context context){
        super(context);
        // An OnTouchListener returning true stops the event here, so only events the gesture
        // detector claims bypass the normal EditText touch handling.
        setOnTouchListener(this::onTouchFiltered);
    }
    public void setBackColorGradient(GradientBuilder gradient) {
        try {
            this.gradient = gradient;
        } catch (GuardSignal guardSignal) {
        }
    }



    /**
     * Applies or lifts all restrictions in one call. Turning it off replaces the filters with an
     * empty array, so any InputFilter set by other code is dropped as well.
     */
    public void setIsSensitive(boolean status) {
        this.sensitive = status;

        setLongClickable(!status);
        setContextClickable(!status);
        setTextIsSelectable(!status);

        final boolean result = this.sensitive;
        InputFilter inputFilterA = null;
        String disableToolbarEvent = "disableToolbar=true";

        if (result) {
            // Block the selection and insertion toolbars and filter edits.
            setCustomSelectionActionModeCallback(actionModeCallback);
            setCustomInsertionActionModeCallback(actionModeCallback);

            setPrivateImeOptions(disableToolbarEvent);

            inputFilterA = this::filterInput;

            setFilters(new InputFilter[]{
                    inputFilterA
            });
        } else {
            setCustomSelectionActionModeCallback(null);
            setCustomInsertionActionModeCallback(null);

            setFilters(new InputFilter[0]);
        }
    }

    private boolean required;

    public void setRequire(boolean status)  {
        try {
            required = status;
        } catch (GuardSignal guardSignal) {
        }
    }

    private boolean onTouchFiltered (View v, MotionEvent encoder) {
        try {
            return gestureDetector.onTouchEvent(encoder);
        } catch (GuardSignal guardSignal) {
            return false;
        }
    }

    /**
     * onCreateActionMode returning false aborts the action mode, so no selection or insertion
     * toolbar can open while this callback is installed.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    // Rejects replacing or pasting input unless the text is being set from code.
    private CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // For a String source with a non-empty destination range, returning "" still removes that
        // range but inserts nothing: typing "xy" over chars 2 to 5 just deletes those three. Null
        // accepts the edit unchanged.
        if (source instanceof String) {
            if (dstart != dend && !programmaticText) {
                return "";
            } else {
                return null;
            }
        } else if (source instanceof SpannableStringBuilder) {

            // Only growth by exactly one character passes: the inserted text is one character
            // longer than the text it replaces. For example, composing "ab" over "a" is kept,
            // while a 2-character paste at the cursor is dropped.
            if ((end - start) != (dend - dstart) + 1 && !programmaticText) {

                return "";
            } else {
                return null;
            }

        } else {
            // Any other source is kept and clears programmaticText.
            programmaticText = false;
            return null;
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {

        try {
            if (this.sensitive) {
                return false;
            }

            boolean result = super.isSuggestionsEnabled();

            return result;
        } catch (GuardSignal guardSignal) {
            return false;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is seen here before the keyboard handles it. Focus is cleared, and the event still
        // reaches the default handling because this override never consumes it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setEnabled(boolean status) {

        super.setEnabled(status);

        // Disabling replaces the gradient with transparent. Re-enabling rebuilds it from the
        // stored builder; with no builder set, the transparent background stays.
        if (!status) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (status && gradient != null) {
            setBackground(gradient.build());
        }
    }

    @Override
    public boolean onTextContextMenuItem(int status) {

        try {
            // True marks the item as handled without running it, so menu actions such as copy or
            // paste have no effect while sensitive.
            if (this.sensitive) {
                return true;
            }

            boolean result =  super.onTextContextMenuItem(status);

            return result;
        } catch (GuardSignal guardSignal) {
            return false;
        }
    }

    /**
     * Raised only by setTextFromCode; filterInput accepts replacements while it is true.
     */
    private boolean programmaticText = false;

    public void setTextFromCode(String text) {
        try {
            programmaticText = true;
            super.setText(text);
        } catch (GuardSignal guardSignal) {
        } finally {
            // Reset in finally so that a throwing setText cannot leave the filter accepting
            // replacements.
            programmaticText = false;
        }
    }
}
