/*
 * Configures a BaseRecyclerAdapter of GalleryFile entries by registering two delegates in its
 * constructor, a gallery item delegate and a placeholder item delegate.
 */
package app.adapter;

import com.obtazo.swiftlink.mirror.digitalgallery.GalleryFile;
import com.obtazo.swiftlink.mirror.digitalgallery.GalleryItemDelegate;
import com.obtazo.swiftlink.mirror.digitalgallery.PlaceholderItemDelegate;

import app.ui.recycler.BaseRecyclerAdapter;

public class GalleryMenuList extends BaseRecyclerAdapter<GalleryFile> {

    public GalleryMenuList() {
        addDelegate(new GalleryItemDelegate());
        addDelegate(new PlaceholderItemDelegate());
    }
}
