/*
 * Draws a circular gauge with three layers: a background disc, a segment filled from the bottom up
 * to a horizontal chord set by the fill fraction, and a stroked border. Colours and the fraction
 * come from the constructor. A one-shot pre-draw listener writes the size and border width into
 * package-private fields and then calls updateGeometry. updateGeometry turns those values into the
 * cached center, radius, arc path and paints, then invalidates so onDraw repaints from that state.
 */
package app.error2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import app.util.SizeValue;

public class CircleGauge extends View {

    private static final String TAG = CircleGauge.class.getSimpleName();
    private PointF center = new PointF();
    private int radius;
    private RectF oval = new RectF();
    private Path arcPath = new Path();
    private Paint borderPaint = new Paint();
    private Paint emptyPaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Written by the pre-draw listener, not by onSizeChanged; geometry reads these rather than
     * getWidth or getHeight.
     */
    int width;
    int height;
    int borderWidth = 0;
    private int borderColor = Color.BLACK;
    private int emptyColor = Color.TRANSPARENT;
    private float fillPercentage = 0;
    private int fillColor = Color.BLACK;
    private boolean laidOut;
    private boolean pendingLayout;
    /**
     * Turns the chosen square side in pixels into the border width.
     */
    SizeValue listener;

    public CircleGauge(Context context, int emptyColor, int fillColor, int borderColor, float fillPercentage, SizeValue l) {
        super(context);

        this.listener = l;
        this.borderColor = borderColor;
        this.emptyColor = emptyColor;
        this.fillColor = fillColor;
        // The stored fraction always lies within 0 to 1, so 1.4 becomes 1.
        this.fillPercentage = clamp(fillPercentage);
        laidOut = true;

        if (pendingLayout) { updateGeometry(); pendingLayout = false;}

        getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this));
    }

    private static float clamp(float percentage) {
        try { return Math.min(1, Math.max(0, percentage)); }
        catch (SizeFault ignored) {}
        return 0;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getEmptyColor() {
        return emptyColor;
    }

    public int getFillColor() { return fillColor;}

    public float getFillPercentage() {
        return fillPercentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // Order matters: disc first, then the fill segment, then the border stroke, so the
            // stroke stays visible over the fill.
            canvas.drawCircle(center.x, center.y, radius, emptyPaint);
            canvas.drawPath(arcPath, fillPaint);
            canvas.drawCircle(center.x, center.y, radius, borderPaint);
        } catch (SizeFault ignored) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;

        // keep the view square when one side is bounded and the other is not
        if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.UNSPECIFIED) {
            height = widthMeasureSpec;
        }
        else if (hMode == MeasureSpec.AT_MOST && wMode == MeasureSpec.UNSPECIFIED) {
            width = heightMeasureSpec;
        }
        else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            // When both sides are bounded, the smaller bound is copied to the other axis, so 300
            // by 500 becomes 300 by 300.
            if (wSize < hSize) { height = widthMeasureSpec; }
            else if (hSize < wSize) { width = heightMeasureSpec; }
        }
        super.onMeasure(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry();
    }

    public void setFillPercentage(float percentage) {
        try {
            // The raw value is compared before clamping, so passing 1.4 when 1 is stored still
            // recomputes the geometry.
            if(percentage == fillPercentage)
                return;
            fillPercentage = clamp(percentage);
            updateGeometry();
        } catch (SizeFault ignored) {}
    }

    final void updateGeometry() {

        // Until the constructor marks the view laid out, the request is only recorded, and the
        // constructor replays it.
        if (!laidOut) { pendingLayout = true; return; }

        center.x = width / 2;
        center.y = height / 2;

        // The border width is subtracted from the half side, so a 200 px side with border 10 gives
        // radius 90; integer division drops any half pixel.
        radius = Math.min(width, height) / 2 - borderWidth;

        oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setAntiAlias(true);
        emptyPaint.setColor(emptyColor);

        // the fill level is a horizontal chord; the arc between its ends closes into the filled segment
        float ay = (center.y + radius) - (radius * 2 * fillPercentage - 1);
        double a = Math.pow(radius, 2) - Math.pow(ay - center.y, 2);
        float ox = center.x - (float) Math.sqrt(a);
        // Both differences are negative when the chord lies below center, so the angle of the
        // chord's left end falls within 0 to 90 degrees.
        float A = (float) Math.toDegrees((Math.atan((center.y - ay) / (ox - center.x))));
        // Android measures arc angles clockwise from the positive x axis. With A = 30, the arc
        // starts at 150 degrees and sweeps -120 to end at 30, passing through 90 at the bottom, so
        // closing the path adds the chord.
        float P1 = 180 - A;
        float P3 = 2 * A - 180;

        arcPath.rewind();
        arcPath.addArc(oval, P1, P3);
        arcPath.close();
        fillPaint.setColor(fillColor);

        // border:
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        invalidate();
    }
}
