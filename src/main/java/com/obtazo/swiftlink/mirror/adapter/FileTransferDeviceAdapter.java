/*
 * Keeps an ordered list of DeviceItem entries for a RecyclerView and draws each one as a
 * ToggleItem row. Each row's title suffix and icon depend on whether a jupnp Device is attached,
 * whether the item's IP is a paired device, and whether the item is online. Stored paired devices
 * enter through add(DeviceHistoryInfo[]) with no Device. Discovery then attaches devices through
 * addOrUpdate or update(DeviceItem), and offLineDevice or remove detaches them. The order puts
 * entries that hold a Device first: a matched item moves to the front, a new one goes after the
 * last online entry, and an item going offline moves to the end.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.ui.ToggleItem;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class FileTransferDeviceAdapter extends RecyclerView.Adapter {
    private Context mContext;

    public enum TransferDeviceState {
        New,
        NotConnected,
        Connected
    }

    /**
     * Display order is the order of this list. The two-argument constructor replaces it with the
     * caller's list, so the caller and the adapter then share one list and see each other's
     * changes.
     */
    private ArrayList<DeviceItem> mDeviceItems = new ArrayList<>();
    /**
     * Both listeners may stay null; the row handlers check for null before calling them.
     */
    private OnItemClickListener mItemListener = null;
    private OnItemLongClickListener mItemLongClickListener = null;

    public void setItemListener(OnItemClickListener itemListener)
    {
        mItemListener = itemListener;
    }

    public void setItemLongListener(OnItemLongClickListener mItemLongClickListener)
    {
        this.mItemLongClickListener = mItemLongClickListener;
    }

    public FileTransferDeviceAdapter(Context cx) {
        mContext = cx;
    }

    public FileTransferDeviceAdapter(Context cx, ArrayList<DeviceItem> deviceItems) {
        mContext = cx;
        this.mDeviceItems  = deviceItems;
    }

    /**
     * Items match by IP, and the existing item's IP must be non-null because equals is called on
     * it. For example, with [A ip .5 online, B ip .7 offline], adding an item with ip .7 copies
     * its Device into B and gives [B, A]. Only the Device is copied, so B keeps its own name and
     * id.
     */
    public void addOrUpdate(DeviceItem deviceItem)
    {
        boolean isExist = false;

        for (int i = 0; i < mDeviceItems.size(); i++) {
            DeviceItem existingItem = mDeviceItems.get(i);
            Logger.getLogger(getClass()).error("=====" + deviceItem);
            Logger.getLogger(getClass()).error("_____" + deviceItem.getDeviceIp());

            if (existingItem.getDeviceIp().equals(deviceItem.getDeviceIp())) {
                existingItem.setDevice(deviceItem.getDevice());
                // remove(i) returns the item it took out, and add(0, ...) places that item at the
                // head.
                mDeviceItems.add(0, mDeviceItems.remove(i));
                notifyDataSetChanged();
                isExist = true;
            }
        }

        if (!isExist) {
            // insert after the last item that still has an online device
            int insertIndex = 0;
            // The scan covers the whole list, so insertIndex ends one past the last item that has
            // a Device. For [A online, B offline] a new item lands at index 1; on an empty list it
            // lands at 0.
            for (int i = 0; i < mDeviceItems.size(); i++) {
                if (mDeviceItems.get(i).getDevice() != null) {
                    insertIndex = i + 1;
                }
            }
            mDeviceItems.add(insertIndex, deviceItem);
            notifyDataSetChanged();
        }
    }

    public void update(long start, long stop, String deviceId) {

        his:
        for (int i = 0; i < mDeviceItems.size(); i++) {
            DeviceItem device = mDeviceItems.get(i);

            if (device.isEqual(deviceId)) {
                break his;
            }
        }
        notifyDataSetChanged();

    }

    public void add(ArrayList<DeviceItem> sqlDevices) {

        // Appends in the given order with no duplicate check, so adding the same device twice
        // shows it twice.
        mDeviceItems.addAll(sqlDevices);

        notifyDataSetChanged();
    }

    /**
     * The stored paired devices, offline until discovery finds them.
     */
    public void add(DeviceHistoryInfo[] pairedDevices) {
        ArrayList<DeviceItem> items = new ArrayList<>();
        for (DeviceHistoryInfo info : pairedDevices) {
            // A null Device makes the row bind as offline until a discovered device is attached;
            // the TargetInfo is built from the stored record.
            DeviceItem item = new DeviceItem(info.getId(), info.getName(), info.getIp(), null);
            item.setTargetInfo(new TargetInfo(info));
            items.add(item);
        }
        add(items);
    }

    /**
     * Matches by device id, not by IP as addOrUpdate does, and updates in place without
     * reordering. Only the first match changes, and the list refreshes only when something
     * matched.
     */
    public void update(DeviceItem transferDeviceItem) {
        for (int i = 0; i < mDeviceItems.size(); i++) {
            DeviceItem existingItem = mDeviceItems.get(i);
            if (mDeviceItems.get(i).isEqual(transferDeviceItem.getDeviceId())) {
                existingItem.setDevice(transferDeviceItem.getDevice());
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void remove(Device device) {
        DeviceItem result = null;
        for (DeviceItem deviceItem : mDeviceItems) {
            // Uses the isEqual(Device) overload. Only the first match is removed, and the refresh
            // runs even when nothing matched.
            if(deviceItem.isEqual(device))
            {
                result = deviceItem;
                break;
            }
        }

        if( result != null) {
            mDeviceItems.remove(result);
        }
        notifyDataSetChanged();

    }

    public void removeAll() {
        mDeviceItems.clear();
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_device_item_transfer_file, viewGroup, false);
        return new TreeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        TreeViewHolder treeViewHolder = (TreeViewHolder) holder;

        // Label rules: with a Device and a paired IP, the plain name, plus the last_connected
        // suffix when not online. With a Device but an unpaired IP, the create_new suffix and the
        // new-device icon. With no Device, the offline suffix and the offline icon. For example,
        // "TV" with a null Device becomes "TV(" + offline + ")".
        DeviceItem item = mDeviceItems.get(position);

        String name = item.getDeviceName();

        // The icon lives on the item, so it is reset to the paired icon on every bind before the
        // branches below may override it.
        item.setDrawableLeftResId(R.mipmap.paried_device);

        if (item.getDevice() != null) {
            if (MirrorApplication.getInstance().isPairedDevice(item.getDeviceIp())) {
                if (!item.isOnline()) {
                    name += "(" + mContext.getResources().getString(R.string.last_connected) + ")";
                }
            } else {
                name += "(" + mContext.getResources().getString(R.string.create_new) + ")";
                item.setDrawableLeftResId(R.mipmap.device_type_new_device);
            }
        } else {
            // offline
            name = item.getDeviceName() + "(" + mContext.getResources().getString(R.string.offline) + ")";
            item.setDrawableLeftResId(R.mipmap.offline_device);
        }

        treeViewHolder.toggleItem.setTitle(name);
        treeViewHolder.toggleItem.setTitleDrawableLeft(item.getDrawableLeftResId());

        treeViewHolder.toggleItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mItemLongClickListener != null) {
                    mItemLongClickListener.onItemLongClick(mDeviceItems.get(position));
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        treeViewHolder.toggleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemListener != null)
                    mItemListener.onItemClick(mDeviceItems.get(position));
            }
        });


    }

    @Override
    public int getItemCount() {
        return mDeviceItems.size();
    }



    public interface OnItemClickListener {
        void onItemClick(DeviceItem transferDeviceItem);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(DeviceItem deviceItem);
    }

    /**
     * The holder's own onClick is never attached; taps are handled by the listeners that
     * onBindViewHolder sets on toggleItem.
     */
    public class TreeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ToggleItem toggleItem;

        public TreeViewHolder(View itemView) {
            super(itemView);
            toggleItem = (ToggleItem) itemView.findViewById(R.id.toggleDeviceItem);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Returns the Device of the first item whose id matches. It returns null both when no item
     * matches and when the match is offline.
     */
    public Device getDeviceById(String deviceId)
    {
        for (int i = 0; i < mDeviceItems.size(); i++) {
            DeviceItem item = mDeviceItems.get(i);
            if(item.isEqual(deviceId))
            {
                return item.getDevice();
            }
        }
        return null;
    }

    public void offLineDevice(Device device)
    {
        for (int i = 0; i < mDeviceItems.size(); i++) {
            DeviceItem item = mDeviceItems.get(i);
            if(item.isEqual(device))
            {
                // Clearing the Device and moving the item to the tail keeps offline entries behind
                // online ones. The refresh below runs whether or not anything matched.
                item.setDevice(null);
                mDeviceItems.add(mDeviceItems.remove(i));
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void offLineAll()
    {
        // Detaches every Device in place; the order stays unchanged.
        for (DeviceItem item : mDeviceItems)
        {
            item.setDevice(null);
        }
    }

}
