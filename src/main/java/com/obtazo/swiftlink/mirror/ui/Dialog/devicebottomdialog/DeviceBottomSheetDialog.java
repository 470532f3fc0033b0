/*
 * Shows the cast-target picker as a bottom sheet. onViewCreated binds the views and seeds a
 * DeviceAdapter from RenderManager's known renderers, then registers this fragment with the DLNA
 * search service, the Cast MediaRouter and NetworkMonitor. DLNA found and lost events build
 * UpnpRenderer targets and update both the adapter and RenderManager. Route events add new
 * CastRenderer targets to the adapter or refresh known ones. Network and hotspot callbacks are
 * posted to the UI thread and rebuild the status line, whose actionable states lead into the
 * location permission flow. onStart expands the sheet and ties its dragging to the list's scroll
 * position, and onDismiss removes the registrations.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog;

import app.popup.ClickCallback;

import app.util.EncodeUtil;
import app.util.NetworkMonitor;
import app.util.UiUtil;

import androidx.mediarouter.media.MediaRouter;

import app.cast.CastRenderer;
import app.cast.RenderManager;
import app.cast.RenderTarget;
import app.cast.UpnpRenderer;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.SearchDeviceItem;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogDismisser;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.ProgressButton;

import dlna.DlnaManager;

import org.jupnp.model.meta.Device;

/**
 * 设备底部弹窗（DeviceBottomSheetDialog）
 *
 * 入口：通过 newInstance() 创建，调用 showDialog() 弹出
 * 返回：用户点击选中某个设备后，通过 OnDeviceSelectedListener 回调选中的 DeviceInfo
 *
 * 作用：以底部弹窗形式展示当前网络中可投屏的设备列表，支持 DLNA 设备和 Google Cast 设备。
 *      内部集成了设备搜索服务、NetworkMonitor 热点/WiFi 监听、Google Cast Framework 设备路由发现。
 *      提供搜索按钮（重新扫描）、关闭按钮、当前网络状态文字显示；状态文字可点击以请求定位权限。
 */
