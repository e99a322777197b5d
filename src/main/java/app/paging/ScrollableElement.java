/*
 * Builds a group element's view in one of three forms: a snapping carousel RecyclerView, a paged
 * RecyclerView that asks DataLoader for more items near its end, or a ScrollView that holds every
 * child's view. Scroll positions are kept as page properties ("cursor", "scrollX", "scrollY")
 * keyed by root name and instance id, and are restored when views are rebuilt. The listeners and
 * runnables in this package read and write firstVisiblePosition and pendingIndex through package
 * access. Content-added and content-removed notifications are replayed on the UI thread to refresh
 * adapters, reposition the list or forward to children.
 */
package app.paging;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.quaridor.ccmd.ui.GroupElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.scriveneroil.R;

import app.data.DataLoader;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.action.UiHelper;
import app.error2.TagScrollView;

public class ScrollableElement extends GroupElement {

    /**
     * Assigned only in createDefaultView. detachScrollView checks it for null, and ScrollRestorer
     * is registered only after it is set.
     */
    ScrollView mScrollView;
    /**
     * Last first-visible item seen by the scroll runnables, compared before each update so an
     * unchanged position does no work. reload resets it to 0.
     */
    int firstVisiblePosition = 0;
    /**
     * Snapshot written by loadNextPageIfNeeded on forward scrolls and kept between calls.
     */
    int visibleItemCount, totalItemCount, firstVisibleItemPosition;

    public ScrollableElement(JsonData data, UiElement parent, int orientation) {
        super(data, parent, orientation);
    }

    /**
     * Builds a one-item-per-page carousel bound to a NestedAdapter. It restores the saved cursor
     * and syncs the scroll parent's child index to it, or to 0 when no cursor is stored.
     */
    @Override
    public View createCarouselView(JsonData data) {
        RecyclerView rv = new RecyclerView(getActivity());
        applyLayout(rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(orientation);
        rv.setId(View.generateViewId());
        rv.setLayoutManager(layoutManager);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rv);
        // Null when nothing was saved for this root name and instance id, for example on first
        // display.
        Integer index = UiElement.getPageInteger(getRoot().getName(), instanceId, "cursor");
        if(index != null) {
            rv.scrollToPosition(index);
            if(scrollParent != null) {
                scrollParent.setChildIndex(index);
            }
        }else{
            if(scrollParent != null) {
                scrollParent.setChildIndex(0);
            }
        }

        // PositionScrollListener keeps the cursor property and the scroll parent's index in step
        // with the item shown.
        rv.addOnScrollListener(new PositionScrollListener(this, layoutManager));

        attachDrawListener(rv);

        NestedAdapter adapter = new NestedAdapter(data, this);
        rv.setAdapter(adapter);

        return rv;
    }

    /*
     * Creates a full-width container layout with the element's orientation
     * */
    public ViewGroup createContainerLayout(Context context) {
        // Width fills the parent while WRAP_CONTENT height lets the container grow with its
        // children.
        PercentLinearLayout layout = new PercentLinearLayout(context, null);
        PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(orientation);
        layout.setLayoutParams(layoutParams);

        return layout;
    }

