/*
 * Implements a clickable text element. The constructor reads text alignment, and loadStyle picks
 * the background and text colors from style data. buildView creates an Android Button, wraps it in
 * a SwipeableView and routes clicks through ClickListener, which later runs the CLICK actions.
 * render copies the element's value into the button text.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.data.JsonData;
import app.util.StyleException;

public class ButtonView extends UiElement {

    protected int horizontalAlign;
    protected int verticalAlign;
    private Button button;
    private String rippleFlag = "";

    /**
     * Reference that ClickRunnable passes to analytics when a tap is logged.
     */
    UiElement baseRef = this;

    public ButtonView(JsonData data, UiElement parent) {
        super(data, parent);
        applyAlignment(data);
    }

    // Alignment is read from the element's initial data; the argument itself is not read
    private void applyAlignment(JsonData jsonData) {
        try {
            // If either parse throws a StyleException, the fields not yet set keep their values,
            // which are zero for a new element.
            this.horizontalAlign = parseAlignH(getInitialData().getStringOrDefault("textAlignH", "MID"));
            this.verticalAlign = parseAlignV(getInitialData().getStringOrDefault("textAlignV", "MID"));
        } catch (StyleException unused) {
        }
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData data) {
        setActivity(activity);
        this.button = new Button(activity);
        this.button.setMinHeight(0);
        this.button.setMinWidth(0);
        this.button.setPadding(0, 0, 0, 0);
        this.button.setAllCaps(false);
        // The two parsed alignment flags are OR-ed into one gravity value.
        this.button.setGravity(this.horizontalAlign | this.verticalAlign);
        // Use the theme's selectable background so the button shows touch feedback
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        this.button.setBackgroundResource(outValue.resourceId);
        this.view = new SwipeableView(this.button, this);
        // Clicks are handled by the click listener instead of the gesture listener
        this.view.getView().setOnTouchListener(null);
        this.view.getView().setOnClickListener(new ClickListener(this));
        sendUpdate(data);
        return this.view.getView();
    }

    @Override
    public void render() {
        // Assumes buildView has run; the wrapped view is the Button itself.
        Button button = (Button) this.view.getView();
        button.setText(this.value);
    }

    @Override
    protected void loadStyle(JsonData jsonData) {
        this.rippleFlag = jsonData.getStringOrDefault("ripple", "");
        // A ripple value of true, in any letter case, replaces backImage with ripple_effect; any
        // other value takes the backImage key.
        if (TextUtils.isEmpty(this.rippleFlag) || !this.rippleFlag.equalsIgnoreCase("true")) {
            this.backImage = jsonData.getStringOrEmpty("backImage");
        } else {
            this.backImage = "ripple_effect";
        }
        // A background color is read only when no background image was chosen; foreColor keeps its
        // previous value when the key is absent.
        if (TextUtils.isEmpty(this.backImage)) {
            this.backgroundColor = jsonData.getColor("backColor");
        }
        if (jsonData.hasKey("foreColor")) {
            this.foreColor = jsonData.getColor("foreColor");
        }
    }
}
