/*
 * Shows discovered devices for file sending as paired, unpaired and offline rows in a
 * RecyclerView, with one placeholder row when nothing is listed. Discovery callbacks from
 * DeviceSearchService store each device's TargetInfo in static maps on the calling thread. They
 * then post row changes to the UI thread and refresh the whole list. Paired devices are inserted
 * at the top, unpaired online ones after every row that still has a device, and paired devices
 * removed through markOffline stay as offline rows at the end. bindService or rebindService
 * registers this adapter as the service's listener and starts a search over the row list;
 * unbindService releases the service.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import dlna.DlnaManager;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

/**
 * The adapter is also the discovery listener, so search results flow straight from the service
 * callbacks into the rows.
 */
public class FileSendAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DeviceSearchService.DeviceSearchListener {

    /**
     * Discovery details keyed by device, split by whether the device's IP was paired when it was
     * added. Being static, they are shared by every adapter instance. Every access holds the map's
     * own lock because onDeviceAdded writes them on the caller's thread rather than the UI thread.
     */
    private static final LinkedHashMap<Device, TargetInfo> pairedTargets = new LinkedHashMap<>();
    private static final LinkedHashMap<Device, TargetInfo> unpairedTargets = new LinkedHashMap<>();

    /**
     * View type codes returned by getItemViewType; they choose the layout in onCreateViewHolder
     * and the styling at bind time.
     */
    private final int typeEmpty = 0;
    private final int typePaired = 1;
    private final int typeUnpaired = 2;
    private final int typeOffline = 3;

    private Logger log = Logger.getLogger("FileSendAdapter");

    /**
     * Rows in display order, also handed to the service's searchDevices. The discovery callbacks
     * post their changes to this list to the UI thread.
     */
    private ArrayList<DeviceItem> items = new ArrayList<>();
    private Activity activity;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    // 保存被移除的在线设备（用于标记为离线）
    private final ArrayList<DeviceItem> removedItems = new ArrayList<>();

    /**
     * The activity is used to inflate rows, read colours and run list changes on its UI thread.
     */
    public FileSendAdapter(Activity activity) {
        this.activity = activity;
    }

    // === RecyclerView.Adapter overrides ===

