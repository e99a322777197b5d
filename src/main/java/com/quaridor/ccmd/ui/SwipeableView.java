/*
 * Wraps a host UiElement's Android view, turning touches into element events and a loaded bitmap
 * into a rounded background. The constructor resolves the CcmdActivity, builds the LOAD actions
 * and may install touchListener. That listener feeds each MotionEvent to a GestureDetector whose
 * GestureHandler writes a gesture name into the shared gesture field, then dispatches events
 * through ActionDispatcher. bind refreshes the host, applies the LOAD actions and calls show to
 * lay out and render; detach and releaseActions undo the setup.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.api.AnalyticsTracker;
import app.data.JsonData;
import errors.ViewException;
import app.util.StateValue;

import java.util.ArrayList;
import java.util.List;

public class SwipeableView implements Target {

    private GestureDetector gestureDetector;
    private UiElement host;
    private CcmdActivity activity;
    private View view;
    /**
     * LOAD actions from the constructor, empty when the view was null; bind applies them and
     * releaseActions unregisters them.
     */
    private List<ActionHandler> actions = new ArrayList<>();
    private int cornerRadius;
    // Gesture recognised by the detector for the current touch event
    private String gesture = "";

    /**
     * Classifies a gesture by writing its name to the enclosing gesture field, which touchListener
     * reads right after the detector returns.
     */
    private final class GestureHandler implements GestureDetector.OnGestureListener {

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onDown(MotionEvent motionEvent) {
            // Claiming the down event makes the detector report the touch as handled, so the view
            // keeps receiving the move and up events a fling needs.
            return true;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            try {
                float deltaY = motionEvent2.getY() - motionEvent.getY();
                float deltaX = motionEvent2.getX() - motionEvent.getX();
                // The larger displacement picks the axis, with ties going vertical. A swipe needs
                // more than 100 pixels of travel and more than 100 pixels per second on that axis;
                // otherwise the fling counts as a Click. For example, deltaX -150, deltaY 40 and
                // velocityX -300 give SwipeLeft.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > 100.0f && Math.abs(velocityX) > 100.0f) {
                        SwipeableView.this.gesture = "Swipe";
                        if (deltaX > 0.0f) {
                            SwipeableView.this.gesture = "SwipeRight";
                        } else {
                            SwipeableView.this.gesture = "SwipeLeft";
                        }
                    } else {
                        SwipeableView.this.gesture = "Click";
                    }
                } else if (Math.abs(deltaY) > 100.0f && Math.abs(velocityY) > 100.0f) {
                    SwipeableView.this.gesture = "Swipe";
                    if (deltaY > 0.0f) {
                        SwipeableView.this.gesture = "SwipeDown";
                    } else {
                        SwipeableView.this.gesture = "SwipeUp";
                    }
                } else {
                    SwipeableView.this.gesture = "Click";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            return false;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            try {
                SwipeableView.this.gesture = "Click";
                return false;
            } catch (ViewException unused) {
                return false;
            }
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Cleared before each event so a gesture from an earlier event is not dispatched
            // again; events that complete no gesture fall through to default.
            SwipeableView.this.gesture = "";
            boolean handled = SwipeableView.this.gestureDetector.onTouchEvent(event);
            // A directional swipe fires the generic SWIPE event first, then its directional one; a
            // tap fires only CLICK.
            switch (SwipeableView.this.gesture) {
                case "Click":
                    SwipeableView.this.handleTap(v);
                    break;
                case "Swipe":
                    SwipeableView.this.notifySwipe();
                    break;
                case "SwipeLeft":
                    SwipeableView.this.notifySwipe();
                    SwipeableView.this.swipeLeft();
                    break;
                case "SwipeRight":
                    SwipeableView.this.notifySwipe();
                    SwipeableView.this.swipeRight();
                    break;
                case "SwipeDown":
                    SwipeableView.this.notifySwipe();
                    SwipeableView.this.swipeDown();
                    break;
                case "SwipeUp":
                    SwipeableView.this.notifySwipe();
                    SwipeableView.this.swipeUp();
                    break;
                default:
                    break;
            }
            return handled;
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };

    // Walks the context wrappers up to the hosting activity
    private static CcmdActivity findActivity(View view) {
        if (view == null) {
            return null;
        }
        // Unwraps nested ContextWrapper contexts until it meets the CcmdActivity, returning null
        // when the chain ends without one.
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof CcmdActivity) {
                return (CcmdActivity) context;
            }
        }
        return null;
    }

    private void handleTap(View v) {
        try {
            // The tap is logged before the CLICK actions run; a ViewException from either step is
            // swallowed.
            AnalyticsTracker tracker = AnalyticsTracker.Companion.getInstance();
            tracker.trackElement("Tap", this.host);
            ActionDispatcher.handleEvent(this.host, "CLICK", this.activity, v);
        } catch (ViewException unused) {
        }
    }

    private void notifySwipe() {
        ActionDispatcher.handleEvent(this.host, "SWIPE", this.activity, this.view);
    }

    private void swipeDown() {
        ActionDispatcher.handleEvent(this.host, "SWIPEDOWN", this.activity, this.view);
    }

    private void swipeLeft() {
        ActionDispatcher.handleEvent(this.host, "SWIPELEFT", this.activity, this.view);
    }

    private void swipeRight() {
        ActionDispatcher.handleEvent(this.host, "SWIPERIGHT", this.activity, this.view);
    }

    private void swipeUp() {
        ActionDispatcher.handleEvent(this.host, "SWIPEUP", this.activity, this.view);
    }

    public View show() {
        try {
            // In debug mode the host's visibility is set to collapsed before layout.
            if (this.host.debugMode) {
                this.host.visibility = new StateValue("collapsed");
            }
            // Layout, draw listener, background image and render run in this order; a
            // ViewException in any of them makes show return null.
            this.host.applyLayout(this.view);
            this.host.attachDrawListener(this.view);
            this.host.loadBackImage();
            this.host.render();
            return this.view;
        } catch (ViewException unused) {
            return null;
        }
    }

    @Override
    public void onBitmapFailed(Exception exc, Drawable drawable) {
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(this.activity.getResources(), bitmap);
        // Rounding is applied only from API 23; older versions use the bitmap unrounded.
        if (Build.VERSION.SDK_INT >= 23) {
            rounded.setCornerRadius((float) this.cornerRadius);
        }
        View current = this.view;
        // If the view was detached in the meantime, the loaded bitmap is dropped.
        if (current != null) {
            Drawable background = current.getBackground();
            if (background != null) {
                this.view.setBackground(new LayerDrawable(new Drawable[]{rounded, background}));
            }
            this.view.setBackground(rounded);
        }
    }

    public boolean detach() {
        View current = this.view;
        // Removes the view from its parent when it is attached, then drops the reference, so later
        // bind calls return null.
        if (current != null && current.getParent() != null) {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }
        this.view = null;
        return true;
    }

    public CcmdActivity getActivity() {
        // Resolves the activity lazily from the view's context chain and caches it; a failed
        // lookup stays null and is retried on the next call.
        if (this.activity == null) {
            this.activity = findActivity(this.view);
        }
        return this.activity;
    }

    public View getView() {
        return this.view;
    }

    public SwipeableView(View view, UiElement host) {
        this.view = view;
        this.host = host;
        // With a null view, actions stay empty and no gesture detector or listener is created.
        if (view == null) {
            return;
        }
        // The activity is resolved first because both the LOAD actions and the gesture detector
        // are built against it.
        this.activity = getActivity();
        this.actions = ActionDispatcher.buildActions(this.host, "LOAD", this.activity, this.view);
        GestureHandler gestureHandler = new GestureHandler();
        this.gestureDetector = new GestureDetector(getActivity(), gestureHandler);
        // For hosts with actions, a ScrollView gets the listener on its first child and a LABEL on
        // the first child of its PercentLinearLayout; a TOGGLE gets none, and any other type gets
        // it on the view itself. Hosts without actions get it only when they are a
        // LongTextComponent. Types are matched ignoring case.
        if (this.host.hasActions()) {
            if (this.view instanceof ScrollView) {
                ((ScrollView) this.view).getChildAt(0).setOnTouchListener(this.touchListener);
            } else if (this.host.getType().equalsIgnoreCase("LABEL")) {
                ((PercentLinearLayout) this.view).getChildAt(0).setOnTouchListener(this.touchListener);
            } else if (!this.host.getType().equalsIgnoreCase("TOGGLE")) {
                this.view.setOnTouchListener(this.touchListener);
            }
        } else if (this.host instanceof LongTextComponent) {
            ((PercentLinearLayout) this.view).getChildAt(0).setOnTouchListener(this.touchListener);
        }
    }

    public View bind(JsonData jsonData) {
        if (this.view == null) {
            return null;
        }
        // The value and analytics tag are refreshed before the LOAD actions see the new data and
        // before show renders.
        this.host.updateValue();
        this.host.resolveAnalyticsTag();
        if (this.actions.size() > 0) {
            ActionDispatcher.applyTo(this.actions, jsonData);
        }
        return show();
    }

    public void setCornerRadius(int radius) {
        try {
            // Only stored; a background that is already set keeps its rounding until the next
            // bitmap arrives.
            this.cornerRadius = radius;
        } catch (ViewException unused) {
        }
    }

    public void setView(View view) {
        try {
            // The touch listener and actions are not reinstalled for the new view.
            this.view = view;
        } catch (ViewException unused) {
        }
    }

    public void releaseActions() {
        // Each action's page stack is reset and the action is removed from the cache; the list
        // itself is kept, so a later bind still applies them.
        for (ActionHandler actionHandler : this.actions) {
            actionHandler.resetPageStack();
            ActionCache.getInstance().unregister(actionHandler);
        }
    }
}
