/*
 * Reads back the scrollX and scrollY page properties that saveScrollOffset stores under the
 * owner's root name and instance id, then scrolls the owner's ScrollView to them.
 */
package app.paging;

import android.view.ViewTreeObserver;

import com.quaridor.ccmd.ui.UiElement;

/**
 * Restores a saved x/y scroll offset into mScrollView on every layout pass.
 */
class ScrollRestorer implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ScrollableElement owner;

    ScrollRestorer(ScrollableElement owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        int instanceId = owner.instanceId;
        Integer xInt = UiElement.getPageInteger(
                owner.getRoot().getName(), instanceId, "scrollX");
        Integer yInt = UiElement.getPageInteger(
                owner.getRoot().getName(), instanceId, "scrollY");

        // Both values must exist and at least one must be positive, so a stored 0,0 leaves the
        // view where layout put it.
        if (xInt != null && yInt != null
                && (xInt > 0 || yInt > 0)) {
            owner.mScrollView.scrollTo(xInt, yInt);

        }
    }
}
