/*
 * Offers the manage-file action, which opens the remote gallery for the chosen device.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.content.Context;
import android.content.Intent;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.RemoteGalleryActivity;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;

import dlna.DlnaManager;

public class OptionManageFile extends OptionItem {
    public OptionManageFile(Context context) {
        super(context);
        setTitleResId(R.string.manage_file);
    }

    /**
     * Records the device, asks findServiceType for a service, preferring TV, then digital album,
     * then falling back to file transfer, and selects the device in DlnaManager with it. Only
     * after that selection does it start RemoteGalleryActivity.
     */
    @Override
    public void onClickEvent(Device device) {
        super.onClickEvent(device);
        DeviceItem deviceItem = new DeviceItem(device);
        ServiceType type = deviceItem.findServiceType(DlnaManager.digitalAlbumType);
        DlnaManager.getInstance().selectDevice(device, type,false,null);
        mContext.startActivity(new Intent(mContext, RemoteGalleryActivity.class));
    }

    public static OptionManageFile obtain(Context context) {
        return new OptionManageFile(context);
    }
}
