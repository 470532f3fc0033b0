/*
 * Lists the mirror targets found on the local network and starts screen mirroring to one of them,
 * either chosen from the list or read from a scanned QR code. Swipe-to-refresh and network,
 * access-point and DLNA connection callbacks start a discovery search. Each found device is asked
 * for its details with a UPnP GetConnectionInfo action, and the parsed TargetInfo is stored in the
 * adapter's map. TV and Android targets are also copied into the static sharedTargets list. A list
 * click and a QR result run the same chain: compatibility check, MirrorController.applyTargetInfo,
 * a notification prompt when notifications are off, then MirroringActivity.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import action.ActionResult;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.HelpActivity;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.activity.ScanActivityForSmallQRCode;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.AppUtils;
import com.obtazo.swiftlink.mirror.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;

import dlna.DlnaManager;
import dlna.DlnaManager2;

import analytics.Analytics;
import analytics.AnalyticsManager;

import org.greenrobot.eventbus.EventBus;


/**
 * Implements five callback roles. The refresh role is set on the SwipeRefreshLayout, and each of
 * the other four is registered in onViewCreated and removed again in onDestroyView.
 */
public class TargetDeviceFragment extends Fragment implements DlnaManager2.DlnaManagerListener,
        DlnaManager.ConnectionListener, NetworkMonitor.ConnectionListener, NetworkMonitor.ApStateListener, SwipeRefreshLayout.OnRefreshListener {

    private DeviceAdapter adapter;
    /**
     * A new instance is built in each onViewCreated and destroyed in onDestroyView.
     * onConnectionChanged calls init on it before refreshDevices searches again.
     */
    private DlnaManager2 discovery;

    private SwipeRefreshLayout refreshLayout;
    private TextView statusText;
    private EmptyStateView emptyState;

    private ListView deviceList;

    private View scanButton;

    /**
     * Singleton that shows a native ad in adContainer and closes it when the view is destroyed.
     */
    private ExternalADManager adManager = ExternalADManager.getInstance();

    /**
     * Time in milliseconds of the last scan request that passed the 1000 ms debounce in
     * checkNetworkAndScan. The starting value of 0 lets the first tap through.
     */
    protected long lastScanTime = 0;

    protected Logger logger= Logger.getLogger(TargetDeviceFragment.class.getSimpleName());

    /**
     * Wraps two children of one layout and keeps exactly one of them visible. It only toggles
     * their visibility, so whether the whole layout appears is decided elsewhere.
     */
    private class EmptyStateView {

        private View contentView;
        private View emptyPlaceholder;

        EmptyStateView(View layout) {
            contentView = layout.findViewById(R.id.content_holder_content_view);
            emptyPlaceholder = layout.findViewById(R.id.empty_placeholder);
        }

        void showEmpty() {
            contentView.setVisibility(View.GONE);
            emptyPlaceholder.setVisibility(View.VISIBLE);
        }

        void showContent() {
            contentView.setVisibility(View.VISIBLE);
            emptyPlaceholder.setVisibility(View.GONE);

        }
    }

    /**
     * Bound to the rescan button, but it leads to the QR scanner, not to a discovery search. With
     * neither LAN nor hotspot it offers Wi-Fi settings, hotspot settings or the scanner. With
     * either one it goes to the scanner, and explains first when the camera permission is missing.
     */
    public void checkNetworkAndScan() {
        // Taps less than 1000 ms after the last accepted scan are dropped. For example, an
        // accepted tap at t=5000 blocks a tap at t=5800 but lets one at t=6000 through. The
        // timestamp moves only when a scan goes ahead.
        if (System.currentTimeMillis() - lastScanTime < 1000) return;
        lastScanTime = System.currentTimeMillis();
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        boolean isLAN = networkMonitor.isLanConnected();
        boolean isApEnable = networkMonitor.isApEnabled();
        logger.info("isLAN:" + isLAN);
        logger.info("isApEnable:" + isApEnable);
        // Both checks must be false for the dialog. For example, a phone with Wi-Fi off but its
        // hotspot on goes straight to the camera branch.
        if (!isLAN && !isApEnable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.fte_need_connect_wifi);
            builder.setPositiveButton(R.string.fte_connect_wifi, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Wi-Fi settings screen is opened through its action string. If the start
                    // throws, such as when no activity handles it, the general settings screen
                    // opens instead.
                    try {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent("android.settings.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(R.string.fte_enable_hotspot, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // An explicit component works only if the installed settings app has that
                        // class. Otherwise startActivity throws and the catch opens general
                        // settings.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent("android.settings.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            // The neutral button still offers the scanner, so a code can be read even while no
            // network is available.
            builder.setNeutralButton(R.string.scancode_menu_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startQrScan();
                }
            });
            builder.show();
        } else {

            // Camera permission is already held, so the scanner opens directly.
            if (PermissionUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startQrScan();
            } else {
                // Camera permission missing: explain before requesting it
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated with a null parent because the view is placed on the dialog window
                // below, not in a container. Its root layout parameters are therefore not applied.
                View dialogContent = inflater.inflate(R.layout.dialog_6_5_6_3, null);

                Button openSettingButton = dialogContent.findViewById(R.id.buttonOpenSetting);
                Button closeDialogButton = dialogContent.findViewById(R.id.buttonClose2);

                // The layout is set on the window after show(), because the alert installs its own
                // layout when it is first shown and would replace anything set earlier. The
                // transparent ColorDrawable makes the window background transparent, so only the
                // inflated layout's own background is drawn.
                final Dialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setContentView(dialogContent);
                dialog.getWindow().setGravity(Gravity.CENTER);
                // This button only dismisses the dialog and calls startQrScan. The permission
                // request itself happens inside startQrScan.
                openSettingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        startQrScan();
                    }
                });
                closeDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Any exception from the permission helper or from starting the scanner is only logged, so a
     * failed start leaves the screen unchanged.
     */
    private void startQrScan() {
        try {
            // The scanner opens only when the helper returns true. Otherwise a later camera grant
            // arrives in onRequestPermissionsResult, which calls startQrScan again.
            if (PermissionUtil.requestCameraPermission(getActivity(), TargetDeviceFragment.this)) {
                startActivityForResult(new Intent(getActivity(), ScanActivityForSmallQRCode.class), REQUEST_SCAN);
            }
        } catch (Exception e) {
            logger.error("Error failed to start scan" + e.toString());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // adContainer is assigned in onViewCreated, which the fragment lifecycle runs before
        // onActivityCreated, so the container is already set here.
        adManager.showNative(getActivity(), ExternalADManager.PositionNative.Common, null, adContainer);
    }

    /**
     * Request codes must stay distinct because onActivityResult switches on them.
     * REQUEST_MIRROR_READY has no case there and falls to the default branch.
     */
    private static final int REQUEST_SCAN = 0;
    private static final int REQUEST_LOCATION = 1;


    /**
     * Holds the native ad. It is filled in onActivityCreated and closed in onDestroyView.
     */
    private ViewGroup adContainer;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    String codeStr = data.getExtras().getString("result");
                    logger.debug("Scanned QR Code:" + codeStr);
                    // TextUtils.isEmpty is true for both null and zero-length text, so a missing
                    // result extra also takes the empty-code branch.
                    if (TextUtils.isEmpty(codeStr)) {
                        Analytics.sendScanQrCodeResult("QR_Code_Empty");
                        AnalyticsManager.getInstance().sendEvent(codeStr, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                        ToastUtil.getInstance().showShortResource(R.string.empty_qr_code);
                    } else {
                        // fromString returns null for text it cannot turn into a TargetInfo. That
                        // case shows the invalid-code dialog below with the raw scanned text.
                        TargetInfo qrCodeInfo = TargetInfo.fromString(codeStr, getContext());
                        if (qrCodeInfo != null) {
                            Analytics.sendScanQrCodeResult("QR_Code_Successful");
                            // A parsed code that lacks a type or a version stops here after the
                            // success event, and nothing is shown to the user.
                            if (qrCodeInfo.getType() != null && qrCodeInfo.getVersion() != null) {
                                // Same sequence as a list click in DeviceAdapter.getView, apart
                                // from the analytics tag "QR" and the extra failure events sent on
                                // this path.
                                if (AppUtil.checkCompatibility(qrCodeInfo, getActivity())) {
                                    Analytics.logMirrorPhoneScreen("QR", qrCodeInfo.getType().name());
                                    // When applyTargetInfo returns false, the user gets the long
                                    // toast instead of mirroring.
                                    if (MirrorController.getInstance().applyTargetInfo(qrCodeInfo)) {
                                        // With notifications off, the dialog's buttons decide what
                                        // follows: Cancel continues to mirroring, Allow opens
                                        // settings.
                                        if (!NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
                                            showNotificationDialog(getActivity());
                                        } else {
                                            startMirror();
                                        }
                                    } else {
                                        Analytics.sendScanQrCodeResult("QR_Code_Invalid");
                                        AnalyticsManager.getInstance().sendEvent(codeStr, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                                        // The [device_name] placeholder in the string is replaced
                                        // with the app name, not with a device name.
                                        String errorText = getString(R.string.can_not_find_your_device).replace("[device_name]", MirrorApplication.getInstance().getAppName());
                                        ToastUtil.getInstance().showLongText(errorText);
                                    }
                                } else {
                                    // Only a warning is logged on this branch.
                                    logger.warn("Check version failed:" + qrCodeInfo.getVersion() + " required phone version:" + qrCodeInfo.getRequiredPhoneVersion());
                                }
                            }
                        } else {
                            Analytics.sendScanQrCodeResult("QR_Code_Invalid");
                            AnalyticsManager.getInstance().sendEvent(codeStr, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.invalid_qr_code);
                            // The [app_name] placeholder is filled in, and the scanned text is
                            // appended on its own line so the user sees what was read.
                            String errorMsg = getString(R.string.notsupportqr).replace("[app_name]", MirrorApplication.getInstance().getAppName());
                            builder.setMessage(errorMsg + "\n" + codeStr);
                            // The close handler is empty because AlertDialog dismisses itself
                            // after any button click.
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                    }
                } else {
                    // Any result code other than RESULT_OK, including RESULT_CANCELED from a back
                    // press, is counted as a cancelled scan.
                    Analytics.sendScanQrCodeResult("QR_Code_Cancel");
                    logger.warn("Scan QR code failed:" + resultCode);
                }
                break;
            case REQUEST_LOCATION:
                // Returning from location settings runs the check again. The dialog flag is
                // already set by then, so this pass can only refresh the SSID, and only if
                // location was turned on.
                checkLocationService();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_target_device_no_hotspot_v6, container, false);
    }

    /**
     * Static, so it outlives this fragment and is shared by every instance. It is rebuilt from the
     * adapter's map after each add or remove, and holds only TV and Android targets in
     * first-discovery order.
     */
    public static ArrayList<TargetInfo> sharedTargets = new ArrayList<>();
    private TextView surveyLink;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pulling this layout calls onRefresh, which starts a new discovery search.
        refreshLayout = view.findViewById(R.id.content);
        refreshLayout.setOnRefreshListener(this);
        statusText = view.findViewById(R.id.hotspotText);
        View scanEmptyPlaceholder = view.findViewById(R.id.scan_empty_placeholder);
        // EmptyStateView and setEmptyView use the same view. The list shows that view only while
        // the adapter has no rows, and EmptyStateView picks which of its children is visible.
        emptyState = new EmptyStateView(scanEmptyPlaceholder);
        deviceList = view.findViewById(R.id.deviceList);
        // The header is added before setAdapter, an order that older Android versions require. The
        // ListView then wraps the adapter, so positions passed to DeviceAdapter still start at 0
        // for the first device.
        TextView headerView = new TextView(getContext());
        headerView.setText(R.string.fte_local_device);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerView.setTextColor(Color.parseColor("#707070"));
        deviceList.addHeaderView(headerView);
        deviceList.setDividerHeight(0);
        deviceList.setEmptyView(scanEmptyPlaceholder);
        adapter = new DeviceAdapter();
        deviceList.setAdapter(adapter);
        scanButton = view.findViewById(R.id.rescanButton);
        adContainer = view.findViewById(R.id.view_container);
        TextView helpWifi = (TextView) view.findViewById(R.id.help_wifi);
        helpWifi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        helpWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logHowToUse("WiFi");
                startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });
        TextView helpVideo = (TextView) view.findViewById(R.id.help_videos);
        helpVideo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        helpVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.launch(getContext(),"https://mirror-help.example/faq/video.html");
            }
        });
        surveyLink = view.findViewById(R.id.survey_link);
        surveyLink.setText(R.string.fte_survey_tips);
        // The link text is the same string resource that was set on the view. LinkBuilder
        // therefore makes the entire text one clickable link, opened by whatever app handles
        // ACTION_VIEW for it.
        Link surveyTipLink = new Link(getString(R.string.fte_survey_tips)).setTextColor(Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://mirror-help.example/redirect/survey.html"));
                        startActivity(intent);
                    }
                });

        LinkBuilder.on(surveyLink).addLink(surveyTipLink).build();

        // Each registration made here is undone in onDestroyView, so every live view holds exactly
        // one of each.
        discovery = new DlnaManager2();
        discovery.addListener(this);
        DlnaManager.getInstance().addConnectionListener(this);
        NetworkMonitor.getInstance().addConnectionListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkNetworkAndScan();
            }
        });
        // Runs once per view creation. On Android 9 and later it may show the one-time location
        // dialog.
        checkLocationService();
    }

    /**
     * On Android 9 and later the platform hides the Wi-Fi SSID unless location is on and a
     * location permission is held, so the SSID refresh waits for both. With both providers off, a
     * dialog offers location settings, shown at most once as tracked by MirrorApplication's flag.
     * Below API 28 nothing happens.
     */
    private void checkLocationService() {
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (!MirrorApplication.getInstance().hasShownLocationDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.require_location_service);
                    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Started for a result with REQUEST_LOCATION so that coming back runs
                            // this check again through onActivityResult. If no activity handles
                            // the location screen, general settings open under the same code.
                            try {
                                startActivityForResult(intent, REQUEST_LOCATION);
                            } catch (ActivityNotFoundException e) {
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    startActivityForResult(intent, REQUEST_LOCATION);
                                } catch (Exception e2) {
                                    logger.error("checkLocationServiceAndPermission : " + e2.toString());
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.alert_dialog_cancel, null);
                    builder.create().show();
                    // The flag is set right after show(), whichever button the user picks later,
                    // so Cancel also keeps the dialog from appearing again.
                    MirrorApplication.getInstance().setLocationDialogShown(true);
                }
            } else {
                // Either fine or coarse permission is enough here, whereas
                // onRequestPermissionsResult refreshes only after a fine-location grant.
                if (PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        || PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                ) {
                    NetworkMonitor.getInstance().refreshSsid();
                }
            }
        }
    }

    /**
     * Starts a search for the SwiftMirror device type and shows the spinner along with the empty
     * view's content child. Ten seconds later the spinner stops and the empty view switches to its
     * placeholder child. Earlier timers are not cancelled: with calls at 0 s and 6 s,
     * setRefreshing(false) runs at 10 s and again at 16 s.
     */
    private void refreshDevices() {
        refreshLayout.setRefreshing(true);
        discovery.searchDeviceType(new UDADeviceType("SwiftMirror"), 10);
        emptyState.showContent();
        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isAdded covers the fragment being removed during the ten-second wait.
                if (isAdded()) {
                    refreshLayout.setRefreshing(false);
                    emptyState.showEmpty();
                }
            }
        }, 10000);
    }

    /**
     * Plain factory with no arguments bundle.
     */
    public static TargetDeviceFragment newInstance() {
        return new TargetDeviceFragment();
    }

    /**
     * Shows a custom notification prompt in a platform AlertDialog whose content is swapped in
     * after show(). Cancel still starts mirroring. Allow only opens settings, and nothing in this
     * fragment starts mirroring once settings close.
     */
    private void showNotificationDialog(final Context context) {
        logger.warn("No notification permission, show dialog");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.notification_dialog_v6, null);
        Button cancel = (Button) dialogContent.findViewById(R.id.notification_setting_cancel_button);
        Button allow = (Button) dialogContent.findViewById(R.id.notification_setting_allow_button);
        final Dialog dialog = builder.create();
        // Because the dialog is cancelable, Back closes it without mirroring and without opening
        // settings.
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setContentView(dialogContent);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.warn("User reject notification permission");
                startMirror();
                dialog.dismiss();
            }
        });
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventName("notification");
                logger.warn("User grant notification permission");
                // The first intent targets the per-app notification screen and carries the package
                // name and uid under two sets of extra keys. If starting it throws, the
                // app-details screen for this package opens instead.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                    intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    startActivity(intent);
                } catch (Exception e) {
                    logger.error("showNotificationDialog: " + e.toString());
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        startActivity(intent);
                    } catch (Exception e2) {
                        logger.error("showNotificationDialog: " + e2.toString());
                    }
                }
                // The dialog is dismissed after either attempt, even when both starts failed.
                dialog.dismiss();
            }
        });
    }

    /**
     * Both branches start MirroringActivity with REQUEST_MIRROR_READY and differ only in the log
     * line.
     */
    private void startMirror() {
        if (MirrorApplication.getInstance().isFirstUseMirrorScreen()) {
            logger.info("startMirror A");
            startActivityForResult(new Intent(getActivity(), MirroringActivity.class), REQUEST_MIRROR_READY);
        } else {
            logger.info("startMirror B");
            startActivityForResult(new Intent(getActivity(), MirroringActivity.class), REQUEST_MIRROR_READY);
        }
    }

    private static final int REQUEST_MIRROR_READY = 2;

    @Override
    public void onDeviceRemoved(Device device, boolean isAllRemoved) {
        // A true isAllRemoved or a null device clears every row. See DeviceAdapter.updateDevices.
        adapter.updateDevices(device, isAllRemoved);
    }

    @Override
    public void onDeviceAdded(Device device) {
        // An added device gets no row until its GetConnectionInfo reply arrives and parses.
        adapter.fetchTargetInfo(device);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Only a gained connection initialises discovery again and starts a new search. A loss
        // leaves the current rows in place.
        if (connected) {
            discovery.init();
            refreshDevices();
        }
    }

    @Override
    public void onApStateChanged(boolean enabled, String ssid, String ip) {
        // The access-point values are ignored. Any change passes statusText to
        // AppUtils.setHotspotLink and searches again.
        AppUtils.setHotspotLink(statusText, getContext());
        refreshDevices();
    }

    @Override
    public void onConnectionChanged(boolean enabled, int type, String ssid, String ip) {
        // This overload also ignores its arguments, so a disconnect triggers a search as well.
        AppUtils.setHotspotLink(statusText, getContext());
        refreshDevices();
    }

    @Override
    public void onRefresh() {
        AppUtils.setHotspotLink(statusText, getContext());
        refreshDevices();
    }

    /**
     * Rows come from a LinkedHashMap keyed by Device, so they keep first-discovery order, and
     * putting a known device again replaces its TargetInfo in place. Every map access is
     * synchronized on the map, and every mutation runs on the UI thread.
     */
    private class DeviceAdapter extends BaseAdapter {

        private final LinkedHashMap<Device, TargetInfo> targetsByDevice = new LinkedHashMap<>();

        void fetchTargetInfo(final Device device) {
            // A device without the mirror service gets no row, only a log line.
            Service service = device.findService(DlnaManager.mirrorServiceType);
            if (service != null) {
                // A null return from executeAction means the call never started. Otherwise the
                // reply comes later through onTargetInfo or failure.
                if (DlnaManager.getInstance().executeAction(new TargetInfoCallback(service) {
                    @Override
                    public void onTargetInfo(ActionInvocation invocation, final TargetInfo targetInfo) {
                        // A null TargetInfo means fromUpnp could not parse the action's output
                        // map.
                        if (targetInfo != null) {
                            // isAdded is checked before getActivity, which returns null once the
                            // fragment is detached.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map update, the notify call and the sharedTargets
                                        // rebuild all run inside the lock on the UI thread.
                                        synchronized (targetsByDevice) {
                                            targetsByDevice.put(device, targetInfo);
                                            adapter.notifyDataSetChanged();
                                            sharedTargets.clear();
                                            for (TargetInfo t : targetsByDevice.values()) {
                                                // Only TV and Android targets are copied. Other
                                                // types, such as PC and MAC, appear in the list but
                                                // not in sharedTargets.
                                                if (t.getType() == ScreenMirrorProto.ClientType.TV
                                                        || t.getType() == ScreenMirrorProto.ClientType.Android
                                                ) {
                                                    sharedTargets.add(t);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            logger.error("Parse target info from upnp failed");
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        // The failure is only logged, and the device gets no row.
                        ActionResult error = ActionResult.fromException(invocation.getFailure());
                        logger.error("GetConnectionInfo failed:" + error);
                    }
                }) == null) {
                    logger.error("Start to execute getConnectionInfo failed");
                }
            } else {
                logger.error("MirrorScreen service not found");
            }
        }

        @Override
        public TargetInfo getItem(int position) {
            synchronized (targetsByDevice) {
                int index = 0;
                for (TargetInfo targetInfo : targetsByDevice.values()) {
                    if (index == position) {
                        return targetInfo;
                    }
                    index++;
                }
                return null;
            }
        }

        void updateDevices(Device device, boolean isAllRemoved) {
            if (isAdded()) {
                // Discovery callbacks call this method, so the change is posted to the UI thread
                // before the map and the ListView are touched.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (targetsByDevice) {
                            // A null device is handled the same way as removing all devices.
                            if (isAllRemoved || device == null) {
                                targetsByDevice.clear();
                            } else {
                                targetsByDevice.remove(device);
                            }
                        }
                        // Rebuilt outside the lock, but still on the UI thread, where the only
                        // other writer of this list also runs.
                        sharedTargets.clear();
                        for (TargetInfo t : targetsByDevice.values()) {
                            if (t.getType() == ScreenMirrorProto.ClientType.TV
                                    || t.getType() == ScreenMirrorProto.ClientType.Android
                            ) {
                                sharedTargets.add(t);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getCount() {
            synchronized (targetsByDevice) {
                return targetsByDevice.size();
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when earlier rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder in the row's tag saves repeated findViewById calls. The label and
            // click listener are set on every bind, because a recycled row may have shown another
            // target.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_target_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.icon);
                viewHolder.label = convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final TargetInfo targetInfo = getItem(position);

            // PC and MAC targets get their own icons. iOS, Android, TV and AppleTV targets share
            // one.
            switch (targetInfo.getType()) {
                case PC:
                    viewHolder.icon.setImageResource(R.drawable.wmd_win_v6);
                    break;
                case MAC:
                    viewHolder.icon.setImageResource(R.drawable.wmd_md_v6);
                    break;
                case iOS:
                case Android:
                case TV:
                case AppleTV:
                    viewHolder.icon.setImageResource(R.drawable.wmd_tv_v6);
                    break;
                default:
                    break;
            }

            String name = targetInfo.getName();
            // The suffix marks the target whose id equals the last mirrored device. A null id
            // never gets it.
            if (targetInfo.getId() != null && targetInfo.getId().equals(MirrorApplication.getInstance().getLastMirrorDevice())) {
                name += getString(R.string.mirror_last_target_suffix);
            }
            viewHolder.label.setText(name);
            // The listener captures this row's targetInfo, so it is replaced on each bind to
            // follow view recycling.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same sequence as the QR path in onActivityResult, tagged "UPNP" for
                    // analytics.
                    if (AppUtil.checkCompatibility(targetInfo, getActivity())) {
                        Analytics.logMirrorPhoneScreen("UPNP", targetInfo.getType().name());
                        if (MirrorController.getInstance().applyTargetInfo(targetInfo)) {
                            if (!NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
                                showNotificationDialog(getActivity());
                            } else {
                                startMirror();
                            }
                        } else {
                            String errorText = getString(R.string.can_not_find_your_device).replace("[device_name]", MirrorApplication.getInstance().getAppName());
                            ToastUtil.getInstance().showLongText(errorText);
                        }
                    } else {
                        logger.warn("Check version failed:" + targetInfo.getVersion() + " required phone version:" + targetInfo.getRequiredPhoneVersion());
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Non-static inner class, so success can call the fragment's getContext. It invokes the
     * service's GetConnectionInfo action and passes the parsed TargetInfo, possibly null, to
     * onTargetInfo. Failure handling is left to subclasses.
     */
    public abstract class TargetInfoCallback extends ActionCallback {
        public TargetInfoCallback(Service service) {
            super(new ActionInvocation(service.getAction("GetConnectionInfo")));
        }

        @Override
        public void success(ActionInvocation actionInvocation) {
            onTargetInfo(actionInvocation, TargetInfo.fromUpnp(actionInvocation.getOutputMap(), getContext()));
        }

        public abstract void onTargetInfo(ActionInvocation actionInvocation, TargetInfo targetInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // Every requested permission is recorded before the result is checked, even when the
            // result arrays are empty.
            MirrorApplication.getInstance().setPermissionRequested(permissions[i]);
        }
        // Empty arrays arrive when a request is interrupted. Mismatched lengths are also ignored,
        // which keeps the index into grantResults in range.
        if (permissions.length == 0 || grantResults == null || grantResults.length == 0 || permissions.length != grantResults.length) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A camera grant resumes the scan that the request interrupted, and a fine-location
            // grant refreshes the SSID. A coarse-only grant triggers nothing here.
            if (TextUtils.equals(Manifest.permission.CAMERA, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startQrScan();
            } else if (TextUtils.equals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                NetworkMonitor.getInstance().refreshSsid();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are bound again on return, so getView reads the last mirrored device again and the
        // suffix moves to the current one.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Removes the listeners that onViewCreated registered and destroys the DlnaManager2 built
        // there. The next onViewCreated builds a new one.
        discovery.removeListener(this);
        discovery.destroy();
        DlnaManager.getInstance().removeConnectionListener(this);
        NetworkMonitor.getInstance().removeConnectionListener(this);
        NetworkMonitor.getInstance().removeApListener(this);
        adManager.closeNativeGroup(adContainer);
    }
}
