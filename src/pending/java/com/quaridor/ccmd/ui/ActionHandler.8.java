package com.quaridor.ccmd.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import app.action.ActionDispatcher;
import app.error2.AnimationUtilsKt;
import app.error2.ServiceException;
import app.data.DataLoader;
import app.data.JsonData;
import app.util.CryptoUtils;
import app.util.ResponseCache;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import java.util.HashMap;
import java.util.Map;

/*
 * Executes screen actions; each handler reports its outcome under "status" in the returned data.
 */
public class ActionHandler {

    UiElement currentPageData;
    private String pageId;
    JsonData actionData;
    private boolean loading = false;
    CcmdActivity baseActivity;
    private View currentUi;
    private JsonData formData;
    private JsonData pendingActions;
    private String loginMode = "";
    private String viewId = "";
    private Map<String, Boolean> loginModes = new HashMap();
    private JsonData requestData = new JsonData();
    private int index = -1;


    private JsonData togglePasswordVisibility (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (getTargetPage() == null) {
            finish("failed");
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        EditText editText;
        String keyParts = actionData.getStringOrEmpty("target");
        // Only one layout is searched. While the overlay is shown, a matching tag in the main
        // layout is never found.
        if (this.baseActivity.overlayLayout.isShown()) {
            editText = (EditText) this.baseActivity.overlayLayout.findViewWithTag(keyParts);
        } else {
            editText = (EditText) this.baseActivity.mainLayout.findViewWithTag(keyParts);
        }
        // A null transformation means the text is visible, so it gets masked. Any other
        // transformation method is removed, which shows the text.
        if (editText.getTransformationMethod() == null) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            editText.setTransformationMethod(null);
        }
        finish("success");
        currentViewBuffer.putString("status", "success");
        return currentViewBuffer;
    }

