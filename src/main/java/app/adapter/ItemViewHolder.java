/*
 * Holds one inflated item layout and caches child views by id, so repeated binds don't search the
 * view tree again.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private SparseArray views;

    private ItemViewHolder(View view) {
        super(view);
        itemView = view;
        views = new SparseArray();
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ItemViewHolder(itemView);
    }

    public View getItemView() {
        return this.itemView;
    }

    public View getView(int viewId) {
        View view = (View) this.views.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            // A missing id stores null, and get then returns null again, so a missing child is
            // searched for on every call.
            this.views.put(viewId, view);
        }
        return view;
    }
}
