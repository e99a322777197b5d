/*
 * A ViewPager whose swipe paging can be turned off, which clips its drawing to the rounded corners
 * of its background, and which sizes children through a percent layout helper. Layout params
 * inflated from attributes carry percent info. Params built in code carry min/max SizeValue limits
 * that are applied after percent sizing. onMeasure adjusts children before measuring, and onLayout
 * puts their original params back afterwards.
 */
package app.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.util.SizeValue;

public class PagingViewPager extends androidx.viewpager.widget.ViewPager {

	/**
	 * When false, both touch handlers return false, so swipes neither get intercepted nor scroll
	 * pages.
	 */
	private boolean pagingEnabled = true;
	/**
	 * Bound to this view; it rewrites child params in onMeasure and undoes that in onLayout.
	 */
	private android.support.percent.PercentLayoutHelper percentHelper = new android.support.percent.PercentLayoutHelper(this);

	public static class PercentLayoutParams extends androidx.viewpager.widget.ViewPager.LayoutParams implements android.support.percent.PercentLayoutHelper.PercentLayoutParams {
		/**
		 * A null limit means that side is not clamped.
		 */
		private SizeValue maxWidth = null;
		private SizeValue maxHeight = null;
		private SizeValue minWidth = null;
		private SizeValue minHeight = null;

		private android.support.percent.PercentLayoutHelper.PercentLayoutInfo percentInfo;

		/**
		 * Attribute path: percent info is read from the attributes, and the min/max limits stay
		 * null, so nothing is clamped.
		 */
		public PercentLayoutParams(Context context, AttributeSet attrs){
			// Pass throughs
			super(context, attrs);

			// Store info
			percentInfo = android.support.percent.PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
		}

		/**
		 * Builds the info lazily, only when none exists yet. Its fillLayoutParams clamps after the
		 * percent sizing, minimums first and maximums second, so a conflicting pair ends at the
		 * maximum: min 200, max 150 and a percent result of 100 becomes 200, then 150.
		 */
		@Override
		public android.support.percent.PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo(){
			// Already have?
			if(percentInfo == null){
				// Create
				percentInfo = new android.support.percent.PercentLayoutHelper.PercentLayoutInfo(){

					@Override
					public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint){
						// Pass through
						super.fillLayoutParams(params, widthHint, heightHint);

						// Max/min limits

						// Height
						if((PercentLayoutParams.this.minHeight != null) && (params.height < PercentLayoutParams.this.minHeight.resolve(heightHint))){
							// The limit is resolved against the same hint the percent sizing used.
							params.height = PercentLayoutParams.this.minHeight.resolve(heightHint);
						}
						
						// Width
						if((PercentLayoutParams.this.minWidth != null) && (params.width < PercentLayoutParams.this.minWidth.resolve(widthHint))){
							params.width = PercentLayoutParams.this.minWidth.resolve(widthHint);
						}
						
						// Height
						if((PercentLayoutParams.this.maxHeight != null) && (params.height > PercentLayoutParams.this.maxHeight.resolve(heightHint))){
							params.height = PercentLayoutParams.this.maxHeight.resolve(heightHint);
						}
						
						// Width
						if((PercentLayoutParams.this.maxWidth != null) && (params.width > PercentLayoutParams.this.maxWidth.resolve(widthHint))){
							params.width = PercentLayoutParams.this.maxWidth.resolve(widthHint);
						}
					}
				};
			}

			return(percentInfo);
		}

		/**
		 * Width and height are read by the percent helper instead of by the base class.
		 */
		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr){
			try {
				// Pass throughs
				android.support.percent.PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
			}
			catch(SafeCallException ex) {
			}
		}

		// Constructors
		public PercentLayoutParams(int width, int height, SizeValue minWidth, SizeValue minHeight, SizeValue maxWidth, SizeValue maxHeight){
			// Store
			this.width = width;
			this.height = height;
			// percentInfo stays null here, so getPercentLayoutInfo later builds the clamping
			// variant that uses these limits.
			this.maxWidth = maxWidth;
			this.minWidth = minWidth;
			this.maxHeight = maxHeight;
			this.minHeight = minHeight;
		}
	}

	public PagingViewPager(Context context) {
		super(context);
	}

	/**
	 * Returns null if construction throws SafeCallException.
	 */
	public PercentLayoutParams newPercentLayoutParams(AttributeSet attrs){
		PercentLayoutParams returnVal = null;
		try {
			returnVal = new PercentLayoutParams(getContext(), attrs);
		}
		catch(SafeCallException ex) {
		}

		// Finished
		return(returnVal);
	}


	/**
	 * Every child gets percent-aware params, or null when newPercentLayoutParams fails.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs){
		ViewGroup.LayoutParams returnVal = null;
		try {
			returnVal = newPercentLayoutParams(attrs);
		}
		catch(SafeCallException ex) {
		}

		// Finished
		return(returnVal);
	}

	@Override
    protected void onDraw(Canvas canvas) {
        // Rounded clipping is applied only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GradientDrawable borderDrawable;
            if(getBackground() instanceof LayerDrawable) {
                // The second layer (index 1) of a layered background supplies the corner radius.
                borderDrawable = (GradientDrawable)((LayerDrawable)getBackground()).getDrawable(1);
                Path clipPath = new Path();
                // The round rect follows the canvas's current clip bounds, not the view bounds.
                RectF rect = new RectF(canvas.getClipBounds());
                clipPath.addRoundRect(rect, borderDrawable.getCornerRadius(), borderDrawable.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(clipPath);
            } else if(getBackground() instanceof GradientDrawable) {
                borderDrawable = (GradientDrawable)getBackground();
                Path clipPath = new Path();
                RectF rect = new RectF(canvas.getClipBounds());
                clipPath.addRoundRect(rect, borderDrawable.getCornerRadius(), borderDrawable.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
        }
        // Runs after clipping, so content drawn here stays inside the rounded path.
        super.onDraw(canvas);
    }

	/**
	 * Returning false while paging is disabled keeps the pager from taking touches away from its
	 * children.
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (pagingEnabled) {
				return super.onInterceptTouchEvent(ev);
			}
		}
		catch(SafeCallException ex2) {
		}

		// Finished
        return(false);
    }

    public void setPagingEnabled(boolean paging) {
		try {
			pagingEnabled = paging;
		}
		catch(SafeCallException ex2) {
		}
    }

	/**
	 * Restoring after layout stops the percent-adjusted sizes from carrying into the next measure
	 * pass.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
		percentHelper.restoreOriginalParams();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Must run before super.onMeasure so children are measured with their percent sizes.
		percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A second measure pass runs when the helper reports a child measured too small.
		if (percentHelper.handleMeasuredStateTooSmall()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

    /**
     * While paging is disabled, touches are not consumed, so the current page cannot be dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		try {
			if (pagingEnabled) {
				return super.onTouchEvent(event);
			}
		}
		catch(SafeCallException ex2) {
		}

		// Finished
        return(false);
    }
}