    /**
     * Reports "failed" without calling finish when the target page, its view or its content view
     * is missing, or when "targetEffect" is empty. An unrecognised effect name matches no case and
     * still reports "success".
     */
    private JsonData applyEffect (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (getTargetPage() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        } else if (getTargetPage().getView() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        } else if (getTargetPage().getView().getContentView() == null) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        Animation animation;
        String effect = getDataValue("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            currentViewBuffer.putString("status", "failed");
            return currentViewBuffer;
        }
        String durationText = actionData.getStringOrEmpty("duration");
        // Defaults to 500 ms and is replaced only when "duration" is non-empty. PROGRESSFILL
        // passes it straight to ObjectAnimator.setDuration, which takes milliseconds.
        int duration = 500;
        if (!TextUtils.isEmpty(durationText)) {
            duration = CryptoUtils.parseDuration(durationText);
        }
        switch (effect.toUpperCase()) {
            case "ZOOMIN":
                animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomIn");
                getTargetPage().getView().getContentView().startAnimation(animation);
                break;
            case "ZOOMOUT":
                animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomOut");
                getTargetPage().getView().getContentView().startAnimation(animation);
                break;
            case "ZOOMINOUT":
                // Only one zoom cycle runs at a time; the label tracks its state
                if (TextUtils.isEmpty(getTargetPage().getLabel()) || getTargetPage().getLabel().equalsIgnoreCase("Completed")) {
                    animation = AnimationUtilsKt.loadAnimation(getTargetPage().getActivity(), "ZoomInOut");
                    getTargetPage().getView().getContentView().startAnimation(animation);
                    getTargetPage().setLabel("Started");
                    // The label returns to "Completed" after twice the animation's length, so a
                    // 300 ms animation unlocks after 600 ms. ZOOMINOUT requests made while the
                    // label reads "Started" are ignored.
                    baseActivity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getTargetPage().setLabel("Completed");
                            } catch (ServiceException e) {

                            }
                        }
                    }, animation.getDuration() * 2);
                }
                break;
            case "PROGRESSMOVE":
                if (currentPageData instanceof ProgressView) {
                    if (getTargetPage().getParent2().getWidth2() == -1 || getTargetPage().getWidth2() == -1) {
                        // Sizes are not known yet; wait for layout
                        getTargetPage().getView().getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, duration));
                    } else {
                        // Parent width minus own width is the furthest offset that keeps the
                        // element inside its parent. Parent 300 and element 40 give 260, and a
                        // progress ratio of 0.5 then moves it 130.
                        int targetX = getTargetPage().getParent2().getWidth2() - getTargetPage().getWidth2();
                        AnimationUtilsKt.fadeView(targetX * ((ProgressView) currentPageData).getProgressRatio(), getTargetPage(), duration);
                    }
                }
                break;

            case "PROGRESSFILL":
                if (currentPageData instanceof ProgressView) {
                    View progressView = ((ProgressView) currentPageData).getInnerView();
                    if (progressView == null) {
                        break;
                    }
                    AnimatorSet animatorSet = new AnimatorSet();
                    // The pivot is set to the top-left corner, so scaling X from 0 to 1 grows the
                    // bar rightwards from its left edge instead of from its centre.
                    ObjectAnimator scale = ObjectAnimator.ofFloat(progressView, View.SCALE_X, 0.0F, 1.0F);
                    progressView.setPivotX(0.0F);
                    progressView.setPivotY(0.0F);
                    scale.setDuration(duration);
                    animatorSet.playTogether(scale);
                    animatorSet.start();
                }
                break;

            case "PROGRESSCOUNTER":
                if (currentPageData instanceof ProgressView) {
                    // Total minus progress becomes the end value and total becomes the start
                    // value. A total of 100 and progress of 30 animates from 100 to 70.
                    float targetCount = currentPageData instanceof ProgressView ?
                            ((ProgressView) currentPageData).getTotalValue() -
                                    ((ProgressView) currentPageData).getProgressValue() :
                            actionData.getFloat("totalValue") - actionData.getFloat("progressValue");
                    float currentProgress = currentPageData instanceof ProgressView ?
                            ((ProgressView) currentPageData).getTotalValue() :
                            actionData.getFloat("totalValue");
                    AnimationUtilsKt.animateTextUpdate(currentProgress, targetCount, getTargetPage(), duration);
                }
                break;

            case "COUNTER":
                // Start and end default to 0. End falls back to the target's value2 only when that
                // parses as a float. Float.parseFloat throws NumberFormatException on non-numeric
                // "start" or "end", and nothing here catches it.
                String startText = actionData.getStringOrEmpty("start");
                float startValue = 0.0F;
                if (!TextUtils.isEmpty(startText)) {
                    startValue = Float.parseFloat(startText);
                }
                String endText = actionData.getStringOrEmpty("end");
                float endValue = 0.0F;
                if (!TextUtils.isEmpty(endText)) {
                    endValue = Float.parseFloat(endText);
                } else if (ExpressionUtils.isFloat(getTargetPage().getValue2())) {
                    endValue = Float.parseFloat(getTargetPage().getValue2());
                }
                AnimationUtilsKt.animateTextUpdate(startValue, endValue, getTargetPage(), duration);
                break;

        }
        currentViewBuffer.putString("status", "success");
        return currentViewBuffer;
    }

    /**
     * This handler never writes "status". If the activity's target already equals the action's
     * target, the state is marked success and nothing navigates. While the cached GOTOINPROGRESS
     * flag reads "running", it returns without navigating or updating state.
     */
    private JsonData deselectView (JsonData actionDataBuffer, JsonData currentViewBuffer) {
        if (this.baseActivity.getTarget().equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {
            ActionDispatcher.updateState(actionData, "success");
            return currentViewBuffer;
        } else if (ResponseCache.Companion.getInstance().getStatus("GOTOINPROGRESS") != null && ResponseCache.Companion.getInstance().getStatus("GOTOINPROGRESS").equalsIgnoreCase("running")) {
            return currentViewBuffer;
        }
        this.baseActivity.prepareNavigation();
        this.baseActivity.runOnUiThread(new ProgressStatusTask(this));
        return currentViewBuffer;
    }

    /**
     * Returns null instead of the data when a ServiceException is thrown, and refreshUi and
     * succeed do the same, so callers must allow for a null result.
     */
    private JsonData updateRetailerRules(JsonData actionDataBuffer, JsonData currentViewBuffer) {
        try {
            if (getTargetPage() == null) {
                finish("failed");
                currentViewBuffer.putString("status", "failed");
                return currentViewBuffer;
            }
            getTargetPage().toggleSelected();
            finish("success");
            currentViewBuffer.putString("status", "success");
            return currentViewBuffer;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData refreshUi (JsonData actionData, JsonData currentView) {
        try {
            // runOnUiThread runs openScreen immediately only on the UI thread. From any other
            // thread it is posted, so "success" is reported before the screen opens and the try
            // block does not cover openScreen.
            baseActivity.runOnUiThread(() -> openScreen());
            finish("success");
            currentView.putString("status", "success");
            return currentView;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData hideElement (JsonData whateverData, JsonData whateverView) {
        boolean success = false;
        // With a target page, success means hiding has been scheduled, not that it has happened.
        // Otherwise the view named by viewId is made INVISIBLE (4), which keeps its layout space.
        if (getTargetPage() != null) {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getTargetPage().setHidden();
                    } catch (ServiceException ex) {
                    }
                }
            });
            success = true;
        } else {
            View invisibleView = baseActivity.findViewByName(viewId);
            if (invisibleView != null) {
                invisibleView.setVisibility(4);
                success = true;
            }
        }
        if (success) {
            finish("success");
            whateverView.putString("status", "success");
        } else {
            finish("failed");
            whateverView.putString("status", "failed");
        }
        return whateverView;
    }

    private JsonData succeed (JsonData actionData, JsonData currentView) {
        try {
            finish("success");
            currentView.putString("status", "success");
            return currentView;
        } catch (ServiceException e) {
            return null;
        }
    }

    private JsonData startVerification (JsonData actionData, JsonData currentView) {
        // Reads the actionData field, not the parameter of the same name.
        baseActivity.applyMode(this.actionData, "verifyMode");
        finish("success");
        currentView.putString("status", "success");
        return currentView;
    }

    private JsonData submitPaymentCard2 (JsonData actionData, JsonData currentView) {
        // The form must validate and formData must be present. requestData is a field reused by
        // every request handler, so the "formData" child set here stays on it for later calls.
        if (!validateCurrentPage(currentUi) || formData == null) {
            finish("failed");
            currentView.putString("status", "failed");
            return currentView;
        }
        requestData.putChild("formData", formData);
        // "success" means the request was issued, not that it succeeded, and finish is not called
        // here.
        DataLoader.Companion.getInstance().loadApi(baseActivity, "OPTPAYMENTCARD", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    private JsonData unlinkRetailerCard (JsonData actionData, JsonData currentView) {
        // Sends requestData as it stands, including any children that earlier handlers put on it.
        DataLoader.Companion.getInstance().loadApi(baseActivity, "UNLINKRETAILERCARDFORFR", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    private JsonData checkConnection (JsonData actionData, JsonData currentView) {
        if (baseActivity.isNetworkAvailable()) {
            finish("success");
            currentView.putString("status", "success");
        } else {
            finish("failed");
            currentView.putString("status", "failed");
        }
        return currentView;
    }

    private JsonData linkRetailerCard (JsonData actionData, JsonData currentView) {
        if (!validateCurrentPage(currentUi) || formData == null) {
            finish("failed");
            currentView.putString("status", "failed");
            return currentView;
        }
        requestData.putChild("formData", formData);
        DataLoader.Companion.getInstance().loadApi(baseActivity, "LINKRETAILERCARDFORFR", requestData);
        currentView.putString("status", "success");
        return currentView;
    }

    private JsonData unlinkPaymentCard (JsonData actionData, JsonData currentView) {

        // Writes into the shared actionData field, creating it if missing, so the resolved card
        // fields stay on it after this call.
        if (this.actionData == null) {
            this.actionData = new JsonData();
        }

        JsonData postParams = this.actionData.getChild("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }

        // Both values come from the currently selected payment card in RetailerCardsData.
        String str = ExpressionUtils.resolveTemplate("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String s = ExpressionUtils.resolveTemplate("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
        postParams.putString("virtualCardNumber", str);
        postParams.putString("retailerId", s);
        this.actionData.putChild("postParams", postParams);
        requestData.putChild("actionsData", this.actionData);
        DataLoader.Companion.getInstance().loadApi(baseActivity, "UNLINKPAYMENTCARD", requestData);
        currentView.putString("status", "success");
        return currentView;
    }


}
