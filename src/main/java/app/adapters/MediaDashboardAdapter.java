/*
 * Backs the media dashboard grid or list. Each tile is one label whose text is the item's name
 * resource and whose top drawable is its icon. getView inflates a row once, keeps its label in a
 * MediaDashboardViewHolder stored as the view's tag, and rebinds on every call. A tap goes to the
 * OnMediaDashboardItemClickListener set through setListener. All rows share a single time gate, so
 * a second tap on any tile within 1000 ms of the last accepted one is dropped.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard.MirrorMediaDashboardItem;

import java.util.ArrayList;

public class MediaDashboardAdapter extends BaseAdapter {
    private OnMediaDashboardItemClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Untyped list whose entries must be MirrorMediaDashboardItem, since getItem casts them; the
     * constructor stores the caller's list as is.
     */
    private ArrayList items = new ArrayList();
    private long lastClickTime = 0L;
    /**
     * Always true here, as nothing in this class assigns it.
     */
    private boolean clickEnabled = true;

    public MediaDashboardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public MirrorMediaDashboardItem getItem(int position) {
        return (MirrorMediaDashboardItem) this.items.get(position);
    }

    public void setListener(OnMediaDashboardItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The row index is returned as the id, so ids are not tied to the items themselves.
        return (long) position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final MirrorMediaDashboardItem item = getItem(position);
        if(item == null) {
            return null;
        } else {
            MediaDashboardAdapter.MediaDashboardViewHolder viewHolder;
            if(view == null) {
                // A null parent means the row root's layout params are not applied during
                // inflation.
                view = this.inflater.inflate(R.layout.dashboard_list_item_media, (ViewGroup)null);
                viewHolder = new MediaDashboardAdapter.MediaDashboardViewHolder();
                viewHolder.label = (TextView)view.findViewById(R.id.label);
                view.setTag(viewHolder);
            } else {
                // A recycled view already carries its holder in the tag, so the label lookup is
                // not repeated.
                viewHolder = (MediaDashboardAdapter.MediaDashboardViewHolder)view.getTag();
            }

            int iconResId = item.getIconResId();
            int nameResId = item.getNameResId();

            viewHolder.label.setText(nameResId);
            // Only the top drawable is set, putting the icon above the name.
            viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is accepted only if at least 1000 ms passed since the last accepted
                    // one. With the last accepted tap at 20000 ms, a tap at 20999 is ignored and
                    // one at 21000 goes through. Ignored taps leave lastClickTime as it was.
                    if(MediaDashboardAdapter.this.clickEnabled && System.currentTimeMillis() - MediaDashboardAdapter.this.lastClickTime >= 1000L) {
                        MediaDashboardAdapter.this.lastClickTime = System.currentTimeMillis();
                        if(MediaDashboardAdapter.this.listener != null) {
                            MediaDashboardAdapter.this.listener.onItemClick(item);
                        }
                    }
                }
            });
            return view;
        }
    }

    public interface OnMediaDashboardItemClickListener {
        void onItemClick(MirrorMediaDashboardItem item);
    }

    public class MediaDashboardViewHolder {
        public TextView label;

        public MediaDashboardViewHolder() {
        }
    }
}
