/*
 * Saves a carousel's selection once scrolling stops. When the first fully visible item differs
 * from the owner's firstVisiblePosition, that item goes to IndexedPathTracker under the binding
 * plus "[selected]" and to the owner's child index.
 */
package app.paging;

import androidx.recyclerview.widget.RecyclerView;

import app.data.IndexedPathTracker;

/**
 * Runnable executed on the UI thread when a scroll settles.
 * Stores the first visible position as the selected index.
 */
class LoadMoreIdleRunnable implements Runnable {
    private final LoadMoreScrollListener outer;
    private final int newState;

    LoadMoreIdleRunnable(LoadMoreScrollListener outer, int newState) {
        this.outer = outer;
        this.newState = newState;
    }

    @Override
    public void run() {
        try{
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !outer.owner.isCarousel()) return;

        int firstVisible = outer.layoutManager.findFirstCompletelyVisibleItemPosition();

        // Skipping NO_POSITION and unchanged indexes means resting again on item 3 after storing 3
        // writes nothing.
        if (firstVisible != RecyclerView.NO_POSITION && outer.owner.firstVisiblePosition != firstVisible) {
            IndexedPathTracker.getInstance().storeEntry(outer.owner.getBinding() + "[selected]:" + firstVisible);
            outer.owner.setChildIndex(firstVisible);
            // Updated last, so the next idle event compares against the index just stored.
            outer.owner.firstVisiblePosition = firstVisible;

        }
        }catch(TextNode ignored){
        }
    }
}
