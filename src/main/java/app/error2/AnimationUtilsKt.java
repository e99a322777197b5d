/*
 * Static animation helpers for UI elements, holding no state. animateTextUpdate tweens a float and
 * re-renders a LongTextComponent's text on each frame. fadeView tweens the element's view along X.
 * loadAnimation resolves a case-insensitive name through animationResId and loads it; id 0 means
 * no animation and comes back to the caller as null.
 */
package app.error2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.ui.LongTextComponent;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.scriveneroil.R;

public class AnimationUtilsKt {

    /**
     * The animator runs from valueAnimated to beforeValue, and each frame's Float is printed with
     * toString. So 10 and 0 over 300 ms show text such as "10.0", then "5.0", and finally "0.0".
     * Elements that are not LongTextComponent return at once with nothing started.
     */
    static public void animateTextUpdate(float valueAnimated, float beforeValue, final UiElement renderElement, int duration){
        if (!(renderElement instanceof LongTextComponent)) {
            return;
        }

        AnimatorSet set = new AnimatorSet();
        float[] values2 = new float[2];
        values2[0] = valueAnimated;
        values2[1] = beforeValue;
        ValueAnimator animation = ValueAnimator.ofFloat(values2);
        animation.setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The view chain can be null while the animator keeps running, so those frames are
                // skipped. Otherwise the inner view must be a LinearLayout whose child 0 is a
                // TextView, or the casts throw.
                if (!(renderElement.getView() == null || renderElement.getView().getView() == null)) {
                    ((LongTextComponent)renderElement).renderText(valueAnimator.getAnimatedValue().toString(), (TextView)((LinearLayout)renderElement.getView().getView()).getChildAt(0));
                }
            }
        });
        set.playTogether(new Animator[]{animation});
        set.start();
    }

    /**
     * Animates the inner view's View.X property toward valueAnimated. With only one value given,
     * ObjectAnimator takes the view's current X as the start. Both getView levels must return
     * non-null.
     */
    static public void fadeView(float valueAnimated, final UiElement renderElement, int duration){
        AnimatorSet set = new AnimatorSet();

        float[] values2 = new float[1];
        values2[0] = valueAnimated;

        ObjectAnimator visibility = ObjectAnimator.ofFloat(renderElement.getView().getView(), View.X, values2);
        visibility.setDuration(duration);
        set.playTogether(new Animator[]{visibility});
        set.start();

    }

    /**
     * Returns null both for names without a resource and when loading throws, so callers check for
     * null instead of catching.
     */
    static public Animation loadAnimation(Activity activity, String string) {
        int animationResId = AnimationUtilsKt.animationResId(string);
        if (animationResId == 0) {
            return null;
        }

        try {

            return AnimationUtils.loadAnimation(activity, animationResId);

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Names are tested in a fixed order with equalsIgnoreCase and the first match wins, so
     * "fadein" and "FADEIN" give the same id. "Dissolve" shares FadeOut's resource. A null name
     * throws NullPointerException, which this catch does not handle.
     */
    static public int animationResId(String string) {

        try {

            if (string.equalsIgnoreCase("Rotate")) {
                return R.anim.rotate_slow;
            }
            if (string.equalsIgnoreCase("Shrink")) {
                return R.anim.zoom_out_fast;
            }
            if (string.equalsIgnoreCase("Grow")) {
                return R.anim.zoom_in_fast;
            }
            if (string.equalsIgnoreCase("ZoomIn")) {
                return R.anim.zoom_in;
            }
            if (string.equalsIgnoreCase("ZoomOut")) {
                return R.anim.zoom_out;
            }
            if (string.equalsIgnoreCase("ZoomInOut")) {
                return R.anim.zoom_in_out;
            }
            if (string.equalsIgnoreCase("FadeOut") || string.equalsIgnoreCase("Dissolve")) {
                // Both fade names return 0 below API level 23, so loadAnimation yields null and no
                // fade plays there.
                if (Build.VERSION.SDK_INT < 23) return 0;
                return R.anim.fade_out;
            }
            if (string.equalsIgnoreCase("FadeIn")) {
                if (Build.VERSION.SDK_INT < 23) return 0;
                return R.anim.fade_in;
            }
            if (string.equalsIgnoreCase("InFromLeft")) {
                return R.anim.slide_in_from_left;
            }
            if (string.equalsIgnoreCase("InFromRight")) {
                return R.anim.slide_in_from_right;
            }
            if (string.equalsIgnoreCase("InFromTop")) {
                return R.anim.slide_in_from_top;
            }
            if (string.equalsIgnoreCase("InFromBottom")) {
                return R.anim.slide_in_from_bottom;
            }
            if (string.equalsIgnoreCase("OutToLeft")) {
                return R.anim.slide_out_to_left;
            }
            if (string.equalsIgnoreCase("OutToRight")) {
                return R.anim.slide_out_to_right;
            }
            if (string.equalsIgnoreCase("OutToTop")) {
                return R.anim.slide_out_to_top;
            }
            if (string.equalsIgnoreCase("OutToBottom")) {
                return R.anim.slide_out_to_bottom;
            }
            return 0;
        } catch (ItemsUnavailableException itemsUnavailableException) {
            return 0;
        }
    }
}
