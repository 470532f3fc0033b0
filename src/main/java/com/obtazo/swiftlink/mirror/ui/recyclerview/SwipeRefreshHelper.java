/*
 * Binds a SwipeRefreshLayout to a RefreshCallback. Construction sets the spinner colours and
 * installs a refresh listener that forwards each pull to whatever callback is set at that moment.
 * The callback can be set after create, and pulls before that reach no callback. Only onRefresh is
 * ever called from here, never onLoadMore.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * RecyclerView 的下拉刷新辅助类,依赖于 {@link SwipeRefreshLayout}
 */
public class SwipeRefreshHelper {

    private SwipeRefreshLayout refreshLayout;
    private RefreshCallback refreshCallback;

    private SwipeRefreshHelper(@Nullable SwipeRefreshLayout refreshLayout,
                               @ColorRes int... colorSchemeResourceIds) {
        this.refreshLayout = refreshLayout;
        setColorScheme(colorSchemeResourceIds);
    }

    /**
     * 设置刷新的表现形式及刷新监听
     *
     * @param colorSchemeResourceIds 表现形式颜色值
     */
    private void setColorScheme(@ColorRes int... colorSchemeResourceIds) {
        // An empty colour list, as from create(layout) with no colours, gets three built-in holo
        // colours instead.
        if (colorSchemeResourceIds == null || colorSchemeResourceIds.length == 0) {
            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_blue_dark);
        } else {
            refreshLayout.setColorSchemeResources(colorSchemeResourceIds);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshCallback != null) {
                    refreshCallback.onRefresh();
                }
            }
        });
    }

    static SwipeRefreshHelper create(SwipeRefreshLayout refreshLayout,
                                     @ColorRes int... colorSchemeResourceIds) {
        return new SwipeRefreshHelper(refreshLayout, colorSchemeResourceIds);
    }

    /**
     * Replaces any earlier callback; ListController installs its page-resetting wrapper here.
     */
    void setRefreshCallback(RefreshCallback callback) {
        this.refreshCallback = callback;
    }

    public interface RefreshCallback {
        void onRefresh();

        void onLoadMore();
    }

}
