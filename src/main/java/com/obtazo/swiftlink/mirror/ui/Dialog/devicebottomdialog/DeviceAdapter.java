/*
 * Keeps an insertion-ordered map from RenderTarget to DeviceInfo and shows it as a RecyclerView
 * list, where a row's position is its index in the map's iteration order. Devices enter through
 * addDevice, which skips ids already present, or through addDevices, a batch put. They leave
 * through removeDevice, removeDeviceById or clearDevices, and each change calls
 * notifyDataSetChanged. Selection lives in the DeviceInfo flags: a device equal to the
 * application's current callback target starts selected, bindDevice falls back to RenderManager's
 * current renderer and applies the pending id once, and a row tap clears every flag, marks one row
 * and notifies the listener.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog;

import androidx.mediarouter.media.MediaRouter;

import app.cast.RenderManager;
import app.cast.CastRenderer;
import app.cast.RenderTarget;
import app.cast.Renderer;
import app.cast.UpnpRenderer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.CastDevice;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 设备列表适配器（DeviceAdapter）
 *
 * 入口：由 DeviceBottomSheetDialog.initDeviceList() 创建并绑定 RecyclerView，
 * 通过 addDevice()/removeDevice()/clearDevices() 动态维护设备列表
 * 触发：RecyclerView 为每个设备条目创建/绑定 ViewHolder，用户点击条目时更新选中态并回调
 * 返回：用户点击某设备条目后，通过 OnDeviceSelectedListener 回调选中的 DeviceInfo
 *
 * 作用：RecyclerView 适配器，维护当前搜索到的所有设备列表（DLNA / Cast Render），
 *      为每个设备条目展示名称、图标（可操作/只读图标）和选中态勾选图标。
 *      若无选中项则选中当前渲染目标；与 pendingDeviceId 相同的设备绑定时会被选中。
 */
public class DeviceAdapter extends RecyclerView.Adapter {
    private WeakReference contextRef;
    /**
     * Id handed in by the dialog. The first bound row whose device id matches it becomes the only
     * selected row, and the field is then set to null so the match applies once.
     */
    private String pendingDeviceId;
    private DeviceAdapter.OnDeviceSelectedListener listener;
    /**
     * The LinkedHashMap keeps insertion order, which getDeviceAt relies on to turn positions into
     * entries. The synchronized wrapper guards single calls such as put and remove.
     */
    private Map devices = Collections.synchronizedMap(new LinkedHashMap<RenderTarget, DeviceInfo>());
    private long lastRefresh = 0L;

