/*
 * Turns a list of dashboard entries into tiles for an AdapterView, each a label with its icon
 * drawn above it. Each tile passes clicks to one listener, gated by an enable flag the caller can
 * switch and by a one-second debounce shared by all tiles.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard.MirrorMediaDashboardItem;

import java.util.ArrayList;

/**
 * Grid of screen mirror button
 */
public class MediaDashboardAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list, which the adapter then reads directly.
     */
    private ArrayList<MirrorMediaDashboardItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener itemClickListener;
    /**
     * Time of the last click passed on. It is shared by all tiles, so a click on any tile blocks
     * clicks on every tile during the debounce window.
     */
    private long lastClickTime = 0;

    public void setClickEnabled(boolean enabled){
        this.clickEnabled = enabled;
    }

    /**
     * When false, clicks are dropped without updating the debounce time.
     */
    private boolean clickEnabled = true;

    public MediaDashboardAdapter(Context context, ArrayList<MirrorMediaDashboardItem> items) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MirrorMediaDashboardItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final MirrorMediaDashboardItem item = getItem(position);
        // A null entry gets no view.
        if (item == null) {
            return null;
        }

        ItemViewHolder holder = null;

        // Views are recycled: a new view is inflated and its holder stored as the tag only when
        // none is passed in; otherwise the stored holder is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.mirror_media_dashboard_item, null);
            holder = new ItemViewHolder();
            holder.label = (TextView) view.findViewById(R.id.media_item_label);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        int iconResId = item.getIconResId();
        final int nameResId = item.getNameResId();
        holder.label.setText(nameResId);
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);

        // The listener is set on every bind so a recycled view reports the entry it currently
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 基于调用方设置的可用性标志位
                if (!clickEnabled) {
                    return;
                }

                // 时间差判断（阈值 1000ms）
                long now = System.currentTimeMillis();
                // Example: clicks at 0 ms and 600 ms, even on different tiles, pass only the
                // first; a click at 1200 ms passes, since 1200 minus 0 is not below 1000.
                if (now - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = now;

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });

        return view;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(MirrorMediaDashboardItem item);
    }

    public class ItemViewHolder {
        public TextView label;
    }
}
