/*
 * Binds one remote media entry into a grid cell. It loads the thumbnail from the URL set on the
 * entry and shows the duration label only for video. A checkbox mirrors the entry's selection; its
 * changes update the entry and call onAdd or onRemove on the adapter's selection callback.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.adapter.ItemViewDelegate;
import app.adapter.ItemViewHolder;
import app.adapter.MultiTypeAdapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

public class RemoteFileItem  implements ItemViewDelegate {
    @Override
    public int getItemLayout() {
        return R.layout.media_store_medium_item;
    }

    public boolean isAcceptEvent(){
        return true;
    }

    public boolean isItemView(Object item, int position){
        // Claims only non-null items with a non-empty path and leaves null items to the load-more
        // delegate. Every non-null item is cast, so the list may hold only RemoteFileInfo or null.
        return (item != null && !TextUtils.isEmpty(((RemoteFileInfo) item).getPath()));
    }

    public void convert(final ItemViewHolder holder, final Object item, final int position, final MultiTypeAdapter.SelectionCallback onItemSelectListener){
        final RemoteFileInfo entity = (RemoteFileInfo) item;
        String thumbnailUrl = entity.getThumbnailUrl();
        GlideImageView fImg = (GlideImageView) holder.getView(R.id.imgLocalPhotoImageView);

        fImg.loadUrl(thumbnailUrl,0);

        final CheckBox checkBox= (CheckBox) holder.getView(R.id.cbLocalPhotoSelect);

        TextView txtLength = (TextView) holder.getView(R.id.medium_length);

        if(entity.isVideoFile()){
            txtLength.setVisibility(View.VISIBLE);
            txtLength.setText(entity.getDurationDescription());
        }else{
            txtLength.setVisibility(View.GONE);
        }

        // Clearing the listener first stops setChecked from firing the listener left from an
        // earlier binding of this recycled holder, which would report a false add or remove for
        // another entry.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(entity.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    entity.setSelected(isChecked);
                    if(isChecked){
                        onItemSelectListener.onAdd(entity, position);
                    }else {
                        onItemSelectListener.onRemove(entity, position);
                    }
            }
        });
    }
}
