/*
 * Keeps the list of devices offered for file sending and renders it in a RecyclerView, getting
 * discovery events as a DeviceSearchService.DeviceChangedListener once bindService or
 * reBindService registers it for the file-transfer type. Discovered devices go into two static
 * maps, split by whether MirrorApplication reports their IP as paired. mDeviceItems holds the
 * displayed order. The add, remove and pairing handlers put online paired devices at the front,
 * then online unpaired ones, and rows without a Device toward the end. The callbacks update the
 * maps on the calling thread and post changes to mDeviceItems, with notifyDataSetChanged, to the
 * UI thread through the Activity. Each row's view type comes from its DeviceItem, and
 * ItemViewHolder picks texts, colors and icons from that type and, when found by Device key, the
 * device's TargetInfo.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class FileSendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        DeviceSearchService.DeviceChangedListener {

    /**
     * Static, so every adapter instance and every caller of the getters shares these two maps;
     * entries stay until removeDevice or removeAllDevice drops them. Puts, removes, clears and
     * iterations in this class lock the map's own monitor, and getTargetInfo and getDeviceItem
     * walk them in insertion order.
     */
    private static final LinkedHashMap<Device, TargetInfo> mDevicesOnlinePaired = new LinkedHashMap<>();
    private static final LinkedHashMap<Device, TargetInfo> mDevicesUnPaired = new LinkedHashMap<>();

    private Logger mLogger = Logger.getLogger(getClass());

    // includes offline devices, it's not the currently discovered.
    private final ArrayList<DeviceItem> mDevicesOffline = new ArrayList<>();

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder only separates EMPTY_VIEW
     * from the rest, and ItemViewHolder switches on the other three to style a row.
     */
    private final int EMPTY_VIEW = 0, ONLINE_PAIRED = 1, ONLINE_UNPAIRED = 2, OFFLINE_PAIRED = 3;

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * The rows as displayed: RecyclerView position n is index n here, except that an empty list
     * still yields one EMPTY_VIEW row. It is handed to the search service through
     * fillDeviceByListener and reordered by the listener callbacks.
     */
    private ArrayList<DeviceItem> mDeviceItems = new ArrayList<>();
    private Activity mContext;

    public FileSendAdapter(Activity mContext) {
        this.mContext = mContext;
    }

    /**
     * Binding is asynchronous. This adapter is registered as listener for the file-transfer type,
     * and its list handed to the service, only once onBindSuccess runs.
     */
    public void bindService() {
        DeviceSearchManager.getInstance().bindService(new DeviceSearchManager.OnBindSuccessListener() {

            @Override
            public void onBindSuccess(DeviceSearchService deviceSearchService) {
                DeviceSearchManager.getInstance().getDeviceSearchServiceOnly().bindDeviceSearchService(
                        FileSendAdapter.this,
                        DlnaManager.fileTransferType);

                // Passes the adapter's own mDeviceItems list object to the service; nothing here
                // calls notifyDataSetChanged afterwards.
                DeviceSearchManager.getInstance().getDeviceSearchServiceOnly().fillDeviceByListener(mDeviceItems);
            }
        });
    }

    /**
     * Copes with a service that was never bound (null) and logs rather than rethrows any
     * exception, so it can be called during teardown in any state.
     */
    public void unbindService() {
        try {
            DeviceSearchService searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
            if (searchService != null) {
                searchService.unbindDeviceSearchService();
            }
        } catch (Exception e) {
            mLogger.error("unbindService : " + e.toString());
        }
    }

    /**
     * Returns the shared static map itself rather than a copy, so callers see later updates;
     * iterating it alongside the callbacks needs the same synchronization on the map that this
     * class uses.
     */
    public LinkedHashMap<Device, TargetInfo> getDevicesOnlinePaired() {
        return mDevicesOnlinePaired;
    }

    public LinkedHashMap<Device, TargetInfo> getDevicesUnPaired() {
        return mDevicesUnPaired;
    }


    /**
     * Only two layouts exist: the empty placeholder for EMPTY_VIEW, and one device row layout
     * reused by all three device types, which onBindViewHolder then styles.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == EMPTY_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.mirror_screen_devices_empty_item, parent, false);
            viewHolder = new EmptyViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.mirror_screen_devices_item, parent, false);
            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Styles the row from its view type and wires click handlers. The handlers capture the bound
     * position and read mDeviceItems at that index when clicked, so the click reports whatever
     * item sits there at click time.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        int itemType = getItemViewType(position);
        // The placeholder row gets no styling and no click handlers; returning here also skips the
        // long-click wiring below.
        if (holder instanceof EmptyViewHolder) {
            return;
        }else{
            if (itemType == ONLINE_PAIRED) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // The TargetInfo is looked up by the Device of the entry in mDeviceItems. A null
                // result falls back to the styling that uses only the view type.
                TargetInfo targetInfo = getTargetInfoOfItem(position);
                if (targetInfo != null) {
                    itemViewHolder.setDeviceType(targetInfo, itemType);
                } else {
                    itemViewHolder.setDeviceType(itemType);
                }

                // Name, IP and click listener are set while holding the paired map's monitor,
                // though the values themselves come from mDeviceItems.
                synchronized (mDevicesOnlinePaired) {
                    itemViewHolder.setName(mDeviceItems.get(position).getDeviceName());
                    itemViewHolder.setIp(mDeviceItems.get(position).getDeviceIp());
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClick(mDeviceItems.get(position));
                            }
                        }
                    });
                }
            }
            else if (itemType == ONLINE_UNPAIRED) {
                ItemViewHolder unView = (ItemViewHolder) holder;
                TargetInfo targetInfo = getTargetInfoOfItem(position);
                if (targetInfo != null) {
                    unView.setDeviceType(targetInfo, itemType);
                } else {
                    unView.setDeviceType(itemType);
                }

                // Works like the paired branch, but any exception while reading the row is printed
                // and the row is left partly filled instead of failing the bind.
                synchronized (mDevicesUnPaired) {
                    try {
                        unView.setName(mDeviceItems.get(position).getDeviceName());
                        unView.setIp(mDeviceItems.get(position).getDeviceIp());
                        unView.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClick(mDeviceItems.get(position));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (itemType == OFFLINE_PAIRED) {
                ItemViewHolder offlineView = (ItemViewHolder) holder;
                TargetInfo targetInfo = getTargetInfoOfItem(position);
                if (targetInfo != null) {
                    offlineView.setDeviceType(targetInfo, itemType);
                } else {
                    offlineView.setDeviceType(itemType);
                }

                // Offline rows are bound without any lock or exception guard.
                offlineView.setName(mDeviceItems.get(position).getDeviceName());
                offlineView.setIp(mDeviceItems.get(position).getDeviceIp());
                offlineView.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(mDeviceItems.get(position));
                        }
                    }
                });
            }
        }

        // Attached to every device row, but the view type is checked again at click time, so
        // unpaired and empty rows never reach the listener. Returning true consumes the long press
        // in every case, even with no listener set.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemLongClickListener != null
                        && getItemViewType(position) != ONLINE_UNPAIRED && getItemViewType(position) != EMPTY_VIEW) {
                    mOnItemLongClickListener.onItemLongClick(mDeviceItems.get(position));
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the placeholder shows. For example, zero devices
        // give a count of 1, and position 0 maps to EMPTY_VIEW in getItemViewType.
        return mDeviceItems.size() == 0 ? 1 : mDeviceItems.size();
    }

    /**
     * The order of the checks matters. A null entry counts as ONLINE_UNPAIRED. A missing Device or
     * an offline flag takes precedence over pairing and gives OFFLINE_PAIRED. Only an online item
     * whose IP MirrorApplication reports as paired gets ONLINE_PAIRED. Any exception, such as an
     * IndexOutOfBoundsException for a position past the end, falls through to ONLINE_UNPAIRED.
     */
    public int getItemViewType(int position) {
        try {
            if (mDeviceItems.size() == 0) {
                return EMPTY_VIEW;
            } else {
                if (mDeviceItems.get(position) == null) {
                    return ONLINE_UNPAIRED;
                }

                if (mDeviceItems.get(position).getDevice() == null
                        || !mDeviceItems.get(position).isOnLine()) {
                    return OFFLINE_PAIRED;
                }

                if (MirrorApplication.getInstance().isPairedDevice(mDeviceItems.get(position).getDeviceIp())) {
                    return ONLINE_PAIRED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ONLINE_UNPAIRED;
    }

    public DeviceItem getItem(int position) {
        return mDeviceItems.get(position);
    }

    /**
     * Re-registers with an already bound service the same way bindService's success callback does,
     * without binding again. Does nothing when no service is available, and logs any failure.
     */
    public void reBindService() {
        if (DeviceSearchManager.getInstance().getDeviceSearchServiceOnly() != null) {
            try {
                DeviceSearchManager.getInstance().getDeviceSearchServiceOnly().bindDeviceSearchService(
                        FileSendAdapter.this,
                        DlnaManager.fileTransferType);

                DeviceSearchManager.getInstance().getDeviceSearchServiceOnly().fillDeviceByListener(mDeviceItems);
            } catch (Exception e) {
                mLogger.error("reBindService : " + e.toString());
            }
        }
    }

    /**
     * All work runs on the UI thread. A paired device keeps its row: the item matched by IP loses
     * its Device, is marked offline and moves to the end, so getItemViewType then reports
     * OFFLINE_PAIRED. An unpaired device's row is dropped. A DeviceItem without a Device changes
     * nothing, but the list is still refreshed.
     */
    public void removeDevice(DeviceItem deviceItem) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceItem.getDevice() != null) {
                    if (isPairedDevice(deviceItem)) {
                        if (mDevicesOnlinePaired.containsKey(deviceItem.getDevice())) {
                            synchronized (mDevicesOnlinePaired) {
                                mDevicesOnlinePaired.remove(deviceItem.getDevice());
                            }
                            // The offline record wraps the Device just removed from the map;
                            // onDeviceAdd removes it again by IP when the device comes back
                            // paired.
                            mDevicesOffline.add(new DeviceItem(deviceItem.getDevice()));
                        }

                        if (mDeviceItems.size() != 0) {
                            for (int i = 0; i < mDeviceItems.size(); i++) {
                                if (mDeviceItems.get(i).isEqualIp(deviceItem.getDeviceIp())){
                                    mDeviceItems.get(i).setDevice(null);
                                    mDeviceItems.get(i).setOnLine(false);
                                    // remove(i) returns the item and add appends it, which moves
                                    // it to the end. For example, [A, B, C] with B going offline
                                    // becomes [A, C, B]. The break is needed because the indices
                                    // shift after the move.
                                    mDeviceItems.add(mDeviceItems.remove(i));
                                    break;
                                }
                            }
                        }
                    } else {
                        if (mDevicesUnPaired.containsKey(deviceItem.getDevice())) {
                            synchronized (mDevicesUnPaired) {
                                mDevicesUnPaired.remove(deviceItem.getDevice());
                            }
                        }

                        for (int i = 0; i < mDeviceItems.size(); i++) {
                            if (mDeviceItems.get(i).isEqualIp(deviceItem.getDeviceIp())) {
                                mDeviceItems.remove(i);
                                break;
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Counts positions through the paired map first, then the unpaired map, both in insertion
     * order. For example, with two paired and three unpaired entries, position 3 returns the
     * second unpaired TargetInfo and positions 5 and up return null. Offline rows are not counted.
     */
    @Nullable
    public TargetInfo getTargetInfo(int position) {
        int count = 0;

        synchronized (mDevicesOnlinePaired) {
            Iterator<Map.Entry<Device, TargetInfo>> mDevices = mDevicesOnlinePaired.entrySet().iterator();
            while (mDevices.hasNext()) {
                Map.Entry<Device, TargetInfo> map = mDevices.next();
                if (count++ == position) {
                    return map.getValue();
                }
            }
        }

        synchronized (mDevicesUnPaired) {
            Iterator<Map.Entry<Device, TargetInfo>> mDevices = mDevicesUnPaired.entrySet().iterator();
            while (mDevices.hasNext()) {
                Map.Entry<Device, TargetInfo> map = mDevices.next();
                if (count++ == position) {
                    return map.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Looks the row's Device up by key, in the paired map first and then the unpaired one. A null
     * item, or an item without a Device as offline rows have after removeDevice, yields null and
     * so gets the type-only styling.
     */
    @Nullable
    private TargetInfo getTargetInfoOfItem(int position) {
        DeviceItem item = mDeviceItems.get(position);
        if (item == null || item.getDevice() == null) {
            return null;
        }
        synchronized (mDevicesOnlinePaired) {
            TargetInfo info = mDevicesOnlinePaired.get(item.getDevice());
            if (info != null) {
                return info;
            }
        }
        synchronized (mDevicesUnPaired) {
            return mDevicesUnPaired.get(item.getDevice());
        }
    }

    /**
     * Walks the same positional order as getTargetInfo, then continues into mDevicesOffline. Map
     * entries yield a new DeviceItem wrapping the key, while offline entries return the stored
     * instance itself.
     */
    @Nullable
    private DeviceItem getDeviceItem(int position) {
        int count = 0;

        synchronized (mDevicesOnlinePaired) {
            Iterator<Map.Entry<Device, TargetInfo>> mDevices = mDevicesOnlinePaired.entrySet().iterator();
            while (mDevices.hasNext()) {
                Map.Entry<Device, TargetInfo> map = mDevices.next();
                if (position == count++) {
                    return new DeviceItem(map.getKey());
                }
            }
        }

        synchronized (mDevicesUnPaired) {
            Iterator<Map.Entry<Device, TargetInfo>> mDevices = mDevicesUnPaired.entrySet().iterator();
            while (mDevices.hasNext()) {
                Map.Entry<Device, TargetInfo> map = mDevices.next();
                if (position == count++) {
                    return new DeviceItem(map.getKey());
                }
            }
        }

        synchronized (mDevicesOffline) {
            for (DeviceItem deviceItem : mDevicesOffline) {
                if (position == count++) {
                    return deviceItem;
                }
            }
        }

        return null;
    }

    /**
     * Empties the rows, the offline list and both shared static maps, then hands mDeviceItems to
     * the service again. If getDeviceSearchServiceOnly returns null, the call throws a
     * NullPointerException, which is logged, and the list stays empty. The refresh runs either
     * way.
     */
    public void removeAllDevice() {
        mDeviceItems.clear();

        synchronized (mDevicesOffline) {
            mDevicesOffline.clear();
        }

        synchronized (mDevicesOnlinePaired) {
            mDevicesOnlinePaired.clear();
        }

        synchronized (mDevicesUnPaired) {
            mDevicesUnPaired.clear();
        }

        try {
            DeviceSearchManager.getInstance().getDeviceSearchServiceOnly().fillDeviceByListener(mDeviceItems);
        } catch (Exception e) {
            mLogger.error("FileSendAdapter: " + e.toString());
        }

        notifyDataSetChanged();
    }

    /**
     * Determine whether it is a paired device
     */
    public boolean isPairedDevice(DeviceItem deviceItem) {
        // Pairing is decided by the item's IP alone, through MirrorApplication; the Device object
        // plays no part.
        return MirrorApplication.getInstance().isPairedDevice(deviceItem.getDeviceIp());
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    /**
     * Returns the Device of the first row with a matching IP. The result is null both for an
     * offline row and when no row matches.
     */
    public Device getDeviceByIp(String ip) {
        for (DeviceItem mDeviceItem : mDeviceItems) {
            if (mDeviceItem.isEqualIp(ip)) {
                return mDeviceItem.getDevice();
            }
        }
        return null;
    }

    /**
     * Updates the maps on the caller's thread and posts the row update to the UI thread. A null
     * object stops before anything is recorded. Any object that is not a TargetInfo throws a
     * ClassCastException at the cast below.
     */
    @Override
    public void onDeviceAdd(Device device, Object object) {
        if (device != null) {
            mLogger.info("onDeviceAdd: " + device.getDisplayString());
        }

        if (object == null) {
            mLogger.info("object is null: ");
            return;
        }

        final DeviceItem deviceItem = new DeviceItem(device);
        if (isPairedDevice(deviceItem)) {
            synchronized (mDevicesOnlinePaired) {
                mDevicesOnlinePaired.put(device, (TargetInfo) object);
            }
            // A paired device that is online again is no longer offline, so its offline record is
            // dropped, matched by IP; only the first match is removed.
            synchronized (mDevicesOffline) {
                for (int i = 0; i < mDevicesOffline.size(); i++) {
                    if (mDevicesOffline.get(i).isEqualIp(DeviceSearchService.getIp(device))) {
                        mDevicesOffline.remove(i);
                        break;
                    }
                }
            }
        } else {
            synchronized (mDevicesUnPaired) {
                mDevicesUnPaired.put(device, (TargetInfo) object);
            }
            mLogger.info("onDeviceAdd UnPaired: " + device.getDisplayString());
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An item without an IP gets no row, although its map entry above has already been
                // stored.
                if (deviceItem == null || deviceItem.getDeviceIp() == null) {
                    mLogger.info("invalid item " + device.getDisplayString());
                    return;
                }
                deviceItem.setOnLine(true);

                // A paired device replaces any row with the same IP, such as its offline entry,
                // and goes to the top, which keeps online paired devices ahead of the rest.
                if (isPairedDevice(deviceItem)) {
                    for (int j = 0; j < mDeviceItems.size(); j++) {
                        if (mDeviceItems.get(j).isEqualIp(deviceItem.getDeviceIp())) {
                            mDeviceItems.remove(j);
                            break;
                        }
                    }
                    mLogger.info("add paired item " + device.getDisplayString());
                    mDeviceItems.add(0, deviceItem);

                } else {
                    // An unpaired device goes just before the first row without a Device, so after
                    // the rows that still have one and ahead of the offline ones. For example, in
                    // [P1, U1, O1] with O1 device-less, the new row goes to index 2. If no such
                    // row exists, index ends at size and the item is appended.
                    int index = 0;
                    while (index < mDeviceItems.size()) {
                        if (mDeviceItems.get(index).getDevice() == null) {
                            break;
                        }
                        index++;
                    }
                    mLogger.info("add non-paired item " + device.getDisplayString());
                    mDeviceItems.add(index, deviceItem);
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * A finished scan clears everything and hands the list to the service again, on the UI thread.
     * Otherwise only the given device is removed, and removeDevice posts its own UI-thread work.
     */
    @Override
    public void onDeviceRemove(Device device, boolean isScanFinished) {
        if (isScanFinished) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAllDevice();
                }
            });
        } else {
            Device removeDevice = device;
            removeDevice(new DeviceItem(removeDevice));
        }

    }

    /**
     * Reorders rows when the pairing state of an IP changes; the work runs on the UI thread.
     */
    @Override
    public void onPairedDeviceChanged(final String ipAddress, final boolean isPair) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i;
                if (isPair) {
                    for (i = 0; i < mDeviceItems.size(); i++) {
                        if (mDeviceItems.get(i).isEqualIp(ipAddress)) {
                            // Moves the match to the front. Adding at 0 shifts the original to i +
                            // 1, which is then removed. For example, [A, B, C] with C paired
                            // becomes [C, A, B, C], then [C, A, B].
                            mDeviceItems.add(0, mDeviceItems.get(i));
                            mDeviceItems.remove(i + 1);
                            break;
                        }
                    }
                    // With no rows at all, the activity's static qrDeviceItem is shown as the only
                    // row.
                    if (mDeviceItems.size() == 0) {
                        mDeviceItems.add(0,FileSendActivity.qrDeviceItem);
                    }
                } else {
                    // On unpairing, the row is taken out and reinserted after the rows that are
                    // still online and paired.
                    DeviceItem deviceItem = null;
                    for (i = 0; i < mDeviceItems.size(); i++) {
                        if (mDeviceItems.get(i).isEqualIp(ipAddress)) {
                            deviceItem = mDeviceItems.get(i);
                            mDeviceItems.remove(i);
                            break;
                        }
                    }

                    if (deviceItem == null) {
                        mLogger.info("no item for " + ipAddress);
                    } else if(mDeviceItems.size() == 0){
                        // If nothing else remains, the item goes back as the only row.
                        mDeviceItems.add(deviceItem);
                    }else{
                        for (i = 0; i < mDeviceItems.size(); i++){
                            // Inserts before the first row that lacks a Device, is offline, or is
                            // not paired by IP. For example, [X, P1, U1] with X unpaired becomes
                            // [P1, U1] after removal, and X goes back at index 1, giving [P1, X,
                            // U1].
                            if(mDeviceItems.get(i).getDevice() == null || !mDeviceItems.get(i).isOnLine() || !(MirrorApplication.getInstance().isPairedDevice(mDeviceItems.get(i).getDeviceIp()))) {
                                mDeviceItems.add(i, deviceItem);
                                break;
                            }
                            // Reached only when the last row also failed the test above, so the
                            // item is appended after all the online paired rows. The break ends
                            // the loop, whose size has just grown.
                            if(i == mDeviceItems.size() - 1){
                                mDeviceItems.add(deviceItem);
                                break;
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(DeviceItem deviceItem);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(DeviceItem deviceItem);
    }

    /**
     * Holds the five views of a device row, looked up once per inflated view, and applies texts,
     * colors and icons by view type.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView deviceTypeIcon;
        private TextView name;
        private ImageView icon;
        private TextView mDeviceState;
        private TextView mIp;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.mirrorScreenItemIcon);
            this.name = (TextView) view.findViewById(R.id.mirrorScreenDeviceName);
            this.deviceTypeIcon = (ImageView) view.findViewById(R.id.mirrorScreenType);
            this.mDeviceState = (TextView) view.findViewById(R.id.mirrorScreenDeviceState);
            this.mIp = (TextView) view.findViewById(R.id.mirrorScreenItemIp);
        }

        public void setName(String str) {
            this.name.setText(str);
        }

        public void setIp(String str) {
            this.mIp.setText(str);
        }

        /**
         * Styling used when no TargetInfo is known: fixed generic enabled or disabled icons.
         * EMPTY_VIEW, or any other value, matches no case and changes nothing.
         */
        public void setDeviceType(int type) {
            switch (type) {
                case ONLINE_PAIRED:
                    deviceTypeIcon.setImageResource(R.mipmap.icon_arrow_left);
                    icon.setImageResource(R.drawable.icon_pc_enable);
                    name.setTextColor(Color.BLACK);
                    mDeviceState.setText(R.string.paired);
                    break;
                case ONLINE_UNPAIRED:
                    deviceTypeIcon.setImageResource(R.mipmap.icon_arrow_left);
                    icon.setImageResource(R.drawable.icon_pc_enable);
                    name.setTextColor(Color.BLACK);
                    mDeviceState.setText(R.string.new_str);
                    break;
                case OFFLINE_PAIRED:
                    deviceTypeIcon.setImageResource(R.mipmap.icon_arrow_left);
                    icon.setImageResource(R.drawable.icon_pc_disable);
                    name.setTextColor(mContext.getResources().getColor(R.color.textColor_FFCCCCCC));
                    mDeviceState.setText(R.string.offline);
                    break;
            }
        }

        /**
         * Styling used when a TargetInfo was found. The OFFLINE_PAIRED case leaves the arrow image
         * as it was. The row icon is always chosen from the client type afterwards, even for type
         * codes that match no case.
         */
        public void setDeviceType(TargetInfo targetInfo, int type) {
            switch (type) {
                case ONLINE_PAIRED:
                    deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    mDeviceState.setText(R.string.paired);
                    name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case ONLINE_UNPAIRED:
                    deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    mDeviceState.setText(R.string.common_new);
                    name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case OFFLINE_PAIRED:
                    mDeviceState.setText(R.string.offline);
                    name.setTextColor(mContext.getResources().getColor(R.color.color_text_light_blue));
                    break;
            }

            icon.setImageResource(getResourceCollection(targetInfo, type));
        }

        /**
         * Picks the device icon for the client type and online state
         */
        public int getResourceCollection(TargetInfo targetInfo, int type) {
            // Offline rows get the offline icon set, and every other type gets the online
            // file-transfer set. A null TargetInfo, a null client type, or a type other than TV,
            // AppleTV, PC or MAC falls back to the PC icon of that set.
            if (type == OFFLINE_PAIRED) {
                if (targetInfo != null && targetInfo.getType() != null) {
                    if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.TV)) {
                        return R.mipmap.device_offline_android_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.AppleTV)) {
                        return R.mipmap.device_offline_apple_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                        return R.mipmap.device_offline_pc;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                        return R.mipmap.device_offline_mac;
                    }
                }
                return R.mipmap.device_offline_pc;
            } else {
                if (targetInfo != null && targetInfo.getType() != null) {
                    if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.TV)) {
                        return R.mipmap.device_online_file_android_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.AppleTV)) {
                        return R.mipmap.device_online_file_apple_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                        return R.mipmap.device_online_file_pc;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                        return R.mipmap.device_online_file_mac;
                    }
                }
                return R.mipmap.device_online_file_pc;
            }
        }
    }
}
