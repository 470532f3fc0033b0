/*
 * DiffUtil callback for lists of SelectableFile: two items match when their files have equal
 * absolute paths, and their contents match when their selection states are equal. A change in
 * selection yields a Bundle payload tagged under PAYLOAD_TYPE_KEY, so the adapter can rebind just
 * the selection. Both comparisons are symmetric, so the order of the arguments does not matter.
 */
package mediabrowser;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

public class MediaItemDiffCallback extends DiffUtil.ItemCallback<SelectableFile> {
    public static String PAYLOAD_TYPE_KEY = "PAYLOAD_TYPE";
    public static int payloadType = 0x01;

    @Override
    public boolean areContentsTheSame(SelectableFile newItem, SelectableFile oldItem) {
        return isSameSelection(newItem, oldItem);
    }

    @Override
    public boolean areItemsTheSame(SelectableFile newItem, SelectableFile oldItem) {
        return isSameFile(newItem, oldItem);
    }

    @Override
    public Object getChangePayload(SelectableFile newItem, SelectableFile oldItem) {
        return buildChangePayload(newItem, oldItem);
    }

    public boolean isSameSelection(SelectableFile newItem, SelectableFile oldItem) {
        return newItem.isSelected() == oldItem.isSelected();
    }

    public boolean isSameFile(SelectableFile newItem, SelectableFile oldItem) {
        // An item without a file never matches any item, itself included, so DiffUtil treats it as
        // removed and inserted.
        if (newItem.getFile() == null || oldItem.getFile() == null) {
            return false;
        }

        return TextUtils.equals(newItem.getFile().getAbsolutePath(), oldItem.getFile().getAbsolutePath());
    }

    /**
     * DiffUtil asks for a payload only when the items match but their contents differ, which here
     * means the selection changed.
     */
    public Object buildChangePayload(SelectableFile newItem, SelectableFile oldItem) {
        if (newItem.isSelected() != oldItem.isSelected()) {
            Bundle payload = new Bundle();
            payload.putInt(PAYLOAD_TYPE_KEY, payloadType);
            return payload;
        }
        return null;
    }
}
