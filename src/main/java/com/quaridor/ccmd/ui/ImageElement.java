/*
 * Image view backing an ImageField that keeps the field's normal and selected image values and its
 * image source. When selection is dispatched, it records the state on the field and shows the
 * matching value as a local drawable, a generated barcode bitmap or an image loaded through
 * ImageLoader. The setters only store values; nothing is redrawn until the next selection
 * dispatch.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import app.action.UiHelper;
import barcode.BarcodeBitmaps;
import com.google.zxing.BarcodeFormat;
import common.UnusedSignalException;
import app.error2.UrlFormatter;
import app.util.ImageLoader;

public class ImageElement extends AppCompatImageView {
    private ImageField element;
    private final Context context;
    private String imageSource;
    private String imageValue;
    private String selectedImageValue;
    private final ImageLoader imageLoader;
    private static final String SIMPLE_NAME;

    /**
     * The values are copied from the field once here; later changes reach this view only through
     * the setters.
     */
    public ImageElement(ImageField element) {
        super(element.getActivity());
        this.context = element.getActivity();
        this.imageValue = element.value;
        this.selectedImageValue = element.selectedValue;
        this.imageSource = element.imageSource;
        this.imageLoader = ImageLoader.getInstance();
        this.element = element;
    }

    public void setSelectedImageValue(String value) {
        try {
            this.selectedImageValue = value;
        } catch (UnusedSignalException ex) {
            ;
        }

    }

    public void setImageSource(String imageSource) {
        try {
            this.imageSource = imageSource;
        } catch (UnusedSignalException ex) {
            ;
        }

    }

    // The image source decides how the value is resolved: local drawable, barcode, CDN or plain URL.
    @Override
    protected void dispatchSetSelected(boolean selected) {
        // The selection state is written to the field before the image is chosen.
        this.element.selected = selected;
        String urlString;
        if (selected) {
            urlString = this.selectedImageValue;
        } else {
            urlString = this.imageValue;
        }

        try {
            // Branches are tested in order, so "local" comes first, and any source containing
            // "barcode" is handled before the CDN test; for example, "cdn-barcode" yields a
            // barcode.
            if (!TextUtils.isEmpty(this.imageSource)) {
                if (this.imageSource.equalsIgnoreCase("local")) {
                    Resources res = null;
                    StringBuilder builder = null;
                    String name = null;
                    res = this.context.getResources();
                    builder = new StringBuilder();

                    // For a value "logo" the name "@drawable/logo" is looked up in the app's
                    // package; getIdentifier returns 0 when no such resource exists.
                    builder.append("@drawable/");
                    name = builder.append(urlString).toString();

                    int resourceId = 0;
                    resourceId = res.getIdentifier(name, (String)null, this.context.getPackageName());

                    Drawable drawable = null;
                    drawable = this.context.getResources().getDrawable(resourceId);

                    this.setImageDrawable(drawable);
                } else if (this.imageSource.toLowerCase().contains("barcode")) {
                    Bitmap barcode;
                    if (this.imageSource.equalsIgnoreCase("barcode")) {
                        // Exactly "barcode", ignoring case, gives a fixed 600 by 300 CODE_128
                        // bitmap; other barcode sources are parsed into a format and drawn square
                        // at the element's minimum size, coloured with its first background
                        // colour.
                        barcode = BarcodeBitmaps.create(urlString, BarcodeFormat.CODE_128, 600, 300);
                    } else {
                        int minLength = UiHelper.getMinSize(this.element);
                        barcode = BarcodeBitmaps.createColored(urlString, UiHelper.parseBarcodeType(this.imageSource), minLength, minLength, this.element.backgroundColor.getFirstColor());
                    }

                    this.setImageBitmap(barcode);
                } else if (this.imageSource.toUpperCase().contains("CDN")) {
                    this.imageLoader.loadImage(UrlFormatter.format(this.imageSource, urlString), this);
                } else if (this.imageSource.equalsIgnoreCase("URL")) {
                    // Only "URL", ignoring case, loads the value unchanged; CDN sources, other
                    // sources and an empty source all go through UrlFormatter together with the
                    // source.
                    this.imageLoader.loadImage(urlString, this);
                } else {
                    this.imageLoader.loadImage(UrlFormatter.format(this.imageSource, urlString), this);
                }
            } else {
                this.imageLoader.loadImage(UrlFormatter.format(this.imageSource, urlString), this);
            }
        } catch (Exception ex) {
        }

    }

    public String getImageSource() {
        return this.imageSource;
    }

    public String getImageValue() {
        return this.imageValue;
    }

    public String getSelectedImageValue() {
        return this.selectedImageValue;
    }

    public void setImageValue(String imageValue) {
        try {
            this.imageValue = imageValue;
        } catch (UnusedSignalException ex) {
            ;
        }

    }

    static {
        // The simple class name is computed once, when the class loads.
        SIMPLE_NAME = ImageElement.class.getSimpleName();
    }
}
