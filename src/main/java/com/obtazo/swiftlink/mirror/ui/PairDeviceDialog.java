/*
 * Shows a modal dialog that asks a discovered remote device to pair with this phone, and reports
 * the outcome through PairResultListener. The static show methods allow one dialog at a time. They
 * wrap the caller's listener with a toast and an analytics event, and seed either a DeviceItem or
 * a TargetInfo. onViewCreated then starts a worker thread that pairs over HTTP (DeviceItem) or
 * directly by IP and port (TargetInfo), and arms a 15-second timeout. Pairing callbacks, the timer
 * and the close button post numbered messages to PairResultHandler, which closes the dialog on
 * success, timeout or cancel, retries over UPnP when allowed, and keeps the dialog open when the
 * device declines.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.service.model.EventPairResult;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import com.bumptech.glide.Glide;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.ServiceType;

import analytics.AnalyticsManager;

import dlna.DlnaManager;

import action.ActionResult;
import action.ResultCallback;

public class PairDeviceDialog extends DialogFragment {
    private static Logger logger = Logger.getLogger("PairDeviceDialog");
    /**
     * Guard shared by both show methods: set when a dialog is launched and cleared in onDestroy,
     * so a request made while a dialog still exists is dropped silently rather than queued.
     */
    private static Boolean isPairing = false;


    /**
     * Static, so one flag covers every instance. The close button and the timeout set it, each
     * show method resets it, and the wrappers and pairing callbacks read it to turn a late
     * acceptance into the cancel path (message 3) and to hold results back from the caller.
     */
    public static volatile boolean userCancelled = false;

    /**
     * The show methods set only one of deviceItem and targetInfo. onViewCreated picks the pairing
     * path by whether targetInfo is null, and message 3 picks where the IP comes from by whether
     * deviceItem is null.
     */
    private DeviceItem deviceItem;
    private DeviceItem.DeviceFunction deviceFunction;
    private PairResultListener resultListener;
    private TargetInfo targetInfo;
    private TextView appNameView, deviceNameView;
    private ImageView iconView;
    private ImageButton closeButton;
    private Button cancelButton;
    private LinearLayout progressLayout;
    private TextView messageView;
    private ServiceType serviceType;

    /**
     * Created and armed in onViewCreated; onCancel, message 2 and the UPnP decline branch stop it.
     */
    private Timer timeoutTimer;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that constructs the
     * dialog. Messages from the worker thread, the timer thread and the pairing callbacks are
     * therefore handled there, where handleMessage touches views.
     */
    private PairResultHandler resultHandler = new PairResultHandler();

    /**
     * Only showPairDialogForDevice can turn this on; it makes message 0 retry through pairByUpnp
     * instead of waiting for the timeout.
     */
    private boolean needUpnpFallback = false;

    /**
     * Entry point for a device known only by TargetInfo. Returns at once, showing nothing, while
     * another pairing dialog exists. show() commits its fragment transaction asynchronously, so
     * the setters below still run before onViewCreated reads these fields. UPnP fallback is off
     * here, so a failed pairDevice call leaves the dialog waiting for the timeout.
     */
    public static void showPairDialogForTarget(final TargetInfo targetInfo, FragmentManager fragmentManager, ServiceType serviceType, DeviceItem.DeviceFunction deviceFunction, final PairResultListener resultListener) {
        logger.info("static pairDevice targetInfo:" + targetInfo);
        synchronized (isPairing) {
            if (isPairing) return;
            isPairing = true;
        }
        PairDeviceDialog pairDeviceDialog = new PairDeviceDialog(serviceType);
        pairDeviceDialog.show(fragmentManager, null);
        pairDeviceDialog.setDeviceFunction(deviceFunction);
        pairDeviceDialog.setNeedUpnpFallback(false);
        pairDeviceDialog.setTargetInfo(targetInfo);
        pairDeviceDialog.setDeviceItem(null);
        pairDeviceDialog.userCancelled = false;
        // Wraps the caller's listener. It reports Yes or No to analytics with the target's type
        // name and version, and on success it toasts the device name by replacing the
        // [device_name] placeholder. Any exception from that reporting is only logged, so the
        // caller is still reached, but only while userCancelled is false.
        pairDeviceDialog.setResultListener(new PairResultListener() {
            @Override
            public void onPairResult(boolean isSuccessful) {
                try {
                    String devType = "";
                    String osVersion = "";
                    if (targetInfo != null) {
                        devType = targetInfo.getType().name();
                        osVersion = targetInfo.getVersion();
                    }

                    if (isSuccessful) {
                        String toastMsg = MirrorApplication.getInstance().getString(R.string.pair_success_toast);
                        toastMsg = toastMsg.replace("[device_name]", targetInfo.getName());
                        ToastUtil.getInstance().showLongText(toastMsg);
                        AnalyticsManager.getInstance().sendEvent(new EventPairResult(devType, "Yes", osVersion).toJson(), NeroMessage.EVENT_PAIR_RESULT);

                    } else {
                        AnalyticsManager.getInstance().sendEvent(new EventPairResult(devType, "No", osVersion).toJson(), NeroMessage.EVENT_PAIR_RESULT);
                    }
                } catch (Exception e) {
                    logger.error("pair device error: " + e);
                }
                if (resultListener != null) {
                    if (!userCancelled) {
                        resultListener.onPairResult(isSuccessful);
                    }
                }
            }
        });
    }

    /**
     * Entry point for a device found by discovery. deviceItem is set before show() and later read
     * by pairByHttp and pairByUpnp. With needUpnpFallback on, a failed or declined HTTP pairing is
     * retried through a UPnP action.
     */
    public static void showPairDialogForDevice(final DeviceItem deviceItem, FragmentManager fragmentManager, ServiceType serviceType, DeviceItem.DeviceFunction deviceFunction, boolean needUpnpFallback, final PairResultListener resultListener) {
        logger.info("static pairDevice DeviceItem:" + deviceItem);
        synchronized (isPairing) {
            if (isPairing) return;
            isPairing = true;
        }
        PairDeviceDialog pairDeviceDialog = new PairDeviceDialog(serviceType);
        pairDeviceDialog.setDeviceItem(deviceItem);
        pairDeviceDialog.show(fragmentManager, null);
        pairDeviceDialog.setDeviceFunction(deviceFunction);
        pairDeviceDialog.setNeedUpnpFallback(needUpnpFallback);
        pairDeviceDialog.setTargetInfo(null);
        pairDeviceDialog.userCancelled = false;
        // Same wrapping as the TargetInfo variant. Type and version come from the item's own
        // TargetInfo when it has one and are empty strings otherwise, and the toast uses
        // getDeviceName.
        pairDeviceDialog.setResultListener(new PairResultListener() {
            @Override
            public void onPairResult(boolean isSuccessful) {
                try {
                    String devType = "";
                    String osVersion = "";
                    if (deviceItem.getTargetInfo() != null) {
                        devType = deviceItem.getTargetInfo().getType().name();
                        osVersion = deviceItem.getTargetInfo().getVersion();
                    }
                    if (isSuccessful) {
                        String toastMsg = MirrorApplication.getInstance().getString(R.string.pair_success_toast);
                        toastMsg = toastMsg.replace("[device_name]", deviceItem.getDeviceName());
                        ToastUtil.getInstance().showLongText(toastMsg);
                        AnalyticsManager.getInstance().sendEvent(new EventPairResult(devType, "Yes", osVersion).toJson(), NeroMessage.EVENT_PAIR_RESULT);

                    } else {
                        AnalyticsManager.getInstance().sendEvent(new EventPairResult(devType, "No", osVersion).toJson(), NeroMessage.EVENT_PAIR_RESULT);

                    }
                } catch (Exception e) {
                    logger.error("pair device error: " + e);
                }
                if (resultListener != null) {
                    if (!userCancelled) {
                        resultListener.onPairResult(isSuccessful);
                    }
                }
            }
        });
    }

    /**
     * Message codes: 0 pairing failed, 1 accepted, 2 declined by the device, 3 cancelled by the
     * user or accepted after a cancel, 4 timed out. Codes 1, 3 and 4 close the dialog; 0 and 2
     * leave it open.
     */
    class PairResultHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            logger.info("pair msg: "+msg.what);
            switch (msg.what) {
                case 0:
                    //pair failed, optionally retry by upnp
                    logger.info("pair device HTTP_PAIR_FAIL");
                    // Without fallback nothing else happens here, and the dialog stays up until
                    // the timer posts 4.
                    if (needUpnpFallback) {
                        logger.info("needPairByUpnp pairDeviceByUpnp again");
                        pairByUpnp();
                    }
                    break;
                case 1:
                    //pair success
                    logger.info("getResponseCode success");
                    try {
                        // resultListener is a wrapper from a show method, so the toast and
                        // analytics run before the dialog closes. cancel() goes through onCancel,
                        // which stops the timer.
                        resultListener.onPairResult(true);
                        getDialog().cancel();
                    } catch (Exception e) {
                        logger.error(" getResponseCode error");
                    }
                    break;
                case 4:
                    //pair timeout
                    Dialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.show();
                    dialog.setCancelable(true);
                    PaymentManager.getInstance().init(dialog.getContext());
                    Window window  = dialog.getWindow();
                    if (window != null) {
                        window.setContentView(R.layout.dlg_operation_fail);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                        window.setGravity(Gravity.CENTER);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        window.setBackgroundDrawable(getActivity().getDrawable(R.color.round_magic_dialog_bg));
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        // Strictly greater than P, so the cutout mode is set only on API 29 and
                        // later.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                        }
                        lp.dimAmount = 0.35f;
                        window.setAttributes(lp);
                        TextView title = window.findViewById(R.id.home_flow_alert_dlg_title);
                        title.setText(getString(R.string.network_err));
                        TextView content = window.findViewById(R.id.home_flow_alert_dlg_content);
                        content.setText(getString(R.string.network_err_content));
                        Button okButton = window.findViewById(R.id.status_dash_alert_dlg_alert_ok_btn);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                    }
                    if (getDialog() != null) {
                        getDialog().cancel();
                    }
                    break;
                case 2:
                    //not accept
                    progressLayout.setVisibility(View.INVISIBLE);
                    timeoutTimer.cancel();
                    break;
                case 3:
                    //cancelled
                    String ip = "";
                    if (deviceItem != null) {
                        if (deviceItem.getDevice() instanceof RemoteDevice) {
                            ip = ((RemoteDeviceIdentity) deviceItem.getDevice().getIdentity()).getDescriptorURL().getHost();
                        } else {
                            ip = deviceItem.getDevice().getDetails().getPresentationURI().getHost();
                        }
                    } else {
                        ip = targetInfo.getIp();
                    }

                    String url = "http://" + ip + ":" + DlnaManager.getInstance().getPairPort() + "/" + "pairCancelled";
                    // The request runs on its own thread, off the handler's Looper. Its response
                    // code is only logged, and the dialog is cancelled below without waiting for
                    // it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.info("pair cancel : " + url);
                                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                                conn.setRequestMethod("POST");
                                conn.addRequestProperty("Device-Id", MirrorApplication.getInstance().getDeviceUuid());
                                conn.connect();
                                logger.info("pair cancel : " + conn.getResponseCode());
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    logger.info("cancel pair message send success");
                                } else {
                                    logger.info("cancel pair message send fail!");

                                }
                                conn.disconnect();
                            } catch (Exception e) {
                                logger.info("pair cancel : " + String.valueOf(e.toString()));
                                e.printStackTrace();
                            }

                        }
                    }).start();

                    if (getDialog() != null) {
                        getDialog().cancel();
                    }
                    break;
            }
        }
    }

    /**
     * No-argument constructor for the framework to recreate the fragment. Such an instance has no
     * serviceType, which onViewCreated takes as the signal to dismiss.
     */
    public PairDeviceDialog() {
    }

    public PairDeviceDialog(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Retries pairing through a UPnP action on deviceItem's device, so it needs a DeviceItem; it
     * is reached only from message 0 with fallback on. The callback switches to the UI thread
     * itself instead of posting handler codes, and reads a non-null resultObj as the device's
     * accept flag.
     */
    private void pairByUpnp() {
        logger.info("pair device by Upnp !");

        DlnaManager.getInstance().
                sendAction(this.deviceItem.getDevice(), AppUtil.getDeviceName(MirrorApplication.getInstance().getApplicationContext()), MirrorApplication.getInstance().getDeviceUuid(), this.serviceType, new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccessful, ActionResult dlnaError, Object resultObj) {
                        logger.info("get pair result (upnp) : " + resultObj);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (dlnaError != ActionResult.Ok) {
                                        logger.info("pairDevice error:" + String.valueOf(dlnaError));
                                    }
                                    if (resultObj != null) {
                                        boolean canAccept = (boolean) resultObj;
                                        // An acceptance that arrives after the close button or the
                                        // timeout goes down the cancel path, which notifies the
                                        // device and closes the dialog.
                                        if (canAccept && userCancelled) {
                                            resultHandler.sendEmptyMessage(3);
                                            return;
                                        }
                                        if (canAccept) {
                                            //record pair status
                                            DeviceSearchManager.getInstance().getServiceOnly().setPairDevice(deviceFunction, deviceItem.getDeviceIp());
                                        }
                                        resultListener.onPairResult(canAccept);
                                        if (canAccept) {
                                            dismiss();
                                        } else {
                                            // Declined: same handling as message 2, with the
                                            // dialog left open.
                                            progressLayout.setVisibility(View.INVISIBLE);
                                            timeoutTimer.cancel();
                                        }
                                    } else {
                                        // No answer: the caller is told false, but the dialog and
                                        // its timer stay, so the timeout can still fire later.
                                        resultListener.onPairResult(false);
                                        progressLayout.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("pairDevice error:" + e);
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Runs on the worker thread started in onViewCreated. It pairs with deviceItem's device
     * through pairWithPortLookup, sending this phone's name, UUID and the Android client type. A
     * null device posts no message, so only the timeout ends the dialog.
     */
    private void pairByHttp() {
        logger.info("pair device by http ! : " + this.serviceType);
        if (serviceType.equals(DlnaManager.tvServiceType)) {
        } else if (serviceType.equals(DlnaManager.mirrorServiceType)) {
        } else if (serviceType.equals(DlnaManager.fileTransferType)) {
        }
        logger.info("start pair device by http !!");
        if(deviceItem.getDevice()!=null){
            DlnaManager.getInstance().pairWithPortLookup(deviceItem.getDevice(), AppUtil.getDeviceName(MirrorApplication.getInstance().getApplicationContext()), MirrorApplication.getInstance().getDeviceUuid(), String.valueOf(ScreenMirrorProto.ClientType.Android), serviceType, new ResultCallback() {
                @Override
                public void onResult(boolean isSuccessful, ActionResult dlnaError, Object resultObj) {
                    logger.info("get pair device (http) result: " + resultObj+" error:"+dlnaError+" isSuccessful:"+isSuccessful);
                    Message msg = new Message();
                    // Only a successful call with ActionResult.Ok and a non-null result counts as
                    // an answer; every other outcome posts failure (0).
                    if (isSuccessful && dlnaError == ActionResult.Ok && resultObj != null) {
                        boolean canAccept = (boolean) resultObj;
                        // On this path a decline posts 0 rather than 2. With UPnP fallback on, the
                        // device is asked again; without it, the dialog waits for the timeout.
                        if (isSuccessful && !canAccept) {
                            msg.what = 0;
                            resultHandler.sendMessage(msg);
                            return;
                        }
                        if (canAccept) {
                            //record pair status
                            try {
                                // If recording the pairing fails, the error is only logged and the
                                // success or cancel message is still sent.
                                DeviceSearchManager.getInstance().getServiceOnly().setPairDevice(deviceFunction, deviceItem.getDeviceIp());
                            } catch (Exception e) {
                                logger.error("set pairDevice in  pairDeviceByHttp: " + e.toString());
                            }
                            // userCancelled chooses between success (1) and cancel (3), so a late
                            // acceptance still sends the cancel notice to the device.
                            msg.what = userCancelled ? 3 : 1;
                            resultHandler.sendMessage(msg);
                        } else {
                            resultListener.onPairResult(false);
                            msg.what = 2;
                            resultHandler.sendMessage(msg);
                        }
                    } else {
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }
                }
            });
        }

    }

    /**
     * Pairs directly with targetInfo's IP and port through pairDevice, on the worker thread. It
     * returns without posting anything when a value is missing, for example port 0 or an empty IP.
     * The dialog then stays up until the 15-second timeout posts 4.
     */
    private void pairByTargetInfo() {
        logger.info("pair device by TargetInfo ! : " + this.serviceType);
        if (serviceType.equals(DlnaManager.tvServiceType)) {
        } else if (serviceType.equals(DlnaManager.mirrorServiceType)) {
        } else if (serviceType.equals(DlnaManager.fileTransferType)) {
        }
        logger.info("start pair device by TargetInfo !");
        if(targetInfo!=null){
            String ip = targetInfo.getIp();
            int port = targetInfo.getPort();
            String hostName = AppUtil.getDeviceName(MirrorApplication.getInstance().getApplicationContext());
            String uuid =MirrorApplication.getInstance().getDeviceUuid();
            String clientType = String.valueOf(ScreenMirrorProto.ClientType.Android);
            if(TextUtils.isEmpty(ip)||port==0||TextUtils.isEmpty(hostName)||TextUtils.isEmpty(uuid)||TextUtils.isEmpty(clientType)){
                logger.info("has empty value return "+targetInfo.toString());
                return;
            }
            DlnaManager.getInstance().pairDevice(ip,port,hostName,uuid,clientType,new ResultCallback() {
                @Override
                public void onResult(boolean isSuccessful, ActionResult error, Object param) {
                    logger.info("get pair device (Target) : " + param);
                    Message msg = new Message();
                    // Same acceptance test as the HTTP path. A decline tells the caller false and
                    // posts 2, so the progress is hidden and the dialog left open. A failure posts
                    // 0, which does nothing on this path because fallback is off here.
                    if (isSuccessful && error == ActionResult.Ok && param != null) {
                        boolean canAccept = (boolean) param;
                        if (canAccept) {
                            //record pair status
                            try {
                                DeviceSearchManager.getInstance().getServiceOnly().setPairDevice(deviceFunction, targetInfo.getIp());
                            } catch (Exception e) {
                                logger.error("setpairDevice in  pairDeviceByTargetInfo: " + e.toString());
                            }
                            msg.what = userCancelled ? 3 : 1;
                            resultHandler.sendMessage(msg);

                        } else {
                            resultListener.onPairResult(false);
                            msg.what = 2;
                            resultHandler.sendMessage(msg);
                        }
                    } else {
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }
                }
            });
        }

    }

    /**
     * Runs after onViewCreated in the fragment lifecycle, so these settings are the ones in force
     * once the dialog is attached. Back presses and taps outside then cancel it through onCancel.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        timeoutTimer.cancel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Window dialogWindow = PairDeviceDialog.this.getDialog().getWindow();
        View view = inflater.inflate(R.layout.dlg_pair_device_layout, (ViewGroup) dialogWindow.findViewById(android.R.id.content), false);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setDimAmount(0.35f);
        logger.info("pair device dialog on create view!");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (isPairing) {
            isPairing = false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the framework, e.g. after a rotation: the device and the listener are gone.
        if (serviceType == null) {
            dismissAllowingStateLoss();
            return;
        }
        appNameView = (TextView) view.findViewById(R.id.dlg_app_name_tv);
        deviceNameView = (TextView) view.findViewById(R.id.dlg_device_name_tv);
        appNameView.setText(AppUtil.getDeviceName(getContext()));
        String deviceName = "";
        if (this.deviceItem != null) {
            deviceName = this.deviceItem.getTitle();
        } else if (this.targetInfo != null) {
            deviceName = targetInfo.getName();
        }
        deviceNameView.setText(deviceName);

        iconView = (ImageView) view.findViewById(R.id.dlg_icon_iv);
        closeButton = (ImageButton) view.findViewById(R.id.dlg_close_btn);
        cancelButton = (Button) view.findViewById(R.id.dlg_cancel_btn);
        messageView = (TextView) view.findViewById(R.id.dlg_msg_tv);
        // Linking_to uses a [deviceName] placeholder, unlike the [device_name] one in the success
        // toast.
        messageView.setText(getString(R.string.Linking_to).replace("[deviceName]", deviceName));
        progressLayout = (LinearLayout) view.findViewById(R.id.dlg_progress_ll);
        // Cancel only dismisses: unlike the close button, it neither sets userCancelled nor sends
        // the cancel notice to the device.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairDeviceDialog.this.dismiss();
            }
        });
        // Setting the flag first means a result still in flight goes down the cancel path or is
        // held back from the caller. Message 3 then notifies the device and closes the dialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userCancelled = true;
                Message message = new Message();
                message.what = 3;
                resultHandler.sendMessage(message);
            }
        });
        // Loads the animated device icon as a GIF; DATA caches the raw source on disk rather than
        // decoded frames.
        Glide.with(getContext())
                .asGif()
                .load(R.drawable.iv_mirror_device)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(iconView);
        // Pairing is started off the main thread; a null targetInfo means the dialog was opened
        // for a DeviceItem.
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("mTargetInfo :" + String.valueOf(targetInfo));
                if (targetInfo == null) {
                    logger.info("pairDeviceByHttp");
                    pairByHttp();
                } else {
                    logger.info("pairDeviceByTargetInfo");
                    pairByTargetInfo();
                }
            }
        }).start();
        this.getDialog().setCanceledOnTouchOutside(false);

        // Fires after 15 * 1000 = 15000 ms. If the dialog is still showing, it sets userCancelled
        // so any later result is held back, then posts 4 for the error dialog. A dialog that is
        // already gone is left alone.
        timeoutTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (getDialog() != null && getDialog().isShowing()) {
                    userCancelled = true;
                    Message message = new Message();
                    message.what = 4;
                    resultHandler.sendMessage(message);
                }
            }
        };
        timeoutTimer.schedule(timerTask, 15 * 1000);
    }

    /**
     * The show methods call the setters after show(); that is early enough because onViewCreated
     * runs after the transaction executes.
     */
    public void setTargetInfo(TargetInfo targetInfo) {
        logger.info("setTargetInfo:" + targetInfo);
        this.targetInfo = targetInfo;
    }

    public void setDeviceFunction(DeviceItem.DeviceFunction deviceFunction) {
        this.deviceFunction = deviceFunction;
    }

    public void setDeviceItem(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    public void setResultListener(PairResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setNeedUpnpFallback(boolean needUpnpFallback) {
        this.needUpnpFallback = needUpnpFallback;
    }

    /**
     * Receives true only when the device accepted. The show methods wrap it so that results
     * arriving after a cancel or timeout are held back.
     */
    public interface PairResultListener {
        void onPairResult(boolean isSuccessful);
    }


}
