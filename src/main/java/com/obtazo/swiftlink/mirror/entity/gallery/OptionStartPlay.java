/*
 * Gallery menu option titled with the start-play string; its click only defers to the base
 * OptionItem handling.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.content.Context;

import com.obtazo.swiftlink.mirror.R;

import org.jupnp.model.meta.Device;

public class OptionStartPlay extends OptionItem {
    public OptionStartPlay(Context context) {
        super(context);
        setTitleResId(R.string.start_play);
    }

    /**
     * Creates a new instance on every call; nothing is cached.
     */
    public static OptionStartPlay obtain(Context context) {
        return new OptionStartPlay(context);
    }

    @Override
    public void onClickEvent(Device selectDevice) {
        super.onClickEvent(selectDevice);
    }
}
