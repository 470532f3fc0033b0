/*
 * Keeps the item-view delegates and picks, for each data item and position, the one that renders
 * it. The key a delegate is stored under is also the RecyclerView view type, so getViewType and
 * getDelegate must stay in step. Both scans run newest first, so when several delegates match, the
 * one added last wins.
 */
package app.adapter;

import android.util.SparseArray;

public class DelegateManager {
    private SparseArray delegates;


    public DelegateManager() {
        this.delegates = new SparseArray();
    }

    public void addDelegate(ItemViewDelegate delegate) {
        if (delegate == null) {
            return;
        }
        // The key is the current size, so delegates get keys 0, 1, 2 in the order they are added;
        // a null delegate is skipped and takes no key.
        delegates.put(delegates.size(), delegate);
    }

    public void convert(ItemViewHolder holder, Object data, int position, MultiTypeAdapter.SelectionCallback callback) {
        for (int i = delegates.size() - 1; i >= 0; i--) {
            ItemViewDelegate delegate = (ItemViewDelegate) delegates.valueAt(i);
            if (delegate.isItemView(data, position)) {
                delegate.convert(holder, data, position, callback);
                return;
            }
        }
        // Reached only when no delegate accepts the item at this position.
        throw new IllegalArgumentException("位置：" + position + "，该item没有匹配的RViewItem类型");
    }

    public int getDelegateCount() {
        return delegates.size();
    }

    public int getViewType(Object data, int position) {
        // Searched newest first, the same order convert uses.
        for (int i = delegates.size() - 1; i >= 0; i--) {
            if (((ItemViewDelegate) delegates.valueAt(i)).isItemView(data, position)) {
                // Returns the key, which equals the registration index; for example, the third
                // delegate added returns 2.
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("位置：" + position + "，该item没有匹配的RViewItem类型");
    }

    public ItemViewDelegate getDelegate(int viewType) {
        return (ItemViewDelegate) delegates.get(viewType);
    }
}
