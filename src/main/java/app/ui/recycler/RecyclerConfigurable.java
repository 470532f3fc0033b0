/*
 * Gathers what a screen supplies to build a pull-to-refresh, paged list around a
 * BaseRecyclerAdapter, from the views and layout pieces to the paging start and the load-more
 * switch.
 */
package app.ui.recycler;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 配置
 */
public interface RecyclerConfigurable<T> {

    RecyclerView.ItemDecoration getItemDecoration();
    SwipeRefreshLayout getRefreshLayout();
    BaseRecyclerAdapter<T> getAdapter();
    RecyclerView getRecyclerView();
    RecyclerView.LayoutManager getLayoutManager();
    int[] getColorScheme();
    int getFirstPage();
    boolean isLoadMoreEnabled();
}
