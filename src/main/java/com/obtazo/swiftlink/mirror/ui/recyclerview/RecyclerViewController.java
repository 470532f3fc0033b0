/*
 * Wires a RecyclerView to a host's adapter, layout manager and optional SwipeRefreshLayout, and
 * drives paging. A pull-to-refresh resets limit to pageSize and clears the adapter before asking
 * the listener to reload. Scrolling to the last item while the footer is hidden shows the footer
 * and asks the listener to load more. Results come back through setItems, which replaces or
 * appends by comparing limit with pageSize. It then hides the footer, which reopens the load-more
 * trigger.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MultiTypeAdapter;
import app.adapter.RecyclerHost;

import java.util.List;

/**
 * Make the use of a recyclerView easier
 * <p>
 * controller = new RecyclerViewController.Builder(host, listener).build();
 */
public class RecyclerViewController {
    /**
     * limit equal to pageSize marks the first-page state, in which setItems replaces the items.
     * lastVisibleItem is refreshed by each onScrolled call.
     */
    private int pageSize, limit, lastVisibleItem;
    private MultiTypeAdapter adapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private boolean pagingEnabled;
    private RefreshHelper refreshHelper;
    private RefreshHelper.RefreshListener refreshListener;

    public int getLimit() {
        return limit;
    }

    private void hideRefresh() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    public static class Builder {
        private RecyclerHost host;
        private RefreshHelper.RefreshListener listener;

        public Builder(RecyclerHost host, RefreshHelper.RefreshListener listener) {
            this.host = host;
            this.listener = listener;
        }

        public RecyclerViewController build() {
            return new RecyclerViewController(this);
        }
    }

    private RecyclerViewController(Builder builder) {
        refreshLayout = builder.host.getRefreshLayout();
        recyclerView = builder.host.getRecyclerView();
        adapter = builder.host.getAdapter();
        layoutManager = builder.host.getLayoutManager();
        itemDecoration = builder.host.getItemDecoration();
        pageSize = builder.host.getSpanCount();
        pagingEnabled = builder.host.isRefreshing();
        refreshListener = builder.listener;
        limit = pageSize;

        // With no refresh layout there is no helper and no pull-to-refresh. A null color scheme
        // calls create with an empty varargs array, which RefreshHelper maps to its default
        // colors.
        int[] colorScheme = builder.host.getColorScheme();
        if (refreshLayout != null) {
            if (colorScheme == null) {
                this.refreshHelper = RefreshHelper.create(refreshLayout);
            } else {
                this.refreshHelper = RefreshHelper.create(refreshLayout, colorScheme);
            }
        }
        // Runs last because it reads every field set above.
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }


        if (refreshHelper != null) {
            refreshHelper.setListener(new RefreshHelper.RefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting limit to pageSize makes the next setItems replace rather than
                    // append. The adapter is cleared only when a listener exists to refill it.
                    setLimit(RecyclerViewController.this, getPageSize(RecyclerViewController.this));
                    if (getListener(RecyclerViewController.this) != null) {
                        getAdapter(RecyclerViewController.this).clearItems();
                        getListener(RecyclerViewController.this).onRefresh();
                    }
                }

                // Load-more is raised by the scroll listener below; RefreshHelper only ever
                // forwards onRefresh.
                @Override
                public void onLoadMore() {

                }
            });
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Acts only once scrolling has stopped with the last adapter position visible,
                // e.g. lastVisibleItem 40 with 41 items. A lastVisibleItem of 0 never qualifies.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && getLastVisibleItem(RecyclerViewController.this) > 0
                        && getLastVisibleItem(RecyclerViewController.this) + 1 == getAdapter(RecyclerViewController.this)
                        .getItemCount()) {
                    int completePosition = ((LinearLayoutManager) getLayoutManager(RecyclerViewController.this))
                            .findLastCompletelyVisibleItemPosition();
                    View endViewItem = ((LinearLayoutManager) getLayoutManager(RecyclerViewController.this))
                            .findViewByPosition(completePosition);
                    // When the last fully visible item ends above the list's bottom edge, the list
                    // is scrolled by that gap instead of loading more.
                    if (endViewItem.getBottom() < view.getBottom()) {
                        if (endViewItem.getVisibility() == View.VISIBLE) {
                            int offset = view.getBottom() - endViewItem.getBottom();
                            if (offset > 0) {
                                view.smoothScrollBy(0, -offset);
                            }
                        }
                    } else {
                        if (getListener(RecyclerViewController.this) != null) {
                            // The footer doubles as an in-flight guard. onLoadMore fires only
                            // while the footer is hidden, and it stays shown until
                            // hideLoadingFooter runs from setItems, so repeated idle events don't
                            // request the same page twice.
                            if (!getAdapter(RecyclerViewController.this).isFooterVisible()) {
                                getAdapter(RecyclerViewController.this).setFooterVisible(true);
                                getListener(RecyclerViewController.this).onLoadMore();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requires the host's LoadGridLayoutManager; any other layout manager throws
                // ClassCastException here.
                BaseRViewActivity.LoadGridLayoutManager gridLayoutManager = (BaseRViewActivity.LoadGridLayoutManager) recyclerView
                        .getLayoutManager();
                setLastVisibleItem(RecyclerViewController.this, gridLayoutManager.findLastVisibleItemPosition());
            }
        });
    }

    /**
     * These package-level accessors let the anonymous listeners reach the controller's fields.
     */
    static RefreshHelper.RefreshListener getListener(RecyclerViewController controller) {
        return controller.refreshListener;
    }

    static MultiTypeAdapter getAdapter(RecyclerViewController controller) {
        return controller.adapter;
    }

    static int getLastVisibleItem(RecyclerViewController controller) {
        return controller.lastVisibleItem;
    }

    static RecyclerView.LayoutManager getLayoutManager(RecyclerViewController controller) {
        return controller.layoutManager;
    }

    static int getPageSize(RecyclerViewController controller) {
        return controller.pageSize;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public List getItems() {
        return adapter.getSelectedItems();
    }

    static void setLastVisibleItem(RecyclerViewController controller, int position) {
        controller.lastVisibleItem = position;
    }

    static void setLimit(RecyclerViewController controller, int size) {
        controller.limit = size;
    }

    /**
     * If the last item is fully visible and is not at position 0, the list first scrolls back by
     * that item's height, e.g. 120 px. The footer is then hidden in every case.
     */
    public void hideLoadingFooter() {
        // The view at completePosition is read only when a completely visible item exists.
        int completePosition = ((LinearLayoutManager) this.layoutManager).findLastCompletelyVisibleItemPosition();
        if (completePosition != RecyclerView.NO_POSITION
                && completePosition == this.layoutManager.getItemCount() - 1) {
            View endViewItem = this.layoutManager.findViewByPosition(completePosition);
            int offset = endViewItem.getHeight();
            if (offset > 0) {
                if (completePosition != 0) {
                    this.recyclerView.smoothScrollBy(0, -offset);
                }
            }
        }
        this.adapter.setFooterVisible(false);
    }

    public void setItems(List items) {
        // Items are replaced on the first page and appended otherwise, and the spinner is stopped
        // only on a replace. Without paging, limit stays at pageSize, so every call replaces.
        if (limit == pageSize) {
            this.adapter.setItems(items);
            hideRefresh();
        } else {
            this.adapter.addItems(items);
        }

        if (pagingEnabled) {
            // With paging, limit becomes the adapter's last data index, so later calls append. If
            // that index equals pageSize, the next call replaces instead.
            setLimit(this, adapter.getLastDataIndex());
        }
        hideLoadingFooter();
    }
}
