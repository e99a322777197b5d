/*
 * Presents a support-case list screen as a CoordinatorLayout that inflates its own child layout
 * and routes every user action to a presenter set through setPresenter. A presenter drives the
 * display by calling the contract methods, which fade state views in and out, feed items to the
 * adapter and show snackbars. Input from list clicks, left or right swipes, pull-to-refresh, the
 * toolbar close icon, the create button and snackbar actions goes to presenter methods only when a
 * presenter has been set. The "item removed" snackbar is tracked through itemRemovedSnackbar and
 * totalDy, which scrolling, refreshing and the snackbar's own callbacks all update.
 */
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.utils.VerticalDividerItemDecoration;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

public class CaseListView extends CoordinatorLayout implements CaseListContract.View, SwipeRefreshLayout.OnRefreshListener {

    @NonNull SalesforceTitleTextToolbar toolbar;
    @NonNull SalesforceProgressSpinner progressSpinner;
    @NonNull FloatingActionButton createCaseButton;
    @NonNull SwipeRefreshLayout swipeRefreshLayout;
    @NonNull RecyclerView recyclerView;
    @NonNull ViewGroup emptyView;
    @NonNull ViewGroup genericErrorView;
    @NonNull ViewGroup networkErrorView;
    @NonNull CaseListAdapter adapter;

    /**
     * Stays null until setPresenter is called, so each forwarding method checks it before use and
     * drops input that arrives earlier.
     */
    private CaseListContract.Presenter presenter;
    @Nullable
    Snackbar genericErrorSnackbar;
    @Nullable
    Snackbar networkErrorSnackbar;
    /**
     * Holds the current "item removed" snackbar only while it is live; it is set back to null when
     * that snackbar is dismissed or when scrolling passes the threshold.
     */
    @Nullable
    Snackbar itemRemovedSnackbar;
    /**
     * Sum of absolute vertical scroll distances since the current "item removed" snackbar was
     * shown. Scrolling in either direction counts toward dismissal.
     */
    private int totalDy;
    /**
     * Scroll distance in pixels, as reported by RecyclerView, after which the "item removed"
     * snackbar is dismissed.
     */
    static final int SCROLL_TO_DISMISS_THRESHOLD = 200;

    public CaseListView(Context context) {
        this(context, null);
    }

