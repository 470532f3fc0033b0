/*
 * Feeds a RecyclerView with discovered mirroring targets, grouped as online paired rows, then
 * online unpaired rows, then offline rows, or a single header row when all three groups are empty.
 * Device-search callbacks are posted to the UI thread, where they move devices by IP between two
 * static insertion-ordered maps and the offline list and then refresh the whole list. Positions
 * are resolved by walking the groups in that fixed order, so every lookup method must agree on it.
 * Tapping a paired row runs connectToTarget, which checks purchase or free uses, compatibility and
 * notification permission before launching the mirroring activity; tapping an unpaired row pairs
 * first. Long-pressing a paired or offline row asks to remove it from the search service.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ActivityBase;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService.DeviceSearchListener;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import app.ads.AdsManager;
import app.promo.YellowPromoDialog;
import app.promo.YellowReturnUserDialog;
import analytics.Analytics;
import dlna.DlnaManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

//这段代码定义了一个名为 MirrorScreenAdapter 的类，它是一个适配器，用于管理设备列表
// 在屏幕镜像功能中。它扩展了 RecyclerView.Adapter 并实现了设备搜索监听器。
//以下是代码的主要内容：
//
//onlinePairedDevices、onlineUnpairedDevices 和 offlineDevices 分别用于存储在线配对设备、在线未配对设备和离线设备的信息。
//activity 用于在 UI 线程上执行操作。
//logger 用于记录日志。
//onCreateViewHolder 方法用于创建视图持有者。
//onBindViewHolder 方法用于绑定视图持有者。
//getItemCount 方法返回设备数量。
//onDeviceFound、onDeviceStateChanged 和 onDeviceAvailabilityChanged 方法用于处理设备发现、状态变化和可用性变化。
//connectToTarget 方法用于连接到目标设备。
//startMirroring 和 stopMirroring 方法用于启动和停止屏幕镜像。

public class MirrorScreenAdapter extends RecyclerView.Adapter<ViewHolder> implements DeviceSearchListener {

    /**
     * Used as the dialog and inflation context, for starting activities and for posting every list
     * change to the UI thread.
     */
    ActivityBase activity;
    private final int headerViewType = 0;// 头部视图类型
    private final int onlinePairedViewType = 1;// 在线配对视图类型
    private final int onlineUnpairedViewType = 2;// 在线未配对视图类型
    private final int offlineViewType = 3;// 离线视图类型
    /**
     * Static, so all adapter instances share this map and onlineUnpairedDevices, while
     * offlineDevices belongs to one instance; the map's insertion order fixes the order of the
     * paired rows.
     */
    private final static LinkedHashMap<Device, TargetInfo> onlinePairedDevices = new LinkedHashMap<>();// 在线配对设备列表
    private final static LinkedHashMap<Device, TargetInfo> onlineUnpairedDevices = new LinkedHashMap<>();// 在线未配对设备列表
    /**
     * Unlike the two maps, this list is handed to the search service by registerListener,
     * bindDeviceService and the delete branch of onDeviceStateChanged.
     */
    private final ArrayList<DeviceItem> offlineDevices = new ArrayList<>();// 离线设备列表
    private Logger logger = Logger.getLogger(MirrorScreenAdapter.class.getSimpleName());// 日志记录器

    public MirrorScreenAdapter(ActivityBase activity) {// 构造函数
        this.activity = activity;
    }

    /**
     * Shows an OK/Cancel dialog titled with the device name in place of the "[device_name]" token
     * and, on OK, asks the search service to drop the device with that IP. Online rows take name
     * and IP from the Device at that position; offline rows take them from the stored DeviceItem.
     */
    private void confirmRemove(final int position) { // 确认删除设备
        String deviceName = "";
        String deviceIp = null;
        Device device = null;
        if (getItemViewType(position) != offlineViewType) {
            Entry<Device, TargetInfo> map = getDeviceEntry(position);
            device = (Device) map.getKey();
            if (device == null) {
                return;
            }
            deviceName = device.getDetails().getFriendlyName();
            deviceIp = DeviceSearchService.getIp(device);
        } else {
            deviceName = getOfflineItem(position).getDeviceName();
            deviceIp = getOfflineItem(position).getDeviceIp();
        }
        final String removeIp = deviceIp;
        // The row type is captured now as well, so the OK handler does not depend on where the row
        // sits later; only an offline removal triggers a refresh from this dialog.
        final boolean removeOffline = getItemViewType(position) == offlineViewType;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.remove_device).replace("[device_name]", deviceName));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The device's IP is captured when the dialog is built, so OK removes the device
                // named in the dialog.
                try {
                    // Any exception from the service lookup or removal is logged, and the dialog
                    // still closes.
                    DeviceSearchManager.getInstance().getServiceOnly().removeDeviceByIp(removeIp);
                    if (removeOffline) {
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    logger.error("MirrorScreenAdapter : " + e.toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps a list position to a DeviceItem in row order: paired entries, then unpaired entries,
     * then offline items. Online rows get a new DeviceItem wrapping the Device; offline rows
     * return the stored item itself. Returns null past the last row. Example: with 1 paired and 2
     * unpaired devices, position 2 is the second unpaired device.
     */
    final DeviceItem getDeviceItem(int position) {// 获取设备项
        int i = 0;
        synchronized (onlinePairedDevices) {// 在线配对设备列表
            for (Entry<Device, TargetInfo> entry : onlinePairedDevices.entrySet()) {// 遍历在线配对设备列表
                if (position == i) {// 如果当前位置等于索引
                    DeviceItem deviceItem = new DeviceItem(entry.getKey());// 创建设备项
                    return deviceItem;
                }
                i++;
            }
        }
        synchronized (onlineUnpairedDevices) {// 在线未配对设备列表
            for (Entry<Device, TargetInfo> entry : onlineUnpairedDevices.entrySet()) {// 遍历在线未配对设备列表
                if (position == i) {// 如果当前位置等于索引
                    return new DeviceItem(entry.getKey());// 创建设备项
                }
                i++;
            }
        }
        synchronized (offlineDevices) {
            for (DeviceItem deviceItem : offlineDevices) {
                if (position == i) {
                    return deviceItem;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Matches on the IP string from DeviceSearchService.getIp rather than on Device identity,
     * returning the first match in insertion order, or null.
     */
    private Device findDeviceByIp(LinkedHashMap<Device, TargetInfo> map, String ip) {// 根据IP查找设备
        Set<Device> keys = map.keySet();
        for (Device device : keys) {
            if (ip.equals(DeviceSearchService.getIp(device))) {
                return device;
            }
        }
        return null;
    }

    /**
     * Looks up a stored Device with the same IP as d, so a rediscovered device object still
     * matches its earlier entry. A null IP on d returns null and stored devices without an IP are
     * skipped, so IP-less devices never match.
     */
    private Device findEqualDevice(LinkedHashMap<Device, TargetInfo> map, Device d) {// 查找相同的设备
        String ip = DeviceSearchService.getIp(d);
        if (ip == null) {
            return null;
        }
        Set<Device> keys = map.keySet();
        for (Device device : keys) {
            String value = DeviceSearchService.getIp(device);
            if (value == null) {
                continue;
            }
            if (ip.equals(value)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Walks only the two online maps, paired first, so positions in the offline range return null;
     * the post-increment compares each entry with its index before counting it.
     */
    private Entry<Device, TargetInfo> getDeviceEntry(int position) {// 获取设备条目
        int current = 0;
        for (Entry<Device, TargetInfo> entry : onlinePairedDevices.entrySet()) {
            if (current++ == position) {
                return entry;
            }
        }
        for (Entry<Device, TargetInfo> entry : onlineUnpairedDevices.entrySet()) {
            if (current++ == position) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Offline rows follow all online rows, so the offline index is the position minus both map
     * sizes. Example: 2 paired and 1 unpaired make position 4 offline index 1. Returns null when
     * the index is past the end.
     */
    private DeviceItem getOfflineItem(int position) {// 获取离线设备项
        int offlinePosition = position - onlineUnpairedDevices.size() - onlinePairedDevices.size();
        if (offlineDevices.size() > offlinePosition) {
            return offlineDevices.get(offlinePosition);
        } else {
            return null;
        }
    }

    /**
     * Offers two choices when notifications are off: mirror anyway, or open the system
     * notification settings for this app.
     */
    private void showNotificationDialog(final Context context) {// 显示通知对话框
        logger.warn("No notification permission, show dialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_notification, null);
        Button mirrorButton = view.findViewById(R.id.mirror_button);// 镜像按钮
        Button settingsButton = view.findViewById(R.id.settings_button);// 设置按钮
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // The custom layout is set on the window after show() so it replaces the content the
        // AlertDialog sets up when it is first shown.
        dialog.getWindow().setContentView(view);
        mirrorButton.setOnClickListener(new View.OnClickListener() {// 镜像按钮点击事件
            @Override
            public void onClick(View v) {
                startMirroring();
                dialog.dismiss();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {// 设置按钮点击事件
            @Override
            public void onClick(View v) {
                Analytics.logEventName("notification");
                try {
                    // Open the notification settings for your app.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // The package is passed under both the standard key and the app_package key,
                    // with the app uid under two further keys.
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    logger.error("MirrorScreenAdapter : " + e.toString());
                    try {
                        // Open general settings for your app.
                        Intent intent = new Intent();
                        // Reached only when the notification settings screen cannot be started;
                        // the app's details screen is addressed by a package: URI instead.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    } catch (Exception e1) {
                        logger.error("MirrorScreenAdapter : " + e1.toString());
                    }
                }
                // The dialog closes whether or not a settings screen opened.
                dialog.dismiss();
            }
        });
    }

    /**
     * Both branches launch MirroringActivity with request code 2 and differ only in the log line;
     * the result returns to the activity's onActivityResult.
     */
    private void startMirroring() {// 开始镜像
        if (MirrorApplication.getInstance().isFirstUseMirrorScreen()) {
            logger.info("startMirror A");
            Intent intent = new Intent(activity, MirroringActivity.class);
            activity.startActivityForResult(intent, 2);
        } else {
            logger.info("startMirror B");
            Intent intent = new Intent(activity, MirroringActivity.class);
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Does nothing until the search service is available, and logs any failure instead of
     * throwing.
     */
    public void stopMirroring() {// 停止镜像
        if (DeviceSearchManager.getInstance().getServiceOnly() != null) {
            try {
                DeviceSearchManager.getInstance().getServiceOnly().stopMirroring();
            } catch (Exception e) {
                logger.error("MirrorScreenAdapter : " + e.toString());
            }
        }
    }

    @Override
    public void onDeviceStateChanged(final Device device, final boolean delete) {// 设备状态更改
        // The maps are changed on the UI thread, in the same order as onDeviceFound's changes.
        Runnable updateRunnable = new Runnable() {// 更新运行
            @Override
            public void run() {
                // A delete event empties all three groups, not only the named device, and then
                // passes the now empty offline list to the service.
                if (delete) {
                    synchronized (offlineDevices) {
                        offlineDevices.clear();
                    }
                    synchronized (onlinePairedDevices) {
                        onlinePairedDevices.clear();
                    }
                    synchronized (onlineUnpairedDevices) {
                        onlineUnpairedDevices.clear();
                    }
                    try {
                        DeviceSearchManager.getInstance().getServiceOnly().setOfflineDevices(offlineDevices);
                    } catch (Exception e) {
                        logger.error("MirrorScreenAdapter : " + e.toString());
                    }
                } else {
                    // Known devices are found by IP, paired map first.
                    Device eqDevice = findEqualDevice(onlinePairedDevices, device);
                    if (eqDevice == null) {
                        eqDevice = findEqualDevice(onlineUnpairedDevices, device);
                    }
                    if (eqDevice == null) {
                        // Unknown devices are ignored, and the list is not refreshed.
                        return;
                    }
                    String eqIp = DeviceSearchService.getIp(eqDevice);
                    // A paired device that goes away is moved to the offline list with its
                    // TargetInfo so it stays visible; an unpaired one is simply dropped. If the IP
                    // counts as paired but the device is held in the unpaired map, nothing moves
                    // and only the refresh runs.
                    if (isPairedIp(eqIp)) {
                        if (onlinePairedDevices.containsKey(eqDevice)) {
                            TargetInfo ti = getTargetInfoFor(onlinePairedDevices, eqDevice);

                            // The offline item is built from the Device and its TargetInfo before
                            // the map entry is removed.
                            offlineDevices.add(new DeviceItem(eqDevice, ti));
                            onlinePairedDevices.remove(eqDevice);
                        }
                    } else {
                        if (onlineUnpairedDevices.containsKey(eqDevice)) {
                            onlineUnpairedDevices.remove(eqDevice);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(updateRunnable);
    }

    /**
     * Derives the type from the group sizes in row order: positions below the paired count are
     * paired, the next unpaired-count positions are unpaired, the rest offline. Example: 2 paired,
     * 1 unpaired, 3 offline gives types 1,1,2,3,3,3 for positions 0 to 5. With all groups empty
     * the only row, position 0, is the header.
     */
    @Override
    public int getItemViewType(int position) {// 获取项目视图类型
        int nonPaired = onlineUnpairedDevices.size() + offlineDevices.size();
        int total = nonPaired + onlinePairedDevices.size();
        if (total == 0) {
            return headerViewType;
        } else {
            if (position < onlinePairedDevices.size()) {
                return onlinePairedViewType;
            } else if (position < onlinePairedDevices.size() + onlineUnpairedDevices.size()) {
                return onlineUnpairedViewType;
            } else {
                return offlineViewType;
            }
        }
    }

    /**
     * obj carries the device's TargetInfo and is cast to it; a null obj drops the event.
     */
    @Override
    public void onDeviceFound(final Device device, final Object obj) {// 设备已找到

        if (obj == null) {
            return;
        }
        // The IP is read on the calling thread, before the update is posted.
        final String ip = DeviceSearchService.getIp(device);
        logger.info("ip:" + ip);
        // The maps are changed on the UI thread, together with the refresh.
        Runnable updateRunnable = new Runnable() {// 更新运行
            @Override
            public void run() {
                // For a paired IP, a device is added only if no entry has its IP, so a
                // rediscovered device keeps its first Device key and TargetInfo; it is then taken
                // off the offline list, first match only, so it does not appear in two groups.
                if (isPairedIp(ip)) {
                    if (findEqualDevice(onlinePairedDevices, device) == null) {
                        onlinePairedDevices.put(device, (TargetInfo) obj);
                        logger.info("add to online+paired :" + ip);
                    }
                    synchronized (offlineDevices) { // Remove from offline list
                        for (int i = 0; i < offlineDevices.size(); i++) {
                            if (offlineDevices.get(i).isEqualIp(DeviceSearchService.getIp(device))) {
                                offlineDevices.remove(i);
                                logger.info("remove from offline :" + ip);
                                break;
                            }
                        }
                    }
                } else {
                    // An unpaired device is added the same way but never touches the offline list.
                    if (findEqualDevice(onlineUnpairedDevices, device) == null) {
                        onlineUnpairedDevices.put(device, (TargetInfo) obj);
                    }
                }
                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(updateRunnable);
    }

    /**
     * Binds a row by type. Online rows get the TargetInfo at their position; offline rows always
     * fall back to bindDefaultView, since getTargetInfo walks only the online maps and returns
     * null for them, and take name and IP from their DeviceItem. Paired rows connect directly on
     * tap; unpaired rows go through PairClickListener, which pairs first.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Header rows need no data and return before the long-press listener below is
            // attached.
            return;
        } else {
            final int type = getItemViewType(position);
            if (type == onlinePairedViewType) {
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                final TargetInfo info = getTargetInfo(position);
                if (info != null) {
                    deviceViewHolder.bindTargetView(info, type);
                } else {
                    deviceViewHolder.bindDefaultView(type);
                }
                synchronized (onlinePairedDevices) {
                    if (info != null) {
                        deviceViewHolder.setNameText(info.getName());
                        deviceViewHolder.setIpText(info.getIp());
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {// 点击事件
                        @Override
                        public void onClick(View v) {
                            connectToTarget(info);
                        }
                    });
                }
            } else if (type == onlineUnpairedViewType) {
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                final TargetInfo info = getTargetInfo(position);
                if (info != null) {
                    deviceViewHolder.bindTargetView(info, type);
                } else {
                    deviceViewHolder.bindDefaultView(type);
                }
                synchronized (onlineUnpairedDevices) {
                    if (info != null) {
                        deviceViewHolder.setNameText(info.getName());
                        deviceViewHolder.setIpText(info.getIp());
                    }
                    holder.itemView.setOnClickListener(new PairClickListener(this, position, info));
                }
            } else if (type == offlineViewType) {
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                final TargetInfo info = getTargetInfo(position);
                if (info != null) {
                    deviceViewHolder.bindTargetView(info, type);
                } else {
                    deviceViewHolder.bindDefaultView(type);
                }
                DeviceItem deviceItem = getOfflineItem(position);
                deviceViewHolder.setNameText(deviceItem.getDeviceName());
                deviceViewHolder.setIpText(deviceItem.getDeviceIp());
            }
        }
        // Unpaired and header rows ignore long presses and leave the event unconsumed; other
        // rows consume it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {// 长按事件
                    @Override
                    public boolean onLongClick(View v) {
                        // The position is the one captured at bind time, while the type is re-read
                        // at press time against the current groups.
                        if (getItemViewType(position) == onlineUnpairedViewType || getItemViewType(position) == headerViewType) {

                        } else {
                            confirmRemove(position);
                            return true;
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Only two layouts exist: the header layout for type 0, and one device row layout shared by
     * paired, unpaired and offline rows, which bindDefaultView or bindTargetView then styles.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_device_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_device, parent, false);
            return new DeviceViewHolder(view);
        }
    }

    /**
     * Returns the TargetInfo stored for an online row by walking paired then unpaired entries;
     * offline positions and positions past the end give null.
     */
    public TargetInfo getTargetInfo(int position) {
        int current = 0;
        synchronized (onlinePairedDevices) {
            for (Entry<Device, TargetInfo> entry : onlinePairedDevices.entrySet()) {
                if (current++ == position) {
                    TargetInfo ti = entry.getValue();
                    return ti;
                }
            }
        }
        synchronized (onlineUnpairedDevices) {
            for (Entry<Device, TargetInfo> entry : onlineUnpairedDevices.entrySet()) {
                if (current++ == position) {
                    TargetInfo ti = entry.getValue();
                    return ti;
                }
            }
        }
        return null;
    }

    /**
     * Registers synchronously only when the search service already exists; otherwise nothing
     * happens here, and bindDeviceService is the path that waits for it.
     */
    public void registerListener() {
        if (DeviceSearchManager.getInstance().getServiceOnly() != null) {
            try {
                DeviceSearchManager.getInstance().getServiceOnly().addListener(this, DlnaManager.mirrorServiceType);
                DeviceSearchManager.getInstance().getServiceOnly().setOfflineDevices(offlineDevices);
            } catch (Exception e) {
                logger.error("MirrorScreenAdapter : " + e.toString());
            }
        }
    }

    class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the five views of a device row; the same holder serves all three device row types.
     */
    class DeviceViewHolder extends ViewHolder {
        private ImageView deviceIcon;
        private TextView nameText;
        private ImageView statusIcon;
        private TextView statusText;
        private TextView ipText;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceIcon = itemView.findViewById(R.id.device_icon);
            nameText = itemView.findViewById(R.id.name_text);
            statusIcon = itemView.findViewById(R.id.status_icon);
            statusText = itemView.findViewById(R.id.status_text);
            ipText = itemView.findViewById(R.id.ip_text);

        }

        /**
         * Picks a solid icon for online rows and an outline icon for offline rows, per client
         * type; a null TargetInfo, a null type or an unlisted type falls back to the computer
         * icon.
         */
        public int getDeviceIconRes(TargetInfo ti, int type) {
            if (type != offlineViewType) {
                if (ti != null && ti.getType() != null) {
                    if (ti.getType().equals(ClientType.TV)) {
                        return R.drawable.ic_device_solid;
                    } else if (ti.getType().equals(ClientType.AppleTV)) {
                        return R.drawable.ic_appletv_solid;
                    } else if (ti.getType().equals(ClientType.PC)) {
                        return R.drawable.ic_computer_solid;
                    } else if (ti.getType().equals(ClientType.MAC)) {
                        return R.drawable.ic_mac_solid;
                    } else if (ti.getType().equals(ClientType.iOS)) {
                        return R.drawable.ic_iphone_solid;
                    } else if (ti.getType().equals(ClientType.Android)) {
                        return R.drawable.ic_android_solid;
                    } else {
                        return R.drawable.ic_computer_solid;
                    }
                } else {
                    return R.drawable.ic_computer_solid;
                }
            } else {
                if (ti != null && ti.getType() != null) {
                    if (ti.getType().equals(ClientType.TV)) {
                        return R.drawable.ic_device;
                    } else if (ti.getType().equals(ClientType.AppleTV)) {
                        return R.drawable.ic_appletv;
                    } else if (ti.getType().equals(ClientType.PC)) {
                        return R.drawable.ic_computer;
                    } else if (ti.getType().equals(ClientType.MAC)) {
                        return R.drawable.ic_mac;
                    } else if (ti.getType().equals(ClientType.iOS)) {
                        return R.drawable.ic_iphone;
                    } else if (ti.getType().equals(ClientType.Android)) {
                        return R.drawable.ic_android;
                    } else {
                        return R.drawable.ic_computer;
                    }
                } else {
                    return R.drawable.ic_computer;
                }
            }
        }

        /**
         * Used when no TargetInfo is known: online rows get the generic network device icon and a
         * green status dot, offline rows the white computer icon and black name text. Any other
         * type changes nothing.
         */
        public void bindDefaultView(int type) {// 绑定默认视图
            if (type == onlineUnpairedViewType) {
                statusIcon.setImageResource(R.drawable.circle_green);
                deviceIcon.setImageResource(R.drawable.ic_network_device);
                statusText.setText(R.string.device_status_online);
                nameText.setTextColor(activity.getResources().getColor(R.color.microsoft_color));
            } else if (type == onlinePairedViewType) {
                statusIcon.setImageResource(R.drawable.circle_green);
                deviceIcon.setImageResource(R.drawable.ic_network_device);
                statusText.setText(R.string.device_status_paired);
                nameText.setTextColor(activity.getResources().getColor(R.color.microsoft_color));
            } else if (type == offlineViewType) {
                deviceIcon.setImageResource(R.drawable.ic_computer_white);
                statusText.setText(R.string.device_status_offline);
                nameText.setTextColor(activity.getResources().getColor(R.color.black));
            }
        }

        /**
         * Applies the same status text and name colour as bindDefaultView, then picks the device
         * icon from the TargetInfo's client type.
         */
        public void bindTargetView(TargetInfo ti, int type) {// 绑定目标视图
            if (type == onlineUnpairedViewType) {
                statusIcon.setImageResource(R.drawable.circle_green);
                statusText.setText(R.string.device_status_online);
                nameText.setTextColor(activity.getResources().getColor(R.color.microsoft_color));
            } else if (type == onlinePairedViewType) {
                statusIcon.setImageResource(R.drawable.circle_green);
                statusText.setText(R.string.device_status_paired);
                nameText.setTextColor(activity.getResources().getColor(R.color.microsoft_color));
            } else if (type == offlineViewType) {
                statusText.setText(R.string.device_status_offline);
                nameText.setTextColor(activity.getResources().getColor(R.color.black));
            }
            deviceIcon.setImageResource(getDeviceIconRes(ti, type));
        }

        /**
         * Prefixes the address with "IP: "; a null ip shows as "IP: null".
         */
        public void setIpText(String ip) {
            ipText.setText("IP: " + ip);
        }

        public void setNameText(String name) {
            nameText.setText(name);
        }
    }

    /**
     * Stores the target in MirrorManager first, then allows mirroring only with the ad-removal
     * purchase or remaining free uses. When allowed and AppUtil.checkCompatibility accepts the
     * target, it logs the event, sets the target IP to the literal "AutoSearch" and starts
     * mirroring, or first shows the notification dialog if notifications are off. A failed
     * compatibility check only logs the versions.
     */
    public void connectToTarget(TargetInfo info) {// 连接到目标设备
        MirrorManager.getInstance().setTargetInfo(info, false);
        boolean isPaid = PaymentManager.getInstance().HasPurchasedAdRemove();
        boolean isHasFreeTimes = AdsManager.getInstance().hasFreeTimes();
        logger.info("isPaid:" + isPaid + "isHasFreeTimes:" + isHasFreeTimes);
        if (isPaid || isHasFreeTimes) {
            if (AppUtil.checkCompatibility(info, activity)) {
                Analytics.logMirrorPhoneScreen("UPNP", info.getType().name());
                MirrorManager.getInstance().setTargetIp("AutoSearch");// 设置目标IP
                boolean isEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
                if (!isEnabled) {
                    // Notification permission is not granted, show dialog
                    showNotificationDialog(activity);
                } else {
                    startMirroring();
                }
            } else {
                logger.warn("Check version failed:" + info.getVersion() + " required phone version:" + info.getRequiredPhoneVersion());
            }
        } else {
            // Without purchase or free uses mirroring never starts: where payment is supported the
            // user sees a toast and a promo dialog chosen by whether they are an old user,
            // otherwise an error toast about products.
            PaymentManager.getInstance().checkUpdateForHuawei(activity);
            if (PaymentManager.getInstance().isSupportPayment()) {
                ToastUtil.getInstance().showShortResource(R.string.disconnected);
                if (MirrorApplication.getInstance().isOldUser()) {
                    YellowReturnUserDialog.getInstance().show(activity, false, null);
                } else {
                    YellowPromoDialog.getInstance().show(activity, false, null);
                }
            } else {
                ToastUtil.getInstance().showShortResource(R.string.error_get_products);
            }
        }
    }

    /**
     * Static, so it reads the maps shared by all instances, and it counts only online devices;
     * offline items are left out.
     */
    public static int getDeviceCount() {// 获取设备数量
        return onlinePairedDevices.size() + onlineUnpairedDevices.size();
    }

    /**
     * Moves a device between the online maps by IP, keeping its TargetInfo. Becoming available
     * moves an unpaired entry to the end of the paired map, so it shows as the last paired row;
     * becoming unavailable moves a paired entry to the end of the unpaired map or, when no paired
     * entry has the IP, removes the first offline item with it.
     */
    @Override
    public void onDeviceAvailabilityChanged(final String ip, final boolean availabled) {// 设备可用性更改
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (availabled) {
                    Device device = findDeviceByIp(onlineUnpairedDevices, ip);
                    if (device != null) {
                        onlinePairedDevices.put(device, onlineUnpairedDevices.get(device));
                        onlineUnpairedDevices.remove(device);
                        logger.info("  remove from online+unpaired, add to  OnlinePaired:" + ip);
                    }
                } else {// 如果设备不可用
                    Device device = findDeviceByIp(onlinePairedDevices, ip);
                    if (device == null) {
                        for (int i = 0; i < offlineDevices.size(); i++) {
                            if (offlineDevices.get(i).isEqualIp(ip)) {
                                offlineDevices.remove(i);
                                logger.info("  remove from offline:" + ip);
                                break;
                            }
                        }
                    } else {
                        onlineUnpairedDevices.put(device, onlinePairedDevices.get(device));
                        onlinePairedDevices.remove(device);
                        logger.info("  remove from online+paired, add to UnPaired:" + ip);
                    }
                }
                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(updateRunnable);
    }

    /**
     * Reports one row when all groups are empty, giving the header row from getItemViewType a
     * slot; otherwise the sum of the three groups.
     */
    @Override
    public int getItemCount() {
        int count = onlinePairedDevices.size() + onlineUnpairedDevices.size() + offlineDevices.size();
        return count == 0 ? 1 : onlinePairedDevices.size() + onlineUnpairedDevices.size() + offlineDevices.size();
    }

    /**
     * Waits for the search service asynchronously; the callback registers this adapter for the
     * mirror service type, hands over the offline list and then refreshes through runOnUiThread.
     */
    public void bindDeviceService() {// 绑定设备服务
        DeviceSearchManager.getInstance().getServiceAsync(new DeviceSearchManager.ServiceCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                service.addListener(MirrorScreenAdapter.this, DlnaManager.mirrorServiceType);
                service.setOfflineDevices(offlineDevices);
                Runnable updateRunnable = new Runnable() {// 更新运行
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                };
                activity.runOnUiThread(updateRunnable);
            }
        });
    }

    /**
     * Plain map lookup guarded against a null device; also null when the map has no entry for it.
     */
    public TargetInfo getTargetInfoFor(LinkedHashMap<Device, TargetInfo> map, Device device) {// 获取目标信息
        if (device != null) {
            return map.get(device);
        } else {
            return null;
        }
    }

    /**
     * Paired status is decided by the application's record of paired IPs, not by which map a
     * device is in.
     */
    public boolean isPairedIp(String ip) {// 是否配对
        return MirrorApplication.getInstance().isPairedDeviceIp(ip);
    }
}
