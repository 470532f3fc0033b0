/*
 * Offers the send-file action, which opens the image picker for the chosen device after the parent
 * records it.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.app.Activity;
import android.content.Context;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import org.jupnp.model.meta.Device;

public class OptionSendFile extends OptionItem {
    /**
     * Passed as the request code to the picker, so the calling activity can match the returned
     * result against it.
     */
    public static final int REQUEST_CODE = 1;

    public OptionSendFile(Context context) {
        super(context);
        setTitleResId(R.string.send_file);
    }

    @Override
    public void onClickEvent(Device device) {
        super.onClickEvent(device);

        // The context must be an Activity, or this cast throws ClassCastException, because the
        // picker result is delivered back to that activity.
        Activity activity = (Activity) mContext;
        FilePickerActivity.startImagePicker(activity, -1, mContext.getString(R.string.send_file_pick_text), null, REQUEST_CODE);
    }

    public static OptionSendFile obtain(Context context) {
        return new OptionSendFile(context);
    }
}
