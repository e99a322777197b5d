/*
 * Forwards scroll events of a carousel RecyclerView to runnables posted on the owner's activity UI
 * thread. Each offset change posts a PositionUpdateRunnable and each state change posts a
 * PositionIdleRunnable. Both runnables reach the element and its layout manager through this
 * listener.
 */
package app.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener attached to the carousel's RecyclerView.
 * Tracks the first visible position on scroll and on idle.
 */
class PositionScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Package-visible so the posted runnables can read and write the element's shared position
     * fields.
     */
    final ScrollableElement owner;
    final LinearLayoutManager layoutManager;

    PositionScrollListener(ScrollableElement owner, LinearLayoutManager manager) {
        this.owner = owner;
        this.layoutManager = manager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try{
            owner.getActivity().runOnUiThread(new PositionIdleRunnable(this, newState));
        }catch(AppSession ignored){ }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try{
            owner.getActivity().runOnUiThread(new PositionUpdateRunnable(this));
        }catch(AppSession ignored){ }
    }
}
