/*
 * Group element that shows its children as tabs in a TabFragment hosted by a vertical
 * PercentLinearLayout. Both the constructor and reload run initTabs, which reads names from
 * "tabNames", can merge them into a filtered DataStore list and rebind children to it, reloads the
 * children, and rebuilds the name-to-index map. buildView captures the fragment manager that
 * createTabLayout needs before it can commit a new TabFragment into the layout, then restores a
 * saved tab position. Content-added and content-removed events run on the UI thread and either
 * refresh this panel's pager or pass down to the children.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.DataStore;
import app.data.JsonData;
import app.error2.UnusedTabSignal;
import app.pager.TabFragment;
import app.pager.TabHeader;

public class TabbedPanel extends GroupElement {
    private TabFragment tabPager;
    private TabHeader tabHeader;
    /**
     * Tab name to position, rebuilt at the end of each initTabs and read by indexOfTab.
     */
    private HashMap<String, Integer> tabIndexMap = new HashMap<String, Integer>();
    /**
     * Null until buildView; while null, createTabLayout builds the layout without a pager.
     */
    private FragmentManager fragmentManager = null;
    private ArrayList<String> tabNames = new ArrayList<String>();
    public JsonData binding2 = null;


    TabbedPanel(JsonData data, UiElement parent)  {
        super(data, parent, 1);

        initTabs();
    }

    /**
     * Takes names in order of priority: explicit tabNames, then each item of the bound DataStore
     * list, then child positions. With autoscroll padding ["", A, B, ""] the entries are put as
     * ""=0, A=1, B=2, ""=3, so the later put leaves "" at 3.
     */
    private HashMap<String, Integer> buildTabIndexMap() {
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        int tabIndex = 0;
        int tabSize = tabNames.size();

        if (tabSize > 0) {
            for (String s : tabNames) {
                result.put(s, tabIndex);
                ++tabIndex;
            }
        }
        else if (getData().hasKey("tabNamesBinding")) {
            // Removes every occurrence of the binding path from tabNamesBinding, leaving the
            // per-item property path to read.
            String property = getData().getStringOrEmpty("tabNamesBinding").replace(getBinding(), "");

            List<JsonData> tabNamesData = DataStore.getInstance().getList(getBinding());

            if (tabNamesData.size() > 0) {
                for (JsonData d : tabNamesData) {
                    String name = d.getPathValue(property);

                    // Duplicate names overwrite earlier ones, keeping the last index.
                    result.put(name, tabIndex);
                    ++tabIndex;
                }
            }
        }
        else if (getChildren().size() > 0) {
            int index = 1;

            for (; index < getChildren().size(); index++) {
                result.put(index + "", index);
            }
        }

        return result;
    }

    /**
     * Tab count comes from the bound value parsed as an integer (empty gives 0), otherwise from
     * the child count, and falls back to the number of tab names.
     */
    private View createTabLayout() {
        updateValue();
        int cnt = 0;

        if (hasBinding()) {
            cnt = TextUtils.isEmpty(getValue()) ? 0 : Integer.parseInt(getValue());
        }
        else {
            cnt = getChildren().size();
            if (cnt == 0) {
                cnt = getTabCount();
            }
        }

        LinearLayout layout = view == null ? new PercentLinearLayout(getActivity(), null) : (PercentLinearLayout)view.getView();
        layout.setOrientation(LinearLayout.VERTICAL);

        // A fresh id on each call gives the replace transaction below a target in this layout.
        layout.setId(View.generateViewId());

        // A pager is made only when there are tabs, buildView has supplied a fragment manager, and
        // the activity isn't finishing.
        if (cnt > 0 && fragmentManager != null && !getActivity().isFinishing()) {
            FragmentManager fm = fragmentManager;
            FragmentTransaction ft = fm.beginTransaction();

            tabPager = new TabFragment();
            tabPager.setScreen(this);

            ft.replace(layout.getId(), tabPager);
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
        }

        layout.setGravity(alignV | alignH);

        return layout;
    }


    private void initTabs() {
        final String names = "tabNames";
        String bindingProperty = "";

        if (getData().hasKey("tabNames")) {
            tabNames = getData().getStringList(names);

            if (isAutoScrollSelect()) {
                // Autoscroll pads the names with an empty entry at each end, e.g. [A, B] becomes
                // ["", A, B, ""].
                tabNames.add(0, "");
                tabNames.add(tabNames.size(), "");
            }
        }

        if (getData().hasKey("tabNamesBinding")) {
            bindingProperty = getData().getStringOrEmpty("tabNamesBinding");
        }

        // Merging happens only with names, a non-empty tabNamesBinding and a binding that doesn't
        // already contain "_Filtered_"; the list is named root name + "_" + element name +
        // "_Filtered_".
        if (tabNames.size() > 0 && !TextUtils.isEmpty(bindingProperty) && !getBinding().contains("_Filtered_")) {
            String parentOfList = getBinding();
            StringBuilder sb = new StringBuilder();
            sb.append(getRoot().getName());
            sb.append("_");
            sb.append(getName());
            sb.append("_Filtered_");

            final String listName = sb.toString();

            DataStore ds = DataStore.getInstance();

            final boolean createdTabList = ds.mergeListItems(listName, parentOfList, bindingProperty, tabNames);

            // Children are rebound to the filtered list only when mergeListItems reports that it
            // created it.
            if (createdTabList) {
                StringBuilder sbSave = new StringBuilder();
                sbSave.append(getRoot().getName());
                sbSave.append("_");
                sbSave.append(getName());
                sbSave.append("_Filtered_");

                this.rebindChildren(sbSave.toString());
            }
        }

        if (data.hasKey("tabHeader")) {
            tabHeader = new TabHeader(data.getChild("tabHeader"), this);
        }

        // Children are cleared and loaded again before the map is built, because the map's last
        // fallback counts children.
        clearChildren();

        List<UiElement> loadedViews = new ArrayList<UiElement>();
        loadedViews = loadChildren(loadedViews);

        addChildren(loadedViews);

        tabIndexMap = buildTabIndexMap();

    }

    @Override
    public View createFirstChildView(JsonData data) {
        View layout = createTabLayout();
        return layout;
    }

    @Override
    public View createCarouselView(JsonData itemData) {
        return null;
    }

    @Override
    public View createDefaultView(JsonData itemData) {
        return createTabLayout();
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData data) {
        binding2 = data;
        // Set before super.buildView runs, since createTabLayout does nothing with fragments while
        // this is null.
        fragmentManager = getFragmentManager();
        View view = super.buildView(activity, data);

        if (getView() != null) {
            setFragment(tabPager);
        }

        // Tab position saved under the root name, instanceId and "tabPosition"; an empty value
        // leaves the selection alone.
        String tabPosition = UiElement.getPageString(getRoot().getName(), instanceId, "tabPosition");

        if (!TextUtils.isEmpty(tabPosition)) {
            selectTab(tabPosition);
        }

        return view;
    }

    @Override
    public void reload(JsonData data) {
        try {
            // clearView removes the old pager fragment before initTabs rebuilds names and
            // children.
            super.reload(data);

            clearView();

            initTabs();

        } catch (UnusedTabSignal e) {
        }
    }

    @Override
    public void onContentAdded(String addedPage) {
        try {
            if (getView() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TabbedPanel.this.shouldLoad(addedPage)) {
                            JsonData reloadData = new JsonData();
                            reloadData.put("isFirstTimePageLoad", true);

                            if (view != null) {
                                view.bind(reloadData);
                            }

                            if (tabPager != null) {
                                tabPager.notifyTabChanged(addedPage);
                            }
                            else {
                                initTabs();
                                createTabLayout();
                            }
                        }
                        else {
                            for (UiElement child : getChildren()) {
                                child.onContentAdded(addedPage);
                            }
                        }
                    } catch (UnusedTabSignal e) {
                    }
                }
            });
        } catch (UnusedTabSignal e) {
        }
    }

    @Override
    public void onContentRemoved(String removedPage) {
        try {
            if (getView() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TabbedPanel.this.matchesAction(removedPage)) {
                            JsonData reloadData = new JsonData();
                            reloadData.put("isFirstTimePageLoad", true);

                            if (view != null) {
                                view.bind(reloadData);
                            }

                            if (tabPager != null) {
                                tabPager.notifyTabChanged(removedPage);
                            }
                            else {
                                initTabs();
                                createTabLayout();
                            }
                        }
                        else {
                            for (UiElement child : getChildren()) {
                                child.onContentRemoved(removedPage);
                            }
                        }
                    } catch (UnusedTabSignal e) {
                    }
                }
            });
        } catch (UnusedTabSignal e) {
        }
    }

    public TabHeader getTabHeader() {
        return tabHeader;
    }

    public int indexOfTab(String name) {
        try {
            // Gives -1 for an unknown name.
            int result = tabIndexMap.size() > 0 && tabIndexMap.containsKey(name) ? tabIndexMap.get(name) : -1;
            return result;
        } catch (UnusedTabSignal e) {
            return 0;
        }
    }

    @Override
    public void clearView() {
        try {
            tabHeader = null;

            if (tabPager != null && !getActivity().isFinishing()) {
                FragmentManager fm = fragmentManager;
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(tabPager);
                ft.commitAllowingStateLoss();
                tabPager = null;
            }

            super.clearView();
        } catch (UnusedTabSignal e) {
        }
    }

    public boolean isAutoScrollSelect() {
        // True only when tabHeader.autoScrollSelect equals "true", ignoring case.
        return (!TextUtils.isEmpty(getData().getPathValue("tabHeader.autoScrollSelect")) && getData().getPathValue("tabHeader.autoScrollSelect").equalsIgnoreCase("true"));
    }

    public void selectTab(String expression) {
        // Resolves the expression as a template against this element's data; with no pager nothing
        // is selected.
        String selectedIndex = com.quaridor.ccmd.data.tools.ExpressionUtils.resolveTemplate(expression, getData());

        if (tabPager != null) {
            tabPager.selectTab(selectedIndex);
        }
    }

    public int getTabCount() {
        try {
            // Counts explicit names, including any autoscroll padding entries.
            return tabNames.size();
        } catch (UnusedTabSignal e) {
            return 0;
        }
    }

    public void selectIndex(int index) {
        if (tabPager != null) {
            tabPager.selectPage(index);
        }
    }

    public HashMap<String, Integer> getTabIndexMap() {
        return tabIndexMap;
    }
}
