/*
 * Binds a GalleryFile with a non-empty path to a list row by loading its thumbnail URL into the
 * image view and showing its checked flag in a checkbox. Toggling the checkbox writes the new
 * state back to the item and reports the item and its position to the adapter's selection listener
 * as added or removed. Null items are not matched here; PlaceholderItemDelegate matches those.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.R;

import app.ui.recycler.BaseRecyclerAdapter;
import app.ui.recycler.ItemDelegate;
import app.ui.recycler.ItemViewHolder;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;

public class GalleryItemDelegate implements ItemDelegate<GalleryFile>
{
	@Override
	public boolean matchesItem(GalleryFile item, int position)
	{
		return item != null && !TextUtils.isEmpty(item.getPath());
	}

	@Override
	public int getLayoutId()
	{
		return com.obtazo.swiftlink.mirror.R.layout.item_digital_gallery_file;
	}

    @Override
    public void bindView(final ItemViewHolder holder, final GalleryFile item,final int position, final BaseRecyclerAdapter.OnSelectionChangeListener listener)
    {
        String url = item.getUrl();
		GlideImageView imageView = (GlideImageView) holder.findViewCached(com.obtazo.swiftlink.mirror.R.id.imageView);

		// url is the value that FileListResponse.loadThumbnails stores on the file.
		imageView.loadImage(url, 0);

		CheckBox checkBox = (CheckBox) holder.findViewCached(R.id.checkbox);
        // The old listener is removed first so that setChecked on a recycled view does not fire
        // the previous row's listener and change the wrong item.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (isChecked){
                    listener.onItemAdded(item, position);
                } else {
                    listener.onItemRemoved(item, position);
                }
            }
        });

    }

	@Override
	public boolean isClickable()
	{
		return true;
	}
}
