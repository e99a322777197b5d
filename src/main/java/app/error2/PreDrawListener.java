/*
 * Runs once, before the gauge's first draw. It sizes the gauge to a square from its parent's
 * smaller measured side, sets the border width through the size listener, and rebuilds the
 * geometry. The parent must be a ViewGroup.
 */
package app.error2;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final CircleGauge owner;

    PreDrawListener(CircleGauge thisCircleGauge) {
        owner = thisCircleGauge;
    }

    @Override
    public boolean onPreDraw() {
        owner.getViewTreeObserver().removeOnPreDrawListener(this);

        int pixel = Math.min(((ViewGroup) owner.getParent()).getMeasuredHeight(),
                ((ViewGroup) owner.getParent()).getMeasuredWidth());
        owner.height = pixel;
        owner.width = pixel;
        owner.borderWidth = owner.listener.resolve(pixel);
        owner.updateGeometry();
        return true;
    }
}
