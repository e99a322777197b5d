/*
 * Renders a tab strip as a RecyclerView and switches each tab between a normal and a selected
 * variant. Without a binding, the header builds one ContainerVertical wrapper per configured child
 * and toggles variants among its own wrappers. With a binding, getOrCreateChild answers for each
 * page view by cloning this header with a fixed selected index and recording the clone in
 * viewToChild and tabIndices. onTabSelected stores pendingScrollIndex, and
 * TabHeaderCallback.onReady later sets autoSelect2 and replays that index through showTab and
 * applyPendingScroll.
 */
package app.pager;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.ActionLog;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.error2.VerticalContainer;
import app.paging.PageAdapter;
import app.paging.ScrollableElement;

import com.quaridor.ccmd.ui.TabbedPanel;
import com.quaridor.ccmd.ui.GroupElement;
import com.quaridor.ccmd.ui.UiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TabHeader extends ScrollableElement {
    /**
     * -1 means no tab is chosen; only clones made by createTabComponentFor set it.
     */
    private int selectedTab = -1;
    /**
     * Set to true by TabHeaderCallback.onReady; until then onTabSelected on an unbound header only
     * records the index.
     */
    boolean autoSelect2 = false;

    /**
     * Written by onTabSelected; applyPendingScroll resets it to -1, but only when bound.
     */
    int pendingScrollIndex = -1;

    /**
     * Indexes that already have a clone in viewToChild; entries are only added, and clearViewMap
     * leaves this set as is.
     */
    private HashSet<Integer> tabIndices = new HashSet<>();

    public TabHeader(JsonData config, UiElement parent) {
        super(config, parent, 0);
        // Any type other than a horizontal container is only logged, and construction continues.
        if (!getInitialData().getStringOrEmpty("type").equalsIgnoreCase("CONTAINERHORIZONTAL")) {
            ActionLog.addEntry("Tab Header should be ContainerHorizontal : "+getRoot().getName()+"-"+getParent2().getName()+"-"+getName());
        }
        setBinding(parent.getBinding());

        // Tabs are built only when no children exist yet; for a bound header with no selection
        // buildTabs returns an empty list.
        if (getChildren().size() == 0) {
            addChildren(buildTabs());
        }

        layoutCallback = new TabHeaderCallback(this);
    }

    /**
     * Rebuilds the wrappers because buildTabs writes selectedTab into every SelectTab action.
     */
    private void selectTab(int index) {
            selectedTab = index;
            clearChildren();
            addChildren(buildTabs());
        }

    @Override
    public void onContentRemoved(String json) {
    }

    @Override
    public View createFirstChildView(JsonData initialData) {
        RecyclerView firstChildView = new RecyclerView(getActivity());
        applyLayout(firstChildView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Replaces the HORIZONTAL passed to the constructor with this element's own orientation
        // value.
        linearLayoutManager.setOrientation(orientation);
        firstChildView.setId(ViewGroup.generateViewId());

        firstChildView.setLayoutManager(linearLayoutManager);
        String id = getRoot().getName();
        // Saved position is looked up by root name and this instance; null leaves the list at its
        // start.
        Integer cursor = UiElement.getPageInteger(id, instanceId, "cursor");
        if (cursor != null) {
            firstChildView.scrollToPosition(cursor);
        }
        if (((TabbedPanel)getParent2()).isAutoScrollSelect()) {
            firstChildView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                LinearLayoutManager capturedManager = linearLayoutManager;
                int lastPosition = -1;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // The parent is told only once scrolling stops, and only after onScrolled has
                    // recorded a position.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition != -1) {
                        ((TabbedPanel)getParent2()).selectTab(""+lastPosition);
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    int firstVisibleItemPosition = capturedManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = capturedManager.findLastCompletelyVisibleItemPosition();

                    // Midpoint of the fully visible range, rounded down: positions 2 to 5 give 3.
                    // With no fully visible item both are -1, giving -1, which showTab ignores and
                    // onScrollStateChanged skips.
                    int middlePosition = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;

                    lastPosition = middlePosition;

                    showTab(lastPosition);
                }
            });
        }
        attachDrawListener(firstChildView);
        tagView(firstChildView);
        PageAdapter pageAdapter = new PageAdapter(initialData, getBinding(), this);
        firstChildView.setAdapter(pageAdapter);

        // attach layout listener
        firstChildView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Runs on every layout pass of this list, clearing the tracker's indexes each
                    // time.
                    IndexedPathTracker.getInstance().clearIndexes();
                } catch (LinearComponent ignored) {
                }
            }
        });

        return firstChildView;
    }

    @Override
    public void clearViewMap() {
        try {
            viewToChild.clear();
        } catch (LinearComponent ignored) {}
    }

    @Override
    public UiElement getOrCreateChild(View targetView, int page) {
        try {
            // Builds a new clone on every call, even for a view already mapped; the put replaces
            // the earlier mapping.
            return createTabComponentFor(targetView, page);
        } catch (LinearComponent ignored) {
            return null;
        }
    }

    public GroupElement createTabComponentFor(View targetView, int tabIndex) {
        // Create TabHeader
        JsonData copy = new JsonData(getInitialData().toString());
        TabHeader tabHeader = new TabHeader(copy, getParent2());
        tabHeader.setActivity(getActivity());
        // Discards whatever children the constructor produced and rebuilds them with this index in
        // their actions.
        tabHeader.selectTab(tabIndex);

        viewToChild.put(targetView, tabHeader);
        tabIndices.add(tabIndex);

        return tabHeader;
    }

    public List<UiElement> buildTabs() {
        List<UiElement> tabs = new ArrayList<>();
        // Past this check, a bound header always has selectedTab set.
        if (hasBinding() && selectedTab == -1) {
            return tabs;
        }
        // Works on a copy because the loop removes keys from the child objects.
        JsonData data = new JsonData(getInitialData().toString());
        List<JsonData> children = data.getChildren();
        List<JsonData> selectedChildren = data.getDataList("selectedChildren");

        for (int i = 0 ; i < children.size(); i++) {
            JsonData child = children.get(i);

            String sizeV = "100%";
            String sizeH = "100%";
            // Size keys move from the child to its wrapper, each defaulting to 100%, so the child
            // fills the wrapper.
            if (!TextUtils.isEmpty(child.getStringOrEmpty("sizeV"))) {
                sizeV = child.getStringOrEmpty("sizeV");
                child.remove("sizeV");
            }
            if (!TextUtils.isEmpty(child.getStringOrEmpty("sizeH"))) {
                sizeH = child.getStringOrEmpty("sizeH");
                child.remove("sizeH");
            }
            JsonData containerV = new JsonData("{}");
            containerV.putString("type", "ContainerVertical");
            containerV.putString("name", "tab_" + i);
            containerV.putString("sizeV", sizeV);
            containerV.putString("sizeH", sizeH);
            containerV.appendToDataList("children", child);

            JsonData actionJson = new JsonData();
            // Unbound: wrapper i selects tab i. Bound: every wrapper selects this clone's
            // selectedTab, so clone 2 makes all its wrappers send tabName "2".
            if (!hasBinding()) {
                 actionJson = new JsonData("{\n" +
                         "                        \"cmd\": \"SelectTab\",\n" +
                         "                        \"target\": \""+getParent2().getName()+"\",\n" +
                         "                        \"tabName\": \""+i+"\"\n" +
                         "                      }");
            } else if (selectedTab != -1) {
                actionJson = new JsonData("{\n" +
                         "                        \"cmd\": \"SelectTab\",\n" +
                         "                        \"target\": \""+getParent2().getName()+"\",\n" +
                         "                        \"tabName\": \""+selectedTab+"\"\n" +
                         "                      }");
            }
            // The child's own actions run first and SelectTab last; removing them from the child
            // keeps them from being attached twice.
            if (child.hasKey("actions")) {
                 containerV.putDataList("actions", child.getDataList("actions"));
                 containerV.appendToDataList("actions", actionJson);
                 child.remove("actions");

            } else {
                containerV.appendToDataList("actions", actionJson);
            }

            // Selected variants are added only when there is exactly one per child, so each
            // wrapper holds [normal, selected]. Otherwise wrappers have one child and showTab
            // leaves them alone.
            if (selectedChildren.size() == children.size()) {
                JsonData currentChild = selectedChildren.get(i);
                if (!TextUtils.isEmpty(currentChild.getStringOrEmpty("sizeV"))) {
                    currentChild.remove("sizeV");
                }
                if (!TextUtils.isEmpty(currentChild.getStringOrEmpty("sizeH"))) {
                    currentChild.remove("sizeH");
                }
                containerV.appendToDataList("children", currentChild);
            }

            UiElement tab = UiElement.createComponent(containerV, this);
            if (tab != null) {
                tabs.add(tab);
            }
        }

        return tabs;
    }

    public void scrollToTab(int index) {
        RecyclerView pager = (RecyclerView) view.getView();
        pager.getLayoutManager().scrollToPosition(index);
    }

    public void showTab(int tabIndex) {
        // -1 means nothing to show, as from an empty visible range or no pending index.
        if (tabIndex == -1) return;
        try {
        if (hasBinding()) {
            // Known index: in every clone's first wrapper, the clone whose selectedTab equals
            // tabIndex shows child 1 (selected), and all others show child 0. An unknown index is
            // only scrolled to.
            if (tabIndices.contains(tabIndex)) {
                for (Map.Entry<View, UiElement> v: viewToChild.entrySet()) {
                    TabHeader tabHeader = (TabHeader) v.getValue();
                    int selectedTab = tabHeader.selectedTab;
                    List<UiElement> children = tabHeader.getChildren();
                    VerticalContainer firstTab = (VerticalContainer) children.get(0);
                    if (firstTab == null) continue;
                    if (firstTab.getChildren().size() > 1) {
                        if (selectedTab == tabIndex) {
                            firstTab.getChildren().get(0).setHidden();
                            firstTab.getChildren().get(1).show();
                        } else {
                            firstTab.getChildren().get(0).show();
                            firstTab.getChildren().get(1).setHidden();
                        }
                    }
                }
            } else {
                scrollToTab(tabIndex);
            }

        } else {
            // Unbound: toggles its own wrappers by position, skipping wrappers with a single
            // child.
            for (int i =0; i < getChildren().size(); i++ ) {
                GroupElement child = (GroupElement) getChildren().get(i);
                if (child != null && child.getChildren().size() > 1) {
                    if (i == tabIndex) {
                        child.getChildren().get(0).setHidden();
                        child.getChildren().get(1).show();
                    } else {
                        child.getChildren().get(0).show();
                        child.getChildren().get(1).setHidden();
                    }
                }
            }
        }
        } catch (LinearComponent ignored) {}
    }

    public void applyPendingScroll(int tabIndex) {
        // Also covers the -1 that onReady may pass.
        if (pendingScrollIndex == -1) return;
        // Only binding case
        if (hasBinding()) {
            RecyclerView pager = (RecyclerView) view.getView();
            LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager) pager.getLayoutManager();

            // Uses the tabIndex argument, offset by the first attached item's width: with items
            // 120 px wide the tab lands 120 px from the start edge, leaving room for one item
            // before it.
            linearLayoutManager.scrollToPositionWithOffset(
                    tabIndex,
                    linearLayoutManager.getChildAt(0).getWidth()
            );

            pendingScrollIndex = -1;
        }
    }

    public void onTabSelected(int tabIndex) {
        try {
        // Remembered so the layout callback can scroll to it later
        pendingScrollIndex = tabIndex;

        // Bound and already cloned: highlight and scroll now. Bound but not cloned: only scroll,
        // and the index stays pending.
        if (hasBinding()) {
            if (tabIndices.contains(tabIndex)) {
                showTab(tabIndex);
                applyPendingScroll(tabIndex);
            } else {
                scrollToTab(tabIndex);
            }

        } else if (autoSelect2) {
            showTab(tabIndex);
            applyPendingScroll(tabIndex);
        }
    } catch (LinearComponent ignored){}
    }

}
