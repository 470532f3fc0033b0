/*
 * Shows album devices in a RecyclerView, one row per entry in the list given to the constructor.
 * onCreateViewHolder inflates a row, and DeviceViewHolder looks up its four views once.
 * onBindViewHolder casts the holder and calls bindView. bindView sets the name, picks an Apple or
 * Android icon and shows the badge only on row 0. It also wires a tap that opens
 * RemoteGalleryActivity with the device key as the "device_id" extra.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.RemoteGalleryActivity;
import com.obtazo.swiftlink.mirror.entity.AlbumDeviceInfo;

import album.DeviceType;

import java.util.List;

public class AlbumDeviceAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Kept without copying, so getItemCount and bindView read the caller's list directly; changes
     * to it need a RecyclerView notify call before rows update.
     */
    private List<AlbumDeviceInfo> devices;

    public AlbumDeviceAdapter(Context context, List<AlbumDeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Starts the gallery screen through the stored context, and only the device key is passed to
     * it, under "device_id".
     */
    private void openGallery(AlbumDeviceInfo deviceItem, View v) {
        Intent intent = new Intent(context, RemoteGalleryActivity.class);
        intent.putExtra("device_id", deviceItem.key);
        context.startActivity(intent);
    }

    public void bindView(DeviceViewHolder holder, int position) {
        final AlbumDeviceInfo deviceItem = devices.get(position);
        holder.nameText.setText(deviceItem.name);

        // Any type other than DeviceType.IOS, including null, gets the Android icon.
        int deviceTypeIcon = deviceItem.type == DeviceType.IOS ? R.drawable.device_apple : R.drawable.device_android;
        holder.typeIcon.setImageResource(deviceTypeIcon);
        // The listener is set again on every bind because holders are recycled; the captured
        // deviceItem ties the tap to this row's current data.
        holder.itemContainer.setOnClickListener(view -> openGallery(deviceItem, view));

        // Only the first item shows the badge
        if (position == 0) {
            holder.firstBadge.setVisibility(View.VISIBLE);
        } else {
            // GONE has to be set explicitly, since a recycled holder that last showed row 0 would
            // otherwise keep the badge visible.
            holder.firstBadge.setVisibility(View.GONE);
        }

    }

    /*
     * Inner class to hold the views for each item in the RecyclerView
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView typeIcon;
        View firstBadge;
        LinearLayout itemContainer;

        DeviceViewHolder(View view) {
            super(view);
            // Initialize class fields for each view in the item
            nameText = view.findViewById(R.id.device_name);
            typeIcon = view.findViewById(R.id.device_icon);
            firstBadge = view.findViewById(R.id.first_badge);
            itemContainer = view.findViewById(R.id.item_container);
        }
    }

    /*
     * Inflates the item layout and creates a new DeviceViewHolder for it
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Get the layout item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DeviceViewHolder instances.
        bindView((DeviceViewHolder) holder, position);
    }
}
