/*
 * Shows a numeric progress reading in one of three forms chosen by displayType: a rounded track
 * with an inner fill whose width is a percentage, a circular gauge, or a horizontal row of child
 * elements built from the "progressElement" and "defaultElement" templates. Values come from the
 * configuration when the element is constructed, and from DataStore through totalBinding and
 * progressBinding each time updateValue runs. render rebuilds the content from the current values,
 * so it reads only what the last update stored. It also needs the view that buildView creates.
 * Selector matching and loading are widened so that changes under either bound path reach this
 * element.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import android.support.percent.PercentLayoutHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.action.UiHelper;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.CircleGauge;
import widget.SignalException;
import app.util.ColorValue;
import app.util.SizeValue;

public class ProgressView extends UiElement {
    private String displayType;
    /**
     * Both values fall back to 0 when they are not configured, and render and getProgressRatio
     * unbox them directly.
     */
    private Float totalValue;
    private Float progressValue;

    private ColorValue backColor;
    private ColorValue progressColor;

    private String totalBinding;

    private String progressBinding;

    /**
     * Set only for FILLPROGRESS and passed on only to the circular gauge.
     */
    private SizeValue fillStyle;

    private List<UiElement> children;
    /**
     * These final fields have literal initialisers, so they are constants and can serve as case
     * labels in render's switch.
     */
    final private String progressBarType = "PROGRESSBAR";
    final private String segmentedProgressType = "SEGMENTEDPROGRESS";
    final private String fillProgressType = "FILLPROGRESS";

    protected List<JsonData> progressActions = new ArrayList<>();

    public ProgressView(JsonData p_, UiElement h_) {
        super(p_, h_);
        children = new ArrayList<>();
        readProperties(p_);

    }


    /**
     * The radii array holds an x/y pair for each of the four corners, so eight equal values round
     * every corner by 30 pixels.
     */
    private Drawable createRoundedDrawable(int color) {
        GradientDrawable shape =  new GradientDrawable();
        float radius = 30f;
        shape.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        shape.setColor(color);
        return shape;
    }
    private void readProperties(JsonData p_) {
        displayType = p_.getStringOrDefault("displayType", progressBarType);
        totalBinding = p_.getStringOrEmpty("totalBinding");
        progressBinding = p_.getStringOrEmpty("progressBinding");
        backColor = p_.getColorValue("backColor", "Transparent");
        progressColor = p_.getColorValue("progressColor", "Transparent");

        // A configured "12.5" becomes 12.5F, and a missing or empty entry becomes 0.
        String t = p_.getStringOrEmpty("totalValue");
        if (!TextUtils.isEmpty(t))
            totalValue = Float.valueOf(t);
        else
            totalValue = 0F;

        String p = p_.getStringOrEmpty("progressValue");
        if (!TextUtils.isEmpty(p))
            progressValue = Float.valueOf(p);
        else
            progressValue = 0F;

        if (displayType.equalsIgnoreCase(fillProgressType)) {
            // fillStyle takes the configured borderSize before setProperties is given "0m" for it,
            // so the gauge keeps the configured size.
            fillStyle = p_.getSize("borderSize", "0m");
            setProperties(new String[]{"borderSize", "backColor", "backImage"}, new String[]{"0m", "Transparent", ""});
        }

        // Without an array in the configuration, the list from the previous call or the initial
        // empty list stays in place.
        if (p_.isArray("progressActions")) {
            progressActions.clear();
            progressActions = p_.getDataList("progressActions");
        }

    }

    /**
     * The index is the child's position in children, so indexes restart at 0 after render clears
     * the list.
     */
    private void addChild(UiElement c) {
        c.setCurrentIndex(children.size());

        children.add(c);
    }

    @Override
    public boolean matchesAction(String selector) {
        // Only the part of the selector before the first dot is checked, and it is checked as a
        // substring of each binding. For example, "order.items" gives "order", which matches a
        // binding of "order.total".
        boolean b = super.matchesAction(selector);
        String[] s = null;
        s =  selector.split("\\.");

        if (!TextUtils.isEmpty(totalBinding) && totalBinding.contains(s[0]))
            b = true;
        if (!TextUtils.isEmpty(progressBinding) && progressBinding.contains(s[0]))
            b = true;
        return b;
    }

    /**
     * Returns, for example, 3/4 = 0.75, and returns 0 when either value is 0, so a zero total
     * never reaches the division.
     */
    public float getProgressRatio() {
        try {
            if (totalValue == 0)
                return 0F;
            if (progressValue == 0)
                return 0F;
            return progressValue/totalValue;
        } catch (SignalException e) {
            return 0F;
        }
    }

    public Float getProgressValue() {
        return progressValue;
    }

    /**
     * Walks root layout, then track, then fill, which is the nesting the PROGRESSBAR render
     * builds. It returns null as soon as any level is absent.
     */
    public View getInnerView() {
        if (view == null)
            return null;
        if (view.getView() == null)
            return null;
        PercentLinearLayout v, vProgress;
        v = (PercentLinearLayout) view.getView();

        if (v.getChildAt(0) == null)
            return null;
        vProgress = (PercentLinearLayout) v.getChildAt(0);
        if (vProgress.getChildAt(0) == null)
            return null;
        return (PercentLinearLayout) vProgress.getChildAt(0);
    }

    public Float getTotalValue() {
        return totalValue;
    }

    @Override
    public boolean shouldLoad(String selector) {
        boolean b = super.shouldLoad(selector);
        String[] s = null;
        s =  selector.split("\\.");

        // Unlike matchesAction, a binding counts here only if it also contains "[selected]".
        if (!TextUtils.isEmpty(totalBinding) && totalBinding.contains(s[0]) && totalBinding.contains("[selected]"))
            b = true;
        if (!TextUtils.isEmpty(progressBinding) && progressBinding.contains(s[0]) && progressBinding.contains("[selected]"))
            b = true;
        return b;
    }

    @Override
    public String getProperty(String name) {

        // For "Bar.color" the prefix is "Bar". A prefix that names a different element yields ""
        // without looking any further.
        String pfx = "";
        if (name.contains("."))
            pfx = name.split("\\.")[0];
        if (!TextUtils.isEmpty(pfx) && !getName().equalsIgnoreCase(pfx))
            return "";

        String p = super.getProperty(name);

        // When this element has no value, the name is asked of each child in order and the first
        // non-empty answer wins. Children exist only after a SEGMENTEDPROGRESS render.
        if (TextUtils.isEmpty(p)) {
            // Pattern.quote makes the element name match literally even if it contains regex
            // characters.
            name = name.replaceFirst(Pattern.quote(getName() + "."), "");
            for (UiElement h : children) {
                p = h.getProperty(name);

                if (!TextUtils.isEmpty(p))
                    return p;
            }
        }
        return p;
    }

    @Override
    public View buildView(CcmdActivity cm, JsonData p_) {
        // The activity is stored first because getActivity supplies the context for the root
        // layout and for everything render creates.
        setActivity(cm);
        PercentLinearLayout vMain = new PercentLinearLayout(getActivity(), null);

        tagView(vMain);
        view = new SwipeableView(vMain, this);
        sendUpdate(p_);
        return view.getView();
    }

    /**
     * Each binding is combined with this element's data key by resolvePathIndexes and then looked
     * up in DataStore. An empty result keeps the previous value, and a failed parse resets it to
     * 0. The two bindings sit in separate try blocks, so a failure in one leaves the other
     * untouched.
     */
    @Override
    public void updateValue() {
        super.updateValue();
        
        try {
            if (!TextUtils.isEmpty(totalBinding)) {
                String key=getDataKey();
                key = UiHelper.resolvePathIndexes(key, totalBinding);
                // key is reused here to hold the fetched value rather than the path.
                key = DataStore.getInstance().getValue(key);




                if (!TextUtils.isEmpty(key))
                    totalValue = Float.valueOf(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            totalValue = 0F;
        }


        try {
            if (!TextUtils.isEmpty(progressBinding)) {
                String key = getDataKey();
                key = UiHelper.resolvePathIndexes(key, progressBinding);
                key = DataStore.getInstance().getValue(key);

                if (!TextUtils.isEmpty(key))
                    progressValue = Float.valueOf(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressValue = 0F;
        }
    }
    @Override
    public void render() {
        // Segment children from an earlier render are dropped, so getProperty only consults the
        // elements built this time.
        children.clear();
        PercentLinearLayout vMain = (PercentLinearLayout) view.getView();
        // Locale.ROOT keeps the upper-casing independent of the device locale, which makes
        // displayType case-insensitive.
        String type = displayType.toUpperCase(Locale.ROOT);

        switch (type) {
            case progressBarType: {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.TRANSPARENT);
                vMain.setBackground(gd);

                // background track
                PercentLinearLayout l1 = new PercentLinearLayout(getActivity(), null);
                l1.setBackgroundColor(backColor.getValue());
                l1.setLayoutParams(new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.MATCH_PARENT));
                // with a backImage the element has no background colour, and the track keeps backColor
                l1.setBackground(createRoundedDrawable(backgroundColor != null ? backgroundColor.getFirstColor() : backColor.getValue()));

                // filled part, its width is the progress ratio
                PercentLinearLayout l2 = new PercentLinearLayout(getActivity(), null);
                l2.setBackgroundColor(progressColor.getValue());
                PercentLinearLayout.LayoutParams lp = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.MATCH_PARENT);
                // The percent layout info lets the fill width be a fraction of the track instead
                // of a fixed size.
                PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();

                // For example, 30/120 = 0.25, so the fill takes a quarter of the track. 0/0 gives
                // NaN and x/0 gives infinity, and both fall back to 0 width.
                Float percent = progressValue / totalValue;

                if (!Float.isNaN(percent) && !Float.isInfinite(percent)) {
                    info.widthPercent = percent;
                }
                else {
                    info.widthPercent = 0.0f;
                }
                l2.setLayoutParams(lp);
                l2.setBackground(createRoundedDrawable(progressColor.getValue()));
                l1.addView(l2);

                // Clearing the root first stops repeated renders from stacking one track on
                // another.
                vMain.removeAllViews();
                vMain.addView(l1);
                break;
            }

            case fillProgressType:{
                vMain.removeAllViews();
                // The ratio from getProgressRatio is 0 whenever either value is 0.
                float maxReading = getProgressRatio();
                vMain.addView(new CircleGauge(getActivity(), backColor.getValue(), progressColor.getValue(), borderColor.getValue(), maxReading, fillStyle));
                break;
            }

            case segmentedProgressType: {
                JsonData pChild = new JsonData();
                // The same settings object is passed to the buildView of every segment.
                pChild.putBoolean("isFirstTimePageLoad", false);
                vMain.setOrientation(LinearLayout.HORIZONTAL);
                vMain.removeAllViews();

                // intValue truncates, so a total of 5.9 and a progress of 2.5 give 2 filled and 3
                // empty segments. When progress exceeds the total, empty is negative and only
                // filled segments are built.
                int total = totalValue.intValue();
                int filled = progressValue.intValue();
                int empty = total - filled;

                for (int j = 0; j < filled; j++) {
                    // Each segment is a new component built from the template and indexed by
                    // addChild in the order it is added.
                    UiElement child = UiElement.createComponent(data.getChild("progressElement"), this);
                    addChild(child);
                    vMain.addView(child.buildView(getActivity(), pChild));
                }

                for (int e = 0; e < empty; e++) {
                    UiElement child = UiElement.createComponent(data.getChild("defaultElement"), this);
                    addChild(child);
                    vMain.addView(child.buildView(getActivity(), pChild));
                }
                break;
            }
        }
    }

    @Override
    public void clearView() {
        try {
            super.clearView();
            // The values are reset to the configured ones (data holds the "0m"/"Transparent" that
            // FILLPROGRESS wrote over them). SignalException is ignored.
            readProperties(getInitialData());
        } catch (SignalException e) {

        }

    }

    @Override
    public List<JsonData> getActions(String event) {
        // Only "PROGRESS", in any case, returns the configured list. Every other event goes to the
        // superclass with its original spelling.
        String event1=event.toUpperCase();
        switch (event1) {
            case "PROGRESS":
                return progressActions;
            default:
                return super.getActions(event);
        }
    }
}
