/*
 * Multi-type RecyclerView adapter that shows the data list plus one trailing footer slot. View
 * types and binding go through DelegateManager, so delegates must be added before views are
 * created or bound. Each bind passes a shared SelectionCallback that delegates use to add or
 * remove items in selectedItems, and each change reports to the EmptyStateListener whether any
 * selection remains.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiTypeAdapter extends RecyclerView.Adapter {
    private List items;
    private List selectedItems;
    private DelegateManager delegateManager;
    private SelectionCallback selectionCallback;

    private EmptyStateListener emptyStateListener;
    private boolean footerVisible;

    public MultiTypeAdapter() {
        items = new ArrayList<>();
        selectedItems = new ArrayList<>();
        delegateManager = null;
        selectionCallback = null;
        emptyStateListener = null;
        footerVisible = false;

        delegateManager = new DelegateManager();
        // This one callback is handed to every delegate's convert; delegates toggle selection
        // through onAdd and onRemove.
        selectionCallback = new SelectionCallback() {

            @Override
            public void onRemove(Object data, int position) {
                // Removes the first equal element; the listener then gets true only if some
                // selection remains.
                selectedItems.remove(data);
                if (emptyStateListener != null) {
                    emptyStateListener.onEmptyChanged(selectedItems.size() > 0);
                }
            }

            @Override
            public void onAdd(Object data, int position) {
                selectedItems.add(data);
                if (emptyStateListener != null) {
                    // After an add at least one item is selected, so this always reports true.
                    emptyStateListener.onEmptyChanged(true);
                }
            }
        };
    }

    private boolean hasDelegates() {
        return delegateManager.getDelegateCount() > 0;
    }

    /**
     * Only called for delegates whose isAcceptEvent is true; both listeners do nothing, and the
     * long click returns false so the event is not consumed.
     */
    private void bindClickListeners(final ItemViewHolder holder) {
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No item listener is attached, so the click is ignored.
            }
        });
        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    public void addItems(List data) {
        if (data == null) {
            return;
        }
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void addDelegate(ItemViewDelegate delegate) {
        delegateManager.addDelegate(delegate);
    }

    public int getDataCount() {
        return items.size();
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        // Footer slot: the position is past the last data index, or the list is empty (last index
        // -1). With 3 items, positions 0 to 2 bind data and 3 is the footer.
        if (position > getLastDataIndex() || getLastDataIndex() < 0) {
            if (footerVisible) {
                holder.getItemView().setVisibility(View.VISIBLE);
                return;
            }
            holder.getItemView().setVisibility(View.GONE);
            return;
        }
        // convert throws IllegalArgumentException if no delegate matches this item.
        delegateManager.convert(holder, items.get(position), position, selectionCallback);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the registration key that getViewType returned, so it maps back to the
        // delegate that matched.
        ItemViewDelegate delegate = delegateManager.getDelegate(viewType);
        int layoutId = delegate.getItemLayout();
        ItemViewHolder holder = ItemViewHolder.create(parent.getContext(), parent, layoutId);
        if (delegate.isAcceptEvent()) {
            bindClickListeners(holder);
        }
        return holder;
    }

    public void clearItems() {
        if (items == null) {
            return;
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItems(List data) {
        if (data == null) {
            return;
        }
        // removeAll drops every element equal to any element of data.
        items.removeAll(data);
        notifyDataSetChanged();
    }

    public List getSelectedItems() {
        return selectedItems;
    }

    public void removeSelectedItems(List list) {
        if (list == null) {
            return;
        }
        // Only the selection list changes; the listener is not told and nothing is redrawn.
        selectedItems.removeAll(list);
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        notifyDataSetChanged();
    }

    public void setEmptyStateListener(EmptyStateListener listener) {
        emptyStateListener = listener;
    }

    public void setItems(List data) {
        if (data == null) {
            return;
        }
        // Keeps the caller's list itself rather than a copy, so later addItems and removeItems
        // change that list.
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds 1 for the footer slot, so the count is at least 1 even with no items.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (!hasDelegates()) {
            return super.getItemViewType(position);

        } else if (position == getItemCount() - 1) {
            // At the footer position, delegates are asked with null data, so some delegate must
            // accept null there or getViewType throws.
            return delegateManager.getViewType(null, position);
        } else {
            return delegateManager.getViewType(items.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Returns -1 when there are no items, which bindItem treats as footer-only.
     */
    public int getLastDataIndex() {
        return items.size() - 1;
    }

    public interface Marker {


    }

    public interface SelectionCallback {

        void onAdd(Object data, int position);

        void onRemove(Object data, int position);

    }

    public interface EmptyStateListener {

        /**
         * notEmpty is true when at least one item is selected.
         */
        void onEmptyChanged(boolean notEmpty);

    }
}
