/*
 * Base for the actions offered on a selected device, holding the context used to start screens and
 * the title string resource. Each subclass sets its title in the constructor and calls
 * super.onClickEvent first, so the TaskDispatcher singleton holds the device before the action
 * runs.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.content.Context;

import com.obtazo.swiftlink.mirror.digitalgallery.TaskDispatcher;

import org.jupnp.model.meta.Device;

abstract public class OptionItem {

    protected Context mContext;
    private int titleResId;

    private String suffix;

    public OptionItem(Context context) {
        this.mContext = context;
        // Starts non-null so callers can append it without a null check.
        this.suffix = "";
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void onClickEvent(Device device) {
        TaskDispatcher.getInstance().setDevice(device);
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
