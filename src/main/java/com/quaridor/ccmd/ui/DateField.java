/*
 * Turns an input field into a date entry whose text is filled by a date picker rather than typed.
 * The constructor reads horizontal and vertical text alignment from the initial data. buildView
 * turns the inherited view into a focusable SecureEditText, applies that alignment and creates a
 * DatePatternPicker for the field's format. A tap or gaining focus opens the picker. Its formatted
 * result comes back through onFormatted, which stores the value and re-renders, and render hands
 * the value back to the picker so both stay in step.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.widget.EditText;

import app.action.DatePatternPicker;
import app.data.JsonData;
import app.error2.SecureEditText;
import core.UiException;

public class DateField extends InputFieldComponent implements DatePatternPicker.OnFormattedListener {

  /**
   * Stays null until buildView creates it, so render and the listeners that read it only work on
   * it after the view exists.
   */
  private DatePatternPicker datePicker;

  DateField(JsonData attributes, UiElement parent) {
    super(attributes, parent);
    initAlignment();
  }

  private void initAlignment() {
    // Integer.parseInt("0") is 0, so the path taken reads textAlignH (default MID) into
    // horizontalAlign, then textAlignV (default MID) into verticalAlign. A UiException from either
    // step is swallowed, so a failure on the horizontal value also leaves the vertical one unset.
    try {
      String str = "0";
      int parseInt = Integer.parseInt("0");
      String str2 = "16";
      JsonData jsonData = null;
      int i;
      String str3;
      JsonData initialData;
      String alignHKey;
      if (parseInt != 0) {
        i = 11;
        str3 = "0";
        initialData = null;
        alignHKey = null;
      } else {
        initialData = getInitialData();
        str3 = "16";
        i = 13;
        alignHKey = "textAlignH";
      }
      String alignHDefault;
      if (i != 0) {
        i = 0;
        str3 = "0";
        alignHDefault = "MID";
      } else {
        i += 14;
        alignHDefault = null;
      }
      if (Integer.parseInt(str3) != 0) {
        i += 8;
        str2 = str3;
      } else {
        horizontalAlign = parseAlignH(initialData.getStringOrDefault(alignHKey, alignHDefault));
        i += 2;
      }
      DateField dateField;
      if (i != 0) {
        dateField = this;
      } else {
        str = str2;
        dateField = null;
      }
      InputFieldComponent component = dateField;
      String alignVKey;
      if (Integer.parseInt(str) != 0) {
        alignVKey = null;
      } else {
        jsonData = dateField.getInitialData();
        alignVKey = "textAlignV";
      }
      component.verticalAlign = dateField.parseAlignV(jsonData.getStringOrDefault(alignVKey, "MID"));
    } catch (UiException e) {
    }
  }

  @Override
  public View buildView(CcmdActivity activity, JsonData uiData) {
    View view = super.buildView(activity, uiData);
    String str = "0";
    int parseInt = Integer.parseInt("0");
    String str2 = "10";
    DateField dateField = null;
    int i;
    String str3;
    EditText editText;
    if (parseInt != 0) {
      i = 6;
      str3 = "0";
      editText = null;
    } else {
      // The parent's view must be a SecureEditText for this cast to succeed; this same object is
      // what buildView finally returns.
      editText = (SecureEditText) view;
      editText.setFocusable(true);
      str3 = "10";
      i = 13;
    }
    if (i != 0) {
      editText.setFocusableInTouchMode(true);
      i = 0;
      str3 = "0";
    } else {
      i += 7;
    }
    if (Integer.parseInt(str3) != 0) {
      i += 10;
      str2 = str3;
    } else {
      // Both alignment values are combined as gravity flags, so both must have been set by
      // initAlignment beforehand.
      editText.setGravity(horizontalAlign | verticalAlign);
      i += 10;
    }
    DatePatternPicker datePickerPicker;
    if (i != 0) {
      // The picker gets the field's format and this field as its OnFormattedListener, so a chosen
      // date comes back through onFormatted.
      datePickerPicker = new DatePatternPicker(this.format, this);
      dateField = this;
    } else {
      str = str2;
      datePickerPicker = null;
    }
    if (Integer.parseInt(str) == 0) {
      dateField.datePicker = datePickerPicker;
      // the value was rendered while the picker did not exist yet, so the picker takes it here
      if (value != null && value.length() > 0) datePickerPicker.parseFormattedValue(value);
      // A tap shows the picker through the activity's support fragment manager under the tag
      // DatePicker.
      editText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          DateField field = DateField.this;
          int parseInt = Integer.parseInt("0");
          UiElement uiElement = null;
          DatePatternPicker picker;
          if (parseInt != 0) {
            picker = null;
          } else {
            picker = field.datePicker;
            uiElement = DateField.this;
          }
          picker.show(uiElement.getActivity().getSupportFragmentManager(), "DatePicker");
        }
      });
    }
    // InputFieldComponent's listener (text watcher, focus events, validation) still runs first
    final View.OnFocusChangeListener inputListener = editText.getOnFocusChangeListener();
    // Replaces the focus listener with one that forwards to the original listener before opening
    // the picker.
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (inputListener != null) inputListener.onFocusChange(view, hasFocus);
        // Open the picker as soon as the field gains focus
        if (hasFocus) {
          DateField field = DateField.this;
          int parseInt = Integer.parseInt("0");
          UiElement uiElement = null;
          DatePatternPicker picker;
          if (parseInt != 0) {
            picker = null;
          } else {
            picker = field.datePicker;
            uiElement = DateField.this;
          }
          picker.show(uiElement.getActivity().getSupportFragmentManager(), "DatePicker");
        }
      }
    });
    return editText;
  }

  @Override
  public void onDataChanged(JsonData param) {
    // A missing value key gives an empty string, which clears the shown text. The field's own
    // value is not changed here.
    String stringOrEmpty = param.getStringOrEmpty("value");
    int parseInt = Integer.parseInt("0");
    SecureEditText secureEditText = null;
    int i;
    SwipeableView swipeableView;
    if (parseInt != 0) {
      i = 11;
      stringOrEmpty = null;
      swipeableView = null;
    } else {
      swipeableView = view;
      i = 3;
    }
    (i != 0 ? (SecureEditText) swipeableView.getView() : secureEditText).setTextFromCode(stringOrEmpty);
  }

  @Override
  public void onFormatted(String str) {
    try {
      // The value is stored before render so that render can pass it on to the picker. A
      // UiException from render is ignored, and the new value is kept.
      this.value = str;
      render();
    } catch (UiException e) {
    }
  }

  @Override
  public void render() {
    // After the base render, a non-empty value is parsed by the picker so it opens on the current
    // date. Before buildView the picker is null and this step is skipped.
    super.render();
    String value = this.value;
    if (value != null && value.length() > 0) {
      DatePatternPicker datePicker = this.datePicker;
      if (datePicker != null) {
        datePicker.parseFormattedValue(this.value);
      }
    }
  }

  @Override
  public void onReady() {
    SwipeableView view = this.view;
    // Only the shown text is cleared; this.value is kept, so a later render can restore it.
    if (view != null && view.getView() != null) {
      SwipeableView currentView = this.view;
      ((SecureEditText) currentView.getView()).setTextFromCode("");
    }
  }
}
