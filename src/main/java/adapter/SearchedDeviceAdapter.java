/*
 * Lists devices a search turned up, keyed by device id: addDevice replaces an entry with the same
 * id or appends, and the remove methods drop every match. None of the mutators notify the
 * RecyclerView, so the list redraws only when a notify call follows. The nested Holder is shared
 * with PairedDeviceAdapter, which writes its own text into the detail line after bind.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

import java.util.ArrayList;

/**
 * Found devices that are not paired yet; a tap hands the device to the click listener, which
 * pairs it.
 */
public class SearchedDeviceAdapter extends RecyclerView.Adapter<SearchedDeviceAdapter.Holder> {

    public interface OnDeviceClickListener {
        void onDeviceClick(TargetDeviceInfo deviceInfo);
    }

    private final Context context;
    private final ArrayList<TargetDeviceInfo> devices = new ArrayList<>();
    /**
     * Read when a row is clicked, not when it is bound, so a listener set later also applies to
     * rows already shown. While it is null, clicks do nothing.
     */
    private OnDeviceClickListener listener;

    public SearchedDeviceAdapter(Context context) {
        this.context = context;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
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

    public synchronized void removeDevice(String deviceId) {
        // Walking from the end keeps the indexes of unvisited entries valid after a removal, so
        // several entries under one id are all removed.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).isEqual(deviceId)) {
                devices.remove(i);
            }
        }
    }

    public void removePairedDevice(TargetDeviceInfo deviceInfo) {
        removeDevice(deviceInfo.getId());
    }

    public synchronized void clearAll() {
        devices.clear();
    }

    public synchronized String getDevicesInfo() {
        StringBuilder info = new StringBuilder();
        for (TargetDeviceInfo device : devices) {
            // One line per device, "id; name; ip; clientType", each ended by a newline. An empty
            // list gives "".
            info.append(device.getId()).append("; ").append(device.getDeviceName()).append("; ")
                    .append(device.getIp()).append("; ").append(device.getClientType()).append('\n');
        }
        return info.toString();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Captured at bind time, so a click hands over the entry that was shown on this row.
        TargetDeviceInfo device = devices.get(position);
        holder.bind(device);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeviceClick(device);
            }
        });
    }

    @Override
    public synchronized int getItemCount() {
        return devices.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView detail;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.device_icon);
            name = itemView.findViewById(R.id.device_name);
            // The detail line is the IP view from the layout. bind fills it with "IP: " and the
            // address.
            detail = itemView.findViewById(R.id.device_ip);
        }

        void bind(TargetDeviceInfo device) {
            icon.setImageResource(R.drawable.ic_tv);
            name.setText(device.getDeviceName());
            detail.setText("IP: " + device.getIp());
        }
    }
}
