/*
 * Draggable divider between two sibling panes in a PercentLinearLayout. buildView keeps the built
 * view as the handle and registers this object as its touch listener. On the first touch, onTouch
 * finds the panes as the handle's previous and next siblings, records how much container height
 * they don't cover, and clears their height percentages. ACTION_DOWN records the gap between the
 * raw pointer position and the first pane's size. Each ACTION_MOVE turns the new raw position back
 * into a requested size for resizeHeight or resizeWidth, and getOrientation always picks the
 * height path.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.data.JsonData;
import app.error2.UnusedTouchSignal;

public class SplitResizer extends ImageField implements View.OnTouchListener {
	private static final String CLASS_NAME = SplitResizer.class.getName();

    /**
     * Container height not covered by the two panes, measured once on the first touch; it includes
     * the handle and is subtracted when the second pane's height is computed.
     */
    private int reservedSize;
	/**
	 * Raw pointer coordinate minus the first pane's size at ACTION_DOWN, e.g. pane 300 px and
	 * touch at rawY 420 give 120, so a move to rawY 470 requests 350.
	 */
	private float touchOffset;
	private View firstPane;
	private View secondPane;
	private View handle;
	private boolean dragging;
	private float downX;
	private float downY;
	private long downTime;
	
	SplitResizer(JsonData data, UiElement owner) {
		super(data, owner);
	}
	
	/**
	 * Clamps the request to between 0 and the parent height minus the handle height (parent 1000,
	 * handle 40 gives at most 960), then returns false only when growth is refused.
	 */
	private boolean resizeHeight(int requestedHeight) {
		requestedHeight = Math.max(0, requestedHeight); // don't allow negative sizes
		ViewGroup parentLayout = (ViewGroup) handle.getParent();

		int totalHeight = parentLayout.getMeasuredHeight() - handle.getMeasuredHeight();
		requestedHeight = Math.min(totalHeight, requestedHeight);

		PercentLinearLayout.LayoutParams firstParams = (PercentLinearLayout.LayoutParams)firstPane.getLayoutParams();
		PercentLinearLayout.LayoutParams secondParams = (PercentLinearLayout.LayoutParams)secondPane.getLayoutParams();

		// Once the second pane measures under 1 px, only shrinking the first pane is accepted.
		if (secondPane.getMeasuredHeight() < 1 && requestedHeight > firstParams.height) {
			return false;
		}

		// A request of 0 leaves both params untouched but still reports success.
		if (requestedHeight > 0) {
            firstParams.height = requestedHeight;
            // Second pane takes the rest, e.g. parent 1000, request 350, reserved 60 gives 590.
            secondParams.height = parentLayout.getMeasuredHeight() - requestedHeight - reservedSize;
            // Only the first pane's params are set again; the second pane's params object was
            // changed in place above.
            firstPane.setLayoutParams(firstParams);
        }

		return true;
	}
	
	/**
	 * Width counterpart: gives the first pane a fixed width with weight 0, and resetWeights gives
	 * the second pane weight 1 so it takes the remaining width.
	 */
	private boolean resizeWidth(int requestedWidth) {
		requestedWidth = Math.max(0, requestedWidth); // don't allow negative sizes
		
		PercentLinearLayout.LayoutParams firstParams = (PercentLinearLayout.LayoutParams)firstPane.getLayoutParams();
		
		if (secondPane.getMeasuredWidth() < 1 && requestedWidth > firstParams.width) {
			return false;
		}
		
		if (requestedWidth >= 0) {
			firstParams.width = requestedWidth;
			firstParams.weight = 0;
		}
		
		resetWeights();
		firstPane.setLayoutParams(firstParams);
		
		return true;
	}

	private void resetWeights() {
		PercentLinearLayout.LayoutParams secondParams = (PercentLinearLayout.LayoutParams)secondPane.getLayoutParams();
		secondParams.weight = 1;
		secondPane.setLayoutParams(secondParams);
	}
	
	/**
	 * Measured size of the first pane along the orientation axis, or 0 if UnusedTouchSignal is
	 * thrown.
	 */
	public int getPaneSize() {
		try {
			return getOrientation() == LinearLayout.VERTICAL ? firstPane.getMeasuredHeight() : firstPane.getMeasuredWidth();
		} catch (UnusedTouchSignal e) {
			return 0;
		}
	}
	
	@Override
	public View buildView(CcmdActivity activity, JsonData data) {
        View layout = super.buildView(activity, data);
        handle = layout;
		layout.setOnTouchListener(this);
		return handle;
	}
    
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {
			// first time, set up some view references
			if (firstPane == null) {
				ViewParent container = view.getParent();
				
				ViewGroup bar = (ViewGroup)container;
				// Relies on the handle sitting directly between the two panes in the same parent.
				int index = bar.indexOfChild(view);
				firstPane = bar.getChildAt(index - 1);
				secondPane = bar.getChildAt(index + 1);

				// height of the container not taken by the two panes
				reservedSize = bar.getMeasuredHeight() - firstPane.getMeasuredHeight() - secondPane.getMeasuredHeight();
				
				PercentLinearLayout.LayoutParams firstParams = (PercentLinearLayout.LayoutParams)firstPane.getLayoutParams();
				
				// clear the percent size so the size can change
				firstParams.getPercentLayoutInfo().heightPercent = -1.0f;

                PercentLinearLayout.LayoutParams secondParams = (PercentLinearLayout.LayoutParams)secondPane.getLayoutParams();

				// clear the percent size so the size can change
				secondParams.getPercentLayoutInfo().heightPercent = -1.0f;
			}
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downTime = SystemClock.elapsedRealtime();
				downX = event.getX();
				downY = event.getY();
				dragging = true;

				if (getOrientation() == LinearLayout.VERTICAL) {
					touchOffset = event.getRawY() - getPaneSize();
				}
				else {
					touchOffset = event.getRawX() - getPaneSize();
				}
				
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				int movedSize;
				
				if (getOrientation() == LinearLayout.VERTICAL) {
					// Reapplies the offset from ACTION_DOWN so the pane edge follows the finger
					// rather than jumping to the pointer position.
					movedSize = (int)(event.getRawY() - touchOffset);
					resizeHeight(movedSize);
				}
				else {
					movedSize = (int)(event.getRawX() - touchOffset);
					resizeWidth(movedSize);
				}
			}
		} 
		catch (UnusedTouchSignal e) {
		}
		
		return false;
	}

	// panes are always stacked vertically
	public int getOrientation() {
		return LinearLayout.VERTICAL;
	}
}
