/*
 * Binds one indexed list from the data store to a RecyclerView. The row count is read from the
 * store under the source's binding path, and each row gets a container built from the source's
 * first element. While binding, the row position is written into IndexedPathTracker under the
 * binding's last segment, so the formatted path points at that row's data. That path becomes the
 * element's data key and the base path for nested scrollable containers, each of which gets its
 * own PageAdapter. refreshAdapters walks a view tree to reload counts and redraw nested lists.
 */
package app.paging;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

import app.action.UiHelper;

import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;

import app.error2.HorizontalContainer;
import app.error2.VerticalContainer;

import com.quaridor.ccmd.ui.GroupElement;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.scriveneroil.R;

public class PageAdapter extends RecyclerView.Adapter {
    private ScrollableElement source;
    private String path;
    private JsonData owner;
    private int itemCount;
    private String resolvedPath;
    private String name;
    /**
     * Tracks the padding view inserted into each row container, so a recycled container can drop
     * it; weak keys let discarded containers be collected.
     */
    private final Map<ViewGroup, View> paddingViews = new WeakHashMap<>();

    public PageAdapter(JsonData owner, String path, ScrollableElement source) {
        this.owner = owner;
        this.source = source;
        this.path = path;
        // strip index markers like "[3]" to find the unindexed part of the binding
        String originalPath = path.replaceAll("\\[[0-9]*\\]", "");
        // Swaps the unindexed prefix in the binding for the indexed path: path "a[2].b" gives
        // "a.b", so binding "a.b.items" becomes "a[2].b.items"; a binding without that prefix
        // stays unchanged.
        this.resolvedPath = source.getBinding().replace(originalPath, this.path);

        // Takes the last dot-separated segment, "items" for "a.b.items", or the whole binding if
        // it has no dot; this is the list's key in IndexedPathTracker, starting at 0.
        this.name = source.getBinding().substring(source.getBinding().lastIndexOf(".") + 1);
        IndexedPathTracker.getInstance().setIndex(name, 0);
        loadItemCount();
    }

    /**
     * Recursively walks an element tree. Each bound vertical, horizontal or scroll-page container
     * whose RecyclerView is found by its name tag gets a new PageAdapter rooted at nestedPath, so
     * the nested list reads data under this row.
     */
    private void attachNestedAdapters(final View rootView, UiElement element, String nestedPath) {
        if ((element instanceof VerticalContainer || element instanceof HorizontalContainer ||
                element instanceof ScrollPageView) && !TextUtils.isEmpty(element.getBinding())) {
            RecyclerView recyclerView = (RecyclerView) rootView.findViewWithTag(element.getName());
            if(recyclerView != null) {
                ScrollableElement scrollable = (ScrollableElement) element;
                PageAdapter adapter = new PageAdapter(owner, nestedPath, scrollable);
                recyclerView.setAdapter(adapter);
            }
        } else if (element instanceof GroupElement) {
            GroupElement g = (GroupElement)element;
            for(int i = 0; i < g.getChildren().size(); i++) {
                UiElement e = g.getChildren().get(i);
                attachNestedAdapters(rootView, e, nestedPath);
            }

        }
    }

    /**
     * Depth-first over the view tree; every RecyclerView found is assumed to hold a PageAdapter.
     * An AdapterException ends only the current call, so siblings in the caller's loop still
     * refresh.
     */
    public void refreshAdapters(View rootView) {
        try {
            if (rootView instanceof RecyclerView) {
                PageAdapter adapter = (PageAdapter) ((RecyclerView) rootView).getAdapter();
                adapter.loadItemCount();
                adapter.notifyDataSetChanged();
            }
            if (rootView instanceof ViewGroup) {
                for(int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    refreshAdapters(((ViewGroup)rootView).getChildAt(i));
                }
            }
        } catch (AdapterException ex) {
            //do nothing
        }
    }

