/*
 * Receives the pairing dialog's result and, only on success, connects the adapter to the
 * TargetInfo captured by the click listener that opened the dialog.
 */
package app.adapter;

import com.obtazo.swiftlink.mirror.ui.PairDeviceDialog;

class PairResultListener implements PairDeviceDialog.PairResultListener {

    final PairClickListener clickListener;

    PairResultListener(PairClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPairResult(boolean success) {
        if (success) {
            clickListener.adapter.connectToTarget(clickListener.targetInfo);
        }
    }

}
