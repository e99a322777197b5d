/*
 * Builds a vertical scrolling page: a PercentFrameLayout inside a ScrollView, with TagScrollView
 * used below API 23. Content comes either from the declared children or, when the page has a
 * binding, from repeating the first element's template once per count in the bound value. Each
 * repeated copy gets its own indexed data path through IndexedPathTracker. Content-added and
 * content-removed events run on the UI thread. A matching action sends an isFirstTimePageLoad
 * update and, for a bound page, clears and rebuilds the repeated children; any other action passes
 * down to each child.
 */
package com.quaridor.ccmd.ui;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import android.support.percent.PercentFrameLayout;

import app.data.JsonData;
import app.data.IndexedPathTracker;
import app.error2.LayoutFault;
import app.error2.TagScrollView;

public class ScrollPageView extends GroupElement {
    public ScrollPageView(JsonData data, UiElement parent) {
        super(data, parent, 1);
    }

    /**
     * The count is value, read after updateValue() refreshes it. The tracker key is the binding
     * text after its last dot, or the whole binding when it has no dot. For binding "page.rows"
     * and value "3", key "rows" is set to 0, 1 and 2 in turn, so each formatted path names one
     * row. Nothing is added when value is null.
     */
    private void addChildViews(PercentFrameLayout layout, JsonData data) {
        updateValue();
        int start = 1;
        String binding = getBinding();
        String actualBinding = getBinding();
        String key = binding.substring(actualBinding.lastIndexOf(".") + start);
        if(value != null) {
            for (int i = 0; i < Integer.parseInt(value); i++) {
                IndexedPathTracker.getInstance().setIndex(key, i);
                String path = IndexedPathTracker.getInstance().formatPath(getBinding());
                // Each repetition builds from a new JsonData parsed from the template's text, so
                // the copies do not share one data object.
                JsonData data2 = new JsonData(getFirstElement().getInitialData().toString());
                UiElement currentElement = UiElement.createComponent(data2, this);
                currentElement.setActivity(getActivity());
                currentElement.setDataKey(path);
                layout.addView(currentElement.buildView(getActivity(), data));
            }
            // The index is cleared once the loop ends, so paths formatted later for this key are
            // not indexed.
            IndexedPathTracker.getInstance().removeIndex(key);
        }
    }

    @Override
    public View createFirstChildView(JsonData data) {
        ScrollView scroll;
        PercentFrameLayout step2 = null;
        // Below API 23 (M) the page uses TagScrollView instead of the platform ScrollView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            scroll = new TagScrollView(getActivity());
        else
            scroll = new ScrollView(getActivity());
        PercentFrameLayout layout = new PercentFrameLayout(getActivity(), null);
        scroll.addView(layout);
        step2 = layout;
        // Fill-viewport stretches the inner layout to at least the scroll view's height when the
        // content is shorter.
        scroll.setFillViewport(true);
        addChildViews(step2, data);

        return scroll;
    }

    @Override
    public View createDefaultView(JsonData data) {
        ScrollView scroll;
        FrameLayout layout = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            scroll = new TagScrollView(getActivity());
        else
            scroll = new ScrollView(getActivity());
        FrameLayout frame = new PercentFrameLayout(getActivity(), null);
        scroll.addView(frame);
        layout = frame;
        scroll.setFillViewport(true);
        // Full width, height wrapping the children.
        layout.setLayoutParams(new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.MATCH_PARENT, PercentFrameLayout.LayoutParams.WRAP_CONTENT));
        attachDrawListener(layout);
        // Unbound pages add one view per declared child, in child order.
        for(UiElement child : getChildren())
            frame.addView(child.buildView(getActivity(), data));

        return scroll;
    }

    @Override
    public void onContentAdded(final String action) {
        if(getView() == null)
            return;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The field is checked again inside the Runnable because it can change before
                    // the posted code runs on the UI thread.
                    if(view == null) {
                        return;
                    }
                    if (shouldLoad(action)) {
                        JsonData data = new JsonData();
                        data.putBoolean("isFirstTimePageLoad", true);
                        sendUpdate(data);
                        if (hasBinding()) {
                            ScrollView sv;
                            PercentFrameLayout p;
                            // The casts rely on both create methods returning a ScrollView whose
                            // first child is a PercentFrameLayout.
                            sv = (ScrollView) view.getView();
                            p = (PercentFrameLayout) sv.getChildAt(0);
                            try {
                                // Clearing first keeps the rebuilt children from stacking on the
                                // old ones. A LayoutFault thrown during the rebuild is swallowed.
                                p.removeAllViews();
                                addChildViews(p, data);
                            } catch (LayoutFault ignored) {
                            }
                        } else {
                            for (UiElement child : getChildren()) {
                                child.onContentAdded(action);
                            }
                        }
                    } else {

                        // Actions that should not load the page are forwarded unchanged to every
                        // child.
                        for (UiElement child : getChildren()) {
                            child.onContentAdded(action);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onContentRemoved(final String action) {
        if(getView() == null)
            return;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any LayoutFault thrown in the handler ends it there instead of propagating
                    // out of the Runnable.
                    try {
                        if(view == null)
                            return;
                        if (matchesAction(action)) {
                            int i = 13;
                            JsonData data = new JsonData();

                            data.putBoolean("isFirstTimePageLoad", true);
                            // With i set to 12, the check below always passes, so the update is
                            // always sent.
                            i = 12;
                            if (i != 0) {
                                sendUpdate(data);
                            }
                            if (hasBinding()) {
                                ScrollView sv;
                                PercentFrameLayout p;
                                sv = (ScrollView) view.getView();
                                p = (PercentFrameLayout) sv.getChildAt(0);
                                try {
                                    p.removeAllViews();
                                    addChildViews(p, data);
                                } catch (LayoutFault ignored) {
                                }
                            } else {
                                for (UiElement child : getChildren()) {
                                    child.onContentRemoved(action);
                                }
                            }
                        } else {

                            // Actions that do not match are forwarded unchanged to every child.
                            for (UiElement child : getChildren()) {
                                child.onContentRemoved(action);
                            }
                        }
                    } catch (LayoutFault ignored) {
                    }
                }
            });
        }
    }

    @Override
    public View createCarouselView(JsonData data) {
        // This page has no carousel form, so callers get null.
        return null;
    }
}
