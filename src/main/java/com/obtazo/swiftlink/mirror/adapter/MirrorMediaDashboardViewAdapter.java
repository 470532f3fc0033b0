/*
 * BaseAdapter that shows each dashboard item as a TextView whose text and top icon come from
 * resource ids on the item. Views are recycled through a ViewHolder stored as the view's tag. Taps
 * go to a single listener, gated first by an enabled flag and then by a one-second debounce. The
 * debounce keeps the last-click time on the adapter, so it spans all rows.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard.MirrorMediaDashboardItem;

import java.util.ArrayList;

public class MirrorMediaDashboardViewAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(MirrorMediaDashboardItem dashboardItem);
    }

    public class ViewHolder {
        public TextView txtView;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<MirrorMediaDashboardItem> mDashboardList = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * Time of the last accepted click, shared by every row, so a tap on a different row within a
     * second is also ignored. It starts at 0, so the first tap passes.
     */
    private long mEventRaiseTime = 0;
    private boolean mIsEnabled = true;

    /**
     * The list is kept by reference and replaces the one from the field initializer.
     */
    public MirrorMediaDashboardViewAdapter(Context context, ArrayList<MirrorMediaDashboardItem> dashboardList) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDashboardList = dashboardList;
    }

    @Override
    public int getCount() {
        return mDashboardList.size();
    }

    @Override
    public MirrorMediaDashboardItem getItem(int position) {
        return mDashboardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final MirrorMediaDashboardItem dashboardItem = getItem(position);
        if (dashboardItem == null){
            return null;
        }

        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.adapter_mirror_media_dashboard_item, null);

            holder = new ViewHolder();
            holder.txtView = (TextView)view.findViewById(R.id.mirror_media_dashboard_txtName);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        int iconId = dashboardItem.getIconResId();
        int nameId =  dashboardItem.getNameResId();

        holder.txtView.setText(nameId);
        // The icon goes in the top slot (left, top, right, bottom order); an id of 0 draws nothing
        // there.
        holder.txtView.setCompoundDrawablesWithIntrinsicBounds(0,iconId,0,0);

        // The listener is set again on every getView, so a recycled view fires for the item it now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!mIsEnabled) {
                    return;
                }

                // ignore clicks less than a second apart
                long currentTime = System.currentTimeMillis();
                // Example: after a tap accepted at t=5000, a tap at 5800 (gap 800) is dropped, and
                // one at 6000 (gap 1000) is accepted. Disabled taps return before this point, so
                // they do not restart the window. The time is recorded even when no listener is
                // set.
                if((currentTime - mEventRaiseTime) < 1000) {
                    return;
                } else {
                    mEventRaiseTime = System.currentTimeMillis();
                    if (mListener != null) {
                        mListener.onItemClick(dashboardItem);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Takes effect at the next tap; rows are not redrawn.
     */
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
}
