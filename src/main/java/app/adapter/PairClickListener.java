/*
 * Opens the pairing dialog when an unpaired row is tapped and, through PairResultListener,
 * connects once pairing succeeds. It clears the dialog's cancelled flag and passes the mirror
 * service type and the function derived from the row's TargetInfo.
 */
package app.adapter;

import android.view.View;

import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.ui.PairDeviceDialog;

import dlna.DlnaManager;

class PairClickListener implements View.OnClickListener {

    final int position;
    final TargetInfo targetInfo;
    final MirrorScreenAdapter adapter;

    @Override
    public void onClick(View v) {
        PairDeviceDialog.userCancelled = false;
        // The position was captured when the row was bound; it is resolved to a DeviceItem only
        // now, at tap time.
        DeviceItem deviceItem = adapter.getDeviceItem(position);
        PairDeviceDialog.showPairDialogForDevice(deviceItem, adapter.activity.getSupportFragmentManager(),
                deviceItem.findServiceType(DlnaManager.mirrorServiceType), DeviceItem.getFunction(targetInfo.getType()), false,
                new PairResultListener(this));
    }

    PairClickListener(MirrorScreenAdapter adapter1, int position, TargetInfo targetInfo) {
        this.adapter = adapter1;
        this.position = position;
        this.targetInfo = targetInfo;
    }
}
