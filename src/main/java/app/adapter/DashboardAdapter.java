/*
 * Shows dashboard entries as labelled icons in an adapter-backed view and turns a row click into
 * an ItemClickListener callback. getView reuses recycled rows through an ItemHolder stored as the
 * view tag, then binds the label text and top icon from the item's resource ids. Clicks share one
 * lastClickTime across all rows, so the listener fires at most once per second for the whole
 * adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.dashboard.DashboardItem;

import java.util.ArrayList;

public class DashboardAdapter extends BaseAdapter {
    /**
     * Holds the label view found once at inflation, so recycled rows skip findViewById.
     */
    public class ItemHolder {
        public TextView label;
    }

    public interface ItemClickListener{
        void onItemClick(DashboardItem item);
    }

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<DashboardItem> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private long lastClickTime = 0;
    private boolean clickEnabled = true;

    public DashboardAdapter(Context context, ArrayList<DashboardItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference, so the adapter shows whatever that list holds
        // when it next redraws.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DashboardItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DashboardItem item = getItem(position);
        if(item == null) {
            return null;
        }

        ItemHolder holder = null;
        View view = convertView;
        if(convertView == null) {
            view = inflater.inflate(R.layout.item_dashboard, null);
            holder = new ItemHolder();
            holder.label = view.findViewById(R.id.txtDashboardLabel);
            view.setTag(holder);
        }
        else {
            holder = (ItemHolder) view.getTag();
        }
        int icon = item.getIconResId();
        int label = item.getNameResId();

        holder.label.setText(label);
        // Only the top drawable slot is set; the zeros leave the left, right and bottom slots
        // empty.
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

        view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(!clickEnabled){
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // Example: a click at 5000 ms is accepted, one at 5600 ms is dropped (600 < 1000),
                // and one at 6100 ms goes through.
                if (currentTime - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });
        return view;
    }

    public void setOnItemClickListener(ItemClickListener listener){
        this.itemClickListener = listener;
    }
}
