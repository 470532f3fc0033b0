/*
 * Applies a color scheme to a SwipeRefreshLayout and relays its pull gesture to a RefreshListener
 * that is set later through setListener. The listener is read at the moment the gesture fires, so
 * setting it after create still takes effect. Only onRefresh is ever relayed.
 */
package com.obtazo.swiftlink.mirror.ui.recyclerview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Sets up a SwipeRefreshLayout and forwards its refresh events to a listener
 * <p>
 * Use listener to link up with controller
 */
public class RefreshHelper {
    private RefreshListener listener;
    private SwipeRefreshLayout refreshLayout;

    public interface RefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    static RefreshHelper create(SwipeRefreshLayout refreshLayout, int... colorScheme) {
        return new RefreshHelper(refreshLayout, colorScheme);
    }

    private RefreshHelper(SwipeRefreshLayout refreshLayout, int... colorScheme) {
        this.refreshLayout = refreshLayout;
        setupColors(colorScheme);
    }

    private void setupColors(int... colorScheme) {
        // Null or empty input, as from create with no colors, falls back to three holo colors.
        if (colorScheme == null || colorScheme.length == 0) {
            refreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_blue_dark);
        } else {
            refreshLayout.setColorSchemeResources(colorScheme);
        }
        // Registering here replaces any OnRefreshListener already on the layout. With no listener
        // set, the gesture is ignored.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getListener(RefreshHelper.this) != null) {
                    getListener(RefreshHelper.this).onRefresh();
                }
            }
        });
    }

    static RefreshListener getListener(RefreshHelper refreshHelper) {
        return refreshHelper.listener;
    }

    void setListener(RefreshListener listener) {
        this.listener = listener;
    }
}
