/*
 * Inflates a row layout into a ViewHolder and caches child views by id, so repeated binds of a
 * recycled row skip findViewById.
 */
package app.ui.recycler;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private View itemView;
    private SparseArray<View> viewCache;

    private ItemViewHolder(@NonNull View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.viewCache = new SparseArray<>();
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int layoutId) {
        // Passing the parent with attachToRoot false gives the row its layout params without
        // adding it, because RecyclerView attaches the view itself.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(layoutId, parent,false));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewCached(int viewId) {
        View view = viewCache.get(viewId);
        // A missing id also stores null, and null reads as not cached, so a lookup for an absent
        // view runs again on each call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result.
        return (T) view;
    }

    public View getItemView() {
        return itemView;
    }
}
