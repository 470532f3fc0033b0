/*
 * Row delegate for the list's footer slot: it claims only null items, uses the load-more layout,
 * binds nothing and declines events, while RemoteFileItem claims the non-null file entries.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.adapter.ItemViewDelegate;
import app.adapter.ItemViewHolder;
import app.adapter.MultiTypeAdapter;

import com.obtazo.swiftlink.mirror.R;

public class LoadMoreViewItem implements ItemViewDelegate {
    @Override
    public int getItemLayout() {
        return R.layout.item_loadmore_view;
    }

    public boolean isAcceptEvent(){
        return false;
    }

    @Override
    public boolean isItemView(Object item, int position) {
        return item == null;
    }

    @Override
    public void convert(ItemViewHolder holder, Object item, int position, MultiTypeAdapter.SelectionCallback onItemSelectListener) {
    }
}