    public void bindItem(ItemHolder h, int position) {
        // The index must be set before formatPath so the formatted path contains this row's
        // position.
        IndexedPathTracker.getInstance().setIndex(name, position);

        String nestedPath = IndexedPathTracker.getInstance().formatPath(resolvedPath);
        ViewGroup container = null;
        if(h instanceof ElementHolder) {
            ElementHolder elementHolder = (ElementHolder) h;
            container = elementHolder.container;
            attachNestedAdapters(container, elementHolder.element, nestedPath);
            // The tag records which list and row the container shows: binding "a.items" at
            // position 3 gives "a.items[selected]:3".
            StringBuilder tag = new StringBuilder();
            tag.append(source.getBinding()).append("[selected]:").append(position);
            container.setTag(R.id.selected_cursor_tag, tag.toString());
        } else if(h instanceof CursorHolder) {
            CursorHolder cursorHolder = (CursorHolder) h;
            container = cursorHolder.container;
            StringBuilder tag = new StringBuilder();
            tag.append(source.getBinding()).append("[selected]:").append(position);
            container.setTag(R.id.selected_cursor_tag, tag.toString());
        }
        // Containers are reused across positions, so padding added for an earlier row 0 is removed
        // before deciding whether this row needs it.
        View oldPadding = paddingViews.remove(container);
        if(oldPadding != null) {
            container.removeView(oldPadding);
        }
        if(position == 0) {
            View padding = source.createPaddingLayout("paddingT");
            if(padding != null) {
                container.addView(padding, 0);
                paddingViews.put(container, padding);
            }
        }

        // The source fetches or creates the element for this container and position. Groups attach
        // to their children's views, others bind directly, and the row's formatted path then
        // becomes the element's data key.
        UiElement element = source.getOrCreateChild(container, position);
        if(h instanceof CursorHolder) {
            ((CursorHolder) h).container.setTag(R.id.view_element_tag, element);
        }
        if(element != null) {
            if(element instanceof GroupElement) {
                ((GroupElement)element).attachViewToChildren(container);
            } else {
                element.bindView(container);
            }
            element.setDataKey(nestedPath);
        }
    }

    /**
     * Without a first element, the holder is a plain ItemHolder. Elements passing
     * UiHelper.containsText are built as groups and kept in an ElementHolder so bindItem can
     * attach nested adapters; others get a CursorHolder.
     */
    public ItemHolder createItem(ViewGroup parent, int viewType) {
        ViewGroup root = source.createContainerLayout(parent.getContext());
        ItemHolder holder = new ItemHolder(root);
        UiElement element = source.getFirstElement();

        if(element != null) {
            if(UiHelper.containsText(element)) {
                root.addView(((GroupElement)element).buildView(source.getActivity(), owner));
                holder = new ElementHolder(root, element);
            } else {
                root.addView(element.buildView(source.getActivity(), owner));
                holder = new CursorHolder(root);
            }
        }
        return holder;
    }

    /**
     * The formatted path is not kept; the count is read under resolvedPath itself. An empty value
     * gives zero rows, while an unparsable one is logged and leaves the previous count. The
     * source's view map is cleared on every reload.
     */
    public void loadItemCount() {
        IndexedPathTracker.getInstance().formatPath(resolvedPath);
        String count = DataStore.getInstance().getValue(resolvedPath);
        if(!TextUtils.isEmpty(count)) {
            try {
                itemCount = Integer.parseInt(count);
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            itemCount = 0;
        }
        source.clearViewMap();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            bindItem((ItemHolder) holder, position);
        } catch (AdapterException ex) {
            //do nothing
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            return createItem(parent, viewType);
        } catch (AdapterException ex) {
            return null;
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ElementHolder extends ItemHolder {
        ViewGroup container;
        UiElement element;

        public ElementHolder(ViewGroup container, UiElement element) {
            super(container);
            this.container = container;
            this.element = element;
        }
    }

    public static class CursorHolder extends ItemHolder {
        ViewGroup container;

        public CursorHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }
    }
}
