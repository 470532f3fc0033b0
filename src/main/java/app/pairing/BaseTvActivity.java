/*
 * Base screen that answers incoming pairing requests from the default EventBus while it is started
 * and in front. A PAIR request is accepted at once, answered as already paired, or shown in a
 * confirmation dialog, depending on the application's pair mode. Each answer is posted back as a
 * PairResult, and accepting stores the requester as the paired target. A PairCancelEvent closes
 * the dialog if it is showing.
 */
package app.pairing;

import analytics.AnalyticsManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseToolbarActivity;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.service.model.EventPairResult;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.ui.ConnectDialog;


import org.apache.log4j.Logger;
import org.greenrobot.eventbus.ThreadMode;

import app.network.DeviceInfo2;
import app.network.Provider2;
import app.network.PairAnswer;
import app.network.PairCancelEvent;
import app.network.PairMessage;
import app.network.PairResult;
import app.network.PairType;
import device.DeviceType;

public abstract class BaseTvActivity extends BaseToolbarActivity {

    private Logger logger = Logger.getLogger("BaseActivity_TV");

    protected Provider2 pairManager = Provider2.getInstance();

    /**
     * Only one pairing dialog exists at a time, because showPairDialog cancels the previous one
     * before replacing it.
     */
    ConnectDialog connectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so pairing events that arrive while the
        // screen is stopped are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(final PairMessage pairRequestEvent) {
        // Several started activities may be subscribed, but only the one the application reports
        // as current responds; the others ignore the request.
        if (MirrorApplication.getInstance().getCurrentActivity() != this) return;
        if (pairRequestEvent.type == PairType.PAIR) {
            String deviceId = pairRequestEvent.device.getDeviceId();
            // Pair mode 1 accepts without asking. Mode 2 replies Paired for a device already known
            // by its id and asks otherwise. Any other mode always asks.
            if (MirrorApplication.getInstance().getPairMode() == 1) {
                acceptPair(pairRequestEvent.device);
            } else if (MirrorApplication.getInstance().getPairMode() == 2) {
                if (deviceId != null && MirrorApplication.getInstance().isPairedDeviceId(deviceId, true)) {
                    EventBus.getDefault().post(new PairResult(PairAnswer.Paired));
                } else {
                    showPairDialog(pairRequestEvent.device);
                }
            } else {
                showPairDialog(pairRequestEvent.device);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPairCancelEvent(final PairCancelEvent pairCancelEvent) {
        logger.info("Show pair cancel dialog");
        // Unlike the request handler, this runs even when the activity is not current, and it
        // closes the dialog only if it is still showing.
        if (this.connectDialog != null && this.connectDialog.isShowing()) {
            this.connectDialog.cancel();
        }
    }

    private void showPairDialog(final DeviceInfo2 deviceInfo) {
        if (this.connectDialog != null) {
            this.connectDialog.cancel();
        }
        // A request missing its ip, id or name is logged and dropped without posting any
        // PairResult.
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getIp()) || TextUtils.isEmpty(deviceInfo.getDeviceId()) || TextUtils.isEmpty(deviceInfo.getName()) ) {
            logger.info(" deviceInfo data invalid ");
            return;
        }

        DeviceType deviceType = DeviceType.fromType(deviceInfo.getDeviceType());
        // The [device_name] placeholder in the string resource is replaced with the requester's
        // name.
        connectDialog = new ConnectDialog(this, this.getString(R.string.connect_display_info).replace("[device_name]", deviceInfo.getName()),
                v -> {
                    acceptPair(deviceInfo);
                    connectDialog.cancel();
                },
                v -> {
                    EventBus.getDefault().post(new PairResult(PairAnswer.Deny));
                    AnalyticsManager.getInstance().sendEvent(new EventPairResult("No", deviceType.name()).toJson(), NeroMessage.EVENT_PAIR_RESULT);
                    connectDialog.cancel();
                });

        connectDialog.show();
        // The window is styled after show(); e.g. on a 1920-pixel-wide display the dialog is 1728
        // pixels wide, with its height wrapping the content.
        Window dialogWindow = connectDialog.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialogWindow.setLayout((int) (dm.widthPixels*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setDimAmount(0.35f);
            // This resource replaces the transparent background set just above.
            dialogWindow.setBackgroundDrawableResource(R.drawable.bg_dialog);
        }
    }

    private void acceptPair(DeviceInfo2 deviceInfo) {
        DeviceType deviceType = DeviceType.fromType(deviceInfo.getDeviceType());
        // Agree is posted before the device is stored, so listeners can see the answer before the
        // paired device is set.
        EventBus.getDefault().post(new PairResult(PairAnswer.Agree));
        TargetDeviceInfo device = new TargetDeviceInfo();
        TargetInfo targetInfo = new TargetInfo();
        targetInfo.setId(deviceInfo.getDeviceId());
        // The port is a fixed value; only the id, ip, name and type come from the request.
        targetInfo.setPort(6001);
        targetInfo.setIp(deviceInfo.getIp());
        targetInfo.setName(deviceInfo.getName());
        targetInfo.setType(deviceInfo.getDeviceType());
        device.setTargetInfo(targetInfo);
        MirrorApplication.getInstance().setPairedDevice(device, true);
        AnalyticsManager.getInstance().sendEvent(new EventPairResult("Yes", deviceType.name()).toJson(), NeroMessage.EVENT_PAIR_RESULT);
    }
}
