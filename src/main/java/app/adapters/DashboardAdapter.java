/*
 * Feeds an AdapterView with dashboard tiles, each a single label showing the item's name resource
 * with its icon drawn above the text. getView reuses a row through the DashboardViewHolder stored
 * in the view's tag, rebinds text and icon, and attaches a click handler. That handler forwards
 * the tapped item to the listener given to setListener. All rows share one timestamp, so a tap on
 * any tile within 1000 ms of the last accepted tap is ignored.
 */
package app.adapters;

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
    private OnDashboardItemClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Untyped list, cast to DashboardItem in getItem; the constructor replaces this empty list
     * with the caller's list without copying it.
     */
    private ArrayList items = new ArrayList();
    // 防止短时间内重复点击
    private long lastClickTime = 0L;
    /**
     * Not changed anywhere in this class, so in practice only the time check gates clicks.
     */
    private boolean clickEnabled = true;

    public DashboardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public DashboardItem getItem(int position) {
        return (DashboardItem) this.items.get(position);
    }

    public void setListener(OnDashboardItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if items before it are added or
        // removed.
        return (long) position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final DashboardItem item = getItem(position);
        if(item == null) {
            return null;
        } else {
            DashboardViewHolder viewHolder;
            if(view == null) {
                // Inflated with a null parent, so the inflater does not apply layout params from
                // the row's root element.
                view = this.inflater.inflate(R.layout.dashboard_list_item, (ViewGroup)null);
                viewHolder = new DashboardViewHolder();
                viewHolder.label = (TextView)view.findViewById(R.id.label);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DashboardViewHolder)view.getTag();
            }

            int iconResId = item.getIconResId();
            int nameResId = item.getNameResId();

            viewHolder.label.setText(nameResId);
            // The icon goes in the top slot so it sits above the text; 0 in the other slots means
            // no drawable there.
            viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastClickTime starts at 0, so the first tap passes. After that, taps must be
                    // at least 1000 ms apart: taps at 5000 and 5600 ms deliver only the first.
                    // Rejected taps do not move the timestamp, so a tap at 6000 ms is accepted.
                    if(DashboardAdapter.this.clickEnabled && System.currentTimeMillis() - DashboardAdapter.this.lastClickTime >= 1000L) {
                        DashboardAdapter.this.lastClickTime = System.currentTimeMillis();
                        if(DashboardAdapter.this.listener != null) {
                            DashboardAdapter.this.listener.onItemClick(item);
                        }
                    }
                }
            });
            return view;
        }
    }

    public interface OnDashboardItemClickListener {
        void onItemClick(DashboardItem item);
    }

    public class DashboardViewHolder {
        public TextView label;

        public DashboardViewHolder() {
        }
    }
}
