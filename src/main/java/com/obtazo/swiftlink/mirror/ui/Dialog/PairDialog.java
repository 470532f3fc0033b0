/*
 * Runs a modal pairing dialog that asks a remote mirroring target to pair with this device and
 * reports the outcome to the host through BaseDialog's result methods. The host supplies the
 * target in onAttach. populateViews then either pairs at once or first probes the target on
 * checkThread and picks a path from its status and pair mode. startPairing arms a 15-second
 * timeout and starts pairThread, which resolves a reachable address and calls
 * DlnaManager.pairWithDevice. The close button, the timeout and the pairing callback share the
 * volatile cancelled flag, and each reported result is followed by postDismiss.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;
import app.util.DrawableFactory;
import app.util.ToastHelper;
import app.util.UiUtil;

import action.ActionResult;
import action.PairResultInfo;
import action.ResultCallback;

import dlna.DlnaManager;

import com.bumptech.glide.Glide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class PairDialog extends BaseDialog {


    private Logger logger = Logger.getLogger(com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog.class);

    // Layout
    private TextView titleText;
    private TextView deviceNameText;
    private ImageButton closeButton;

    private ImageView previewImage;
    private ImageView backgroundImage;
    private ImageView avatarImage;
    private ImageView clientTypeIcon;

    // Option groups
    private ViewGroup firstOptionGroup;
    private ViewGroup secondOptionGroup;
    private ViewGroup thirdOptionGroup;

    // Main layouts
    private ConstraintLayout selectLayout;
    private ConstraintLayout pairingLayout;

    // Logic
    private Timer timeoutTimer;
    /**
     * timeoutTimer and timeoutTask are created only by startPairing, so they stay null when
     * pairing never starts, for example when the online check ends in ServerClosed or
     * NetworkUnreachable.
     */
    private TimerTask timeoutTask;
    /**
     * Runs pairDevice. It is interrupted by the close button, by the timeout and in onDestroyView,
     * and the pairing callback checks the interrupt flag of whatever thread delivers it.
     */
    private Thread pairThread;
    /**
     * Runs the blocking online check from populateViews off the UI thread; it is started only when
     * checkOnline is true.
     */
    private Thread checkThread;

    private TargetDeviceInfo deviceInfo;
    private TargetInfo targetInfo;

    /**
     * populateViews reads this to choose between probing the target first and pairing at once;
     * showPairDialogAndCheck sets it before show.
     */
    private boolean checkOnline = false;

    public void setCheckOnline(boolean checkOnline) {
        this.checkOnline = checkOnline;
    }

    /**
     * Written by cancelPairing on the UI thread and by the timeout task on the timer thread, and
     * read on checkThread and in the pairing callback; volatile makes the write visible across
     * those threads. Nothing resets it, so an instance pairs at most once.
     */
    private volatile boolean cancelled = false;

    /**
     * Handles the close button: marks the session cancelled, tells the target with a POST to
     * /pairCancelled on the pair port carrying this device's Device-Id header, interrupts
     * pairThread, reports 1 through sendResult and dismisses. The POST runs on its own thread
     * because network I/O may not run on the UI thread, and its outcome is only logged. With no
     * targetInfo it only sets the flag and returns, so no result is sent and the dialog stays
     * open.
     */
    private void cancelPairing() {
        cancelled = true;
        if (targetInfo == null) return;

        final String url = "http://" + targetInfo.getIp() + ":" +
                DlnaManager.getInstance().getPairPort() + "/pairCancelled";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("pair cancel : " + url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.addRequestProperty("Device-Id", MirrorApplication.getInstance().getUuid());
                    httpURLConnection.connect();
                    logger.info("pair cancel : " + httpURLConnection.getResponseCode());
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        logger.info("cancel pair message send success");
                    } else {
                        logger.info("cancel pair message send fail!");
                    }
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                    logger.info("pair cancel : " + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();

        // The pair thread only exists once pairing has started
        if (pairThread != null) {
            pairThread.interrupt();
        }
        sendResult(1);
        postDismiss();
    }

    /**
     * Dismissal is requested from the check, pair, timer and callback threads, so it is moved onto
     * the UI thread, and it is skipped entirely when the activity is null, destroyed or finishing.
     */
    private void postDismiss() {
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed() &&
                !activity.isFinishing()) {
            activity.runOnUiThread(this::dismissIfAdded);
        }
    }

    /**
     * Dismisses only while the fragment is attached and its state is not yet saved; otherwise the
     * request is dropped.
     */
    private void dismissIfAdded() {
        if (isAdded() && !isStateSaved()) {
            dismissAllowingStateLoss();
        }
    }

    // Layout flow
    private void showSelectLayout() {
        // Reached through pairingLayout.post from startPairing, which can run on checkThread, so
        // the visibility swap happens on the UI thread.
        pairingLayout.setVisibility(View.INVISIBLE);
        selectLayout.setVisibility(View.VISIBLE);
    }

    // Pairing logic
    private void pairDevice() {
        // Runs on pairThread. A null targetInfo or an exception from pairByTargetInfo ends the
        // attempt without a result, leaving the 15-second timeout as what reports and closes the
        // dialog.
        logger.info("mTargetInfo :" + targetInfo);
        if (targetInfo == null) {
            logger.warn("mTargetInfo is null");
            return;
        }

        logger.info("pairDeviceByAPI");
        try {
            pairByTargetInfo();
        } catch (Exception e) {
            logger.info("pair error , e:" + e.toString());
        }
    }

    /**
     * Validates the target and local values, narrows a multi-address ip to one reachable address,
     * then hands pairing to DlnaManager.pairWithDevice and maps its callback to a result code: 1
     * when the target reports paired, 2 when it answers but is not paired, 3 when no address
     * answers or the call fails.
     */
    private void pairByTargetInfo() {
        logger.info("start pair device by TargetInfo !");
        if (targetInfo == null) return;

        String ip = targetInfo.getIp();
        int port = targetInfo.getPort();
        String deviceName = MirrorApplication.getInstance().getDeviceName();
        String deviceId = MirrorApplication.getInstance().getUuid();
        String localIp = String.valueOf(0);

        // A missing address, a zero port or an empty device name returns without any result, so
        // only the timeout ends the dialog in that case.
        if (TextUtils.isEmpty(ip) || port == 0 || TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(localIp)) {
            logger.info("has empty value return " + targetInfo.toString());
            return;
        }

        // The ip may hold several addresses joined by '|'. The first one that answers replaces it
        // in targetInfo, so later requests such as the cancel POST use a single address; if none
        // answers, ip becomes null and the next check reports 3.
        if (ip.contains("|")) {
            ip = findReachableIp(ip, port);
            if (ip != null) {
                targetInfo.setIp(ip);
            }
        }

        if (ip == null) {
            logger.info("available ip is null");
            sendPairResult(3);
            return;
        }

        DlnaManager.getInstance().pairWithDevice(ip, port, deviceName, deviceId, localIp, new ResultCallback() {
            @Override
            public void onResult(boolean success, ActionResult actionResult, Object result) {
                // If the callback is delivered on the interrupted pairThread, a result arriving
                // after cancel or timeout is dropped here.
                if (Thread.currentThread().isInterrupted()) {
                    logger.info("PairThread : Thread isInterrupted  ");
                    return;
                }
                // After cancel or timeout has reported its own result, a late callback reports
                // nothing.
                if(cancelled) return;

                logger.info("get pair device (Target) : " + result);
                if (success && actionResult == ActionResult.Ok && result != null) {
                    if (success && actionResult == ActionResult.Ok) {
                        PairResultInfo pairResult = (PairResultInfo) result;
                        // The identity returned by the target is copied into targetInfo only when
                        // device info came back, so an answer without it keeps the existing id and
                        // name.
                        if (pairResult.getDeviceInfo() != null) {
                            targetInfo.setId(pairResult.getDeviceId());
                            targetInfo.setName(pairResult.getDeviceName());
                            targetInfo.setExtendTargetClientInfo(pairResult.getDeviceInfo());
                        }
                        logger.info("pairResult:" + result.toString());
                        // isPaired false reports 2. A paired answer first registers deviceInfo
                        // with the device search service, where a failure is only logged, and then
                        // reports 1 unless cancel arrived during that call.
                        if (!pairResult.isPaired()) {
                            sendPairResult(2);
                        } else {
                            try {
                                DeviceSearchServiceManager.getInstance().getService().pairDevice(deviceInfo);
                            } catch (Exception exception) {
                                logger.error("pairDevice Exception: " + exception.toString());
                            }
                            if(!cancelled) {
                                sendPairResult(1);
                            }
                        }
                    }
                } else {
                    // A failed call, a non-Ok action result or a null payload reports 3, the same
                    // code as an unreachable address.
                    sendPairResult(3);
                }
            }
        });
    }

    /**
     * Check multiple IPs and return the first reachable one
     * For devices with multiple IPs, uses different timeout values based on IP count
     */
    private String findReachableIp(String allIps, int port) {
        logger.debug("getAvailableLocalIp from:" + allIps);

        // If input parameters are invalid, return null immediately
        if (TextUtils.isEmpty(allIps) || port <= 0) {
            return null;
        }

        // Split IP addresses by '|'
        String[] ipArray = allIps.split("\\|");

        // Iterate through all IP addresses, check connectivity in order
        for (String ip : ipArray) {
            // Probes the root of the pairing port with a GET; only the transport error and the
            // server's response code are examined.
            String url = "http://" + ip + ":" + port;

            // Skip link-local addresses
            if (ip.startsWith("169.254.")) {
                continue;
            }

            // Determine timeout duration: if single IP, 10s timeout; if multiple IPs, 5s timeout
            int timeout = ipArray.length == 1 ? 10000 : 5000;

            // Send request and check network connectivity
            NetRequestResult requestResult = NetRequestUtil.requestGetWithTimeout(
                    url,
                    null,
                    1,
                    false,
                    false,
                    timeout);

            // If request succeeds and the server result code is 0, return this IP immediately
            if (requestResult.netError == NetErrorType.Ok &&
                    requestResult.serverResponse.code == 0) {
                return ip; // Found usable IP, return immediately
            }
        }

        // Null when every entry is link-local or none answered with code 0; pairByTargetInfo
        // reports this as 3.
        return null;
    }

    /**
     * Shows the select layout, arms a one-shot 15-second timeout and starts pairThread. It is
     * called from the UI thread or from checkThread, which is why the layout change is posted
     * rather than applied directly.
     */
    private void startPairing() {
        pairingLayout.post(this::showSelectLayout);

        // A new Timer is created on each call; onCancel and onDestroyView cancel it so that a
        // pending timeout is dropped once the dialog closes.
        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The timeout acts only while the dialog is still showing. It interrupts
                // pairThread, sets cancelled so a late callback is ignored, and reports 4.
                if (getDialog() == null || !getDialog().isShowing())
                    return;

                logger.info("try to stop thread !!!!!!!!!");
                try {
                    pairThread.interrupt();
                    cancelled = true;
                    sendPairResult(4);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("catch Exception ! interrupt mPairThread !");
                }
            }
        };
        timeoutTimer.schedule(timeoutTask, 15000L);

        pairThread = new Thread(this::pairDevice);
        pairThread.start();
    }

    // Dialog lifecycle
    @Override
    public void onAttach(Context context) {
        // The host activity must implement TargetDeviceProvider to supply the target. Otherwise
        // deviceInfo and targetInfo stay null, bindViews shows the PC icon with an empty name, and
        // pairing has nothing to contact. A supplied device is also handed to MirrorController as
        // the current target before any pairing happens.
        super.onAttach(context);
        if (context instanceof TargetDeviceProvider) {
            deviceInfo = ((TargetDeviceProvider) context).getTargetDevice();
            if (deviceInfo != null) {
                MirrorController.getInstance().setTargetDevice(deviceInfo);
                targetInfo = deviceInfo.getTargetInfo();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        timeoutTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both calls are wrapped in try blocks because the thread and the timer exist only after
        // startPairing. The NullPointerException raised when they were never created is logged and
        // ignored.
        try {
            pairThread.interrupt();
        } catch (Exception e) {
            logger.error("mPairThread.interrupt() error, e:" + e.toString());
        }
        try {
            timeoutTimer.cancel();
        } catch (Exception e) {
            logger.error("mTimeOutTimer.cancel() error, e:" + e.toString());
        }
    }

    // BaseDialog implementation
    @Override
    protected int getDialogType() {
        return 2;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_pair;
    }

    @Override
    protected void populateViews() {
       // With checkOnline set, the pairing view shows while checkThread asks the target for its
       // status, which may also refresh its address. If the target is Online, an existing pairing
       // in silent or first-time mode reports 1 at once, silent mode without a pairing starts
       // pairing, a busy target shows a toast and closes the dialog, and any other case starts
       // pairing. NetworkUnreachable reports 3, ServerClosed closes this dialog and opens a
       // message dialog, and any other status leaves the dialog as it is.
       if(checkOnline) {
           selectLayout.setVisibility(View.INVISIBLE);
           pairingLayout.setVisibility(View.VISIBLE);
           checkThread = new Thread() {
               @Override
               public void run() {
                   // Defaults to NetworkUnreachable, so a missing device or target info reports 3.
                   TargetInfo.TargetStatus targetStatus = TargetInfo.TargetStatus.NetworkUnreachable;
                   if (deviceInfo != null && deviceInfo.getTargetInfo() != null) {
                       targetStatus = deviceInfo.getTargetInfo().CheckOnlineAndUpdateIP();
                   }
                   if (targetStatus == TargetInfo.TargetStatus.Online) {
                       // Views may only be touched on the UI thread, so the name update is posted
                       // from this background thread.
                       selectLayout.post(new Runnable() {
                           @Override
                           public void run() {
                               deviceNameText.setText(deviceInfo.getDeviceName());
                           }
                       });

                       // Stops here if the user closed the dialog while the check was running.
                       if (cancelled) return;

                       if (deviceInfo.getPairMode() == TargetInfo.PAIR_MODE_SILENT) {
                           // silent pair, auto pair if needed

                           if (deviceInfo.isPaired()) {
                               sendPairResult(1);
                           } else {
                               startPairing();
                           }
                       } else if (deviceInfo.getPairMode() == TargetInfo.PAIR_MODE_FIRST_TIME
                               && deviceInfo.isPaired()) {
                           // first-time pair mode and already paired, connect directly
                           sendPairResult(1);
                       } else if (deviceInfo.isBusy()) {
                           ToastHelper.getInstance().showLongText(getString(R.string.target_is_busy));
                           postDismiss();
                       } else {
                           startPairing();
                       }
                   } else if (targetStatus == TargetInfo.TargetStatus.NetworkUnreachable) {
                       sendPairResult(3);
                   } else if (targetStatus == TargetInfo.TargetStatus.ServerClosed) {
                       postDismiss();
                       // getParentFragmentManager is the manager this dialog was added to, so the
                       // message dialog is hosted by the same manager.
                       requireActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               DialogManager.createMessageDialog(getString(R.string.server_closed_title), getString(R.string.server_closed_hint), getParentFragmentManager());
                           }
                       });
                   }
               }
           };
           checkThread.start();
       }
       else {
           // Without the check, the select layout shows and pairing starts at once.
           pairingLayout.setVisibility(View.INVISIBLE);
           selectLayout.setVisibility(View.VISIBLE);
           startPairing();
       }

    }

    @Override
    protected void setupListeners() {
        // The show helpers make the dialog non-cancelable, so this button is the only way for the
        // user to close it.
        closeButton.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void bindViews(View view) {
        // Text elements
        titleText = view.findViewById(R.id.tv_title);
        deviceNameText = view.findViewById(R.id.tv_device_name);
        closeButton = view.findViewById(R.id.btn_close);

        // Image elements
        previewImage = view.findViewById(R.id.iv_preview);
        backgroundImage = view.findViewById(R.id.iv_background);

        // Option groups
        firstOptionGroup = view.findViewById(R.id.option_item1);
        secondOptionGroup = view.findViewById(R.id.option_item2);
        thirdOptionGroup = view.findViewById(R.id.option_item3);
        avatarImage = view.findViewById(R.id.iv_avatar);
        clientTypeIcon = view.findViewById(R.id.iv_client_type_icon);

        // Main layouts
        selectLayout = view.findViewById(R.id.select_layout);
        pairingLayout = view.findViewById(R.id.pairing_layout);

        // Image loading
        Glide.with(getContext())
                .asGif()
                .load(R.drawable.remote_default_photo)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into(previewImage);

        // Loads the same GIF resource as the preview above, so the preview and the background show
        // one animated default image.
        Glide.with(getContext())
                .asGif()
                .load(R.drawable.remote_default_photo)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into(backgroundImage);

        // Outline provider
        avatarImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval starts 1 px in from the top-left corner. It stops short of the measured
                // size by 1 dp less 1 px on the right and by 4 dp less 1 px at the bottom. At
                // density 2.0 that is 1 px and 7 px, so a 100 x 100 view gets an oval from (1,1)
                // to (99,93).
                int verticalPadding = (int) UiUtil.dpToPx(getContext(), 4) - 1;
                int horizontalPadding = (int) UiUtil.dpToPx(getContext(), 1) - 1;
                outline.setOval(
                        1,
                        1,
                        view.getMeasuredWidth() - horizontalPadding,
                        view.getMeasuredHeight() - verticalPadding
                );
            }
        });

        // Clipping is off, so the oval defines the outline without cutting the avatar's drawn
        // content.
        avatarImage.setClipToOutline(false);

        // Background drawables
        firstOptionGroup.setBackground(DrawableFactory.createRoundRect(
                getContext(),
                14,
                getResources().getColor(R.color.white_10),
                1,
                Color.WHITE
        ));

        secondOptionGroup.setBackground(DrawableFactory.createRoundRect(
                getContext(),
                14,
                getResources().getColor(R.color.black_5),
                1,
                Color.WHITE
        ));

        thirdOptionGroup.setBackground(DrawableFactory.createRoundRect(
                getContext(),
                14,
                getResources().getColor(R.color.black_5),
                1,
                getResources().getColor(R.color.black_10)
        ));

        // Text settings and client image
        titleText.setText(MirrorApplication.getInstance().getDeviceName());

        // The title shows this device's own name, and the name below shows the target's; an empty
        // target name falls back to the unknown_device string.
        if (deviceInfo != null) {
            // Update deviceName
            String deviceNameString = deviceInfo.getDeviceName();
            if (TextUtils.isEmpty(deviceNameString)) {
                deviceNameString = getResources().getString(R.string.unknown_device);
            }
            deviceNameText.setText(deviceNameString);

            // Set client type icon
            ScreenMirrorProto.ClientType clientType = deviceInfo.getClientType();
            // A client type without a case here leaves the icon from the layout unchanged.
            switch (clientType) {
                case Android:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_android);
                    break;

                case TV:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_tv);
                    break;

                case AppleTV:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_appletv);
                    break;

                case iOS:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_ios);
                    break;

                case MAC:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_mac);
                    break;

                case PC:
                    clientTypeIcon.setImageResource(R.mipmap.img_client_pc);
                    break;
            }

        } else {
            // Without a target, the PC icon and an empty name are shown.
            clientTypeIcon.setImageResource(R.mipmap.img_client_pc);
            deviceNameText.setText("");
        }
    }

    // Single event handler: cancel pairing
    private void onCancelClicked(View view) {
        cancelPairing();
    }

    /**
     * Results from the online check, the pairing callback and the timeout go through here. The
     * code is stored under DATA_PAIR_RESULT and passed with sendResultWithData(4, ...), and then
     * the dialog closes. Codes used in this class: 1 paired, 2 answered but not paired, 3
     * unreachable or failed, 4 timed out.
     */
    private void sendPairResult(int resultCode) {
        Bundle resultData = new Bundle();
        resultData.putInt("DATA_PAIR_RESULT", resultCode);
        sendResultWithData(4, resultData);
        postDismiss();
    }

    // Static utilities
    public static DialogFragment showPairDialog(FragmentManager fm) {
        // Returns null instead of showing when the manager is destroyed or has saved its state,
        // where committing the show would throw. It also returns null when a fragment tagged
        // PairDialog is already present, so a second call while one is open does nothing.
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }

        if (fm.findFragmentByTag("PairDialog") != null) {
            return null;
        }

        DialogFragment dialog = new PairDialog();
        // Not cancelable, so back presses and outside touches do not close it; only the close
        // button or a reported result does.
        dialog.setCancelable(false);
        dialog.show(fm, "PairDialog");
        return dialog;
    }

    /**
     * Same guards as showPairDialog, with checkOnline set before show so that populateViews can
     * read it.
     */
    public static DialogFragment showPairDialogAndCheck(FragmentManager fm, boolean checkOnline) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }

        if (fm.findFragmentByTag("PairDialog") != null) {
            return null;
        }

        DialogFragment dialog = new PairDialog();
        dialog.setCancelable(false);
        ((PairDialog) dialog).setCheckOnline(checkOnline);
        dialog.show(fm, "PairDialog");
        return dialog;
    }

}