    @Override
    public int getItemCount() {
        // An empty list still reports one row so the no-devices placeholder is shown;
        // getItemViewType returns typeEmpty for it.
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Offline is checked first, so a row with no device or not online is offline even when its
        // IP is paired. Otherwise the paired-IP check decides, and any exception falls through to
        // unpaired.
        try {
            if (items.size() == 0) return typeEmpty;
            if (items.get(position) != null &&
                    (items.get(position).getDevice() == null || !items.get(position).isOnLine())) {
                return typeOffline;
            }
            if (MirrorApplication.getInstance().isPairedDeviceIp(items.get(position).getDeviceIp())) {
                return typePaired;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeUnpaired;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the empty type gets the placeholder layout; paired, unpaired and offline rows share
        // one row layout and differ only in the styling applied at bind time.
        if (viewType == typeEmpty) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_no_devices, parent, false);
            return new EmptyViewHolder(view);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.item_file_send, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
        // The placeholder row has no data, so it gets no text or listeners.
        if (viewHolder instanceof EmptyViewHolder) return;

        // The type is recomputed from the row's current state rather than taken from the holder,
        // so styling follows the latest online and pairing status.
        int type = getItemViewType(position);
        if (type == typePaired) {
            DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
            // The row's device is used to look up its TargetInfo in the target maps. Without one,
            // only the generic style for the type is applied.
            TargetInfo info = findTargetInfo(items.get(position));
            if (info != null)
                holder.bindTargetInfo(info, type);
            else
                holder.applyTypeStyle(type);

            synchronized (pairedTargets) {
                holder.setName(items.get(position).getDeviceName());
                holder.setIp(items.get(position).getDeviceIp());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(items.get(position));
                        }
                    }
                });
            }
        } else if (type == typeUnpaired) {
            DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
            TargetInfo info = findTargetInfo(items.get(position));
            if (info != null)
                holder.bindTargetInfo(info, type);
            else
                holder.applyTypeStyle(type);
            synchronized (unpairedTargets) {
                try {
                    holder.setName(items.get(position).getDeviceName());
                    holder.setIp(items.get(position).getDeviceIp());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) {
                                clickListener.onItemClick(items.get(position));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == typeOffline) {
            DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
            TargetInfo info = findTargetInfo(items.get(position));
            if (info != null)
                holder.bindTargetInfo(info, type);
            else
                holder.applyTypeStyle(type);
            holder.setName(items.get(position).getDeviceName());
            holder.setIp(items.get(position).getDeviceIp());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(items.get(position));
                    }
                }
            });
        }

        // Long presses are consumed on every device row, but only paired and offline rows are
        // passed to the long-click listener; unpaired rows ignore them.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getItemViewType(position) != typeUnpaired && getItemViewType(position) != typeEmpty) {
                    longClickListener.onItemLongClick(items.get(position));
                }
                return true;
            }
        });
    }

    // === DeviceSearchService.DeviceSearchListener overrides ===

    @Override
    public void onDeviceAdded(Device device, Object object) {


        if (device != null) {

            log.info("onDeviceAdd: " + device.getDisplayString());
        }

        // Without a TargetInfo the device is neither stored in the maps nor added as a row.
        if (object == null) {
            log.info("object is null: ");
            return;
        }

        // Pairing is judged from the device's IP against the application's paired list, both here
        // and again on the UI thread.
        final DeviceItem item = new DeviceItem(device);

        // For a paired device the TargetInfo is stored and the first removal record with the same
        // IP is dropped, since the device is reachable again.
        if (isPaired(item)) {
            synchronized (pairedTargets) {
                pairedTargets.put(device, (TargetInfo) object);
            }

            synchronized (removedItems) {
                for (int i = 0; i < removedItems.size(); i++) {
                    if (removedItems.get(i).isEqualIp(DeviceSearchService.getIpAddress(device))) {
                        removedItems.remove(i);
                        break;
                    }
                }
            }
        } else {
            synchronized (unpairedTargets) {
                unpairedTargets.put(device, (TargetInfo) object);
            }
            log.info("onDeviceAdd UnPaired: " + device.getDisplayString());
        }


        // Map updates above happen on the caller's thread; the row list itself is only changed
        // inside this UI-thread task.
        activity.runOnUiThread(new Runnable()

        {
            @Override
            public void run() {
                if (item == null || item.getDeviceIp() == null) {
                    log.info("invalid item " + device.getDisplayString());
                    return;
                }

                // The new item is marked online before insertion so getItemViewType does not
                // classify it as offline.
                item.setOnLine(true);

                // A paired device replaces any row with the same IP, including an offline one, and
                // goes to the top. Example: rows [P1, U1, offline P2] and P2 reappears: the
                // offline row is removed and P2 is inserted at index 0, giving [P2, P1, U1].
                if (isPaired(item)) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isEqualIp(item.getDeviceIp())) {
                            items.remove(i);
                            break;
                        }
                    }
                    log.info("add paired item " + device.getDisplayString());
                    items.add(0, item);
                } else {

                    // Unpaired devices go just before the first row with no device, that is after
                    // every device row and ahead of offline rows whose device was cleared.
                    // Example: rows [P1, U1, Off] give idx 2, so the result is [P1, U1, new, Off].
                    int idx = 0;
                    while (idx < items.size() && items.get(idx).getDevice() != null) {
                        idx++;
                    }

                    log.info("add non-paired item " + device.getDisplayString());

                    items.add(idx, item);

                }

                // The whole list is refreshed because rows may have moved as well as been added.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemoved(Device device, boolean removeAll) {
        // removeAll resets everything on the UI thread. A single removal goes to markOffline,
        // which posts its own work to the UI thread, with a new DeviceItem so rows can be matched
        // by the device's IP.
        if (removeAll) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearDevices();
                }
            });
        } else {
            markOffline(new DeviceItem(device));
        }
    }

    @Override
    public void onDeviceOnlineChanged(String ip, boolean isOnline) {


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceItem tempItem = null;

                // The matching row moves to the top: inserting it at 0 shifts the original to i+1,
                // which is then removed. Example: [A, B, C] with C matching at 2 becomes [C, A, B,
                // C], then index 3 is removed to give [C, A, B].
                if (isOnline) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isEqualIp(ip)) {
                            items.add(0, items.get(i));
                            items.remove(++i);
                            break;
                        }
                    }
                    // When there are no rows at all, the device selected in FileSendActivity is
                    // listed instead.
                    if (items.size() == 0) {
                        items.add(0, FileSendActivity.selectedDevice);
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isEqualIp(ip)) {
                            tempItem = items.get(i);
                            items.remove(i);
                            break;
                        }
                    }

                    if (tempItem == null) {
                        // Nothing is listed for this IP, so there is nothing to move.
                    } else if (items.size() == 0) {
                        items.add(tempItem);
                    } else {
                        // The row is reinserted before the first row that has no device, is not
                        // online or is not paired, so it lands after the online paired rows.
                        // Example: [P1, P2, U1] puts it at index 2, while [P1, P2] reaches the
                        // last index without a match and appends it.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getDevice() == null || !items.get(i).isOnLine() || !MirrorApplication.getInstance().isPairedDeviceIp(items.get(i).getDeviceIp())) {
                                items.add(i, tempItem);
                                break;
                            } else if (i == items.size() - 1) {
                                items.add(tempItem);
                                break;
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    // === Helpers ===

    public Device findDeviceByIp(String ip) {
        // Returns the device of the first row with the given IP. This is null for an offline row
        // whose device was cleared and null when no row matches.
        for (DeviceItem item : items) {
            if (item != null && item.isEqualIp(ip)) {
                return item.getDevice();
            }
        }
        return null;
    }

    public void bindService() {
        // The service arrives asynchronously; once it is ready this adapter is registered for
        // file-transfer discovery and a search starts with the current rows.
        DeviceSearchManager.getInstance().getServiceAsync(new DeviceSearchManager.ServiceCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                DeviceSearchManager.getInstance().getServiceOnly()
                        .registerListener(FileSendAdapter.this, DlnaManager.fileTransferType);

                DeviceSearchManager.getInstance().getServiceOnly().searchDevices(items);
            }
        });
    }

    public void rebindService() {
        // Acts only when the service already exists. A registration or search failure is logged
        // rather than thrown.
        if (DeviceSearchManager.getInstance().getServiceOnly() != null) {

            try {
                DeviceSearchManager.getInstance().getServiceOnly().registerListener(this,
                        DlnaManager.fileTransferType);

                DeviceSearchManager.getInstance().getServiceOnly().searchDevices(items);
            } catch (Exception e) {
                log.error("reBindService : " + e.toString());
            }

        }
    }

    public void unbindService() {
        try {
            // Releases the shared service if one exists; any failure is logged.
            DeviceSearchService service = DeviceSearchManager.getInstance().getServiceOnly();
            if (service != null) {
                service.release();
            }
        } catch (Exception e) {

            log.error("unbindService : " + e.toString());
        }
    }

    public TargetInfo getTargetInfo(int index) {
        // The index counts over paired entries and then unpaired ones in map insertion order, not
        // over the rows. Example: with two paired and one unpaired entry, index 2 returns the
        // unpaired one and index 3 returns null.
        int i = 0;
        synchronized (pairedTargets) {
            for (Map.Entry<Device, TargetInfo> pairedTarget : pairedTargets.entrySet()) {
                if (i++ == index)
                    return pairedTarget.getValue();
            }
        }
        synchronized (unpairedTargets) {
            for (Map.Entry<Device, TargetInfo> unpairedTarget : unpairedTargets.entrySet()) {
                if (i++ == index)
                    return unpairedTarget.getValue();
            }
        }
        return null;
    }

    private TargetInfo findTargetInfo(DeviceItem item) {
        // Rows without a device, such as offline ones, have no TargetInfo. The paired map is
        // searched before the unpaired one.
        if (item == null || item.getDevice() == null) return null;
        synchronized (pairedTargets) {
            TargetInfo info = pairedTargets.get(item.getDevice());
            if (info != null) return info;
        }
        synchronized (unpairedTargets) {
            return unpairedTargets.get(item.getDevice());
        }
    }

    /**
     * Pairing is decided by IP alone, through the application's paired-IP list.
     */
    public boolean isPaired(DeviceItem device) {
        return MirrorApplication.getInstance().isPairedDeviceIp(device.getDeviceIp());
    }

    /**
     * Empties the rows, removal records and both target maps, then restarts the search with the
     * empty list. If the service is missing or the search throws, the error is logged and the list
     * is still refreshed.
     */
    public void clearDevices() {
        items.clear();
        synchronized (removedItems) {
            removedItems.clear();
        }
        synchronized (pairedTargets) {
            pairedTargets.clear();
        }
        synchronized (unpairedTargets) {
            unpairedTargets.clear();
        }

        try {
            DeviceSearchManager.getInstance().getServiceOnly().searchDevices(items);

        } catch (Exception e) {

            log.error("FileSendAdapter: " + e.toString());
        }
        notifyDataSetChanged();
    }

    /**
     * Paired devices stay listed: the row's device is cleared, the row is marked offline and moved
     * to the end, and a removal record is kept only if the device had a stored TargetInfo.
     * Unpaired devices are dropped from both the map and the list. An item with no device changes
     * nothing but still refreshes the list.
     */
    public void markOffline(DeviceItem item) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item.getDevice() != null) {
                    if (isPaired(item)) {
                        synchronized (pairedTargets) {
                            if (pairedTargets.containsKey(item.getDevice())) {
                                pairedTargets.remove(item.getDevice());
                                synchronized (removedItems) {
                                    removedItems.add(new DeviceItem(item.getDevice()));
                                }
                            }
                        }

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).isEqualIp(item.getDeviceIp())) {
                                items.get(i).setDevice(null);
                                items.get(i).setOnLine(false);
                                items.add(items.remove(i));
                                break;
                            }
                        }
                    } else {
                        synchronized (unpairedTargets) {
                            unpairedTargets.remove(item.getDevice());
                        }
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).isEqualIp(item.getDeviceIp())) {
                                items.remove(i);
                                break;
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(FileSendAdapter.ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    // === ViewHolders ===

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, statusView, ipView;
        private ImageView iconView, typeIcon;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.type_icon);
            nameView = itemView.findViewById(R.id.device_name);
            iconView = itemView.findViewById(R.id.status_icon);
            statusView = itemView.findViewById(R.id.status_text);
            ipView = itemView.findViewById(R.id.ip_address);
        }

        /**
         * Offline rows use the icon variants ending in _b and other rows the plain ones. A missing
         * TargetInfo, a null type or any other client type falls back to the desktop icon.
         */
        public int getIconResId(TargetInfo target, int type) {
            if (type == typeOffline) {
                if (target != null && target.getType() != null) {
                    if (target.getType().equals(ScreenMirrorProto.ClientType.TV))
                        return R.mipmap.type_tv_b;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.AppleTV))
                        return R.mipmap.type_appletv_b;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.PC))
                        return R.mipmap.type_desktop_b;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.MAC))
                        return R.mipmap.type_mac_b;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.iOS))
                        return R.mipmap.type_ios_b;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.Android))
                        return R.mipmap.type_android_b;

                }
                return R.mipmap.type_desktop_b;
            } else {
                if (target != null && target.getType() != null) {
                    if (target.getType().equals(ScreenMirrorProto.ClientType.TV))
                        return R.mipmap.type_tv;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.AppleTV))
                        return R.mipmap.type_appletv;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.PC))
                        return R.mipmap.type_desktop;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.MAC))
                        return R.mipmap.type_mac;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.iOS))
                        return R.mipmap.type_ios;
                    if (target.getType().equals(ScreenMirrorProto.ClientType.Android))
                        return R.mipmap.type_android;

                }
                return R.mipmap.type_desktop;
            }
        }

        /**
         * Styling used when a row has no TargetInfo: a generic device icon plus a type icon and
         * status text per type. The empty type has none of these views, so it is ignored.
         */
        public void applyTypeStyle(int type) {
            if (type == typeEmpty) return;

            if (type == typeOffline) {
                iconView.setImageResource(R.mipmap.ic_devices);
                typeIcon.setImageResource(R.drawable.ic_browse_offline);
                nameView.setTextColor(activity.getResources().getColor(R.color.device_name_offline));
                statusView.setText(R.string.device_offline);
            } else if (type == typeUnpaired) {
                iconView.setImageResource(R.mipmap.ic_devices);
                typeIcon.setImageResource(R.drawable.ic_browse_unpaired);
                nameView.setTextColor(Color.BLACK);
                statusView.setText(R.string.device_unpaired);
            } else if (type == typePaired) {
                iconView.setImageResource(R.mipmap.ic_devices);
                typeIcon.setImageResource(R.drawable.ic_browse_unpaired);
                nameView.setTextColor(Color.BLACK);
                statusView.setText(R.string.client_screen_mirror_title);
            }
        }

        /**
         * Styling used when a TargetInfo exists. Status text and name colour depend on the row
         * type, and the type icon comes from the target's client type via getIconResId.
         */
        public void bindTargetInfo(TargetInfo target, int type) {
            if (type == typeOffline) {
                statusView.setText(R.string.device_offline);
                nameView.setTextColor(activity.getResources().getColor(R.color.file_send_offine_color));
            } else if (type == typeUnpaired) {
                iconView.setImageResource(R.mipmap.ic_devices);
                statusView.setText(R.string.device_unpaired);
                nameView.setTextColor(Color.BLACK);
            } else if (type == typePaired) {
                iconView.setImageResource(R.mipmap.ic_browse_paired);
                statusView.setText(R.string.client_screen_mirror_title);
                nameView.setTextColor(activity.getResources().getColor(R.color.file_send_paired_color));
            }
            typeIcon.setImageResource(getIconResId(target, type));
        }

        public void setIp(String ip) {
            ipView.setText("IP: " + ip);
        }

        public void setName(String name) {
            nameView.setText(name);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // === Listeners ===

    public interface ItemClickListener {
        void onItemClick(DeviceItem item);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(DeviceItem item);
    }
}
