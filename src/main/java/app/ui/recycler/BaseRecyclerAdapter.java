/*
 * Backs a RecyclerView list whose rows are drawn by registered ItemDelegates, with one extra row
 * after the data that serves as a footer shown or hidden by a flag. View type lookup, holder
 * creation and binding all go through the ItemDelegateManager. The footer position queries the
 * delegates with a null item, so some delegate must accept null there. Selection is tracked in
 * selectedItems through an internal listener handed to delegates at bind time, and it reports
 * whether anything is selected. Clicks and long clicks go to an optional listener, and taps less
 * than a second apart are dropped.
 */
package app.ui.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 基础适配器
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(View v, T model, int position);
        /**
         * The returned boolean is ignored, because the adapter's long-click handler always returns
         * false.
         */
        boolean onItemLongClick(View v, T model, int position);
    }

    /**
     * Delegates call these when a row is selected or deselected, and the adapter's own
     * implementation keeps selectedItems in step.
     */
    public interface OnSelectionChangeListener<T> {
        void onItemRemoved(T model, int position);
        void onItemAdded(T model, int position);
    }

    /**
     * Receives true while at least one item is selected, and false once the last one is removed.
     */
    public interface OnDataChangedListener{
        void onDataChanged(boolean selectionState);
    }

    private List<T> items;
    /**
     * Kept in the order items were selected. Adding the same model twice stores it twice, and each
     * removal drops only the first match.
     */
    private List<T> selectedItems;

    private ItemDelegateManager<T> delegateManager;
    private OnItemClickListener itemClickListener;
    private OnSelectionChangeListener<T> selectionListener;
    private OnDataChangedListener dataChangedListener;

    /**
     * The footer row is always counted; this flag only toggles its visibility.
     */
    private boolean footerVisible;

    public BaseRecyclerAdapter() {
        items = new ArrayList<>();
        selectedItems = new ArrayList<>();
        delegateManager = new ItemDelegateManager<>();
        itemClickListener = null;
        selectionListener = null;
        dataChangedListener = null;

        footerVisible = false;
        // This listener is the one passed to every delegate at bind time, so selection changes
        // made inside rows land in selectedItems.
        selectionListener = new OnSelectionChangeListener<T>() {
            @Override
            public void onItemRemoved(T model, int position) {
                selectedItems.remove(model);
                if (dataChangedListener != null) {
                    // Reports true while others remain; for example, removing one of two selected
                    // items reports true.
                    dataChangedListener.onDataChanged(selectedItems.size() > 0 ? true : false);
                }
            }

            @Override
            public void onItemAdded(T model, int position) {
                selectedItems.add(model);
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged(true);
                }
            }
        };
    }

    public void setDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    public void setItemClickListener(OnItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    public void setItems(List<T> items) {
        if (items == null) {
            return;
        }
        // Keeps the caller's list itself rather than a copy, so later addItems or removeItems
        // calls modify that same list. A null list is ignored and the old one stays.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        if (items == null) {
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItems(List<T> items) {
        if (items == null) {
            return;
        }
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    public void deselectItems(List<T> items) {
        if (items == null) {
            return;
        }
        // Unlike the selection listener, this neither refreshes rows nor calls the data-changed
        // listener.
        this.selectedItems.removeAll(items);
    }

    public List<T> getSelectedItems() {
        // Returns the live list, so the caller sees later selection changes and can modify it
        // directly.
        return selectedItems;
    }

    public void setFooterVisible(boolean footerVisible) {
        this.footerVisible = footerVisible;
        notifyDataSetChanged();
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    public int getLastIndex() {
        // Returns -1 for an empty list, which onBindViewHolder relies on to treat position 0 as
        // the footer.
        return items.size() - 1;
    }

    private boolean hasDelegates() {
        return delegateManager.getDelegateCount() > 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasDelegates()) {
            // The last position is the footer, whose index equals items.size(), so the delegates
            // are asked with a null item.
            if (position == getItemCount() - 1) {
                return delegateManager.getViewTypeFor(null, position);
            }
            return delegateManager.getViewTypeFor(items.get(position), position);
        }
        // Without delegates, every row gets the default view type.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Always one more than the data count because of the footer, so an empty list still
        // reports 1.
        return items.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Data rows occupy positions 0 to getLastIndex(); with 3 items, positions 0 to 2 are bound
        // by a delegate and position 3 is the footer.
        if (position <= getLastIndex() && getLastIndex() >= 0) {
            delegateManager.bindViewHolder(holder, items.get(position), position, selectionListener);
        } else {
            if (footerVisible) {
                holder.getItemView().setVisibility(View.VISIBLE);
            } else {
                // Hiding uses GONE so the footer row still exists but takes no space.
                holder.getItemView().setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the delegate's registration key, so this lookup finds the same delegate
        // that getItemViewType chose.
        ItemDelegate delegate = delegateManager.getDelegateForViewType(viewType);
        final ItemViewHolder holder = ItemViewHolder.create(parent.getContext(), parent, delegate.getLayoutId());

        // Rows whose delegate is not clickable get no click or long-click handlers at all.
        if (delegate.isClickable()) {
            bindClickListeners(holder);
        }
        return holder;
    }

    /**
     * item delegate registration
     */
    public void addDelegate(ItemDelegate delegate) {
        delegateManager.addDelegate(delegate);
    }

    private void bindClickListeners(final ItemViewHolder holder) {
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at click time rather than bind time, so it stays
                    // correct after rows move.
                    int position = holder.getAdapterPosition();
                    // A tap within 1000 ms of the last accepted tap is dropped. The timestamp is
                    // shared by all rows, so tapping row A and then row B 500 ms later ignores B.
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    itemClickListener.onItemClick(v, items.get(position), position);
                }
            }
        });

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemLongClick(v, items.get(position), position);
                }
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });
    }

    /**
     * Starts at zero, so the first tap always passes the one-second check.
     */
    private long lastClickTime;

}
