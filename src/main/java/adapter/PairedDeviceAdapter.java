/*
 * Keeps the paired devices in a list guarded by the adapter's own lock, since refreshOnlineStatus
 * runs off the UI thread while the RecyclerView reads the list on it. Mutations replace or drop
 * entries by device id and do not redraw. reload, refreshOnlineStatus and updateSendProgress post
 * notifyDataSetChanged to the main looper, so they can be called from any thread. Rows reuse
 * SearchedDeviceAdapter's holder, and the detail line shows the upload percent or the online state
 * in place of the IP.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.TVAlbumActivity;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.util.ArrayList;

/**
 * Paired devices with their online state and the progress of a photo upload; a tap opens the
 * device's album page.
 */
public class PairedDeviceAdapter extends RecyclerView.Adapter<SearchedDeviceAdapter.Holder> {

    private final Context context;
    private final ArrayList<TargetDeviceInfo> devices = new ArrayList<>();
    /**
     * Bound to the main looper, so every notifyDataSetChanged posted here runs on the UI thread
     * whatever thread asked for it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PairedDeviceAdapter(Context context) {
        this.context = context;
    }

    /**
     * A device already listed under the same id is replaced in place.
     */
    public synchronized void addDevice(TargetDeviceInfo deviceInfo) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isEqual(deviceInfo)) {
                devices.set(i, deviceInfo);
                return;
            }
        }
        devices.add(deviceInfo);
    }

    public void updateDeviceStatus(TargetDeviceInfo deviceInfo, TargetDeviceStatusTypes status) {
        // The status is set on the object passed in. That object then replaces any listed entry
        // with the same id, or is appended.
        deviceInfo.setTargetDeviceStatus(status);
        addDevice(deviceInfo);
    }

    public synchronized TargetDeviceInfo findDevice(String deviceId) {
        for (TargetDeviceInfo device : devices) {
            if (device.isEqual(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public synchronized void removeDevice(String deviceId) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).isEqual(deviceId)) {
                devices.remove(i);
            }
        }
    }

    public synchronized ArrayList<TargetDeviceInfo> getItems() {
        // A copy, so callers can iterate it while other threads add or remove devices.
        return new ArrayList<>(devices);
    }

    public ArrayList<TargetDeviceInfo> getDeviceList() {
        return getItems();
    }

    public synchronized void clearItems() {
        devices.clear();
    }

    public void clearAll() {
        clearItems();
    }

    /**
     * Probes every listed device (blocking, so off the UI thread) and redraws the list.
     */
    public void refreshOnlineStatus() {
        // Iterates a snapshot, so the lock is not held during the blocking probes and other calls
        // can still change the list. A device with no target info counts as offline.
        for (TargetDeviceInfo device : getItems()) {
            TargetInfo target = device.getTargetInfo();
            boolean online = target != null && target.CheckOnlineAndUpdateIP() == TargetInfo.TargetStatus.Online;
            device.setTargetDeviceStatus(online ? TargetDeviceStatusTypes.OnlinePaired : TargetDeviceStatusTypes.OfflinePaired);
        }
        handler.post(this::notifyDataSetChanged);
    }

    public void reload() {
        handler.post(this::notifyDataSetChanged);
    }

    /**
     * done ends the upload; otherwise the device shows how much of its upload is sent.
     */
    public void updateSendProgress(boolean done, long currentIndex, long totalIndex, long currentSize, long totalSize, String deviceId) {
        TargetDeviceInfo device = findDevice(deviceId);
        if (device == null) {
            return;
        }
        // done clears the uploading flag, so on the next redraw the row shows online or offline
        // again.
        device.setUploading(!done);
        // Percent of bytes sent: 512 of 2048 bytes gives 25.0. A total of 0 gives 0 rather than
        // dividing by zero.
        device.setPercent(totalSize > 0 ? currentSize * 100f / totalSize : 0);
        handler.post(this::notifyDataSetChanged);
    }

    public void release() {
        // A null token removes every pending redraw, so none runs after this is called.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public SearchedDeviceAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchedDeviceAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(SearchedDeviceAdapter.Holder holder, int position) {
        TargetDeviceInfo device;
        synchronized (this) {
            // Read under the lock because other threads change the list. The entry is then bound
            // outside the lock.
            device = devices.get(position);
        }
        holder.bind(device);
        if (device.isUploading()) {
            // The percent is truncated for display, so 99.6 shows as "99%".
            holder.detail.setText((int) device.getPercent() + "%");
        } else {
            holder.detail.setText(device.isOnline() ? R.string.text_device_online : R.string.text_device_offline);
        }
        holder.itemView.setOnClickListener(v -> context.startActivity(TVAlbumActivity.createIntent((Activity) context, device.getTargetInfo())));
    }

    @Override
    public synchronized int getItemCount() {
        return devices.size();
    }
}
