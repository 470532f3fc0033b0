/*
 * Multi-type adapter that shows remote file entries and a load-more row by registering one
 * delegate for each in its constructor.
 */
package app.adapters;

import app.adapter.MultiTypeAdapter;

import com.obtazo.swiftlink.mirror.digitalgallery.LoadMoreViewItem;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileItem;

public class RemoteGalleryItemList
        extends MultiTypeAdapter {
    public RemoteGalleryItemList() {
        addDelegate(new RemoteFileItem());
        addDelegate(new LoadMoreViewItem());
    }
}
