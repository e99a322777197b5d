/*
 * Below API level 23, this ScrollView measures its child itself. The width spec comes from
 * getChildMeasureSpec after margins, and the height spec is built from the scroll view's own
 * measured height. From level 23 on, the stock measurement runs.
 */
package app.error2;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class TagScrollView
        extends ScrollView
{
    static private final String TAG;

    public TagScrollView(Context context) {
        super(context);
    }

    @Override
    protected void measureChildWithMargins(View child, int encoderWidth, int widthUsed, int encoderHeight, int heightUsed) {
        if (Build.VERSION.SDK_INT < 23) {
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            // The casts assume margin layout params and a ViewGroup child; any other child throws
            // ClassCastException.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            ViewGroup group = (ViewGroup) child;

            int leftMargin = params.leftMargin;
            int rightMargin = params.rightMargin;

            // With widthUsed 0, an exact 400px parent and 16px margins on each side, a
            // match-parent child gets 368px.
            widthUsed += leftMargin + rightMargin;

            int width = params.width;

            int childMeasureSpec = ScrollView.getChildMeasureSpec(encoderWidth, widthUsed, width);

            int spec = View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 0);
            group.measure(childMeasureSpec, spec);
        } else {
            super.measureChildWithMargins(child, encoderWidth, widthUsed, encoderHeight, heightUsed);
        }
    }

// Init block(s)
    static {
        TAG = TagScrollView.class.getSimpleName();
    }
}
