/*
 * Builds reveal animators and listeners for RevealView objects. The animator drives the view's
 * CIRCULAR_REVEAL property toward a RevealInfo at the given center and end radius. On Lollipop and
 * later, it is paired with a native circular reveal in one AnimatorSet. The listener forwards
 * animation start and end to the view's reveal hooks.
 */
package ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

/** Factory class for working with reveal animations. */
public final class RevealAnimations {
    /**
     * On Lollipop and later the view must also be a View and already carry a RevealInfo, whose
     * radius starts the native reveal; the center is truncated to whole pixels.
     */
    public static Animator createRevealAnimator(
            RevealView view, float cx, float cy, float endRadius) {
        ObjectAnimator revealAnimation =
                ObjectAnimator.ofObject(
                        view,
                        RevealView.RevealProperty.CIRCULAR_REVEAL,
                        RevealView.RevealEvaluator.INSTANCE,
                        new RevealView.RevealInfo(cx, cy, endRadius));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // on Lollipop and above, run the native circular reveal alongside the property animation
            RevealView.RevealInfo revealInfo = view.getRevealInfo();
            if (revealInfo == null) {
                throw new IllegalStateException(
                        "Caller must set a non-null RevealInfo before calling this.");
            }
            Animator animator =
                    ViewAnimationUtils.createCircularReveal(
                            (View) view,
                            (int) cx,
                            (int) cy,
                            revealInfo.radius,
                            endRadius);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(revealAnimation, animator);
            return set;
        }

        return revealAnimation;
    }

    /**
     * The caller must add this listener to the animator; createRevealAnimator does not attach it.
     */
    public static Animator.AnimatorListener createRevealListener(final RevealView view) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.onRevealEnd();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                view.onRevealStart();
            }
        };
    }
}
