/*
 * Supplies the pages of a pager from one TabbedPanel. It creates one PageFragment per position,
 * caches it, and hands it the activity and panel data. A dynamic panel's value is parsed as the
 * page count; otherwise the count is the panel's child count. Render, command and animation
 * requests are routed by position to the cached fragment. When no fragment exists yet, the
 * requested position is stored so that getItem renders that page when it is created, and a
 * fragment without a view defers its render to onResume.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.data.JsonData;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.GroupElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabbedPanel;
import com.quaridor.ccmd.ui.UiElement;

import java.util.HashMap;

public class PageAdapter extends FragmentPagerAdapter {
    /**
     * Panel passed to each fragment created by getItem; PageFragment.setPageData calls isDynamic
     * on it, so it must be set before the pager asks for items.
     */
    private TabbedPanel pageData;
    private CcmdActivity activity;

    /**
     * Stays 0 until setPageData runs, so the pager has no pages before then.
     */
    private int count = 0;
    // Position requested before any fragment existed
    private int pendingPosition = -1;

    /**
     * Cache keyed by position; getItem returns the cached fragment for a position instead of
     * creating a second one.
     */
    HashMap<Integer, PageFragment> fragments;

    public PageAdapter(FragmentManager fm) {
        super(fm);

        fragments = new HashMap<>();
        fragments.clear();
    }

    @Override
    public int getCount() {
        return this.count;
    }

    /**
     * The first request for a position creates, configures and caches a fragment. If the position
     * matches pendingPosition, renderContent is called, but a new fragment has no container yet,
     * so this only marks it pending and the build happens in its onResume.
     */
    @Override
    public Fragment getItem(int position) {
        if (fragments.containsKey(position)) {
            return fragments.get(position);
        }

        Fragment f = PageFragment.newInstance(position);
        ((PageFragment) f).setActivity(this.activity);
        ((PageFragment) f).setPageData(this.pageData);
        fragments.put(position, (PageFragment) f);

        if (position == this.pendingPosition) {
            ((PageFragment) f).renderContent();
        }

        return f;
    }

    /**
     * Positions without a cached fragment are ignored, for example pages the pager has not
     * requested yet.
     */
    public void sendCommand(String command, int position) {
        if (this.fragments != null && this.fragments.size() > 0) {
            PageFragment pageFragment = this.fragments.get(position);

            if (pageFragment != null) {
                pageFragment.forwardCommand(command);
            }
        }
    }

    /**
     * With an empty cache only the position is recorded; otherwise the cached fragment renders,
     * which does nothing if its container already has children.
     */
    public void showPage(int position) {
        if (this.fragments.size() == 0) {
            this.pendingPosition = position;
        } else {
            PageFragment pageFragment = this.fragments.get(position);
            if (pageFragment != null) {
                pageFragment.renderContent();
            }
        }
    }

    public void setActivity(CcmdActivity activity) {
        try {
            this.activity = activity;
        } catch (PagerException ignored) {
        }
    }

    /**
     * Example: a dynamic panel with value "3" gives 3 pages, and a static panel with 5 children
     * gives 5. A non-numeric value makes parseInt throw NumberFormatException.
     */
    public void setPageData(TabbedPanel pageData) {
        try {
            this.pageData = pageData;
            if (this.pageData.isDynamic()) {
                this.count = Integer.parseInt(this.pageData.getValue());
            } else {
                this.count = this.pageData.getChildren().size();
            }
        } catch (PagerException ignored) {
        }
    }

    /**
     * Uses the same deferral as showPage; a recorded position is later used by getItem to render
     * that page, not to animate it.
     */
    public void playAnimations(int position) {
        if (this.fragments.size() == 0) {
            this.pendingPosition = position;
        } else {
            PageFragment pageFragment = this.fragments.get(position);
            if (pageFragment != null) {
                pageFragment.playAnimations();
            }
        }
    }

    public static class PageFragment extends Fragment {
        private UiElement page;

        private ViewGroup container;

        private TabbedPanel data = null;
        private CcmdActivity activity = null;

        /**
         * Page count copied by setPageData; while it is zero or less, renderContent adds a "No
         * Tabs" placeholder.
         */
        private int count = -1;

        // Set when rendering was requested before the view existed
        private boolean pendingRender = false;

        public static PageFragment newInstance(int position) {
            PageFragment f = new PageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);

            return f;
        }

        public void forwardCommand(String command)
        {
            if (page != null)
            {
                page.onContentAdded(command);
            }
        }

        /**
         * Builds this page's view into the container. Without a container or an activity it only
         * sets pendingRender; if the container already has children, repeated calls add nothing.
         */
        public void renderContent() {
            if (container == null || activity == null)
            {
                pendingRender = true;
                return;
            }

            if (container != null && container.getChildCount() > 0) {
                return;
            }

            // An element built earlier is reloaded with the panel's binding2 before a new element
            // is chosen.
            if (page != null) {
                page.reload(data.binding2);
            }

            Bundle args = getArguments();
            int pos = args.getInt("position", 0);

            if (count <= 0)
            {
                TextView tv = null;

                tv = new TextView(getActivity());
                tv.setText("No Tabs");

                container.addView(tv);
            }

            // Example: active key "items" at position 2 gives "items[2]".
            String key = data.getActiveKey() + "[" + pos + "]";

            data.setFragment(this);
            // Dynamic panels build a fresh element for each position from the first element's
            // initial data, bound to its own key; static panels reuse the child at this position.
            if (data.isDynamic())
            {
                JsonData json = new JsonData(data.getFirstElement().getInitialData().toString());

                page = UiElement.createComponent(json, data);

                page.setDataKey(key);
            }
            else
            {
                page = data.getChildren().get(pos);
                page.setFragment(this);
            }

            if (page != null)
            {
                View v = page.buildView(activity, data.binding2);
                v.setId(View.generateViewId());
                container.addView(v);

                // binding2 is cleared after one build, so later builds receive null.
                data.binding2 = null;
            }
        }

        public void setActivity(CcmdActivity activity) {
            try {
                this.activity = activity;
            } catch (PagerException ignored) {
            }
        }

        public void setPageData(TabbedPanel page) {
            this.data = page;
            if (this.data.isDynamic()) {
                this.count = Integer.parseInt(this.data.getValue());
            } else {
                this.count = this.data.getChildren().size();
            }
        }

        /**
         * Walks the element tree depth-first, running each load action whose cmd equals ANIMATE
         * (ignoring case) through an ActionHandler, then recursing into the children of group
         * elements; other actions are skipped.
         */
        public void playAnimationsRecursive(UiElement element)
        {
            for (Object act : element.getLoadActions())
            {
                // Each load action is cast to JsonData; any other type throws ClassCastException.
                JsonData obj = (JsonData) act;
                String cmd = obj.getStringOrEmpty("cmd");

                if (cmd.equalsIgnoreCase("ANIMATE"))
                {
                    ActionHandler h = new ActionHandler(element, obj, element.getActivity(), null);
                    h.execute(null);
                }
            }

            if (element instanceof GroupElement)
            {
                for (UiElement child : ((GroupElement) element).getChildren())
                {
                    playAnimationsRecursive(child);
                }
            }
        }

        public void playAnimations()
        {
            if (page != null)
            {
                playAnimationsRecursive(page);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment makes its own full-size PercentLinearLayout instead of inflating into
            // the passed container; renderContent adds views to this field.
            this.container = new PercentLinearLayout(getActivity(), null);
            this.container.setLayoutParams(new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.MATCH_PARENT));

            return this.container;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Finishes a render that was requested before onCreateView had supplied the container.
            if (this.pendingRender) {
                this.renderContent();
                this.pendingRender = false;
            }
        }
    }
}
