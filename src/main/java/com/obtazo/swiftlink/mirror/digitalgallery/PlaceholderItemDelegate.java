/*
 * Matches only null list entries and gives them a placeholder layout that binds nothing and cannot
 * be clicked.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import com.obtazo.swiftlink.mirror.R;

import app.ui.recycler.BaseRecyclerAdapter;
import app.ui.recycler.ItemDelegate;
import app.ui.recycler.ItemViewHolder;

public class PlaceholderItemDelegate implements ItemDelegate<GalleryFile>
{
	@Override
	public boolean matchesItem(GalleryFile item, int position)
	{
		// A non-null file with an empty path matches neither this delegate nor
		// GalleryItemDelegate.
		return item == null;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.item_digital_gallery_file_placeholder;
	}

    @Override
    public void bindView(ItemViewHolder holder, GalleryFile item, int position, BaseRecyclerAdapter.OnSelectionChangeListener listener)
    {

    }

	@Override
	public boolean isClickable()
	{
		return false;
	}
}