    /**
     * Reads the CastDevice from the route extras and calls its getIpAddress method by reflection.
     * A missing method, a failed call or a null address all end in the catch and return null, as
     * does a route without a CastDevice.
     */
    private String getCastDeviceIp(MediaRouter.RouteInfo route) {
        CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
        if (castDevice != null) {
            try {
                // getIpAddress 通过反射调用
                Method getAddressMethod = castDevice.getClass().getMethod("getIpAddress");
                return ((InetAddress) getAddressMethod.invoke(castDevice)).getHostAddress();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Clears the flag on every entry before setting it on the tapped one, so after a tap exactly
     * one entry is selected. The full refresh redraws the check icon on all rows, and then the
     * listener, if set, receives the device.
     */
    private void selectDevice(DeviceInfo device, View view) {
        for (DeviceInfo deviceInfo : (Collection<DeviceInfo>) devices.values()) {
            deviceInfo.setSelected(false);
        }

        device.setSelected(true);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDeviceSelected(device);
        }
    }

    public DeviceAdapter(Context context, String deviceId) {
        this.contextRef = new WeakReference(context);
        this.pendingDeviceId = deviceId;
    }

    public synchronized void addDevice(RenderTarget device) {
        if (device == null) {
            return;
        }
        DeviceInfo info = new DeviceInfo(device);
        RenderTarget current = MirrorApplication.getInstance().getCallback();
        if (current != null && current.equals(device)) {
            info.setSelected(true);
        } else {
            info.setSelected(false);
        }
        if (device instanceof UpnpRenderer) {
            info.setIp(DeviceSearchService.getDeviceHost(((UpnpRenderer) device).getDevice()));
        } else if (device instanceof CastRenderer) {
            info.setIp(getCastDeviceIp(((CastRenderer) device).getDevice()));
        }

        // An existing key with the same id wins: if id "a" is stored and another target with id
        // "a" arrives, the new one is dropped and the first entry keeps its selection. Targets
        // with a null id skip this check and go straight to put.
        if (device.getId() != null) {
            for (RenderTarget item : (Set<RenderTarget>) devices.keySet()) {
                if (item != null && item.getId() != null && item.getId().equals(device.getId())) {
                    return;
                }
            }

        }
        devices.put(device, info);
        notifyDataSetChanged();
    }

    /**
     * Unlike addDevice, this does no id check and notifies after every put. A key equal to an
     * existing one replaces that entry's DeviceInfo and its selection flag.
     */
    public void addDevices(List<RenderTarget> newDevices) {
        for (int i = 0; i < newDevices.size(); i++) {
            DeviceInfo info = new DeviceInfo(newDevices.get(i));
            RenderTarget current = MirrorApplication.getInstance().getCallback();
            if (current != null && current.equals(newDevices.get(i))) {
                info.setSelected(true);
            } else {
                info.setSelected(false);
            }
            devices.put(newDevices.get(i), info);
            notifyDataSetChanged();
        }
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks the values in insertion order until the counter reaches the position, so with entries
     * A, B, C position 2 yields C. A position at or past the size yields null, and each call costs
     * time linear in the position.
     */
    public DeviceInfo getDeviceAt(int position) {
        if (devices != null && devices.size() > 0) {
            int index = 0;
            for (DeviceInfo item : (Collection<DeviceInfo>) devices.values()) {
                if (index == position) {
                    return item;
                }
                index++;
            }
        }
        return null;
    }

    public DeviceInfo getSelectedDevice() {
        if (devices == null) {
            return null;
        }
        for (DeviceInfo item : (Collection<DeviceInfo>) devices.values()) {
            if (item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    public void bindDevice(DeviceAdapter.DeviceViewHolder holder, int position) {
        // Any exception while binding is caught and printed, so one failing row does not stop the
        // rest of the list from drawing.
        try {
            DeviceInfo deviceInfo = getDeviceAt(position);
            // Only when no entry is selected does the row compare its device with RenderManager's
            // current renderer, so an existing selection is not overridden here.
            if (getSelectedDevice() == null) {
                Renderer current = RenderManager.getInstance().getCurrent();
                if (current != null && current.equals(deviceInfo.getDevice())) {
                    deviceInfo.setSelected(true);
                }
            }

            if (deviceInfo.getDevice().getAddress() != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().canSeek()) {
                holder.iconView.setImageResource(R.drawable.ic_find_device_renderer);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_find_device_media_server);
            }
            holder.nameText.setText(deviceInfo.getName());

            if (pendingDeviceId != null && deviceInfo.getDevice() != null && TextUtils.equals(pendingDeviceId, deviceInfo.getDevice().getId())) {
                pendingDeviceId = null;
                for (DeviceInfo other : (Collection<DeviceInfo>) devices.values()) {
                    other.setSelected(false);
                }
                deviceInfo.setSelected(true);
                // The refresh is posted instead of called directly, because RecyclerView does not
                // allow notifyDataSetChanged while it is binding. The posted pass redraws rows
                // that still show the old selection.
                holder.itemView.post(this::notifyDataSetChanged);
            }
            // Both branches set the visibility and the typeface, because holders are recycled and
            // would otherwise keep a previous row's check icon or bold name.
            if (deviceInfo.isSelected()) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
                holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.NORMAL);
            }
            // The lambda captures this row's DeviceInfo, and each rebind replaces the listener, so
            // a recycled holder always selects the device it now shows.
            holder.itemView.setOnClickListener((view) -> selectDevice(deviceInfo, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public DeviceAdapter.DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device, parent, false);
        return new DeviceAdapter.DeviceViewHolder(view);
    }

    public void removeDevice(RenderTarget device) {
        devices.remove(device);
        notifyDataSetChanged();
    }

    /**
     * The match is remembered and removed after the loop, so the map is not changed while its
     * entry set is being iterated. Only the first id match, compared ignoring case, is removed,
     * and nothing is notified when no entry matches.
     */
    public void removeDeviceById(String id) {
        Map.Entry<RenderTarget, DeviceInfo> found = null;
        for (Map.Entry<RenderTarget, DeviceInfo> entry : (Set<Map.Entry<RenderTarget, DeviceInfo>>) devices.entrySet()) {
            if (entry.getKey().getId() != null && entry.getKey().getId().equalsIgnoreCase(id)) {
                found = entry;
                break;
            }
        }

        if (found != null) {
            devices.remove(found.getKey());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (devices == null) {
            return 0;
        }
        return devices.size();
    }

    public void setListener(DeviceAdapter.OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates DeviceViewHolder instances, so this cast holds.
        bindDevice((DeviceViewHolder) holder, position);
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceInfo device);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconView;
        ImageView selectedIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.device_name);
            iconView = itemView.findViewById(R.id.device_icon);
            selectedIcon = itemView.findViewById(R.id.select_icon);
        }
    }
}
