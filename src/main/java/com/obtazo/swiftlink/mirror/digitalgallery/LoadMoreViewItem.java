package com.obtazo.swiftlink.mirror.digitalgallery;

import adapter.ItemAdapter;
import adapter.ItemViewDelegate;
import adapter.ViewHolder;

import com.obtazo.swiftlink.mirror.R;

/**
 * Footer row of the gallery list. A null entry in the item list stands for this row.
 */
public class LoadMoreViewItem implements ItemViewDelegate<RemoteFileInfo> {
    @Override
    public int getItemLayout() {
        return R.layout.item_loadmore_view;
    }

    /**
     * The footer takes no selection events.
     */
    public boolean isAcceptEvent(){
        return false;
    }

    @Override
    public boolean isItemView(RemoteFileInfo item, int position) {
        // RemoteFileItem claims only non-null items that have a path, so the two delegates never
        // match the same item.
        return item == null;
    }

    @Override
    public void convert(ViewHolder holder, RemoteFileInfo item, int position, ItemAdapter.OnItemSelectListener onItemSelectListener) {
    }
}
