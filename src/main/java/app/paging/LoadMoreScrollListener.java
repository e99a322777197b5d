package app.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener for the carousel load-more feature.
 * Fetches the next page while scrolling and saves the position on idle.
 */
class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    final ScrollableElement owner;
    final LinearLayoutManager layoutManager;

    LoadMoreScrollListener(ScrollableElement owner, LinearLayoutManager manager) {
        this.owner = owner;
        this.layoutManager = manager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The idle handling is posted to the UI thread and runs after this callback returns, with
        // the state captured now.
        try{
            owner.getActivity().runOnUiThread(new LoadMoreIdleRunnable(this, newState));
        }catch(AppSession ignored){ }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try{
            // Checked on every scroll event. loadNextPageIfNeeded itself ignores backward scrolls
            // for paging but still writes the cursor.
            owner.loadNextPageIfNeeded(layoutManager, dy);
        } catch (AppSession ignored){ }
    }
}
