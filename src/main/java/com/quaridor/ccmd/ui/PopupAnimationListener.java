/*
 * Animation listener that tears down a popup once its exit animation ends. It clears and detaches
 * the popup's page controller, removes the fragment in the given transaction, commits allowing
 * state loss, and then empties and hides the activity's popup root. These steps match
 * PopupCloseTask's non-animated branch, so the two must change together.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import ui.popup.CustomPopupFragment;

class PopupAnimationListener implements Animation.AnimationListener
{
    final PopupCloseTask closeTask;

    final CustomPopupFragment fragment;

    final FragmentTransaction transaction;

    PopupAnimationListener(final PopupCloseTask task, final CustomPopupFragment popup,
                           final FragmentTransaction trans)
    {
        closeTask = task;
        fragment = popup;
        transaction = trans;
    }

    @Override
    public void onAnimationStart(final Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(final Animation animation)
    {
        if (fragment.getPageController() != null)
        {
            fragment.getPageController().clearView();
        }
        fragment.setPageController(null);
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
        closeTask.activity.customPopupRoot.removeAllViews();
        closeTask.activity.customPopupRoot.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
