/*
 * Layout callback that marks its TabHeader ready, then replays the pending tab index that earlier
 * selections could only record.
 */
package app.pager;

import com.quaridor.ccmd.ui.GroupElement;

class TabHeaderCallback implements GroupElement.LayoutCallback {
    final TabHeader tabHeader;

    TabHeaderCallback(TabHeader tabHeader) {
        this.tabHeader = tabHeader;
    }


    @Override
    public void onReady() {
        try {
            tabHeader.autoSelect2 = true;
        } catch (LinearComponent ignored) {}
        tabHeader.showTab(tabHeader.pendingScrollIndex);
        tabHeader.applyPendingScroll(tabHeader.pendingScrollIndex);
    }
}
