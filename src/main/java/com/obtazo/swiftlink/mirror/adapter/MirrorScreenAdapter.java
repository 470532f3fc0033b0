/*
 * Feeds a RecyclerView with mirror-target devices found by a device search service. The devices
 * are shown in three groups in fixed order: online paired, online unpaired, then offline paired,
 * with a single placeholder row when all three are empty. The adapter registers itself as the
 * service's DeviceChangedListener, and its callbacks post their list changes to the UI thread and
 * then call notifyDataSetChanged. Each position is resolved by walking the groups in that order,
 * so group sizes must not change between getItemViewType and the lookups that follow it. Tapping a
 * paired row starts mirroring, tapping an unpaired row runs pairing first, and a long press offers
 * to cancel a pairing. The two online maps are static and shared by all adapter instances, while
 * the offline list belongs to one instance.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ActivityBase;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.analytics.GAManager;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.ui.PairDeviceDialog;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDeviceIdentity;

public class MirrorScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DeviceSearchService.DeviceChangedListener
{
    private Logger mLogger = Logger.getLogger(getClass().toString());
    /**
     * Offline paired devices as DeviceItems. The list is passed to the search service through
     * fillDeviceByListener and grows when a paired device goes offline. Positions after both
     * online maps index into it.
     */
    private final ArrayList<DeviceItem> mDevicesOffline = new ArrayList<>();
    private ActivityBase mContext;
    /**
     * View type codes returned by getItemViewType. OFFLINE_PAIRED is 3, and getResourceCollection
     * tests for that literal value.
     */
    private final int EMPTY_VIEW = 0;
    private final int ONLINE_PAIRED = 1;
    private final int ONLINE_UNPAIRED = 2;
    private final int OFFLINE_PAIRED = 3;
    /**
     * The context must be an ActivityBase because the adapter uses it for runOnUiThread, for the
     * fragment manager of the pairing dialog and for startActivityForResult.
     */
    public MirrorScreenAdapter(ActivityBase context) {
        mContext = context;
    }

    //处理device_list
    public void bindService() {
        // Binding completes through a callback, and the service object is only available there.
        // Listener registration and the first hand-over of the offline list therefore happen
        // inside it.
        DeviceSearchManager.getInstance().bindService(new DeviceSearchManager.OnBindSuccessListener() {
            @Override
            public void onBindSuccess(DeviceSearchService service) {
                service.bindDeviceSearchService(MirrorScreenAdapter.this, DlnaManager.mirrorServiceType);
                service.fillDeviceByListener(mDevicesOffline);
                // RecyclerView must be notified on the main thread, and the bind callback may
                // arrive on another thread, so the notify is posted with runOnUiThread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Re-registers with a service that is already bound, without binding again, and does nothing
     * when no service exists yet. Unlike bindService it does not notify the view, so the rows are
     * redrawn by a later change. Failures are logged and swallowed.
     */
    public void reBindService() {
        if (DeviceSearchManager.getInstance().getDeviceSearchServiceOnly() != null) {
            DeviceSearchService searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
            try {
                searchService.bindDeviceSearchService(this, DlnaManager.mirrorServiceType);
                searchService.fillDeviceByListener(mDevicesOffline);
            } catch (Exception e) {
                mLogger.error("MirrorScreenAdapter : " + e.toString());
            }
        }
    }

    /**
     * Detaches the listener from the service if one exists. Errors are logged so that teardown
     * continues.
     */
    public void unbindService() {
        if (DeviceSearchManager.getInstance().getDeviceSearchServiceOnly() != null) {
            DeviceSearchService searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
            try {
                searchService.unbindDeviceSearchService();
            } catch (Exception e) {
                mLogger.error("MirrorScreenAdapter : " + e.toString());
            }
        }
    }

    /**
     * Online devices keyed by the discovered Device, each with its TargetInfo. LinkedHashMap keeps
     * insertion order, and that order fixes the row order. Because the maps are static they
     * outlive any one adapter.
     */
    private static final LinkedHashMap<Device, TargetInfo> mDevicesOnlinePaired = new LinkedHashMap<>();
    private static final LinkedHashMap<Device, TargetInfo> mDevicesUnPaired = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so callers see and can change exactly what the adapter
     * draws.
     */
    public LinkedHashMap<Device, TargetInfo> getDevicesOnlinePaired() {
        return mDevicesOnlinePaired;
    }

    public LinkedHashMap<Device, TargetInfo> getDevicesUnPaired() {
        return mDevicesUnPaired;
    }

    /**
     * Two layouts are used: the placeholder for EMPTY_VIEW, and the device row for the three
     * device types.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;
        if(viewType == EMPTY_VIEW){
            View view = LayoutInflater.from(mContext).inflate(R.layout.mirror_screen_devices_empty_item, parent, false);
            viewHolder = new MirrorScreenEmptyViewHolder(view);
        }else{
            View view = LayoutInflater.from(mContext).inflate(R.layout.mirror_screen_devices_item, parent, false);
            viewHolder = new MirrorScreenViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        // The placeholder row has no data or listeners to bind.
        if(holder instanceof MirrorScreenEmptyViewHolder){
            return;
        }
        int viewType = this.getItemViewType(position);
        if (viewType == ONLINE_PAIRED) {
            MirrorScreenViewHolder viewHolder = (MirrorScreenViewHolder) holder;
            // For online positions the TargetInfo comes from the ordered map walk. When none is
            // found, the overload without TargetInfo sets generic icons instead.
            final TargetInfo targetInfo = getTargetInfo(position);
            if(targetInfo!=null){
                viewHolder.setDeviceType(targetInfo, viewType);
            }else{
                viewHolder.setDeviceType(viewType);
            }
            synchronized (mDevicesOnlinePaired) {
                if (targetInfo != null) {
                    viewHolder.setName(targetInfo.getName());
                    viewHolder.setIP(targetInfo.getIp());
                }

                // Paired online rows go straight to readyToMirror with the TargetInfo captured at
                // bind time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readyToMirror(targetInfo);
                    }
                });
            }
        } else if (viewType == ONLINE_UNPAIRED) {
            final MirrorScreenViewHolder viewHolder = (MirrorScreenViewHolder) holder;
            final TargetInfo targetInfo = getTargetInfo(position);
            if (targetInfo != null) {
                viewHolder.setDeviceType(targetInfo, viewType);
            } else {
                viewHolder.setDeviceType(viewType);
            }

            synchronized (mDevicesUnPaired) {
                if (targetInfo != null) {
                    viewHolder.setName(targetInfo.getName());
                    viewHolder.setIP(targetInfo.getIp());
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the static cancel flag before a new pairing attempt starts.
                        PairDeviceDialog.isUserCancelPair = false;
                        // pair device
                        final DeviceItem item = getDeviceItem(position);
                        PairDeviceDialog.pairDevice(item,
                                mContext.getSupportFragmentManager(),
                                item.findServiceType(DlnaManager.mirrorServiceType),
                                DeviceItem.getFunction(targetInfo.getType()),
                                false,
                                new PairDeviceDialog.DialogListener() {
                                    @Override
                                    public void OnDismissListener(boolean isConfirmed)
                                    {
                                        if (isConfirmed) {
                                            readyToMirror(targetInfo);
                                        }
                                    }
                                });
                    }
                });
            }
        } else if (viewType == OFFLINE_PAIRED) {
            MirrorScreenViewHolder viewHolder = (MirrorScreenViewHolder) holder;
            final TargetInfo targetInfo = getTargetInfo(position);
            if (targetInfo != null) {
                viewHolder.setDeviceType(targetInfo, viewType);
            } else {
                viewHolder.setDeviceType(viewType);
            }
            // Offline rows read their name and IP from the DeviceItem list, because the online
            // maps have no entries for positions past them.
            final DeviceItem item = getOfflineDevice(position);
            viewHolder.setName(item.getDeviceName());
            viewHolder.setIP(item.getDeviceIp());
        }
        // The position is checked again when the long press happens, not when the row was bound.
        // A long press that opens the unpair dialog is consumed. Otherwise returning false leaves it
        // unconsumed, so the item's click listener also runs on release.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (MirrorScreenAdapter.this.getItemViewType(position) != MirrorScreenAdapter.this.ONLINE_UNPAIRED &&
                 MirrorScreenAdapter.this.getItemViewType(position) != MirrorScreenAdapter.this.EMPTY_VIEW ) {
                    unpairDevice(position);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Builds a confirmation dialog that names the device. Online rows use the UPnP friendly name
     * of the map key, and offline rows use the stored device name.
     */
    private void unpairDevice(final int position) {
        String deviceName;
        if (this.getItemViewType(position) != this.OFFLINE_PAIRED) {
            Map.Entry<Device, TargetInfo> entry = getEntry(position);
            final Device device = entry.getKey();
            if (device == null) return;
            deviceName = device.getDetails().getFriendlyName();
        } else {
            final DeviceItem offlineDevice = this.getOfflineDevice(position);
            deviceName = offlineDevice.getDeviceName();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this.mContext);
        // The localized title contains a "[device_name]" placeholder, which is replaced with the
        // name.
        alert.setTitle(this.mContext.getResources().getString(R.string.cancel_pair).replace("[device_name]", deviceName));
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the one captured at long press. cancelPair reads its view type
                // again when OK is pressed, so the affected group is decided then.
                cancelPair(position);
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Unpairing is delegated to the search service by IP. Any exception, including a missing
     * service, is logged and swallowed.
     */
    private void cancelPair(int position) {
        int viewType = this.getItemViewType(position);
        DeviceSearchService searchService = null;
        try {
            // Online paired rows take their IP from the Device. This branch does not notify the
            // view itself.
            if (viewType == ONLINE_PAIRED) {
                Map.Entry<Device, TargetInfo> entry = getEntry(position);
                final Device device = entry.getKey();
                searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
                searchService.unpairDevice(DeviceSearchService.getIp(device));
            } else {
                final DeviceItem offlineDevice = this.getOfflineDevice(position);
                searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
                searchService.unpairDevice(offlineDevice.getDeviceIp());
                this.notifyDataSetChanged();
            }
        } catch (Exception e) {
            mLogger.error("MirrorScreenAdapter : " + e.toString());
        }
    }

    /**
     * Pairing is decided by IP and looked up in the application-wide record. The String overload
     * serves callbacks that only have an IP.
     */
    public boolean isPairedDevice(DeviceItem device)
    {
        return MirrorApplication.getInstance().isPairedDevice(device.getDeviceIp());
    }

    public boolean isPairedDevice(String ip)
    {
        return MirrorApplication.getInstance().isPairedDevice(ip);
    }

    /**
     * Holder for a device row. It caches the icon, name, type arrow, status text and IP views
     * found once in the constructor.
     */
    class MirrorScreenViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private ImageView deviceTypeIcon;
        private TextView subscription;
        private TextView mirrorScreenItemIp;

        public MirrorScreenViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mirrorScreenItemIcon);
            name = itemView.findViewById(R.id.mirrorScreenDeviceName);
            deviceTypeIcon = itemView.findViewById(R.id.mirrorScreenType);
            subscription = itemView.findViewById(R.id.mirrorScreenDeviceState);
            mirrorScreenItemIp = itemView.findViewById(R.id.mirrorScreenItemIp);
        }

        public void setName(String name) {
            this.name.setText(name);
        }

        public void setIP(String ip) {
            // The IP is shown after an "IP: " prefix.
            String strIP = "IP: " + ip;
            this.mirrorScreenItemIp.setText(strIP);
        }

        /**
         * Used when no TargetInfo is known. Online types get the arrow and a generic online icon,
         * while offline gets the disabled icon. The status text and the name colour tell paired,
         * new and offline rows apart.
         */
        public void setDeviceType(int viewType) {
            switch (viewType) {
                case ONLINE_PAIRED:
                    this.deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    this.icon.setImageResource(R.mipmap.device_online_mac);
                    this.subscription.setText(R.string.paired);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case ONLINE_UNPAIRED:
                    this.deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    this.icon.setImageResource(R.mipmap.device_online_mac);
                    this.subscription.setText(R.string.common_new);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case OFFLINE_PAIRED:
                    this.icon.setImageResource(R.drawable.icon_pc_disable);
                    this.subscription.setText(R.string.offline);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_light_blue));
                    break;
                default:
                    break;
            }

        }

        /**
         * Sets the same status text and colour as the other overload, but picks the icon from the
         * target's client type through getResourceCollection.
         */
        public void setDeviceType(TargetInfo targetInfo, int viewType) {
            switch (viewType) {
                case ONLINE_PAIRED:
                    this.deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    this.subscription.setText(R.string.paired);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case ONLINE_UNPAIRED:
                    this.deviceTypeIcon.setImageResource(R.mipmap.arrowright);
                    this.subscription.setText(R.string.common_new);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_dark_blue));
                    break;
                case OFFLINE_PAIRED:
                    this.subscription.setText(R.string.offline);
                    this.name.setTextColor(mContext.getResources().getColor(R.color.color_text_light_blue));
                    break;
                default:
                    break;
            }
            this.icon.setImageResource(getResourceCollection(targetInfo, viewType));
        }

        /**
         * Maps a client type to an icon. A viewType of 3 (OFFLINE_PAIRED) picks from the offline
         * set, and any other value picks from the online set. TV, AppleTV, PC and MAC each have
         * their own icon. A null TargetInfo, a null type or any other type falls back to the PC
         * icon of the chosen set. For example, an AppleTV target in an online row gets
         * device_online_mirror_apple_tv.
         */
        public int getResourceCollection(TargetInfo targetInfo, int viewType)
        {
            if (viewType != 3) {
                if (targetInfo != null &&
                        targetInfo.getType() != null) {
                    if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.TV)) {
                        return R.mipmap.device_online_mirror_android_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.AppleTV)) {
                        return R.mipmap.device_online_mirror_apple_tv;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                        return R.mipmap.device_online_mirror_pc;
                    } else if (targetInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                        return R.mipmap.device_online_mirror_mac;
                    }
                }
                return R.mipmap.device_online_mirror_pc;
            } else {
                if (targetInfo != null &&
                        targetInfo.getType() != null) {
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
            }
        }
    }

    public void readyToMirror(TargetInfo targetInfo) {
        // The target is stored in MirrorManager first, even when the version check below then
        // fails.
        MirrorManager.getInstance().setTargetInfo(targetInfo, false);
        // The purchase flag chooses a branch. Each branch checks that phone and target versions
        // suit each other, sends an analytics event with the client type, records "AutoSearch" as
        // how mirroring began, and then asks about notifications or starts mirroring. When the
        // version check fails, only a warning is logged and nothing is launched.
        boolean paid = PaymentManager.getInstance().HasPurchasedAdRemove();
        if (!paid) {
            if (AppUtil.checkVersionEachOther(targetInfo, mContext)) {
                GAManager.sendStartMirrorScreen("UPNP",
                        targetInfo.getType().name());
                MirrorManager.getInstance().setMirrorBy("AutoSearch");

                // Without notification permission the user first sees a dialog. Its Continue
                // button still starts mirroring.
                boolean enable = NotificationManagerCompat.from(this.mContext).areNotificationsEnabled();
                if (!enable) {
                    showNotificationDialog(this.mContext);
                } else {
                    startMirror();
                }
            } else {
                mLogger.warn("Check version failed:" + targetInfo.getVersion()
                        + " required phone version:" + targetInfo.getRequiredPhoneVersion());
            }
        } else {
            if (AppUtil.checkVersionEachOther(targetInfo, mContext)) {
                GAManager.sendStartMirrorScreen("UPNP",
                        targetInfo.getType().name());
                MirrorManager.getInstance().setMirrorBy("AutoSearch");

                boolean enable = NotificationManagerCompat.from(this.mContext).areNotificationsEnabled();
                if (!enable) {
                    showNotificationDialog(this.mContext);
                } else {
                    startMirror();
                }
            } else {
                mLogger.warn("Check version failed:" + targetInfo.getVersion()
                        + " required phone version:" + targetInfo.getRequiredPhoneVersion());
            }
        }
    }

    /**
     * Adds up the three groups. When all are empty it reports one row so the placeholder shows.
     * For example, 2 paired, 1 unpaired and 3 offline devices give 6 rows.
     */
    @Override
    public int getItemCount() {
        return mDevicesOnlinePaired.size() + mDevicesUnPaired.size() + mDevicesOffline.size() == 0 ? 1 : mDevicesOnlinePaired.size() + mDevicesUnPaired.size() + mDevicesOffline.size();
    }

    /**
     * Counts the online devices from the static maps, so it needs no adapter instance.
     */
    public static int getOnlineDevices()
    {
        return mDevicesOnlinePaired.size() + mDevicesUnPaired.size();
    }

    /**
     * Positions map to groups by cumulative size. With 2 paired and 1 unpaired devices, positions
     * 0 and 1 are ONLINE_PAIRED, 2 is ONLINE_UNPAIRED, and 3 onward are OFFLINE_PAIRED. With all
     * groups empty, any position is EMPTY_VIEW.
     */
    @Override
    public int getItemViewType(int position) {
        return mDevicesOnlinePaired.size() + mDevicesUnPaired.size() + mDevicesOffline.size() == 0 ? EMPTY_VIEW :
                position < mDevicesOnlinePaired.size()
                ? ONLINE_PAIRED
                : (position < mDevicesOnlinePaired.size() + mDevicesUnPaired.size()
                        ? ONLINE_UNPAIRED : OFFLINE_PAIRED);
    }
    /**
     * Subtracts both online sizes to get an offline index. With 2 paired and 1 unpaired devices,
     * position 4 gives index 1. It returns null when the index is past the end of the list.
     */
    private DeviceItem getOfflineDevice(int position) {
        int offsetPosition = position - mDevicesUnPaired.size() - mDevicesOnlinePaired.size();
        if (mDevicesOffline.size() > offsetPosition) {
            return mDevicesOffline.get(offsetPosition);
        }
        return null;
    }

    private void showNotificationDialog(final Context context) {

        mLogger.warn("No notification permission, show dialog");
        // Prompt shown when notifications are disabled. It offers to continue anyway or to open
        // the system settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater flater = LayoutInflater.from(context);
        final View v = flater.inflate(R.layout.dialog_notification_permission, null);

        Button btnContinue = v.findViewById(R.id.dialog_btn_continue);
        Button btnSetting = v.findViewById(R.id.dialog_btn_setting);

        // The dialog is shown before its window receives the custom layout. That layout then
        // replaces the builder's default content.
        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(v);

        // Continue launches mirroring even though notifications stay off, then closes the dialog.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start mirror activity
                startMirror();
                dialog.dismiss();
            }
        });

        // Settings tries the app notification settings screen first, passing the package name and
        // uid under several extra keys. If starting it throws, it falls back to the app details
        // screen for this package. The dialog closes in either case.
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAManager.sendEvent("notification");
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                    intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);

                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    mContext.startActivity(intent);

                } catch (Exception e) {
                    mLogger.error("MirrorScreenAdapter : " + e.toString());
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        String pkg = "package";
                        Uri uri = Uri.fromParts(pkg, context.getPackageName(), null);
                        intent.setData(uri);
                        mContext.startActivity(intent);

                    } catch (Exception e2) {
                        mLogger.error("MirrorScreenAdapter : " + e2.toString());
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Both branches launch MirroringActivity for a result with request code 2 and differ only in
     * their log line. The host activity receives the result under code 2.
     */
    private void startMirror(){
        if (MirrorApplication.getInstance().isFirstUseMirrorScreen()) {
            mLogger.info("startMirror A");
            Intent intent = new Intent(mContext, MirroringActivity.class);
            mContext.startActivityForResult(intent, 2);
        } else {
            mLogger.info("startMirror B");
            Intent intent = new Intent(mContext, MirroringActivity.class);
            mContext.startActivityForResult(intent, 2);
        }
    }

    /**
     * Walks the paired map and then the unpaired map, counting positions, and returns the entry at
     * the given position. Offline positions, and any position past the online rows, give null.
     * Unlike getTargetInfo it takes no locks.
     */
    private Map.Entry<Device, TargetInfo> getEntry(int position) {
        int offsetPosition = 0;
        Map<Device, TargetInfo> devices = mDevicesOnlinePaired;
        for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
            if (offsetPosition++ == position) {
                return item;
            }
        }
        devices = mDevicesUnPaired;
        for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
            if (offsetPosition++ == position) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uses the same walk as getEntry but returns only the TargetInfo. Each map is locked while it
     * is iterated, and that lock is released before the next map is walked.
     */
    public TargetInfo getTargetInfo(int position) {
        int offsetPosition = 0;
        LinkedHashMap<Device, TargetInfo> devices = mDevicesOnlinePaired;
        synchronized (devices) {
            for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
                if (offsetPosition++ == position) {
                    return item.getValue();
                }
            }
        }
        devices = mDevicesUnPaired;
        synchronized (devices) {
            for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
                if (offsetPosition++ == position) {
                    return item.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Plain key lookup in the given map. A null device gives null.
     */
    public TargetInfo getTargetInfoByDevice(LinkedHashMap<Device, TargetInfo> devices, Device device) {
        if (device != null) {
            return devices.get(device);
        } else {
            return null;
        }
    }

    /**
     * Resolves any position to a DeviceItem. Online rows get a new DeviceItem wrapping the Device
     * key, while offline rows return the stored item itself.
     */
    private DeviceItem getDeviceItem(int position) {
        // online paired
        int offsetPosition = 0;
        LinkedHashMap<Device, TargetInfo> devices = mDevicesOnlinePaired;
        synchronized (devices) {
            for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
                if (position == offsetPosition++) {
                    return new DeviceItem(item.getKey());
                }
            }
        }
        // online unpaired
        devices = mDevicesUnPaired;
        synchronized (devices) {
            for (Map.Entry<Device, TargetInfo> item : devices.entrySet()) {
                if (position == offsetPosition++) {
                    return new DeviceItem(item.getKey());
                }
            }
        }
        //offline
        synchronized (mDevicesOffline) {
            // index follows the list position while offsetPosition continues the count from the
            // online maps.
            int index = 0;
            for (DeviceItem item : mDevicesOffline) {
                if (position == offsetPosition++) {
                    return mDevicesOffline.get(index);
                }
                index++;
            }
        }
        return null;
    }

    /**
     * For a remote UPnP device the IP is the host of its descriptor URL. Otherwise the
     * DeviceItem's stored IP is used.
     */
    private String getIP(DeviceItem device) {
        Device dv = device.getDevice();
        if (dv.getIdentity() instanceof RemoteDeviceIdentity) {
            RemoteDeviceIdentity dvi = (RemoteDeviceIdentity) dv.getIdentity();
            return dvi.getDescriptorURL().getHost();
        } else {
            return device.getDeviceIp();
        }
    }

    /**
     * Called when a device appears. obj carries its TargetInfo, and a null obj adds nothing and
     * skips the notify.
     */
    @Override
    public void onDeviceAdd(final Device device, Object obj) {
        if (obj == null) {
            return;
        }
        final String ip = DeviceSearchService.getIp(device);
        final TargetInfo info = (TargetInfo) obj;
        mLogger.info("ip:" + ip);
        // The lists are changed on the UI thread, in the same runnable as the notify, so layout
        // never sees them mid-change.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Paired IPs go into the paired map and all others into the unpaired map. A device whose
        // IP is already in the target map is skipped, so a rediscovered device gets no second row
        // and keeps its first TargetInfo.
        if (isPairedDevice(ip)) {
            if (null == getDeviceSameIp(mDevicesOnlinePaired, device)) {
                mDevicesOnlinePaired.put(device, info);
                mLogger.info("add to online+paired :" + ip);
            }
            // A paired device that comes back online leaves the offline list. Only the first
            // offline entry with that IP is removed.
            synchronized (mDevicesOffline) {
                for (int i = 0; i < mDevicesOffline.size(); i++) {
                    DeviceItem item = mDevicesOffline.get(i);
                    if (item.isEqualIp(DeviceSearchService.getIp(device))) {
                        mDevicesOffline.remove(i);
                        mLogger.info("remove from offline :" + ip);
                        break;
                    }
                }
            }
        } else {
            if (null == getDeviceSameIp(mDevicesUnPaired, device)) {
                mDevicesUnPaired.put(device, info);
                mLogger.info("add to online+unpaired :" + ip);
            }
        }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemove(final Device device, final boolean clear) {
        // The lists are changed on the UI thread, in the same runnable as the notify, as in
        // onDeviceAdd.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // When clear is true, all three groups are emptied and the offline list is handed to the
        // service again. Otherwise one device is moved or removed.
        if (clear) {
            synchronized (mDevicesOffline) {
                mDevicesOffline.clear();
            }

            // online paired
            LinkedHashMap<Device, TargetInfo> devices = mDevicesOnlinePaired;
            synchronized (devices) {
                devices.clear();
            }
            devices = mDevicesUnPaired;
            synchronized (devices) {
                devices.clear();
            }
            try {
                DeviceSearchService searchService = DeviceSearchManager.getInstance().getDeviceSearchServiceOnly();
                searchService.fillDeviceByListener(mDevicesOffline);
            } catch (Exception e) {
                mLogger.error("MirrorScreenAdapter : " + e.toString());
            }
        } else {
            // get device
            LinkedHashMap<Device, TargetInfo> devices = mDevicesOnlinePaired;
            Device dv = getDeviceSameIp(devices, device);
            if (null == dv) {
                devices = mDevicesUnPaired;
                dv = getDeviceSameIp(devices, device);
            }
            if (null == dv) {
                return;
            }
            String ip = DeviceSearchService.getIp(dv);
            // remove device
            if (isPairedDevice(ip)) {
                devices = mDevicesOnlinePaired;
                if (devices.containsKey(dv)) {
                    // The TargetInfo is read from the map before the entry is removed on the next
                    // line, so the offline item keeps it.
                    mDevicesOffline.add(new DeviceItem(dv, getTargetInfoByDevice(devices, dv)));
                    devices.remove(dv);
                    mLogger.info("add to mDevicesOffline, remove from online+paired :" + ip);
                }
            } else {
                devices = mDevicesUnPaired;
                if (devices.containsKey(dv)) {
                    devices.remove(dv);
                    mLogger.info("  remove from online+unpaired :" + ip);
                }
            }
        }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPairedDeviceChanged(final String ip, final boolean pair) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On pairing, an unpaired online device with that IP moves to the paired map. If
                // no such device exists, nothing changes.
                if (pair) {
                    Device unpairedDevice = getDeviceSameIp(mDevicesUnPaired, ip);
                    if (unpairedDevice != null) {
                        mDevicesOnlinePaired.put(unpairedDevice, mDevicesUnPaired.get(unpairedDevice));
                        mDevicesUnPaired.remove(unpairedDevice);
                        mLogger.info("  remove from online+unpaired, add to  OnlinePaired:" + ip);
                    }
                } else {
                    Device pairedDevice = getDeviceSameIp(mDevicesOnlinePaired, ip);
                    // When an unpaired IP is not online, its first offline entry is removed, since
                    // offline rows are shown as paired.
                    if (pairedDevice == null) {
                        for (int i = 0; i < mDevicesOffline.size(); i++) {
                            DeviceItem item = mDevicesOffline.get(i);
                            if (item.isEqualIp(ip)) {
                                mDevicesOffline.remove(i);
                                mLogger.info("  remove from offline:" + ip);
                                break;
                            }
                        }
                    } else {
                        mDevicesUnPaired.put(pairedDevice, mDevicesOnlinePaired.get(pairedDevice));
                        mDevicesOnlinePaired.remove(pairedDevice);
                        mLogger.info("  remove from online+paired, add to UnPaired:" + ip);
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the first key, in insertion order, whose IP equals the given device's IP. This lets
     * devices that report the same IP count as one.
     */
    private Device getDeviceSameIp(LinkedHashMap<Device, TargetInfo> devices, Device device) {
        String ip = DeviceSearchService.getIp(device);
        for (Device dv : devices.keySet()) {
            if (DeviceSearchService.getIp(device).equals(DeviceSearchService.getIp(dv))) {
                return dv;
            }
        }
        return null;
    }

    /**
     * Same IP match as the other overload, but compares against a plain IP string from a pairing
     * callback.
     */
    private Device getDeviceSameIp(LinkedHashMap<Device, TargetInfo> devices, String ip) {
        for (Device dv : devices.keySet()) {
            if (ip.equals(DeviceSearchService.getIp(dv))) {
                return dv;
            }
        }
        return null;
    }

    /**
     * Holder for the placeholder row. It keeps nothing beyond its view.
     */
    class MirrorScreenEmptyViewHolder extends RecyclerView.ViewHolder {
        public MirrorScreenEmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
