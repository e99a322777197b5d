/*
 * Global-layout listener that takes the free width between the target page and its parent, scales
 * it by the current page's progress ratio, and passes the result to fadeView with the target page
 * and the stored duration. It then unregisters itself, so it acts only on the first layout after
 * it is added.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.error2.AnimationUtilsKt;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final ActionHandler handler;

    final int fadeDuration;

    LayoutReadyListener(final ActionHandler parent, final int fadeDurationArg)
    {
        handler = parent;
        fadeDuration = fadeDurationArg;
    }

    @Override
    public void onGlobalLayout()
    {
        int parentWidth = handler.getTargetPage().getParent2().getWidth2();
        int childWidth = handler.getTargetPage().getWidth2();
        // For example, a parent width of 1000, a child width of 400 and a ratio of 0.5 give 300.
        float translateX = parentWidth - childWidth;
        float progressRatio = ((ProgressView)handler.currentPage).getProgressRatio();
        translateX *= progressRatio;
        AnimationUtilsKt.fadeView(translateX,
                handler.getTargetPage(), fadeDuration);
        handler.getTargetPage().getView().getView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
    }
}
