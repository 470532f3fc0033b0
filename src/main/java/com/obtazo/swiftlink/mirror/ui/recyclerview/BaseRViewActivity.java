/*
 * Base for screens that show a grid list with pull-to-refresh. The activity is the host that hands
 * the controller its RecyclerView, SwipeRefreshLayout, layout manager, decoration and colors. It
 * is also the refresh listener that receives onRefresh and onLoadMore. Subclasses load data in
 * those callbacks and pass the results to showItems, and the controller then replaces or appends
 * the items.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.RecyclerHost;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseToolbarActivity;

import java.util.List;

/**
 * Extends the base toolbar activity for activities with a recyclerView with controller builder
 */
public abstract class BaseRViewActivity extends BaseToolbarActivity implements RecyclerHost, RefreshHelper.RefreshListener {
    protected RecyclerViewController controller;

    @Override
    protected void initListeners() {
        super.initListeners();
        // The controller is built only here, after the parent's listeners. getLimit, getItems and
        // showItems all read controller, so they must not run before this. The views with the
        // list_items and refreshLayout ids must already be in the layout, because the constructor
        // configures them at once.
        controller = new RecyclerViewController.Builder(this, this)
                .build();
    }

    @Override
    public int[] getColorScheme() {
        return new int[]{R.color.app_theme};
    }

    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        return null;
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        // The controller's scroll listener casts the layout manager to LoadGridLayoutManager, so
        // returning another type here would fail on the first scroll.
        return new LoadGridLayoutManager(this, 4);
    }

    public int getLimit() {
        return controller.getLimit();
    }

    /**
     * GridLayoutManager for an extra view of the adapter
     */
    public class LoadGridLayoutManager extends GridLayoutManager {

        public LoadGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            setSpanSizeLookup(new LoadSizeLookup());
        }

        /**
         * Four columns, matching the spanCount passed in getLayoutManager. The last position takes
         * the full row of 4, e.g. position 40 when there are 41 items.
         */
        private class LoadSizeLookup extends SpanSizeLookup {
            @Override
            public int getSpanSize(int position) {
                // the last item spans the whole row
                if (position == controller.getItemCount() - 1) return 4;
                return 1;
            }
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.list_items);
    }

    /**
     * Returns the adapter's selected items, not every item shown.
     */
    public List getItems() {
        return controller.getItems();
    }

    protected void showItems(List items){
        controller.setItems(items);
    }

    public int getPageSize() {
        return 40;
    }

    @Override
    public SwipeRefreshLayout getRefreshLayout(){
        return (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }
}
