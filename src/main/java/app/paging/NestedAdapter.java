/*
 * Feeds a RecyclerView with views built from a ScrollableElement's child UiElements, using the
 * JsonData owner for each build. Rows work in one of two modes. When the source is nested in a
 * group, the row count follows the parent group's children and every row is rebuilt from the
 * source's first child. Otherwise each row shows the source child at the same position.
 * ItemsUnavailableException is absorbed in count, bind and create, giving zero rows, an unchanged
 * row or an empty FrameLayout holder.
 */
package app.paging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.data.JsonData;

import com.quaridor.ccmd.ui.UiElement;

public class NestedAdapter extends RecyclerView.Adapter {
    private ScrollableElement source;
    private JsonData owner;

    public NestedAdapter(JsonData owner, ScrollableElement source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * Called from onBindViewHolder; the container is emptied before the new view goes in, so a
     * recycled holder never keeps the previous row's view.
     */
    public void bindItem(NestedHolder holder, int position) {
        if(source.isNestedInGroup()) {
            UiElement element = source.getChildren().get(0);
            holder.container.removeAllViews();
            View v;
            // Only the row at the source's own child index uses buildSelectedView; every other row uses
            // buildView.
            if(source.getChildIndex() == position) {
                v = element.buildSelectedView(source.getActivity(), owner);
            } else {
                v = element.buildView(source.getActivity(), owner);
            }
            // In nested mode a null build result leaves the row empty.
            if(v != null) {
                holder.container.addView(v);
            }
        } else {
            UiElement element = source.getChildren().get(position);
            if(holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }
            holder.container.addView(element.buildView(source.getActivity(), owner));
        }
    }

    /**
     * Each holder's root is a fresh container layout from the source, and it serves as the
     * holder's container.
     */
    public NestedHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup root = source.createContainerLayout(parent.getContext());
        return new NestedHolder(root);
    }

    @Override
    public int getItemCount() {
        try {
            if(source.isNestedInGroup()) {
                return source.getParentGroup().getChildren().size();
            } else {
                return source.getChildren().size();
            }
        } catch (ItemsUnavailableException ex) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            bindItem((NestedHolder) holder, position);
        } catch (ItemsUnavailableException e) {
            //do nothing
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            return createHolder(parent, viewType);
        } catch (ItemsUnavailableException e) {
            return new NestedHolder(new FrameLayout(parent.getContext()));
        }
    }

    public static class NestedHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public NestedHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }
    }
}
