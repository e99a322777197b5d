/*
 * Hosts a content-driven page as a full-size popup fragment. newInstance stores the action-data
 * JSON string in the arguments, and onCreate parses it, reads its "target" and asks ContentManager
 * for the page controller. onCreateView reloads that controller and puts its view into a vertical
 * PercentLinearLayout; if there is no controller, the fragment removes itself and tells the
 * activity instead. onStart registers the controller with IndexedPathTracker, onResume reports
 * "success" to ActionDispatcher, onStop restores the tracker, evicts the "page" cache and
 * refreshes the controller, and onDetach clears its view. The host activity must be a
 * CcmdActivity, because it is cast to one throughout.
 */
package ui.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiElement;

import app.action.ActionDispatcher;
import app.data.CacheManager;
import app.data.ContentManager;
import app.data.IndexedPathTracker;
import app.data.JsonData;

public class CustomPopupFragment extends Fragment {
    public final static String TAG = CustomPopupFragment.class.getSimpleName();

    /**
     * Parsed action data, set in onCreate and null before it; onResume passes it to
     * ActionDispatcher.
     */
    public JsonData params;
    UiElement pageController;
    String target;

    public CustomPopupFragment() {
        // Stays "" until onCreate reads the target from params.
        target = "";
    }

    /**
     * onCreate reads the "showCustomPopupActionData" argument, so instances need their arguments
     * set as this method sets them.
     */
    public static CustomPopupFragment newInstance(String actionData) {
        CustomPopupFragment f = new CustomPopupFragment();
        Bundle args = new Bundle();
        args.putString("showCustomPopupActionData", actionData);
        f.setArguments(args);

        return f;
    }

    public UiElement getPageController() {
        return pageController;
    }
    public JsonData getParams() {
        return params;
    }

    /**
     * A controller set here replaces the one from onCreate for the later view build and all
     * lifecycle callbacks.
     */
    public void setPageController(UiElement pc){
        pageController = pc;
        return;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        params = new JsonData(getArguments().getString("showCustomPopupActionData"));

        // A missing "target" key gives an empty string, not null.
        target = params.getStringOrEmpty("target");

        // May return null, which onCreateView treats as "no page" and removes the popup.
        pageController = ContentManager.getInstance().getPage(target, params, (CcmdActivity)getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout layout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(
                PercentLinearLayout.LayoutParams.MATCH_PARENT,
                PercentLinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (pageController != null) {
            JsonData viewData = null;
            viewData = new JsonData();
            // Always true here, even when the view is rebuilt after coming back from the back
            // stack.
            viewData.put("isFirstTimePageLoad", true);

            // Only copied when the argument has been put in by some other code; newInstance never
            // adds it.
            if (getArguments().containsKey("withPreviousState")) {
                viewData.put("withPreviousState", getArguments().getString("withPreviousState"));
            }

            // Reload runs before buildView, so the view is built from the reloaded state with the
            // same viewData.
            pageController.reload(viewData);
            layout.addView(pageController.buildView((CcmdActivity)getActivity(), viewData));
        } else {
            // No page could be built for the target, so the popup removes itself again
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ((CcmdActivity) getActivity()).onPopupRemoved();
        }
        // The empty layout is still returned on the removal path, since onCreateView has to hand
        // back a view.
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pageController != null) {
            pageController.clearView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionDispatcher.updateState(this.params, "success");
    }

    @Override
    public void onStart() {
        super.onStart();
        IndexedPathTracker.getInstance().addListener(pageController);
    }
    @Override
    public void onStop() {
        super.onStop();
        IndexedPathTracker.getInstance().restoreState();
        // Clears the cache group named "page" each time the popup stops.
        CacheManager.Companion.getInstance().evictCache("page");
        if (pageController!=null) {
            pageController.refresh();
        }
    }

}