public class DeviceBottomSheetDialog extends BottomSheetDialogFragment
        implements DeviceSearchService.DeviceListener, NetworkMonitor.ConnectivityListener, NetworkMonitor.ApStateListener {
    private RecyclerView deviceList;
    private TextView statusText;
    private ImageView statusIcon;
    private ProgressButton scanButton;
    private ImageView closeButton;
    private DeviceAdapter adapter;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Held here so that a listener set before the view exists still reaches the adapter when
     * initDeviceList creates it.
     */
    private DeviceAdapter.OnDeviceSelectedListener deviceSelectedListener;
    /**
     * Id of the previously chosen device, read from the "DEVICE_ID" argument that newInstance
     * writes. It stays null when no argument was given.
     */
    private String deviceId;

    /**
     * Both stay null when Play services or the shared Cast context are unavailable, which is why
     * onDismiss checks mediaRouter before removing the callback.
     */
    private CastContext castContext = null;
    private MediaRouter mediaRouter = null;

    public DeviceBottomSheetDialog() {
    }

    /**
     * The adapter must exist before the service binding and initCastRouter, because their
     * callbacks call adapter methods. refreshStatus needs the views that bindViews looked up.
     */
    private void initDeviceList() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("DEVICE_ID")) {
            deviceId = args.getString("DEVICE_ID");
        }
        adapter = new DeviceAdapter(requireContext(), deviceId);
        adapter.addDevices(RenderManager.getInstance().getRenderers());
        adapter.setListener(deviceSelectedListener);
        deviceList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        deviceList.setLayoutManager(layoutManager);

        // The callback runs once the search service is available. A null service skips both the
        // DLNA connection and the binding, so no found or lost events reach this dialog.
        DeviceSearchServiceManager.getInstance().whenServiceReady(new DeviceSearchServiceManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                if (service != null) {
                    DlnaManager.getInstance().connectService();
                    service.bind(DeviceBottomSheetDialog.this, DlnaManager.avTransportType);
                    service.fillDeviceByListener();
                }
            }
        });
        refreshStatus();
        initCastRouter();
        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        scanButton.setOnClickListener(new ClickCallback() {
            @Override
            public void onSingleClick(View v) {
                // Each tap restarts the button's progress display and asks the search service for
                // a new search, and its results come back through onDeviceFound and onDeviceLost.
                scanButton.startProgress(5);
                DeviceSearchServiceManager.getInstance().getService().searchDevice();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_device_bottom, container, false);
    }

    private void bindViews(View v) {
        deviceList = v.findViewById(R.id.device_list);
        closeButton = v.findViewById(R.id.close_button);
        scanButton = v.findViewById(R.id.scan_button);
        statusText = v.findViewById(R.id.device_status_text);
        statusIcon = v.findViewById(R.id.status_icon);

        // Posting defers the first progress run until the main thread has handled the work already
        // queued ahead of it.
        scanButton.post(this::expandScanButton);
    }

    /**
     * Returns true only when the manufacturer string in the device details equals the fixed name.
     * A null device, or any exception while reading the details chain, gives false. The result
     * becomes the target's muted flag in onDeviceFound.
     */
    private boolean isVendorDevice(Device device) {
        if (device == null) return false;
        try {
            return TextUtils.equals(device.getDetails().getManufacturerDetails().getManufacturer(), "Example Vendor");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports whether the list shows its very top: the first visible child must be adapter
     * position 0, and its top edge must not sit above the top padding. An unset or empty list
     * counts as at the top, so the sheet stays draggable.
     */
    private boolean isListAtTop() {
        if (deviceList == null) return true;
        if (deviceList.getChildCount() == 0) return true;

        View firstChild = deviceList.getChildAt(0);

        return deviceList.getChildAdapterPosition(firstChild) == 0 && firstChild.getTop() >= deviceList.getPaddingTop();
    }

    private void onCloseClicked(View v) {
        dismissAllowingStateLoss();
    }

    private void expandScanButton() {
        scanButton.startProgress(5);
    }

    /**
     * Without a device only a bare fragment is returned, so initDeviceList finds no DEVICE_ID and
     * no row is preselected by id.
     */
    public static DeviceBottomSheetDialog newInstance(DeviceInfo info) {
        DeviceBottomSheetDialog dialog = new DeviceBottomSheetDialog();
        if (info != null && info.getDevice() != null) {
            Bundle args = new Bundle();
            args.putString("DEVICE_ID", info.getDevice().getId());
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Cast discovery is set up only when Play services report SUCCESS and the shared CastContext
     * can be obtained. An exception from getSharedInstance leaves castContext null and turns the
     * Cast path off. CALLBACK_FLAG_REQUEST_DISCOVERY keeps active route discovery running while
     * the callback stays registered.
     */
    private void initCastRouter() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            try {
                castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
            } catch (Exception e) {
                castContext = null;
            }

            if (castContext != null) {
                mediaRouter = MediaRouter.getInstance(MirrorApplication.getInstance().getApplicationContext());
                mediaRouter.addCallback(castContext.getMergedSelector(), mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
        }
    }

    /**
     * onRouteAdded and onRouteChanged follow one rule keyed on the route id. A route that
     * RenderManager already knows just receives the fresh route through setDevice. An unknown
     * route becomes a new CastRenderer in the adapter, but only while WiFi is connected, and it is
     * added to the adapter only, not to RenderManager.
     */
    private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            CastRenderer target = (CastRenderer) RenderManager.getInstance().getRendererById(route.getId());
            if (target == null) {
                if (!NetworkMonitor.getInstance().isWifiConnected()) {
                    return;
                }

                target = new CastRenderer(route);
                adapter.addDevice(target);
            } else {
                target.setDevice(route);
            }
        }

        @Override
        public void onRouteChanged(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            CastRenderer target = (CastRenderer) RenderManager.getInstance().getRendererById(route.getId());
            if (target == null) {
                if (!NetworkMonitor.getInstance().isWifiConnected()) {
                    return;
                }

                target = new CastRenderer(route);
                adapter.addDevice(target);
            } else {
                target.setDevice(route);
            }
        }

        @Override
        public void onRouteRemoved(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            // Removal goes by route id, which the adapter matches ignoring case.
            adapter.removeDeviceById(route.getId());
        }
    };

    /**
     * Lets the sheet be dragged only while the list is at its top. A downward swipe therefore
     * scrolls the list back to the first row before it can move the sheet. This needs
     * sheetBehavior, which onStart sets just before calling here.
     */
    private void attachScrollListener() {
        if (deviceList == null || sheetBehavior == null) return;

        deviceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                sheetBehavior.setDraggable(isListAtTop());
            }
        });
    }

    @Override
    public void onClearAll() {
        // requireActivity throws once the fragment is detached, so each event callback first
        // checks isAdded and the context and drops events that arrive after that.
        if (!isAdded() || getContext() == null) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.clearDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The adapter is cleared later on the UI thread, but RenderManager is cleared at once on
        // the calling thread, so it can be empty before the list redraws.
        RenderManager.getInstance().clear();
    }

    @Override
    public void onDeviceFound(Device device) {
        if (device == null) return;
        if (!isAdded() || getContext() == null) {
            return;
        }

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RenderTarget target;
                // When the search service holds a matching SearchDeviceItem, its IP, port and app
                // id go into the renderer; otherwise all three are null.
                if (DeviceSearchService.findSearchDeviceItem(device) != null) {
                    SearchDeviceItem item = DeviceSearchService.findSearchDeviceItem(device);
                    target = new UpnpRenderer(device, item.getDeviceIp(),
                            item.getDevicePort(), item.getDeviceAppId());
                } else {
                    target = new UpnpRenderer(device, null, null, null);
                }
                target.setMuted(isVendorDevice(device));

                // The same target goes to the adapter, which skips it if a renderer with the same
                // id is already listed, and to RenderManager.
                adapter.addDevice(target);
                RenderManager.getInstance().addRenderer(target);
            }
        });
    }

    public void setOnDeviceSelectedListener(DeviceAdapter.OnDeviceSelectedListener listener) {
        this.deviceSelectedListener = listener;
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void showDialog(FragmentManager fm) {
        // Any dialog already shown under the same tag is dismissed first, so showing through this
        // method leaves one picker open.
        DialogDismisser.dismissByTag(fm, "TAG_DEVICE_SELECTOR");
        super.show(fm, "TAG_DEVICE_SELECTOR");
    }

    /**
     * Both fine and coarse location must be granted to refresh the network info and the status in
     * place. Otherwise a permission dialog is created, told whether the system prompt can still
     * appear for either permission, and this sheet is then dismissed.
     */
    public void requestLocationPermission() {
        int finePerm = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePerm = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (finePerm == PackageManager.PERMISSION_GRANTED && coarsePerm == PackageManager.PERMISSION_GRANTED) {
            NetworkMonitor.getInstance().updateNetwork(requireContext());
            refreshStatus();
        } else {
            boolean canReRequest = MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION)
                    || MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.ACCESS_COARSE_LOCATION);
            DialogManager.createPermissionGrantDialog(getString(R.string.permission_location), getString(R.string.location_message), "mLocationPermission", canReRequest, getParentFragmentManager());
            dismissAllowingStateLoss();
        }
    }

    public void refreshStatus() {
        String status = EncodeUtil.getLocationText(requireContext());
        statusText.setText(status);
        // Three status strings make the line actionable: the text is underlined and clickable, and
        // a tap runs requestLocationPermission. Of these three, only make_sure_ap also shows the
        // status icon.
        if (status.equals(getString(R.string.permission_required_searching))
                || status.equals(getString(R.string.open_to_see))
                || status.equals(getString(R.string.make_sure_ap))) {
            statusText.setClickable(true);
            UiUtil.setUnderline(statusText, status);
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLocationPermission();
                }
            });
            if (!status.equals(getString(R.string.make_sure_ap))) {
                statusIcon.setVisibility(View.GONE);
            }
            if (status.equals(getString(R.string.make_sure_ap))) {
                statusIcon.setVisibility(View.VISIBLE);
            }

        } else {
            // Any other status hides the icon and clears the click listener and the clickable
            // flag. The same TextView is reused on every refresh, so an earlier actionable state
            // would otherwise stay active.
            statusIcon.setVisibility(View.GONE);
            statusText.setOnClickListener(null);
            statusText.setClickable(false);
        }
    }

    @Override
    public void onDeviceLost(Device device) {
        if (device == null) return;
        if (!isAdded() || getContext() == null) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lost device is rebuilt the same way as in onDeviceFound and used as the
                    // lookup key for removeDevice, so removal depends on that renderer being equal
                    // to the stored entry. RenderManager removal uses the device UDN string
                    // instead, and any exception is printed.
                    UpnpRenderer target;
                    if (DeviceSearchService.findSearchDeviceItem(device) != null) {
                        SearchDeviceItem item = DeviceSearchService.findSearchDeviceItem(device);
                        target = new UpnpRenderer(device, item.getDeviceIp(),
                                item.getDevicePort(), item.getDeviceAppId());
                    } else {
                        target = new UpnpRenderer(device, null, null, null);
                    }

                    adapter.removeDevice(target);
                    RenderManager.getInstance().removeRenderer(device.getIdentity().getUdn().getIdentifierString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPairStateChanged(String id, boolean paired, TargetDeviceInfo device) {

    }

    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo device) {

    }

    @Override
    public void onTvAdded(RemoteTvInfo info) {

    }

    @Override
    public void onTvRemoved(RemoteTvInfo info) {

    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int networkType, String ip, String ssid) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
    }

    @Override
    public void onIpChanged(String newIp) {

    }


    @Override
    public void onApChanged(boolean isApOn, String ssid, String ip) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
                // Switching the hotspot on also restarts the scan button's progress display.
                if (isApOn) {
                    scanButton.startProgress(5);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Any exception from fetching or unbinding the search service is logged, so the Cast callback
     * and the NetworkMonitor listeners are still removed.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            DeviceSearchServiceManager.getInstance().getService().unbind(DeviceBottomSheetDialog.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mediaRouter stays null when initCastRouter skipped the Cast setup, and then there is no
        // callback to remove.
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        NetworkMonitor.getInstance().removeConnectivityListener(this);
        NetworkMonitor.getInstance().removeApListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The sheet container's background is cleared so that only the layout's own background
        // shows.
        Dialog dialog = getDialog();
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            View sheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                // The behavior exists only once the dialog is built, so the sheet is expanded,
                // made hideable and linked to the list scroll here rather than in onViewCreated.
                sheetBehavior = BottomSheetBehavior.from(sheet);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                sheetBehavior.setHideable(true);
                attachScrollListener();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // bindViews must run first, because initDeviceList and setupClickListeners use the views
        // it looks up.
        bindViews(view);
        initDeviceList();
        setupClickListeners();
    }
}
