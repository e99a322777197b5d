/*
 * Single-line text input element whose settings come from JSON attributes read at construction;
 * buildView turns it into a SecureEditText wrapped in a SwipeableView. Focus changes copy the
 * widget's current text into a page property keyed by root name, instanceId and element name,
 * validate on loss, and fire ON_FOCUS or LOST_FOCUS when matching actions exist. While focused, a
 * TextWatcher passes each edit to applyTextChange, which dispatches CHANGE and reformats alpha
 * input. The return key goes to EnterKeyListener or ImeDoneListener, depending on whether key
 * actions or only a label exist. After a previous state is restored, restoringState makes
 * updateValue skip data updates and makes render show the saved value unformatted.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.action.ActionDispatcher;
import app.action.UiHelper;
import app.data.JsonData;
import app.util.InputSpec;
import app.error2.SecureEditText;
import widget.UnusedSignal;

public class InputFieldComponent extends UiElement {

    /**
     * Return-key label from the returnKeyText attribute, also stored as the keyPress page value.
     * It stays null when the attribute is absent.
     */
    String returnKeyText;
    /**
     * IME action that both listeners treat as the return key; it is IME_ACTION_NEXT when no label
     * is given.
     */
    int returnKeyAction;

    InputFieldComponent(JsonData js, UiElement p) {
        super(js, p);
        // Attributes are read here, so buildView can rely on returnKeyText and the alignment
        // values.
        readAttributes(js);
    }

    protected int verticalAlign;
    protected int horizontalAlign;
    protected String placeholder;
    protected boolean required;
    private boolean sensitive;

    protected SecureEditText editText;
    protected int viewId;
    /**
     * Set by restoreState once the previous page value is loaded. While true, updateValue skips
     * the base update and render does not reformat the value.
     */
    private boolean restoringState;

    /**
     * Added to the widget on focus gain and removed on focus loss, and only when CHANGE actions
     * exist or the input is alpha.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String text = s.toString();

                applyTextChange(text);
            } catch (UnusedSignal e) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Maps a label to an IME action ignoring case; for example "Search" becomes IME_ACTION_SEARCH,
     * and unknown labels give IME_ACTION_NEXT. Its cases match those in applyImeAction.
     */
    private int imeActionFromName(String name) {
        try {
            switch (name.toLowerCase()) {
                case "go":
                    return EditorInfo.IME_ACTION_GO;
                case "search":
                    return EditorInfo.IME_ACTION_SEARCH;
                case "send":
                    return EditorInfo.IME_ACTION_SEND;
                case "done":
                    return EditorInfo.IME_ACTION_DONE;
                default:
                    return EditorInfo.IME_ACTION_NEXT;
            }
        } catch (UnusedSignal e) {
        }
        return 0;
    }

    /**
     * Stores the current text as the page property before firing LOST_FOCUS. The event fires only
     * when lost-focus actions exist and a widget is built.
     */
    private void notifyLostFocus() {
        UiElement.putPageProperty(
                getRoot().getName(),
                instanceId, getName(), this.getText2());

        // fire event
        if (lostFocusActions.size() > 0) {
            if (view != null && view.getView() != null)
                ActionDispatcher.handleEvent(this, "LOST_FOCUS", getActivity(), view.getView());
        }
    }

    /**
     * Same sequence as notifyLostFocus, for ON_FOCUS and the focus actions.
     */
    private void notifyGainedFocus() {
        UiElement.putPageProperty(
                getRoot().getName(),
                instanceId, getName(), this.getText2());

        // fire event
        if (focusActions.size() > 0) {
            if (view != null && view.getView() != null)
                ActionDispatcher.handleEvent(this, "ON_FOCUS", getActivity(), view.getView());
        }
    }

    /**
     * Restores only when withPreviousState holds the string "true" in any letter case. The value
     * is read back under the same root, instanceId and name keys that putPageProperty writes.
     */
    private void restoreState(JsonData js) {
        try {
            if (js != null &&
                    js.hasKey("withPreviousState") &&
                    js.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {

                this.restoringState = true;

                this.value = UiElement.getPageString(
                        getRoot().getName(),
                        instanceId, getName());
                // setText also runs applyTextChange, so a restored value can fire CHANGE and be
                // reformatted.
                setText(this.value);
            } else {
                this.restoringState = false;
            }
        } catch (UnusedSignal aE) {
        }
    }

    /**
     * CHANGE is dispatched before any reformatting. Text is rewritten only for alpha input, and
     * only when formatValue differs by more than letter case. If the rewrite fires the watcher
     * again, the loop stops once formatValue returns its input unchanged.
     */
    private void applyTextChange(String newText) {
        if (changeActions.size() > 0 && view != null)
            ActionDispatcher.handleEvent(this, "CHANGE", getActivity(), view.getView());

        if (isAlphaInput()) {
            if (view != null && this.format != null) {
                // The cast holds because buildView wraps a SecureEditText.
                SecureEditText secET = (SecureEditText) view.getView();

                String ourText = this.format.formatValue(newText);
                if (!ourText.equalsIgnoreCase(newText)) {
                    secET.setTextFromCode(ourText);
                    secET.setSelection(ourText.length()); // put cursor at the end.
                }
            }
        }
    }

    /**
     * Placeholder, flags and return key come from the given JSON, while alignment comes from
     * getInitialData() with MIN as the default.
     */
    private void readAttributes(JsonData json) {

        this.placeholder = json.getStringOrEmpty("placeHolder");

        this.horizontalAlign = parseAlignH(
                getInitialData().getStringOrDefault("textAlignH", "MIN"));

        this.verticalAlign = parseAlignV(
                getInitialData().getStringOrDefault("textAlignV", "MIN"));

        this.required = json.getBoolean("required");
        this.sensitive = json.getBoolean("sensitive");

        if (json.hasKey("returnKeyText")) {
            this.returnKeyText = json.getStringOrEmpty("returnKeyText");
            this.returnKeyAction = imeActionFromName(this.returnKeyText);
        } else {
            // Without returnKeyText the label stays null and NEXT becomes the return-key action.
            returnKeyAction = EditorInfo.IME_ACTION_NEXT;
        }
    }

    /**
     * Sets both the shown label, kept in the case given, and the matching IME option. For example
     * "Go" shows "Go" with IME_ACTION_GO, while an unknown label such as "ok" keeps its text but
     * uses IME_ACTION_NEXT.
     */
    private void applyImeAction(String action) {
        try {
            switch (action.toLowerCase()) {
                case "go":
                    editText.setImeActionLabel(action, EditorInfo.IME_ACTION_GO);
                    editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                    break;
                case "search":
                    editText.setImeActionLabel(action, EditorInfo.IME_ACTION_SEARCH);
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    break;
                case "send":
                    editText.setImeActionLabel(action, EditorInfo.IME_ACTION_SEND);
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                    break;
                case "done":
                    editText.setImeActionLabel(action, EditorInfo.IME_ACTION_DONE);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    break;
                default:
                    editText.setImeActionLabel(action, EditorInfo.IME_ACTION_NEXT);
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    break;
            }
        } catch (UnusedSignal e) {
        }
    }

    /**
     * Picks the keyboard from the format type. No format or an unlisted type gives plain text, and
     * ZIP uses the same number keyboard as NUMBER.
     */
    private void applyInputType(EditText editText) {
        if (format == null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            return;
        }

        String formatType = format.getType();

        switch (formatType) {
            case "PASSWORD":
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Masks the typed characters on top of setting the password input variation.
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case "EMAIL":
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "NUMBER":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "PHONE":
                editText.setInputType(
                        InputType.TYPE_CLASS_PHONE);
                break;
            case "ZIP":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    // Overridden to handle properties of the InputFieldComponent
    // like value.
    @Override
    boolean hasProperty(String property) {
        try {
            // value is matched in any letter case, for example "Value"; other names go to the base
            // class.
            if ("value".equalsIgnoreCase(property)) {
                return true;
            }
            return super.hasProperty(property);
        } catch (UnusedSignal e) {
            return false;
        }
    }

    /**
     * Reads the live widget text rather than the value field, and returns an empty string when no
     * view or widget exists.
     */
    public String getText2() {
        try {
            if (view == null) {
                return "";
            }
            SecureEditText secET = (SecureEditText) view.getView();
            if (secET != null) {
                return String.valueOf(secET.getText());
            }
        } catch (UnusedSignal e) {
            return null;
        }
        return "";
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData data) {
        setActivity(activity);

        editText = new SecureEditText(activity);

        // view must be assigned before any listener fires, because the notify methods and
        // applyTextChange check it.
        view = new SwipeableView(editText, this);

        // Drops the default EditText background; render and validateText apply backgrounds later.
        editText.setBackground(null);

        // The generated id is kept so the focus listener can check that the event came from this
        // widget.
        viewId = View.generateViewId();
        editText.setId(viewId);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setPadding(0, 0, 0, 0);

        editText.setFocusableInTouchMode(true);

        editText.setGravity(horizontalAlign | verticalAlign);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                try {
                    // Adding on gain and removing on loss keeps a single watcher registered, and
                    // text set while the field is unfocused does not reach the watcher.
                    if (viewId == v.getId() && (changeActions.size() > 0 || isAlphaInput())) {
                        if (hasFocus) {
                            editText.addTextChangedListener(textWatcher);
                        } else {
                            editText.removeTextChangedListener(textWatcher);
                        }
                    }
                    if (hasFocus) {
                        // ON_FOCUS
                        notifyGainedFocus();
                    } else {
                        // Validation runs before LOST_FOCUS, so the background already shows the
                        // result when lost-focus actions run.
                        validateText();
                        notifyLostFocus();
                    }
                } catch (UnusedSignal e) {
                }
            }
        });

        // There are three cases. With key actions the field gets EnterKeyListener, which
        // dispatches KEYPRESS, and uses NEXT if there is no label. A label alone gets
        // ImeDoneListener. Otherwise any listener is removed.
        if (!keyActions.isEmpty()) {
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
            } else {
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            editText.setOnEditorActionListener(new EnterKeyListener(this));
        } else if (!TextUtils.isEmpty(returnKeyText)) {
            applyImeAction(returnKeyText);
            editText.setOnEditorActionListener(new ImeDoneListener(this));
        } else {
            editText.setOnEditorActionListener(null);
        }
        // restoreState runs before sendUpdate, so restoringState is already decided when the data
        // is pushed.
        restoreState(data);
        sendUpdate(data);
        return view.getView();
    }

    /**
     * True only when a format exists, its type is non-empty and its input mode is Alpha.
     */
    public boolean isAlphaInput() {
        try {
            if (this.format != null &&
                    !TextUtils.isEmpty(this.format.getType()) &&
                    this.format.getInputMode() != null &&
                    this.format.getInputMode().equals(InputSpec.InputMode.Alpha)) {
                return true;
            }
        } catch (UnusedSignal e) {
        }
        return false;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * over ride so we can ignore data updates if the user is restoring from a previous state.
     */
    @Override
    public void updateValue() {
        if (!restoringState) {
            super.updateValue();
        }
    }

    /**
     * Calls applyTextChange directly because the watcher may not be attached, so CHANGE and alpha
     * formatting also follow text set in code. It does nothing before the view exists.
     */
    public void setText(String text) {
        try {
            if (view == null) {
                return;
            }
            SecureEditText secET = (SecureEditText) view.getView();
            if (secET != null) {
                secET.setTextFromCode(text);
                applyTextChange(text);
            }
        } catch (UnusedSignal e) {
        }
    }

    /*
        Validates the text against the format and returns the validation result.
    */
    public String validateText() {
        String r = "";
        // Without a format nothing is validated, the background is left alone and an empty string
        // is returned.
        if (this.format != null) {
            r = this.format.validate(editText.getText().toString(), required);

            // highlight a missing value, otherwise restore the normal background
            if (r != "" && "Missing value.".equalsIgnoreCase(r)) {
                if (UiHelper.getErrorColor() != null) {
                    editText.setBackgroundColor(UiHelper.getErrorColor().getColor());
                }
            } else {
                attachDrawListener(editText);
            }
        }

        return r;
    }

    @Override
    public void onDataChanged(JsonData data) {

        if (view != null && view.getView() != null) {
            String value = data.getStringOrEmpty("value");
            ((SecureEditText) view.getView()).setTextFromCode(value);
        }
    }

    /**
     * Returns the current value of the property with the given propName.
     */
    @Override
    public String getDataString(String propName) {
        try {
            // value is read live from the widget instead of from stored data.
            if ("value".equalsIgnoreCase(propName) && view != null) {
                return ((SecureEditText) view.getView()).getText().toString();
            }
            return super.getDataString(propName);
        } catch (UnusedSignal e) {
            return null;
        }
    }

    /**
     * render is where the UiElement updates itself with any changes from
     * a property change
     */
    @Override
    public void render() {
        if (view == null) {
            return;
        }
        SecureEditText secET = (SecureEditText) view.getView();
        // Restored text is shown as saved; otherwise alpha input is formatted before it is
        // displayed.
        if (this.isAlphaInput() && this.format != null && !restoringState) {
            secET.setTextFromCode(this.format.formatValue(this.value));
        } else {
            secET.setTextFromCode(this.value);
        }
        secET.setEnabled(this.enabled);
        secET.setHint(this.placeholder);
        secET.setRequire(this.required);
        secET.setIsSensitive(this.sensitive);
        secET.setBackColorGradient(backgroundColor);

        // Input type and background are applied again on every render.
        applyInputType(secET);
        applyBackground(secET);

        // Records the text now in the widget as the page property, under the same keys the focus
        // handlers use.
        UiElement.putPageProperty(
                getRoot().getName(),
                instanceId,
                getName(),
                this.getText2());
    }

    @Override
    public void onReady() {
        if (view != null && view.getView() != null) {
            ((SecureEditText) view.getView()).setTextFromCode("");
        }
    }
}
