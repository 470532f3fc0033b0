/*
 * Offers the play-setting action, which opens the gallery settings screen after recording the
 * chosen device.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.content.Context;
import android.content.Intent;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.GallerySettingActivity;

import org.jupnp.model.meta.Device;

public class OptionPlaySetting extends OptionItem {

    public OptionPlaySetting(Context context) {
        super(context);
        setTitleResId(R.string.play_setting);
    }

    /**
     * Starts GallerySettingActivity from the stored context after the parent has passed the device
     * to the TaskDispatcher singleton.
     */
    @Override
    public void onClickEvent(Device device) {
        super.onClickEvent(device);
        mContext.startActivity(new Intent(mContext, GallerySettingActivity.class));
    }

    public static OptionPlaySetting obtain(Context context) {
        return new OptionPlaySetting(context);
    }
}
