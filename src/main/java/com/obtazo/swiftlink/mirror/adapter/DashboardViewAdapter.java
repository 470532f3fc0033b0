/*
 * Backs a list of dashboard entries in which each row shows an item's name with its icon drawn
 * above it, and a click hands the item to a registered listener. Rows are recycled through a
 * holder stored in the view's tag. Clicks pass two gates held as adapter state: an enabled flag
 * set by setEnabled, and a one-second repeat guard that all rows share.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.dashboard.DashboardItem;

import java.util.ArrayList;

public class DashboardViewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<DashboardItem> mDashboardList = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * Time in milliseconds of the last accepted click. It is shared across rows, so a click on any
     * row within one second of the previous accepted click is dropped.
     */
    private long mEventRaiseTime = 0;

    private boolean mIsEnabled = true;

    public DashboardViewAdapter(Context context, ArrayList<DashboardItem> dashboardList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDashboardList = dashboardList;
    }

    @Override
    public int getCount() {
        return mDashboardList.size();
    }

    @Override
    public DashboardItem getItem(int position) {
        return mDashboardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DashboardItem dashboardItem = getItem(position);
        if (dashboardItem == null) {
            return null;
        }

        ViewHolder viewHolder;
        // Inflate only when no recycled view is offered, because a recycled view already carries
        // its holder in its tag.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.adapter_dashboard_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtView = (TextView) convertView.findViewById(R.id.txtName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int drawableResId = dashboardItem.getIconResId();
        int strongResId = dashboardItem.getNameResId();

        viewHolder.txtView.setText(strongResId);
        // Passing the icon as the top compound drawable places it above the label; 0 for the other
        // sides means no drawable there.
        viewHolder.txtView.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId,
                0, 0);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While disabled, clicks are ignored entirely and do not reset the one-second
                // window.
                if (mIsEnabled) {
                    // Example: a click at 5000 ms after one accepted at 4400 ms is dropped (600 <
                    // 1000) and leaves the stored time unchanged, so a click at 5400 ms is
                    // accepted (1000 is not < 1000).
                    if (System.currentTimeMillis() - mEventRaiseTime < 1000) {
                        return;
                    }
                    mEventRaiseTime = System.currentTimeMillis();

                    if (mListener != null) {
                        mListener.onItemClick(dashboardItem);
                    }
                }
            }
        });

        return convertView;
    }

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(DashboardItem item);
    }

    public class ViewHolder {
        public TextView txtView;
    }
}
