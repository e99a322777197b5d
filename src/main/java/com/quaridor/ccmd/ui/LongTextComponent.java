/*
 * Shows a text value in a full-width TextView after localization, optional markup formatting, text
 * styles and an optional underline. Texts of up to 500 characters are formatted on the calling
 * thread and then set on the UI thread. Longer texts are formatted on a new thread while a
 * DotsAnimator shows a shortened preview with cycling dots; finishDisplay then stops the animator
 * and shows the full result. When the value contains markup, rendering waits for a pre-draw pass
 * so that the measured size is stored in page state first.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.JsonData;
import app.util.StyleException;
import app.util.TextStyler;
import app.util.UnderlineColorSpan;
import markup.MarkupFormatter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LongTextComponent extends UiElement {
    /**
     * OR-combined with verticalAlign each time gravity is set on the text view.
     */
    protected int horizontalAlign;
    protected int verticalAlign;
    protected boolean underlined;
    /**
     * Set in render from whether the value contains markup; when it is false, applyMarkup returns
     * its input unchanged.
     */
    protected boolean markupEnabled;

    public LongTextComponent(JsonData jsonData, UiElement parent) {
        super(jsonData, parent);
        loadStyle();
    }

    private SpannableString applyMarkup(SpannableString text, String raw) {
        if (!markupEnabled) return text;
        // The incoming text is dropped, and the formatter builds a new string from raw, with this
        // component passed along.
        return MarkupFormatter.Companion.format(raw, this);
    }

    private SpannableString applySearch(SpannableString text) {
        if (style != null) {
            return TextStyler.applyTextStyles(text, style);
        }
        return text;
    }

    private SpannableString applyLinkSpan(SpannableString text) {
        if (underlined) {
            // Covers the whole text, from 0 to its length, with flags 0, using the current text
            // color.
            text.setSpan(new UnderlineColorSpan(textColor.getColor()), 0, text.length(), 0);
        }
        return text;
    }

    private String localize(String text) {
        if (format != null) {
            return format.formatValue(text);
        }
        return text;
    }

    private void loadStyle() {
        JsonData dataH = getInitialData();
        // Both alignments fall back to "MIN" when their key is absent.
        horizontalAlign = parseAlignH(dataH.getStringOrDefault("textAlignH", "MIN"));
        JsonData dataV = getInitialData();
        verticalAlign = parseAlignV(dataV.getStringOrDefault("textAlignV", "MIN"));
        underlined = getInitialData().getBoolean("underline");
    }

    /**
     * Runs on the UI thread. Setting done makes any later animator run a no-op, and removing the
     * stored callback drops the pending frame, so no further dots are scheduled after the full
     * text is set.
     */
    private void finishDisplay(AtomicBoolean done, AtomicReference finalRunnable, Handler handler, TextView view, SpannableString result) {
        done.set(true);
        if (finalRunnable.get() != null) {
            handler.removeCallbacks((Runnable) finalRunnable.get());
        }
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(result);
            view.setGravity(horizontalAlign | verticalAlign);
        }
    }

    /**
     * Runs on the worker thread started by renderText.
     */
    private void computePreview(String raw, AtomicReference finalRunnable, AtomicBoolean done, TextView view, Handler handler) {
        SpannableString result = new SpannableString(raw);
        // renderText only calls this for strings longer than 500 characters, so indices 0 to 499
        // exist. If the last space in that snippet is at index 488, the preview keeps characters 0
        // to 487; with no space it keeps all 500.
        CharSequence snippet = result.subSequence(0, 500);
        String snippetStr = snippet.toString();
        int lastSpace = snippetStr.contains(" ") ? snippetStr.lastIndexOf(" ") : snippetStr.length();
        SpannableString preview = new SpannableString(snippetStr.substring(0, lastSpace));

        // Stored before posting so that finishDisplay can cancel it. The first frame is one second
        // away, so if formatting finishes sooner, only the full text appears.
        finalRunnable.set(new DotsAnimator(LongTextComponent.this, done, preview, view, handler));
        handler.postDelayed((Runnable) finalRunnable.get(), 1000);
        // Same order as the short-text path: markup first, then styles, then underline.
        result = applyMarkup(result, raw);
        result = applySearch(result);
        result = applyLinkSpan(result);
        // Effectively final copy, which the lambda needs in order to capture it.
        SpannableString finalResult = result;
        getActivity().runOnUiThread(() -> finishDisplay(done, finalRunnable, handler, view, finalResult));
    }

    private void setViewText(TextView view, SpannableString result) {
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(result);
            view.setGravity(horizontalAlign | verticalAlign);
        }
    }

    public void renderText(String value, TextView view) {
        // A null value, or a null result from formatValue, ends rendering and leaves the view as
        // it was.
        String localized = (format != null) ? localize(value) : value;

        if (localized == null) return;

        // Matches the 500-character cut taken for the preview in computePreview.
        if (localized.length() > 500) {
            // Long text: show an animated preview while the full text is formatted in the background
            CcmdActivity activity = getActivity();
            Handler handler = activity.getMainHandler();

            AtomicBoolean done = new AtomicBoolean(false);
            // Filled in by the worker thread with the DotsAnimator, so the UI-thread finish step
            // can remove its pending post.
            AtomicReference finalRunnable = new AtomicReference();
            new Thread(() -> computePreview(localized, finalRunnable, done, view, handler)).start();
        } else {
            SpannableString result = new SpannableString(localized);
            result = applyMarkup(result, localized);
            result = applySearch(result);
            result = applyLinkSpan(result);

            SpannableString finalResult = result;
            getActivity().runOnUiThread(() -> setViewText(view, finalResult));
        }
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData json) {
        // Must come first, because the layout constructor and later rendering read the activity
        // through getActivity.
        setActivity(activity);
        LinearLayout linearLayout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(layoutParams);
        // The layout fills the width and wraps its height.
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(activity);
        PercentLinearLayout.LayoutParams textLayoutParams = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textLayoutParams);
        textView.setGravity(horizontalAlign | verticalAlign);

        linearLayout.addView(textView);
        // render later casts view.getView() back to PercentLinearLayout and takes child 0 as the
        // text view.
        view = new SwipeableView(linearLayout, this);
        sendUpdate(json);
        return view.getView();
    }

    @Override
    protected void applyTextSize(int textSize, View view, CcmdActivity instance) {
        // Size and typeface go to the TextView, either directly or as child 0 of the layout; other
        // view types are skipped. A StyleException from the base method is ignored, so the call
        // returns normally.
        try {
            if (view instanceof PercentLinearLayout) {
                super.applyTextSize(textSize, ((PercentLinearLayout) view).getChildAt(0), instance);
            } else if (view instanceof TextView) {
                super.applyTextSize(textSize, view, instance);
            }
        } catch (StyleException ignored) {

        }
    }

    @Override
    protected void applyTypeface(View view, CcmdActivity instance) {
        if (view instanceof PercentLinearLayout) {
            super.applyTypeface(((PercentLinearLayout) view).getChildAt(0), instance);
        } else if (view instanceof TextView) {
            super.applyTypeface(view, instance);
        }
    }

    @Override
    public void render() {
        PercentLinearLayout linearLayout = (PercentLinearLayout) view.getView();
        TextView textView = (TextView) linearLayout.getChildAt(0);
        // Markup text is rendered by ResizeListener on the next pre-draw, after the view's size is
        // in page state; plain text is rendered at once.
        markupEnabled = MarkupFormatter.Companion.containsMarkup(value);
        if (markupEnabled) {
            textView.getViewTreeObserver().addOnPreDrawListener(new ResizeListener(this, textView));
        } else {
            renderText(value, textView);
        }
    }
}
