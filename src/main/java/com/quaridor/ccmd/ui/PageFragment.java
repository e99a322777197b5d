package com.quaridor.ccmd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quaridor.ccmd.data.tools.ExpressionUtils;

import app.action.ActionDispatcher;
import app.data.CacheManager;
import app.data.ContentManager;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.util.ResponseCache;

/**
 * One page of the app in CcmdActivity's page root: the page that ContentManager builds for the
 * "target" of the GOTO action data, built into views. When it is shown it tells the activity its
 * page name and ends the GOTO in progress.
 */
public class PageFragment extends Fragment {
    /**
     * The activity that hosts page fragments.
     */
    public interface Listener {
        void setCurrentPage(String name);
    }

    private static final String[] FORWARDED_ARGUMENTS = {"withPreviousState", "locationsAccessAlreadyGrantedMessage", "locationsAccessDisabledMessage", "locationSettingsTurnedOffMessage"};

    JsonData params;
    UiElement pageController;
    String target = "";

    /**
     * The action data is kept as a string argument, so it is still there when the fragment is
     * re-created. The caller may add the arguments named in FORWARDED_ARGUMENTS.
     */
    public static PageFragment newInstance(String actionData) {
        PageFragment f = new PageFragment();
        Bundle args = new Bundle();
        args.putString("pageActionData", actionData);
        f.setArguments(args);
        return f;
    }

    public UiElement getPageController() {
        return pageController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new JsonData(getArguments().getString("pageActionData"));
        target = params.getStringOrEmpty("target");
        // navigateTo resolves a templated target the same way before it looks the page up
        if (target.startsWith("|~")) {
            target = ExpressionUtils.resolveTemplateNoParams(target);
        }
        pageController = ContentManager.getInstance().getPage(target, params, (CcmdActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new PercentLinearLayout(getActivity(), null);
        layout.setLayoutParams(new PercentLinearLayout.LayoutParams(
                PercentLinearLayout.LayoutParams.MATCH_PARENT,
                PercentLinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        if (pageController != null) {
            JsonData viewData = new JsonData();
            viewData.put("isFirstTimePageLoad", true);
            for (String key : FORWARDED_ARGUMENTS) {
                if (getArguments().containsKey(key)) {
                    viewData.put(key, getArguments().getString(key));
                }
            }
            pageController.reload(viewData);
            layout.addView(pageController.buildView((CcmdActivity) getActivity(), viewData));
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        IndexedPathTracker.getInstance().addListener(pageController);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).setCurrentPage(target);
        }
        // The page is shown, so the GOTO that opened it is over and the next GOTO may run; the
        // GOTO's handler is finished, so a chain it is part of goes on.
        ResponseCache.Companion.getInstance().put("GOTOINPROGRESS", "success");
        ActionDispatcher.updateState(params, "success");
    }

    @Override
    public void onStop() {
        super.onStop();
        IndexedPathTracker.getInstance().restoreState();
        CacheManager.Companion.getInstance().evictCache("page");
        if (pageController != null) {
            pageController.refresh();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pageController != null) {
            pageController.clearView();
        }
    }
}
