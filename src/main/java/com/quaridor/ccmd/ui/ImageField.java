/*
 * Shows an image that can be bound to data and can carry a selected state. The constructor reads
 * the source, the binding paths, the selected value, the required flag and the scale type, and it
 * replaces an unsupported source with CDN. buildView wraps a new ImageElement in a SwipeableView
 * and sends the initial data. updateValue resolves each binding path against DataStore into value,
 * selectedValue, selected and contentDescription. render then pushes those fields into the
 * ImageElement. onContentRemoved clears the selection when the removed content matches this
 * element's action.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.action.ActionLog;
import app.action.UiHelper;
import app.data.DataStore;
import app.data.JsonData;
import com.quaridor.ccmd.data.content.ContentException;
import java.util.Locale;

public class ImageField extends UiElement {

  private JsonData attributes;
  protected String contentDescription;
  protected String imageSource;
  /**
   * Binding path whose resolved DataStore value replaces selectedValue in updateValue.
   */
  protected String selectedBinding;
  protected String selectedValue;
  private UiElement host = this;
  /**
   * Binding path whose resolved value, read as a boolean, can switch selected on in updateValue.
   */
  protected String isSelectedBinding;
  protected boolean required;
  protected ImageView.ScaleType scaleType;

  ImageField(JsonData attributes, UiElement parent) {
    super(attributes, parent);
    this.attributes = attributes;
    readAttributes(attributes);
  }

  /**
   * The scale word is upper-cased with Locale.ROOT, so any case matches. FIT gives CENTER_CROP and
   * GAP gives CENTER_INSIDE; FILL, an empty string or any other word gives FIT_XY.
   */
  private ImageView.ScaleType parseScaleType(JsonData attributes) {
    String stringOrEmpty = attributes.getStringOrEmpty("scale");
    String upperCase;
    int c;
    upperCase = stringOrEmpty.toUpperCase(Locale.ROOT);
    c = -1;
    int hashCode = upperCase.hashCode();
    // Each hash test is backed by an equals check, so only the exact upper-cased word is matched,
    // never a different string that happens to share its hash.
    if (hashCode != 69617) {
      if (hashCode != 70326) {
        if (hashCode == 2157955 && upperCase.equals("FILL")) {
          c = 2;
        }
      } else if (upperCase.equals("GAP")) {
        c = 1;
      }
    } else if (upperCase.equals("FIT")) {
      c = 0;
    }
    if (c == 0) {
      return ImageView.ScaleType.CENTER_CROP;
    }
    if (c != 1) {
      return c != 2 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_XY;
    }
    return ImageView.ScaleType.CENTER_INSIDE;
  }

  /**
   * Integer.parseInt("0") is 0, so every assignment runs in order: imageSource (default CDN), then
   * selectedBinding, isSelectedBinding and selectedValue (empty when missing), then required and
   * scaleType. The source check below needs imageSource to be set first.
   */
  private void readAttributes(JsonData attributes) {
    String stringOrDefault = attributes.getStringOrDefault("imageSource", "CDN");
    int parseInt = Integer.parseInt("0");
    String str = "6";
    int i = 12;
    String str2;
    int step;
    if (parseInt != 0) {
      str2 = "0";
      step = 12;
    } else {
      this.imageSource = stringOrDefault;
      stringOrDefault = attributes.getStringOrEmpty("selectedBinding");
      step = 13;
      str2 = "6";
    }
    boolean isRequired = false;
    if (step != 0) {
      this.selectedBinding = stringOrDefault;
      stringOrDefault = attributes.getStringOrEmpty("isSelectedBinding");
      str2 = "0";
      step = 0;
    } else {
      step += 15;
    }
    if (Integer.parseInt(str2) != 0) {
      step += 12;
      str = str2;
    } else {
      this.isSelectedBinding = stringOrDefault;
      stringOrDefault = attributes.getStringOrEmpty("selectedValue");
      step += 7;
    }
    if (step != 0) {
      this.selectedValue = stringOrDefault;
      isRequired = attributes.getBoolean("required");
      str = "0";
      step = 0;
    } else {
      step += 15;
    }
    ImageField imageField;
    if (Integer.parseInt(str) != 0) {
      step += 9;
      imageField = null;
    } else {
      this.required = isRequired;
      step += 9;
      imageField = this;
    }
    if (step != 0) {
      this.scaleType = imageField.parseScaleType(attributes);
    }
    // Unsupported image sources are logged and replaced by CDN
    if (!this.imageSource.equalsIgnoreCase("CDN") && !this.imageSource.toUpperCase().contains("CDN|") &&
        !this.imageSource.toUpperCase().contains("BARCODE") && !this.imageSource.equalsIgnoreCase("local") &&
        !this.imageSource.equalsIgnoreCase("url")) {
      // With the source ftp, the log entry reads "Invalid image source : ftp" and imageSource
      // becomes CDN.
      StringBuilder sb = new StringBuilder();
      if (Integer.parseInt("0") == 0) {
        sb.append("Invalid image source : ");
        i = 3;
      }
      if (i != 0) {
        sb.append(this.imageSource);
      }
      ActionLog.addEntry(sb.toString());
      this.imageSource = "CDN";
    }
  }

  /**
   * The scale type is applied only when it is non-null. The string becomes the view's tag through
   * tagViewWithParam, and the selection is set on the element and sent on to its children. The
   * same element is returned.
   */
  private ImageElement applyImage(ImageElement imageElement, CcmdActivity activity, String str, boolean selected,
                                  ImageView.ScaleType scaleType) {
    if (scaleType != null) {
      imageElement.setScaleType(scaleType);
    }
    tagViewWithParam(imageElement, str);
    imageElement.setSelected(selected);
    imageElement.dispatchSetSelected(selected);
    return imageElement;
  }

  public boolean isRequired() {
    return this.required;
  }

  @Override
  public View buildView(CcmdActivity activity, JsonData data) {
    // The activity is set first so that later steps can reach it through getActivity.
    setActivity(activity);
    String str = "0";
    int parseInt = Integer.parseInt("0");
    UiElement uiElement = null;
    int i;
    String str2;
    ImageElement imageElement;
    if (parseInt != 0) {
      i = 11;
      str2 = "0";
      imageElement = null;
    } else {
      imageElement = new ImageElement(this);
      str2 = "40";
      i = 5;
    }
    SwipeableView swipeableView;
    if (i != 0) {
      swipeableView = new SwipeableView(imageElement, this);
      uiElement = this;
    } else {
      swipeableView = null;
      str = str2;
    }
    if (Integer.parseInt(str) == 0) {
      uiElement.view = swipeableView;
      // The SwipeableView is stored in view before sendUpdate, so code reached from the update can
      // already find it.
      sendUpdate(data);
    }
    return this.view.getView();
  }

  @Override
  public void onContentRemoved(String str) {
    try {
      if (getView() == null) {
        return;
      }
      // A matching action deselects the image before the base class handles the removal. With no
      // view, nothing happens, and a ContentException is ignored.
      if (matchesAction(str)) {
        this.selected = false;
      }
      super.onContentRemoved(str);
    } catch (ContentException e) {
    }
  }

  @Override
  public void onReady() {
  }

  @Override
  public void render() {
    // Does nothing until buildView has set view. Value, selected value and source are passed to
    // the ImageElement, then applyImage sets scale, tag and selection, and the element is set back
    // on the wrapper.
    SwipeableView view = this.view;
    if (view != null) {
      String str = "0";
      int i;
      ImageElement imageElement;
      String str2;
      if (Integer.parseInt("0") != 0) {
        i = 8;
        imageElement = null;
        str2 = "0";
      } else {
        imageElement = (ImageElement) view.getView();
        i = 7;
        str2 = "40";
      }
      if (i != 0) {
        imageElement.setImageValue(this.value);
      } else {
        str = str2;
      }
      if (Integer.parseInt(str) == 0) {
        imageElement.setSelectedImageValue(this.selectedValue);
      }
      imageElement.setImageSource(this.imageSource);
      this.view.setView(applyImage(imageElement, getActivity(), this.contentDescription, this.selected,
          this.scaleType));
    }
  }

  @Override
  public void updateValue() {
    // Each non-empty binding is resolved against the data key with UiHelper.resolvePathIndexes and
    // then looked up in DataStore. An empty result keeps the field's previous value.
    super.updateValue();
    boolean isEmpty = TextUtils.isEmpty(getBinding());
    int selectedStep = 15;
    int descriptionStep = 5;
    if (!isEmpty) {
      String str = getDataKey();
      int step;
      if (Integer.parseInt("0") != 0) {
        step = 15;
      } else {
        str = UiHelper.resolvePathIndexes(str, getBinding());
        step = 5;
      }
      if (step != 0) {
        str = DataStore.getInstance().getValue(str);
      }
      if (!TextUtils.isEmpty(str)) {
        this.value = str;
      }
    }
    if (!TextUtils.isEmpty(this.selectedBinding)) {
      String str = getDataKey();
      int step;
      if (Integer.parseInt("0") != 0) {
        step = 13;
      } else {
        str = UiHelper.resolvePathIndexes(str, this.selectedBinding);
        step = 4;
      }
      if (step != 0) {
        str = DataStore.getInstance().getValue(str);
      }
      if (!TextUtils.isEmpty(str)) {
        this.selectedValue = str;
      }
    }
    if (!TextUtils.isEmpty(this.isSelectedBinding)) {
      String str = getDataKey();
      if (Integer.parseInt("0") != 0) {
        selectedStep = 11;
      } else {
        str = UiHelper.resolvePathIndexes(str, this.isSelectedBinding);
      }
      if (selectedStep != 0) {
        str = DataStore.getInstance().getValue(str);
      }
      // An empty result counts as false. Boolean.parseBoolean is true only for true in any letter
      // case.
      boolean parseBoolean = !TextUtils.isEmpty(str) ? Boolean.parseBoolean(str) : false;
      // Because the result is ORed in, updateValue can set selected but never clears it;
      // onContentRemoved is where selected is set back to false.
      this.selected = this.selected || parseBoolean;
    }
    if (!TextUtils.isEmpty(this.boundedActionParam)) {
      String str = getDataKey();
      if (Integer.parseInt("0") == 0) {
        str = UiHelper.resolvePathIndexes(str, this.boundedActionParam);
        descriptionStep = 11;
      }
      if (descriptionStep != 0) {
        str = DataStore.getInstance().getValue(str);
      }
      if (!TextUtils.isEmpty(str)) {
        // The resolved string becomes contentDescription, which render passes to applyImage as the
        // view's tag.
        this.contentDescription = str;
      }
    }
  }
}
