/*
 * Closes the popup named by a close event's target. A templated target is resolved first, and the
 * activity's pending page is cleared if it names this popup. The popup fragment, found by tag, is
 * removed either after its exit animation or at once. ClosePopupEvent is then fired.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentTransaction;

import app.data.JsonData;
import app.error2.AnimationUtilsKt;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.melvero.common.event.EventManager;
import ui.popup.CustomPopupFragment;

class PopupCloseTask implements Runnable
{

    final CcmdActivity activity;

    final JsonData data;

    PopupCloseTask(final CcmdActivity parent, final JsonData closePopupEvent)
    {
        activity = parent;
        data = closePopupEvent;
    }

    @Override
    public void run()
    {
        activity.prepareForPopupClose();
        String targetArg = data.getStringOrEmpty("target");
        // Targets starting with "|~" are templates and are resolved without parameters before
        // being used as the fragment tag.
        if (targetArg.startsWith("|~"))
        {
            targetArg = ExpressionUtils.resolveTemplateNoParams(targetArg);
        }
        // Case-insensitive, so a differently cased target still clears pendingPage.
        if (activity.pendingPage.equalsIgnoreCase(targetArg))
        {
            activity.pendingPage = "";
        }
        // The tag lookup matches exactly, unlike the case-insensitive pending-page check above.
        CustomPopupFragment popupFragment =
                (CustomPopupFragment) activity.getSupportFragmentManager().findFragmentByTag(targetArg);
        if (popupFragment != null)
        {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            // animationId stays 0 when the popup has no params or its sourceEffect maps to 0, and
            // a 0 selects the immediate teardown below.
            int animationId = 0;
            if (popupFragment.getParams() != null)
            {
                String animationStyle =
                        popupFragment.getParams().getStringOrEmpty("sourceEffect");
                animationId = AnimationUtilsKt.animationResId(animationStyle);
            }
            if (animationId != 0)
            {
                Animation popupExit = AnimationUtils.loadAnimation(activity.getActivityContext(), animationId);
                // The teardown is deferred to the listener so the fragment stays in place while
                // the exit animation plays.
                popupExit.setAnimationListener(new PopupAnimationListener(this,
                        popupFragment, transaction));
                popupFragment.getView().startAnimation(popupExit);
            }
            else
            {
                if (popupFragment.getPageController() != null)
                {
                    popupFragment.getPageController().clearView();
                }
                popupFragment.setPageController(null);
                transaction.remove(popupFragment);
                transaction.commitAllowingStateLoss();
                activity.customPopupRoot.removeAllViews();
                activity.customPopupRoot.setVisibility(View.GONE);
            }
        }
        // Fires whether or not a popup was found; in the animated case it fires before the
        // listener has finished the teardown.
        EventManager.executeEvent("ClosePopupEvent");
    }

}
