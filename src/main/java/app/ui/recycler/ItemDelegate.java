/*
 * Defines one row kind for BaseRecyclerAdapter: its layout, the items it accepts, its binding and
 * whether rows take clicks.
 */
package app.ui.recycler;

public interface ItemDelegate<T> {

    int getLayoutId();
    boolean isForItem(T item ,int position);
    void bindItem(ItemViewHolder holder, T item, int position,
                  BaseRecyclerAdapter.OnSelectionChangeListener selectionListener);
    boolean isClickable();
}
