/*
 * Holds ItemDelegates keyed by registration order, and each key doubles as the RecyclerView view
 * type. Both lookups scan from the newest delegate back to the oldest, so a later delegate
 * overrides an earlier one for any item both accept. When no delegate accepts an item, both
 * lookups throw IllegalArgumentException.
 */
package app.ui.recycler;

import androidx.collection.SparseArrayCompat;

/**
 * item delegate manager
 */
public class ItemDelegateManager<T> {

    private SparseArrayCompat<ItemDelegate<T>> delegates;

    public ItemDelegateManager() {
        this.delegates = new SparseArrayCompat<>();
    }

    public void bindViewHolder(ItemViewHolder holder, T item, int position,
                               BaseRecyclerAdapter.OnSelectionChangeListener listener) {
        // Binding checks the last-registered delegate first, like getViewTypeFor, so when several
        // delegates match, the layout and the binder come from the same delegate.
        for (int i = delegates.size() - 1; i >= 0; i--) {
            ItemDelegate<T> delegate = delegates.valueAt(i);
            if (delegate.isForItem(item, position)) {
                delegate.bindItem(holder, item, position,listener);
                return;
            }
        }
        throw new IllegalArgumentException("位置：" + position + "，该item没有匹配的RViewItem类型");
    }

    public int getViewTypeFor(T item, int position) {
        for(int i = delegates.size() - 1; i >= 0; i--) {
            ItemDelegate<T> delegate = delegates.valueAt(i);
            if (delegate.isForItem(item, position)) {
                // Returns the key rather than the scan index, so getDelegateForViewType can map
                // the type back to this delegate.
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("位置：" + position + "，该item没有匹配的RViewItem类型");
    }

    /**
     * item delegate registration
     */
    public void addDelegate(ItemDelegate<T> delegate) {
        if (delegate != null) {
            // The key is the current count, so delegates get keys 0, 1, 2 and so on in order; the
            // third registered delegate has view type 2. A null delegate is skipped and uses no
            // key.
            delegates.put(delegates.size(), delegate);
        }
    }

    public int getDelegateCount() {
        return delegates.size();
    }

    public ItemDelegate getDelegateForViewType(int viewType) {
        // Returns null for a view type that no registered delegate was given.
        return delegates.get(viewType);
    }
}
