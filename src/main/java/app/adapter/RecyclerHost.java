/*
 * Contract for a screen that hosts a refreshable RecyclerView, supplying the list, its layout
 * pieces, the MultiTypeAdapter and the pull-to-refresh view.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * @desc: RecyclerView 宿主接口
 */
public interface RecyclerHost {
    RecyclerView getRecyclerView();

    RecyclerView.ItemDecoration getItemDecoration();

    RecyclerView.LayoutManager getLayoutManager();

    MultiTypeAdapter getAdapter();

    boolean isRefreshing();

    int getSpanCount();

    SwipeRefreshLayout getRefreshLayout();

    int[] getColorScheme();
}
