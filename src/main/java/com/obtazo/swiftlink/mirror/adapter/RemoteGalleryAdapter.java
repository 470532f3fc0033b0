/*
 * Adapter over RemoteFileInfo items built on RViewAdapter, with row rendering delegated to the
 * item styles it registers.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;

import com.obtazo.swiftlink.mirror.digitalgallery.LoadMoreViewItem;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileInfo;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileItem;
import com.obtazo.swiftlink.mirror.ui.recyclerview.RViewAdapter;

import java.util.List;

public class RemoteGalleryAdapter extends RViewAdapter<RemoteFileInfo> {

    private Context mContext;

    /**
     * With an initial list, only the RemoteFileItem style is registered.
     */
    public RemoteGalleryAdapter(List<RemoteFileInfo> datas) {
        super(datas);
        addItemStyles(new RemoteFileItem());
    }

    /**
     * The empty constructor also registers LoadMoreViewItem alongside RemoteFileItem.
     */
    public RemoteGalleryAdapter() {
        super();
        addItemStyles(new RemoteFileItem());
        addItemStyles(new LoadMoreViewItem());
    }
}
