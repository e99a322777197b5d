package app.paging;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiElement;

/**
 * Runnable executed on the UI thread on every scroll of the view built by
 * createCarouselView. Stores the new first visible position as the cursor.
 */
class PositionUpdateRunnable implements Runnable {
    private final PositionScrollListener outer;

    PositionUpdateRunnable(PositionScrollListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        int centerPos = outer.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION falls back to the last known position, which the next check then treats as
        // unchanged.
        final int newValue = (centerPos == RecyclerView.NO_POSITION) ? outer.owner.firstVisiblePosition : centerPos;
        if (outer.owner.firstVisiblePosition == newValue) return;

        // scrollParent is told first, then the field and the "cursor" state are updated together.
        if (outer.owner.scrollParent != null) {
            outer.owner.scrollParent.setChildIndex(newValue);
        }
        outer.owner.firstVisiblePosition = newValue;
        UiElement.putPageProperty(outer.owner.getRoot().getName(), outer.owner.instanceId, "cursor",
                "" + outer.owner.firstVisiblePosition);
    }
}
