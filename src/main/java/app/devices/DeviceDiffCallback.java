/*
 * Supplies the device list's diff rules to AsyncListDiffer. The three overridden callbacks only
 * cast to DeviceItem and delegate to the public helpers. Two items are the same row when both have
 * equal, non-empty ids. A row's content counts as changed whenever the new item's changed flag is
 * set, and each such change gets a Bundle payload.
 */
package app.devices;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

public class DeviceDiffCallback extends DiffUtil.ItemCallback {
    /**
     * Key of the single boolean in each payload Bundle; the adapter's payload path only tests
     * whether payloads are present, not this entry.
     */
    public static String CHANGE_STATUS_KEY = "DATA_CHANGE_STATUS";
    @Override
    public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        return isSameDevice((DeviceItem)oldItem, (DeviceItem)newItem);
    }

    @Override
    public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        return isContentUnchanged((DeviceItem)oldItem, (DeviceItem)newItem);
    }

    @Override
    public @Nullable
    Object getChangePayload(@NonNull Object oldItem, @NonNull Object newItem) {
        return createChangePayload((DeviceItem)oldItem, (DeviceItem)newItem);
    }

    /**
     * Ignores the old item entirely: only the new item's changed flag decides, and a null item or
     * a thrown error counts as changed.
     */
    public boolean isContentUnchanged(DeviceItem oldItem, DeviceItem newItem) {
        if(oldItem == null || newItem == null) {
            return false;
        }
        try {
            return !newItem.isChanged();
        } catch (Exception e) {
            Log.e("areContentsTheSame", "error areContentsTheSame: " + e.toString());
            return false;
        }
    }

    /**
     * A missing or empty id never matches, so the diff treats such rows as removed and re-inserted
     * rather than updated.
     */
    public boolean isSameDevice(DeviceItem oldItem, DeviceItem newItem) {
        if(oldItem == null || newItem == null) {
            return false;
        }
        try {
            if(TextUtils.isEmpty(oldItem.getId()) || TextUtils.isEmpty(newItem.getId())) {
                return false;
            }
            return TextUtils.equals(oldItem.getId(), newItem.getId());
        } catch (Exception e) {
            Log.e("DeviceDiffCallback", "error areItemsTheSame: " + e.toString());
            return false;
        }
    }

    /**
     * Always returns a fresh non-null Bundle, so every content change reaches the adapter's
     * payload bind instead of a full bind.
     */
    public Object createChangePayload(DeviceItem oldItem, DeviceItem newItem) {
        Bundle payload = new Bundle();
        payload.putBoolean(CHANGE_STATUS_KEY, true);
        return payload;
    }
}