    /**
     * Returns a transparent spacer whose height comes from the matching padding value, or null for
     * any other string. Matching is exact, e.g. "paddingT". A null direction throws from the
     * switch. Its width is MATCH_PARENT.
     */
    public View createPaddingLayout(String direction) {
        switch (direction) {
            case "paddingB":
                PercentLinearLayout pdl_B = new PercentLinearLayout(getActivity(), null);
                PercentLinearLayout.LayoutParams p_B = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, paddingBottom.resolve(0));
                pdl_B.setLayoutParams(p_B);
                pdl_B.setOrientation(LinearLayout.HORIZONTAL);
                pdl_B.setBackgroundColor(Color.TRANSPARENT);
                return pdl_B;
            case "paddingT":
                PercentLinearLayout pdl_T = new PercentLinearLayout(getActivity(), null);
                PercentLinearLayout.LayoutParams p_T = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, paddingTop.resolve(0));
                pdl_T.setLayoutParams(p_T);
                pdl_T.setOrientation(LinearLayout.HORIZONTAL);
                pdl_T.setBackgroundColor(Color.TRANSPARENT);
                return pdl_T;
            case "paddingL":
                PercentLinearLayout pdl_L = new PercentLinearLayout(getActivity(), null);
                PercentLinearLayout.LayoutParams p_L = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, paddingLeft.resolve(0));
                pdl_L.setLayoutParams(p_L);
                pdl_L.setOrientation(LinearLayout.HORIZONTAL);
                pdl_L.setBackgroundColor(Color.TRANSPARENT);
                return pdl_L;
            case "paddingR":
                PercentLinearLayout pdl_R = new PercentLinearLayout(getActivity(), null);
                PercentLinearLayout.LayoutParams p_R = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, paddingRight.resolve(0));
                pdl_R.setLayoutParams(p_R);
                pdl_R.setOrientation(LinearLayout.HORIZONTAL);
                pdl_R.setBackgroundColor(Color.TRANSPARENT);
                return pdl_R;
        }
        // Reached for any other string, including case variants such as "PaddingB", since matching
        // is exact.
        return null;
    }

    /**
     * Builds a paged RecyclerView bound to a PageAdapter. Snapping is added only when carousel is
     * set, the saved cursor is restored, and the scroll listener is chosen by isCarousel().
     */
    @Override
    public View createFirstChildView(JsonData data) {
        RecyclerView rv = new RecyclerView(getActivity());
        applyLayout(rv);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(orientation);
        rv.setId(View.generateViewId());
        rv.setLayoutManager(manager);
        if (carousel) {
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(rv);
        }

        // Unlike createCarouselView, only the list position is restored here. No scroll parent
        // index is touched.
        Integer index = UiElement.getPageInteger(getRoot().getName(), instanceId, "cursor");
        if(index != null) {
            rv.scrollToPosition(index);
        }

        // Arms loadNextPageIfNeeded, which requests a page only while this is true and clears it
        // when it does. At most one request is started until it is set true again.
        initialized = true;
        attachDrawListener(rv);
        PageAdapter adapter = new PageAdapter(data, getBinding(), this);
        rv.setAdapter(adapter);

        // Carousels get LoadMoreScrollListener, which also saves the selection when scrolling
        // stops. Other lists check for more pages and reload the newly revealed last item on each
        // forward scroll.
        if (isCarousel()) {
           rv.addOnScrollListener(new LoadMoreScrollListener(this, manager));
        }else {
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                   loadNextPageIfNeeded(manager, dy);
                   trackScrollPosition(manager, dy);
                }
            });
        }

        // The listener is never removed, so the tracker's indexes are cleared after every layout
        // pass of this view for its whole lifetime.
        rv.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // An AppSession thrown while clearing is caught and dropped, so the layout
                        // callback returns normally.
                        try{
                        IndexedPathTracker.getInstance().clearIndexes();
                        }catch(AppSession ignored){}
                    }
                });


        return rv;
    }

    /**
     * Builds a ScrollView whose single child layout holds the views built for each child element,
     * laid out in the element's orientation.
     */
    @Override
    public View createDefaultView(JsonData data) {
        // Use TagScrollView below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mScrollView = new TagScrollView(getActivity());
        } else {
            mScrollView = new ScrollView(getActivity());
        }
        mScrollView.setVerticalScrollBarEnabled(false);
        applyLayout(mScrollView);
        mScrollView.setFillViewport(true);
        LinearLayout layout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams params = new PercentLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(orientation);
        attachDrawListener(layout);

        // With no activity the layout stays empty, but the scroll view is still returned.
        if (getActivity() != null) {
            for (UiElement element : getChildren()) {
                View v = element.buildView(getActivity(), data);
                layout.addView(v);
            }
        }
        // Pass the scroll view to each child on scroll (API 23+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setOnScrollChangeListener exists only from API 23, so older devices neither notify
            // children nor save offsets.
            mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                    for (UiElement child : getChildren()) {
                        child.onScrollChanged(mScrollView);
                    }
                    // Persist the scroll offset on every scroll (one listener: a second set would replace this one)
                    saveScrollOffset(v, scrollX, scrollY, oldX, oldY);
                }
            });
        }

        mScrollView.addView(layout);

        // Restore the saved scroll offset when the previous state is requested
        if (data != null && data.hasKey("withPreviousState")
                && data.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
            // ScrollRestorer stays registered, so it reapplies the saved offset on every layout
            // pass, not only the first.
            mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollRestorer( this));
        }

        return mScrollView;
    }
    public void release() {
    }
    /**
     * A view can have only one parent, so removing it lets the same ScrollView be added to another
     * container. Nothing happens if it was never built or is not attached.
     */
    public void detachScrollView(){
        if(mScrollView != null && mScrollView.getParent() != null && mScrollView.getParent() instanceof ViewGroup){
            ((ViewGroup) mScrollView.getParent()).removeView(mScrollView);
        }
    }

    /**
     * When shouldLoad(d) accepts, the element refreshes itself (refreshParent if dynamic,
     * otherwise sendUpdate with isFirstTimePageLoad). It then either restores a carousel's
     * selected item, rebuilds a paged list's adapters, or forwards d to its children. Otherwise a
     * bound list jumps to the stored selection and d is forwarded to the children.
     */
    @Override
    public void onContentAdded(final String d) {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable is posted rather than run inline, so the view may be gone by
                    // the time it executes.
                    if (view == null) return;
                    if(ScrollableElement.this.shouldLoad(d)){
                        JsonData data = new JsonData();
                        data.put("isFirstTimePageLoad", true);
                        if(dynamic) refreshParent();
                        if(!dynamic) sendUpdate(data);

                        if(hasBinding()){
                            // A bound element's view is cast to RecyclerView, the type
                            // createFirstChildView and createCarouselView build.
                            RecyclerView v = (RecyclerView) ScrollableElement.this.view.getView();
                            // While layout is being computed, the rest of this update (state reset
                            // and repositioning) is skipped, not deferred.
                            if(v.isComputingLayout()){
                                return;
                            }
                            ScrollableElement.this.resetState();
                            if(ScrollableElement.this.carousel){
                                String fp = IndexedPathTracker.getInstance().getValueText(getBinding() + "[selected]");
                                // A stored "[selected]" text of "3" smooth-scrolls to item 3. An
                                // empty text leaves the position alone.
                                if(!TextUtils.isEmpty(fp) && Integer.parseInt(fp) >= 0) v.smoothScrollToPosition(Integer.parseInt(fp));
                            }else{
                                PageAdapter adapter = (PageAdapter) v.getAdapter();
                                adapter.refreshAdapters(v);
                            }
                        }else{
                            for (UiElement element: getChildren()) {
                                element.onContentAdded(d);
                            }
                        }
                    }else {
                        if(hasBinding()){
                            int indexPath = 0;
                            RecyclerView v = (RecyclerView) ScrollableElement.this.view.getView();
                            String fp = IndexedPathTracker.getInstance().getValueText(getBinding() + "[selected]");
                            // An empty stored value keeps index 0, so the list goes back to its
                            // first item.
                            if(!fp.equals("")) indexPath = Integer.parseInt(fp);
                            v.scrollToPosition(indexPath);
                        }
                        for (UiElement element: getChildren()) {
                            element.onContentAdded(d);
                        }
                    }
                }
            });
        }

    }

    /**
     * Rebinds every item of the built RecyclerView. It returns when no view exists or the view is
     * not a RecyclerView, and skips the notify during layout, when RecyclerView rejects data-set
     * notifications.
     */
    public void refreshItems(int seasoned_key) {

        if (this.view == null || this.view.getView() == null || !(this.view.getView() instanceof RecyclerView))
            return;

        final RecyclerView rv = (RecyclerView) this.view.getView();
        if (!rv.isComputingLayout())  rv.getAdapter().notifyDataSetChanged();

    }

    /**
     * Handles removals, choosing the path with matchesAction(d). It always uses sendUpdate. A
     * bound list rebuilds adapters only outside layout computation but resets its state either
     * way.
     */
    @Override
    public void onContentRemoved(final String d) {
        try{
        // Checked on the calling thread and again inside the runnable, since the view can be
        // cleared before the posted code runs.
        if(getView() == null) return;
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (ScrollableElement.this.view == null) return;
                        if(matchesAction(d)){
                            syncSelectedState();
                            JsonData data = new JsonData();
                            data.put("isFirstTimePageLoad", true);
                            sendUpdate(data);

                            if(hasBinding()){
                                RecyclerView v = (RecyclerView) ScrollableElement.this.view.getView();
                                if(!v.isComputingLayout()){
                                    PageAdapter adapter = (PageAdapter) v.getAdapter();
                                    adapter.refreshAdapters(v);
                                }
                                ScrollableElement.this.resetState();
                            }else{
                                for (UiElement element: getChildren()) {
                                    element.onContentRemoved(d);
                                }
                            }
                        }else {
                            for (UiElement element: getChildren()) {
                                element.onContentRemoved(d);
                            }
                        }
                    }catch(AppSession ignored){}
                }
            });
        }

        } catch (AppSession ignored) {
        }
    }

    /**
     * firstVisiblePosition is zeroed only when super.reload returns normally. If it throws
     * AppSession, the old position stays.
     */
    @Override
    public void reload(JsonData data) {
        try {
            super.reload(data);
            firstVisiblePosition = 0;
        } catch (AppSession ignored) {
        }
    }


    /**
     * Only forward scrolls (dy > 0) count. The first call only records
     * layoutManager.findLastCompletelyVisibleItemPosition() in
     * pendingIndex. Later calls advance pendingIndex, and reload that item's view, only when that
     * returns a larger value, e.g. 4 then 6 reloads 6 once.
     */
    private void trackScrollPosition(LinearLayoutManager layoutManager, int dy) {
        if (dy > 0) {
            // pendingIndex acts as the high-water mark of the last fully visible item, and
            // NO_POSITION means nothing is recorded yet.
            int lastVisible = pendingIndex;
            if(lastVisible == RecyclerView.NO_POSITION){
                lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                pendingIndex = lastVisible;
            }else if(lastVisible < layoutManager.findLastCompletelyVisibleItemPosition()){
                pendingIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                View view = layoutManager.findViewByPosition(pendingIndex);
                refreshElementView(view);
            }
        }
    }

    // Reloads the child element at the tracked position
    final void refreshLastVisible(LinearLayoutManager layoutManager) {
        // Advances pendingIndex the same way as trackScrollPosition, but reloads the child at
        // pendingIndex even when it did not move. Settling on item 5 twice reloads child 5 both
        // times.
        try {
            int lastVisible = pendingIndex;
            if (lastVisible == RecyclerView.NO_POSITION) {
                pendingIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            } else if (lastVisible < layoutManager.findLastCompletelyVisibleItemPosition()) {
                pendingIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            }
            // NO_POSITION is -1, so nothing is reloaded until some item has been fully visible.
            if (pendingIndex > -1) {
                // pendingIndex is an adapter position used directly as an index into
                // getChildren().
                if (getChildren().size() == 0) return;
                if (getChildren().get(pendingIndex) == null) return;
                getChildren().get(pendingIndex).reload(null);
            }
        } catch (AppSession ignored) {
        }
    }

    /**
     * Saves the cursor on every scroll, including -1 when no item is fully visible. On forward
     * scrolls it requests the next page once the laid-out children reach the end of the adapter.
     */
    final void loadNextPageIfNeeded(LinearLayoutManager layoutManager, int dy) {
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        UiElement.putPageProperty(getRoot().getName(), instanceId, "cursor", Integer.toString(firstVisible));

        if (dy > 0) {
            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // With first visible 7 and 3 children laid out against 10 items, 7 + 3 >= 10, so one
            // request is sent and initialized is cleared.
            if(initialized && (firstVisibleItemPosition + visibleItemCount >= totalItemCount)) {
                initialized = false;
                DataLoader.Companion.getInstance()
                        .loadMoreApi(getActivity(), UiHelper.getFirstSegment(this.getBinding()), new JsonData());
            }
        }
    }

    /**
     * Reloads the UiElement stored in the view's tag, then passes it its own view cast to
     * ScrollView as the scroll source. Any exception, such as a null view or an element view that
     * is not a ScrollView, is printed and ignored.
     */
    private void refreshElementView(View view) {
        try{
        final UiElement element = (UiElement) view.getTag(R.id.view_element_tag);
        if(element == null) return;
        element.reload(null);
        element.onScrollChanged((ScrollView)element.getView().getView());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void saveScrollOffset(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Every changed offset is written, including a return to the origin.
        if (scrollX != oldScrollX || scrollY != oldScrollY) {
            // Offsets are stored as decimal strings, which ScrollRestorer reads back through
            // getPageInteger.
            UiElement.putPageProperty(getRoot().getName(), instanceId, "scrollX", new StringBuilder().append(scrollX).toString());
            UiElement.putPageProperty(getRoot().getName(), instanceId, "scrollY", new StringBuilder().append(scrollY).toString());
        }
    }

}
