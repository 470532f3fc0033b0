/*
 * Drives a paged list on a RecyclerView with optional pull-to-refresh, taking its views, adapter
 * and paging settings from a RecyclerConfigurable. A pull resets currentPage to firstPage and
 * calls the caller's onRefresh. Scrolling past the last item shows the adapter footer and calls
 * onLoadMore. The caller answers each request with setData, which replaces the items on the first
 * page or appends them otherwise, then hides the footer. Footer visibility works as the in-flight
 * flag, so no further load-more fires until setData or alignLastItem clears it.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.recycler.BaseRecyclerAdapter;
import app.ui.recycler.RecyclerConfigurable;

import java.util.List;

public class ListController<T> {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter<T> adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration; // 分割线

    private int firstPage;

    /**
     * When false, setData never moves currentPage off firstPage, so every setData call replaces
     * the list.
     */
    private boolean loadMoreEnabled;
    private int currentPage;

    private int lastVisiblePosition;
    /**
     * The caller's callback: onRefresh is called after the page is reset, and onLoadMore when the
     * footer is revealed.
     */
    private SwipeRefreshHelper.RefreshCallback refreshCallback;

    private SwipeRefreshHelper refreshHelper;


    public int getCurrentPage() {
        return currentPage;
    }

    public static class Builder<T> {
        private RecyclerConfigurable<T> provider;
        private SwipeRefreshHelper.RefreshCallback refreshCallback; // 刷新回调接口

        public Builder(RecyclerConfigurable<T> provider, SwipeRefreshHelper.RefreshCallback callback) {
            this.provider = provider;
            this.refreshCallback = callback;
        }

        public ListController build() {
            return new ListController(this);
        }

    }


    /**
     * 停止刷新
     */
    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        // The helper exists only when the provider gave a SwipeRefreshLayout. The wrapper resets
        // currentPage before forwarding, so the next setData replaces the list. Load-more is
        // triggered from the scroll listener below instead, so this onLoadMore does nothing.
        if (refreshHelper != null) {
            refreshHelper.setRefreshCallback(new SwipeRefreshHelper.RefreshCallback() {
                @Override
                public void onRefresh() {
                    currentPage = firstPage;
                    if (refreshCallback != null) {
                        refreshCallback.onRefresh();
                    }
                }

                @Override
                public void onLoadMore() {
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling settles with the adapter's last position visible, e.g.
                // 20 items and lastVisiblePosition 19. A value of 0 is excluded, so a list showing
                // only position 0 never triggers this.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE)
                        && lastVisiblePosition > 0
                        && (lastVisiblePosition + 1) == adapter.getItemCount()) {
                    int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();//假设目前最后一个完全可视item下标为6，也就是我们所看见的7个item（1,2,3,4,5,6,7）
                    View lastCompletelyVisibleItemView = ((LinearLayoutManager) layoutManager).findViewByPosition(lastCompletelyVisibleItemPosition);//根据下标找到该view（下面才一个item，包括xml中width的那一块空间）,通过该view可以获取Y值
                    int bottom = lastCompletelyVisibleItemView.getBottom(); //获取该view的底部Y值
                    if (bottom < recyclerView.getBottom()) {//证明到达了底部
                        if (lastCompletelyVisibleItemView.getVisibility() != View.VISIBLE) { //因为界面上最后一个item可能包含空白的部分
                            return;
                        }
                        // Example: a list bottom of 1000 and an item bottom of 940 give a gap of
                        // 60, so the list scrolls 60 pixels back toward the top and that item sits
                        // flush with the bottom edge.
                        int gap = recyclerView.getBottom() - lastCompletelyVisibleItemView.getBottom(); //注意一下，这里当前操作view会显示空白，使其显示完整
                        if (gap > 0) {
                            recyclerView.smoothScrollBy(0, -gap);
                        }
                    } else {//说明到达了加载更多界面
                        //系统认为，最后一个item的加载更多view被滑入，即加载更多
                        if (refreshCallback != null && !adapter.isFooterVisible()) {
                            // The footer flag is set before the callback, so later idle events at
                            // the bottom do not ask for the same page again until setData or
                            // alignLastItem clears it.
                            adapter.setFooterVisible(true);
                            refreshCallback.onLoadMore();
                        }
                    }

                }
            }


            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                BaseRViewActivity.LoadGridLayoutManager gridLayoutManager = (BaseRViewActivity.LoadGridLayoutManager) recyclerView.getLayoutManager();
                // Records the last visible position on every scroll, for onScrollStateChanged to
                // read.
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * @return 列表 item 数量。
     */
    public int getItemCount() {
        if (adapter == null) {
            return 0;
        }
        return adapter.getItemCount();
    }

    /**
     * Runs after each setData. If the last item is fully on screen, the list scrolls back by that
     * item's height, e.g. 120 pixels for a 120-pixel item, but never when that item is position 0.
     * The footer is hidden in every case, which re-arms the load-more trigger.
     */
    public void alignLastItem() {
        int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();//假设目前最后一个完全可视item下标为6，也就是我们所看见的7个item（0,1,2,3,4,5,6）
        if (lastCompletelyVisibleItemPosition >= 0 && lastCompletelyVisibleItemPosition == (layoutManager.getItemCount() - 1)) {//只有到达底部才调整
            // 调整滚动位置
            View lastCompletelyVisibleItemView = layoutManager.findViewByPosition(lastCompletelyVisibleItemPosition);//根据下标找到该view（下面才一个item，包括xml中width的那一块空间）,通过该view可以获取Y值
            int footerHeight = lastCompletelyVisibleItemView.getHeight();
            if (footerHeight > 0 && lastCompletelyVisibleItemPosition != 0) {
                recyclerView.smoothScrollBy(0, -footerHeight);
            }
        }
        adapter.setFooterVisible(false);
    }

    public void setData(List<T> data) {
        // currentPage equals firstPage after construction or a pull-to-refresh, so the data
        // replaces the list and the spinner stops. Otherwise the data is appended as a further
        // page.
        if (currentPage == firstPage) {
            adapter.setItems(data);
            stopRefreshing();
        } else {
            adapter.addItems(data);
        }

        // 读取最后的页码
        if (loadMoreEnabled) {
            // The next page number comes from the adapter, not from incrementing currentPage.
            currentPage = adapter.getLastIndex();
        }

        alignLastItem();

    }

    /**
     * Order matters: every field is read before refreshHelper is made, and setupRecyclerView runs
     * last because it uses both.
     */
    private ListController(Builder builder) {
        refreshLayout = builder.provider.getRefreshLayout();
        recyclerView = builder.provider.getRecyclerView();
        adapter = builder.provider.getAdapter();
        layoutManager = builder.provider.getLayoutManager();
        itemDecoration = builder.provider.getItemDecoration();

        firstPage = builder.provider.getFirstPage();
        loadMoreEnabled = builder.provider.isLoadMoreEnabled();
        refreshCallback = builder.refreshCallback;

        currentPage = firstPage;

        int[] colorScheme = builder.provider.getColorScheme();
        if (refreshLayout != null) { // 不支持下拉刷新的 App 有可能不需要配备下拉刷新功能。
            if (colorScheme == null) {
                refreshHelper = SwipeRefreshHelper.create(refreshLayout);
            } else {
                refreshHelper = SwipeRefreshHelper.create(refreshLayout, colorScheme);
            }
        }

        setupRecyclerView();
    }

    /**
     * Returns the adapter's selected items, not the whole list.
     */
    public List<T> getData() {
        return adapter.getSelectedItems();
    }
}
