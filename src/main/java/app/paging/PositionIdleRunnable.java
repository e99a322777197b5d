package app.paging;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runnable executed on the UI thread when a scroll settles.
 * Stores the first visible position and reloads the last visible child.
 */
class PositionIdleRunnable implements Runnable {
    private final PositionScrollListener outer;
    private final int newState;

    PositionIdleRunnable(PositionScrollListener outer, int newState) {
        this.outer = outer;
        this.newState = newState;
    }

    @Override
    public void run() {
        // Acts only once scrolling is idle in carousel mode.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !outer.owner.isCarousel()) return;

        int firstVisible = outer.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible != RecyclerView.NO_POSITION && outer.owner.firstVisiblePosition != firstVisible) {
            outer.owner.firstVisiblePosition = firstVisible;
        }

        // Runs on every idle event, even when the first visible position did not change.
        outer.owner.refreshLastVisible(outer.layoutManager);
    }
}
