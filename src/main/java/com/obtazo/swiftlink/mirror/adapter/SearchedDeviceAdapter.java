/*
 * Lists devices found by a search as clickable cards showing a title and an icon, and forwards a
 * tapped card's DeviceItem to an OnItemClickListener. The list changes through add, update and
 * remove, which match items by id or IP and rebind the whole list through notifyDataSetChanged.
 * OnItemClickListener here is also the listener type that PairedDeviceAdapter accepts.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.util.ArrayList;

import org.jupnp.model.meta.Device;

public class SearchedDeviceAdapter extends RecyclerView.Adapter {
    private Context mContext;
    /**
     * Backing list. The two-argument constructor keeps the caller's list itself, not a copy.
     */
    private ArrayList<DeviceItem> mDeviceItems = new ArrayList<>();
    private OnItemClickListener mItemListener = null;

    public SearchedDeviceAdapter(Context context) {
        mContext = context;
    }

    public SearchedDeviceAdapter(Context context, ArrayList<DeviceItem> devices) {
        mContext = context;
        mDeviceItems = devices;
    }

    public void setItemListener(OnItemClickListener listener) {
        mItemListener = listener;
    }

    public void add(DeviceItem deviceItem) {
        mDeviceItems.add(deviceItem);
        notifyDataSetChanged();
    }

    public void update(long sentSize, long allSize, String deviceId) {
        for (DeviceItem item : mDeviceItems) {
            if (item.isEqual(deviceId)) {
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by the incoming device's UDN identifier string, so deviceItem must carry a non-null
     * Device. Only the Device of the first matching item is replaced, and nothing is refreshed
     * when no item matches.
     */
    public void update(DeviceItem deviceItem) {
        for (int i= 0; i < mDeviceItems.size(); i++) {
            DeviceItem item = mDeviceItems.get(i);
            if (mDeviceItems.get(i).isEqual(deviceItem.getDevice().getIdentity().getUdn().getIdentifierString())) {
                item.setDevice(deviceItem.getDevice());
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Unlike the paired list, this drops the first item whose IP matches the device instead of
     * clearing its device. It notifies even when nothing was found.
     */
    public void remove(Device device) {
        DeviceItem foundItem = null;
        for (DeviceItem item : mDeviceItems) {
            if (item.isEqualIp(device)) {
                foundItem = item;
                break;
            }
        }
        if(foundItem!=null) {
            mDeviceItems.remove(foundItem);
        }
        notifyDataSetChanged();
    }

    public void removeAll() {
        mDeviceItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new TreeViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_album_searched_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        TreeViewHolder holder = (TreeViewHolder) viewHolder;
        DeviceItem deviceItem = mDeviceItems.get(position);
        holder.mDeviceName.setText(deviceItem.getTitle());
        holder.mDeviceIcon.setImageResource(deviceItem.getDrawableLeftResId());
        // When clicked, the handler reads the item at the position captured at bind time. It does
        // nothing when no listener has been set.
        holder.mDeviceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mItemListener!=null) {
                    mItemListener.onItemClick(mDeviceItems.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceItems.size();
    }

    /**
     * Holds the icon, title and card views, looked up once for each inflated row.
     */
    public class TreeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mDeviceIcon;
        TextView mDeviceName;
        CardView mDeviceCard;

        public TreeViewHolder(View itemView) {
            super(itemView);
            mDeviceIcon = (ImageView) itemView.findViewById(R.id.imgTitleIcon);
            mDeviceName = (TextView) itemView.findViewById(R.id.txtTitle);
            mDeviceCard = (CardView) itemView.findViewById(R.id.album_searched_device_card);
        }

        @Override
        public void onClick(View view) {
        }
    }

    public interface OnItemClickListener {
        void onItemClick(DeviceItem deviceItem);
    }
}
