/*
 * Wires a RecyclerView and an optional SwipeRefreshLayout together from parts supplied by an
 * IRecycleViewCreate, then drives pull-to-refresh and scroll-to-bottom paging through a
 * RefreshCallback. The constructor pulls every component from the creator and wraps the refresh
 * view in a SwipeRefreshHelper when one exists. init() then attaches the layout manager, animator,
 * adapter, decoration and listeners. A refresh resets currentPageNum to the start page. The caller
 * hands each result to notifyAdapterDataSetChanged, which replaces the list on the start page and
 * appends otherwise, and loadFinished clears the adapter's load-more state.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

/**
 * 一句话描述：用于简化RecyclerView + swipefreshlayout .
 */
public class RecyclerViewHelper<T> {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.ItemDecoration itemDecoration;

    private SwipeRefreshHelper swipeRefreshHelper;
    private SwipeRefreshHelper.RefreshCallback listener;

    private RViewAdapter<T> adapter;
    private boolean isSupportPaging;
    /**
     * Written by onScrolled on every scroll step and read only when scrolling settles.
     */
    private int lastVisibleItemIndex;//最后一个可见的item下标
    private int startPageNumber;//第一页的页码

    /**
     * While this equals startPageNumber, the next data set replaces the list instead of being
     * appended.
     */
    private int currentPageNum;//当前的页码

    private RecyclerViewHelper(Builder<T> builder) {
        swipeRefresh = builder.create.createSwipeRefresh();
        recyclerView = builder.create.createRecyclerView();
        adapter = builder.create.createRecycleViewAdapter();
        layoutManager = builder.create.createLayoutManager();
        itemDecoration = builder.create.createItemDecoration();
        startPageNumber = builder.create.startPageNumber();
        isSupportPaging = builder.create.isSupportPaging();

        listener = builder.listener;

        // Starting on the first page makes the first notifyAdapterDataSetChanged call replace the
        // adapter contents.
        currentPageNum = startPageNumber;

        // A null colour array lets SwipeRefreshHelper use its own colours; otherwise the creator's
        // colours are passed on.
        int[] colorRes = builder.create.colorRes();
        if (swipeRefresh != null) {
            if (colorRes == null) {
                swipeRefreshHelper = SwipeRefreshHelper.create(swipeRefresh);
            } else {
                swipeRefreshHelper = SwipeRefreshHelper.create(swipeRefresh, colorRes);
            }
        }

        // Runs last because the listeners it installs read the fields assigned above.
        init();
    }

    private void init() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        if(itemDecoration != null){
            recyclerView.addItemDecoration(itemDecoration);
        }

        if (swipeRefreshHelper != null) {
            swipeRefreshHelper.setRefreshCallback(new SwipeRefreshHelper.RefreshCallback() {
                @Override
                public void onRefresh() {
                    // Reset before notifying the listener so the data delivered for this refresh
                    // replaces the list rather than being appended.
                    currentPageNum = startPageNumber;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }

                @Override
                public void onLoadMore() {
                    //do nothing
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The bottom check runs only once the scroll settles, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Fires only when the last visible item is the adapter's final item, e.g. 20
                    // items with last visible index 19 gives 19 + 1 == 20; index 0 is excluded, so
                    // a one-item list never triggers it.
                    if (lastVisibleItemIndex > 0 && lastVisibleItemIndex + 1 == adapter.getItemCount()) {
                        int lastCompletelyVisibleIndex = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();//最后一个完全显示的下标
                        // 判断列表是否滑到底部
                        View lastChildView = ((LinearLayoutManager) layoutManager).findViewByPosition(lastCompletelyVisibleIndex);
                        // If the last fully shown child ends above the RecyclerView's bottom, the
                        // list is scrolled back by the gap, e.g. bottoms 1000 and 880 give
                        // smoothScrollBy(0, -120); otherwise the load-more branch runs.
                        if (lastChildView.getBottom() < recyclerView.getBottom()) {
                            if (lastChildView.getVisibility() == View.VISIBLE) {
                                int bottom = recyclerView.getBottom() - lastChildView.getBottom();
                                if (bottom > 0) {
                                    recyclerView.smoothScrollBy(0, -bottom);
                                }
                            }
                        } else {
                            if (listener != null) {
                                //判断是否有更多
                                if (!adapter.hasMore()) {
                                    // The adapter is put into load-more state before the listener
                                    // starts the request; loadFinished later sets it back to
                                    // false.
                                    adapter.setLoadMore(true);
                                    listener.onLoadMore();
                                }
                            }
                        }

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                BaseRViewActivity.LoadGridLayoutManager lm =
                        (BaseRViewActivity.LoadGridLayoutManager) recyclerView.getLayoutManager();
                // This cast requires the layout manager to be a
                // BaseRViewActivity.LoadGridLayoutManager, and the casts above require a
                // LinearLayoutManager.
                lastVisibleItemIndex = lm.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Called only when start-page data arrives, so appended pages leave the refresh indicator
     * untouched.
     */
    private void dismissSwipeRefresh() {
        if (swipeRefresh != null) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * 数据改变的时候需要调用
     */
    public void notifyAdapterDataSetChanged(List<T> list) {
        // The current page decides whether the list is rebuilt or extended.
        if (currentPageNum == startPageNumber) {
            adapter.updateDatas(list);
            dismissSwipeRefresh();
        } else {
            adapter.addDatas(list);
        }

        // With paging on, the page number is taken from the adapter's getRealLastPosition(), which
        // then drives the replace-or-append choice on the next call.
        if (isSupportPaging) {
            currentPageNum = adapter.getRealLastPosition();
        }

        loadFinished();
    }

    /**
     * If the final item is fully visible and is not item 0, the list scrolls up by that item's
     * height, e.g. 10 items, last complete index 9, height 80 gives smoothScrollBy(0, -80);
     * load-more state is cleared in every case.
     */
    public void loadFinished() {
        int last = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();//最后一个完全显示的下标
        if (last != RecyclerView.NO_POSITION && last == (layoutManager.getItemCount() - 1)) {
            View lastChildView = layoutManager.findViewByPosition(last);
            int lastChildBottom = lastChildView.getHeight();
            if (lastChildBottom > 0 && last != 0) {
                recyclerView.smoothScrollBy(0, -lastChildBottom);
            }
        }
        adapter.setLoadMore(false);
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public int getItemCount() {
        // Returns 0 when no adapter was created.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public List<T> getSelectedDatas(){
        return adapter.getSelectedDatas();
    }

    /**
     * Holds the creator and callback until build() constructs the helper, which does all its
     * set-up in the constructor.
     */
    public static class Builder<T> {

        private IRecycleViewCreate<T> create;

        private SwipeRefreshHelper.RefreshCallback listener;

        public Builder(IRecycleViewCreate<T> create, SwipeRefreshHelper.RefreshCallback listener) {
            this.create = create;
            this.listener = listener;
        }

        public RecyclerViewHelper build() {
            return new RecyclerViewHelper<>(this);
        }

    }
}
