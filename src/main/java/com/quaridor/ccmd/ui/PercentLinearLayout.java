/*
 * Sizes children from percent values during each measure pass and puts their own layout values
 * back after layout. Before measuring, the shared helper rewrites each child's params from its
 * percent info and this layout's measure specs. onLayout then restores the params, so the next
 * measure starts from the child's own values again. Params built from XML get percent info from
 * their attributes, while params built in code get an info that clamps width and height to
 * optional bounds.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.percent.PercentLayoutHelper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.util.SizeValue;

/**
 * A LinearLayout whose children may be sized and spaced in percent of it, as PercentFrameLayout
 * does for a frame. LayoutParams made with bounds clamp the percent size to them, like
 * MinMaxLayoutParams.
 */
public class PercentLinearLayout extends LinearLayout {

    private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This must run before super.onMeasure, which measures with the rewritten params.
        helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the helper changes a child's params because it measured smaller than its percent
        // size, a second pass is needed for the change to take effect.
        if (helper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restoring after super.onLayout keeps the adjusted sizes for this layout only.
        helper.restoreOriginalParams();
    }

    public static class LayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {

        private SizeValue minWidth;
        private SizeValue minHeight;
        private SizeValue maxWidth;
        private SizeValue maxHeight;

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // When the attributes give percent values, getPercentLayoutInfo returns this info as
            // is, so the clamping info below is never built.
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Bounds come as min width, min height, max width, max height; any may be null.
         */
        public LayoutParams(int width, int height, SizeValue minWidth, SizeValue minHeight, SizeValue maxWidth, SizeValue maxHeight) {
            super(width, height);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // The info is built lazily here. This is the only place the min and max bounds are
            // applied.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
                        // Clamping works on whatever width and height the params hold after the
                        // base fill.
                        super.fillLayoutParams(params, widthHint, heightHint);
                        // min first, then max, so max wins when they conflict
                        if (minHeight != null && params.height < minHeight.resolve(heightHint)) {
                            params.height = minHeight.resolve(heightHint);
                        }
                        if (minWidth != null && params.width < minWidth.resolve(widthHint)) {
                            params.width = minWidth.resolve(widthHint);
                        }
                        // For example, if minHeight resolves to 300 and maxHeight to 200, a height
                        // of 100 is raised to 300 and then lowered to 200.
                        if (maxHeight != null && params.height > maxHeight.resolve(heightHint)) {
                            params.height = maxHeight.resolve(heightHint);
                        }
                        if (maxWidth != null && params.width > maxWidth.resolve(widthHint)) {
                            params.width = maxWidth.resolve(widthHint);
                        }
                    }
                };
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // This lets XML leave out layout_width or layout_height without an exception when
            // percent sizes take their place.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