    public CaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The layout is inflated with attachToRoot true, so its children join this view and
     * findViewById can find them. The two setup calls come last because they use the fields found
     * here.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray =
                context.getTheme().obtainStyledAttributes(attrs, new int[] { R.attr.colorControlNormal }, defStyleAttr, 0);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.case_list_view, this, true);
        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        swipeRefreshLayout = findViewById(R.id.case_list_swipe_refresh);
        recyclerView = findViewById(R.id.case_list_recycler);
        emptyView = findViewById(R.id.case_list_empty_view);
        genericErrorView = findViewById(R.id.case_generic_error_view);
        networkErrorView = findViewById(R.id.case_network_error_view);
        createCaseButton = findViewById(R.id.create_case_button);

        if (createCaseButton != null) {
            createCaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCreateCaseButtonClicked();
                }
            });
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(VectorDrawableCompat
                    .create(getResources(), R.drawable.cases_ic_clear, null));
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarNavigationIconClicked();
                }
            });
            toolbar.setNavigationContentDescription(R.string.cases_close_button_text);
        }

        if (genericErrorView != null) {
            ((TextView) genericErrorView.findViewById(R.id.case_generic_error_message))
                    .setText(R.string.cases_list_view_error_subtitle_text);
        }

        setupSwipeRefreshLayout();
        setupRecyclerView();
    }

    /**
     * Relies on the LinearLayoutManager that setupRecyclerView installs, so it only works after
     * that setup has run.
     */
    private void scrollToTop() {
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void setupRecyclerView() {
        if (recyclerView != null) {
            final Resources resources = getResources();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            // The divider is inset from the left by a dimension resource and has no right inset.
            recyclerView.addItemDecoration(new VerticalDividerItemDecoration(
                    ContextCompat.getDrawable(getContext(), R.drawable.cases_list_divider),
                    resources.getDimensionPixelSize(R.dimen.cases_case_list_divider_left_padding),
                    0));

            // An anonymous subclass sends adapter row clicks back to this view, which passes them
            // on to the presenter.
            adapter = new CaseListAdapter(getContext()) {
                @Override
                void onCaseListItemClicked(CaseListItemViewModel caseListItem) {
                    CaseListView.this.onCaseListItemClicked(caseListItem);
                }
            };

            // Only changes or insertions that start at position 0 scroll the list. For example, an
            // insertion at position 3 leaves the scroll position unchanged.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        // Items at the beginning of the list have changed. Ensure that the
                        // list view is scrolled to the top if it's not already.
                        scrollToTop();
                    }
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        // The data set has been updated and items inserted at the beginning of
                        // the list. Ensure that the list view is scrolled to the top if it's
                        // not already.
                        scrollToTop();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // Enables left and right swipes on rows through SwipeCallback. Swipes only report to
            // the presenter; the row is not removed here.
            new ItemTouchHelper(new SwipeCallback()).attachToRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    onListViewScrolledVertically(dy);
                }
            });
        }
    }

    /**
     * With a snackbar showing, scrolls of dy 120 and then -90 add 120 and 90 to give 210, which is
     * at least 200, so the snackbar is dismissed. With no snackbar, nothing is counted. totalDy is
     * not cleared here; the next snackbar's onShown sets it to zero.
     */
    void onListViewScrolledVertically(int dy) {
        if (itemRemovedSnackbar != null) {
            totalDy += Math.abs(dy);
            if (totalDy >= SCROLL_TO_DISMISS_THRESHOLD) {
                itemRemovedSnackbar.dismiss();
                itemRemovedSnackbar = null;
            }
        }
    }

    /**
     * Paints a coloured background and a fading, growing check icon behind a row while it is being
     * swiped.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        private Drawable background;
        private Drawable check;
        private int checkMargin;

        SwipeCallback() {
            // Passing 0 for drag directions turns off drag-to-reorder; only horizontal swipes are
            // accepted.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

            background = new ColorDrawable(
                    ContextCompat.getColor(getContext(), R.color.salesforce_feedback_secondary));
            check = VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_check, getContext().getTheme());
            checkMargin = getResources().getDimensionPixelSize(R.dimen.cases_case_list_check_horizontal_margin);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            // Nothing is drawn outside the swipe state, and super.onChildDraw is not called there
            // either. Refresh is turned back on once the finger lifts, even while the row is still
            // settling.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Disable swipe to refresh while the swipe animation is executing
                swipeRefreshLayout.setEnabled(!isCurrentlyActive);

                View itemView = viewHolder.itemView;
                // Fraction of the row width swiped so far. For example, on a 1000 px row, dX of
                // -250 gives 0.25.
                float alpha = Math.abs(dX) / (float) itemView.getWidth();
                int height = itemView.getBottom() - itemView.getTop();

                int backgroundLeft;
                int backgroundRight = itemView.getRight();
                int backgroundTop = itemView.getTop();
                int backgroundBottom = itemView.getBottom();

                // grow the check icon a bit during the swipe
                final float zoomFactor = .5f * alpha;
                // With alpha 0.25 the zoom is 0.125, so a 48 px intrinsic width becomes 48 + 6 =
                // 54 px.
                int checkWidth = (int) (check.getIntrinsicWidth() + check.getIntrinsicWidth() * zoomFactor);
                int checkHeight = (int) (check.getIntrinsicHeight() + check.getIntrinsicHeight() * zoomFactor);

                int checkLeft;
                int checkRight;

                // A positive dX means a swipe to the right: the background runs from the row's
                // left edge to dX, and the check sits checkMargin in from the left. A negative or
                // zero dX fills from right + dX to the right edge, with the check checkMargin in
                // from the right, so dX of 0 draws a background of zero width.
                if (dX > 0) {
                    backgroundLeft = itemView.getLeft();
                    backgroundRight = (int) dX;
                    checkLeft = itemView.getLeft() + checkMargin;
                    checkRight = checkLeft + checkWidth;

                } else {
                    backgroundLeft = (int) (itemView.getRight() + dX);
                    checkRight = itemView.getRight() - checkMargin;
                    checkLeft = checkRight - checkWidth;
                }

                // Centres the icon vertically. For example, a 100 px row with a 54 px icon gives
                // (100 - 54) / 2 = 23 px below the row top.
                int checkTop = (height - checkHeight) / 2 + itemView.getTop();
                int checkBottom = checkTop + checkHeight;

                // Maps the swipe fraction onto 0 to 255. For example, 0.25 × 255 = 63.75, which
                // truncates to 63.
                int checkAlpha = (int) (alpha * 255f);

                background.setBounds(backgroundLeft, backgroundTop,
                        backgroundRight, backgroundBottom);
                background.draw(c);

                check.setBounds(checkLeft, checkTop,
                        checkRight, checkBottom);
                check.setAlpha(checkAlpha);
                check.draw(c);

                // Called after painting, so the row's translated view is drawn on top of the
                // background and icon.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means a move is never accepted.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Looks up the swiped row's item and passes it on only when the adapter returns a
            // non-null item.
            int position = viewHolder.getAdapterPosition();
            final CaseListItemViewModel caseListItem = adapter.getItem(position);
            if (caseListItem != null) {
                CaseListView.this.onCaseListItemSwiped(caseListItem);
            }
        }
    }

    private void setupSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            // This view is the refresh listener, so pulling down calls onRefresh.
            swipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Applies the error background and text colours, then shows the snackbar. Both error snackbars
     * go through here.
     */
    private void styleAndShowErrorSnackbar(Snackbar snackbar) {
        ViewUtils.styleSnackbar(snackbar, ContextCompat.getColor(
                getContext(), R.color.cases_error_snackbar_background_color),
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color));
        snackbar.show();
    }

    /**
     * Called from the retry action of the network error snackbar.
     */
    void onNetworkErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.networkErrorSnackbarRetryClicked();
        }
    }

    /**
     * Called from the retry action of the generic error snackbar.
     */
    void onGenericErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.genericErrorSnackbarRetryClicked();
        }
    }

    @Override
    public void hideCreateCaseButton() {
        createCaseButton.hide();
    }

    @Override
    public void hideEmptyView() {
        // Fades the empty-state view out; the list views are left as they are.
        ViewUtils.fadeOut(emptyView);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideRefreshingIndicator() {
        // Stops the pull-to-refresh spinner, whether it was started by the user or by
        // showRefreshingIndicator.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * If the adapter reports an insertion at position 0, the data observer also scrolls the list
     * to the top.
     */
    @Override
    public void insertListItem(CaseListItemViewModel caseListItem, int position) {
        if (adapter != null) {
            adapter.itemInserted(caseListItem, position);
        }
    }

    @Override
    public boolean isCaseListEmpty() {
        // Depends only on the adapter's item count, so it is true before any items have been
        // added.
        return adapter.getItemCount() == 0;
    }

    /**
     * Entry point for row clicks forwarded from the adapter subclass.
     */
    void onCaseListItemClicked(CaseListItemViewModel caseListItem) {
        if (presenter != null) {
            presenter.caseListItemClicked(caseListItem);
        }
    }

    /**
     * Entry point for swipes forwarded from SwipeCallback.onSwiped; it does not take the row out
     * of the list.
     */
    void onCaseListItemSwiped(CaseListItemViewModel caseListItem) {
        if (presenter != null) {
            presenter.caseListItemSwiped(caseListItem);
        }
    }

    void onCreateCaseButtonClicked() {
        if (presenter != null) {
            presenter.createCaseButtonClicked();
        }
    }

    /**
     * The toolbar's navigation icon is a close icon, and tapping it asks the presenter to handle
     * back.
     */
    void onToolbarNavigationIconClicked() {
        if (presenter != null) {
            presenter.handleBack();
        }
    }

    @Override
    public void onRefresh() {
        // Asks the presenter to reload, then hides any visible "item removed" snackbar. Its
        // onDismissed callback then clears itemRemovedSnackbar and totalDy.
        if (presenter != null) {
            presenter.refresh();
        }

        // Hide the "item removed" snackbar if it's currently visible
        if (itemRemovedSnackbar != null && itemRemovedSnackbar.isShown()) {
            itemRemovedSnackbar.dismiss();
        }
    }

    @Override
    public void removeListItem(CaseListItemViewModel caseListItem) {
        // The removal is skipped while the adapter is empty.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemRemoved(caseListItem);
        }
    }

    @Override
    public void setPresenter(CaseListContract.Presenter presenter) {
        // Until this is called, user actions are ignored.
        this.presenter = presenter;
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitleText(title);
    }

    @Override
    public void showCaseList(CaseListViewModel caseList) {
        // Makes the list containers visible before adding the items. The adapter then receives the
        // new items, and the data observer may scroll to the top.
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(recyclerView);

        recyclerView.requestLayout();
        adapter.addItems(caseList.getItems());
    }

    @Override
    public void showCreateCaseButton() {
        createCaseButton.show();
    }

    @Override
    public void showEmptyView() {
        // Shows the swipe-refresh container as well, so pull-to-refresh still works while the list
        // is empty.
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(emptyView);
    }

    @Override
    public void showGenericErrorSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is acted on. Retry forwards to
        // the presenter and then drops the stored reference.
        genericErrorSnackbar = Snackbar.make(this, R.string.cases_generic_error_title_text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
                .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onGenericErrorSnackbarRetryClicked();
                        genericErrorSnackbar = null;
                    }
                });

        styleAndShowErrorSnackbar(genericErrorSnackbar);
    }

    @Override
    public void showGenericErrorView() {
        // Only fades the error view in; hiding the list or other views is left to other calls.
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showListItemRemovedSnackbar(final CaseListItemViewModel item) {

        // Each call replaces the stored snackbar. onDismissed clears state only when the dismissed
        // snackbar is still the stored one, so an older snackbar closing late does not clear a
        // newer one. Undo passes back the same item that was captured when this method was called.
        itemRemovedSnackbar = Snackbar.make(this, R.string.cases_case_list_item_removed_snackbar_message_text, Snackbar.LENGTH_INDEFINITE)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar snackbar) {
                        // reset the scroll distance counted towards dismissal
                        totalDy = 0;
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (itemRemovedSnackbar == snackbar) {
                            totalDy = 0;
                            itemRemovedSnackbar = null;
                        }
                    }
                })
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color))
                .setAction(R.string.cases_snackbar_undo_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (presenter != null) {
                            presenter.caseListItemRemovedSnackbarUndoClicked(item);
                        }
                    }
                });

        // Styled with the default snackbar colour rather than the error colours that
        // styleAndShowErrorSnackbar uses.
        ViewUtils.styleSnackbar(itemRemovedSnackbar,
                ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color));

        itemRemovedSnackbar.show();
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void showNetworkErrorSnackbar() {
        // Works like the generic error snackbar but with the network error message. Retry goes to
        // the presenter's network-specific handler.
        networkErrorSnackbar = Snackbar.make(this, R.string.cases_network_error_title_text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
                .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNetworkErrorSnackbarRetryClicked();
                        networkErrorSnackbar = null;
                    }
                });
        styleAndShowErrorSnackbar(networkErrorSnackbar);
    }

    @Override
    public void showNetworkErrorView() {
        // Only fades the network error view in; other views keep their current visibility.
        ViewUtils.fadeIn(networkErrorView);
    }

    @Override
    public void showRefreshSnackbar() {
        // Kept only in a local variable, so no other method here can dismiss it. Its action asks
        // the presenter to reload.
        Snackbar refreshSnackbar = Snackbar.make(this, R.string.cases_case_list_out_of_date_snackbar_text, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.cases_snackbar_refresh_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.refresh();
                    }
                });

        ViewUtils.styleSnackbarTextColor(refreshSnackbar,
                ContextCompat.getColor(getContext(), R.color.cases_snackbar_refresh_text_color));
        refreshSnackbar.show();
    }

    @Override
    public void showRefreshingIndicator() {
        // Starts the pull-to-refresh spinner even when the user has not pulled;
        // hideRefreshingIndicator stops it.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void updateListItem(CaseListItemViewModel caseListItem) {
        // Like removeListItem, the update is skipped while the adapter has no items.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemUpdated(caseListItem);
        }
    }
}
