/*
 * Shows a list of discovered mirroring receivers and connects to one chosen by a tap or by a
 * scanned QR code, then sends the user on to mirroring preparation once the license state allows
 * it. A tap or a scan calls MirrorController.connectAsync with this activity as listener. A valid
 * result in onPrepareMirror stores the target and opens the pair dialog, and the pair outcome
 * returns through onPairResult and onDeviceReady. startMirroring either opens
 * MirrorPrepareActivity directly or starts a StatusRefresher verification, and onVerifyEvent
 * handles VerifyEvent posts while the activity is between onStart and onStop. The shared field
 * targetDevice holds the current choice, and the network label is re-read on resume, on restart
 * and whenever the NetworkMonitor LiveData changes.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;
import events.VerifyEvent;
import events.AuthStatus;
import events.DeviceType;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.Account.model.PurchasedInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.BottomMenuDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.Dialog.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import analytics.Analytics;
import auth.MirrorVerifier;
import status.StatusRefresher;
import com.obtazo.swiftlink.mirror.ui.SpacesItemDecoration;
import dlna.DlnaManager;
import app.util.ToastHelper;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ServiceUtils;
import app.util.AppUtil;
import app.util.EncodeUtil;

import org.apache.log4j.Logger;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.devices.DeviceSelectorAdapter;

/**
 * Device list screen for screen mirroring. A device comes from a QR scan or from the list, is
 * connected through MirrorController with this activity as listener, and once ready is handed to
 * startMirroring.
 */
public class MirrorScreenActivity extends BasePairActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, MirrorController.ConnectStateListener, TargetDeviceProvider, DeviceSelectorAdapter.OnDeviceClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView refreshIcon;
    private RecyclerView recyclerView;
    private ConstraintLayout deviceListLayout;
    private ConstraintLayout emptyLayout;
    private TextView wifiNameText;
    private ImageView wifiWarningIcon;
    private ImageView headerImage;

    private DeviceSelectorAdapter deviceAdapter;
    private TextView helpText;
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Logger logger = Logger.getLogger("MirrorScreenActivity");
    /**
     * Set by onDeviceClick or onTargetSelected and returned by getTargetDevice; it stays null
     * until one of those runs.
     */
    private TargetDeviceInfo targetDevice;
    final String logTag="MirrorScreenActivity d";
    boolean resumed;
    private AlertDialog locationDialog;
    private String qrCodeContent;
    private TextView deviceNameText;
    private LinearLayout bottomLayout;
    private BottomMenuDialog actionDialog;
    private ImageButton scanButton;
    private ValueAnimator rotateAnimator;
    /**
     * Added with observeForever in onInitView, so it is not tied to the lifecycle and must be
     * removed in onDestroy. On true it posts the status refresh to the decor view's message queue,
     * so the refresh runs on the UI thread after the current work finishes.
     */
    private Observer<Boolean> adRemovedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isAdRemoved) {
            if (isAdRemoved) {
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        StatusRefresher.getInstance().refresh();
                    }
                });
            }
        }
    };


    @Override
    public TargetDeviceInfo getTargetDevice() {
        return targetDevice;
    }
    protected long usageTime;
    private final String usageTimeKey="USE_TIME";
    @Override
    protected int getScreenType() {
        // This value is also passed to DeviceSelectorAdapter in initRecyclerView.
        return 1;
    }
    @Override
    protected void onQrCodeScanned(TargetInfo info) {
        Analytics.logEventName("QR_Code_Successful");
        // Only a scanned target that passes the client version check is connected. A failed check
        // is only logged, so the user gets no connection attempt.
        if (AppUtil.checkClientVersion(info, this)) {
            Analytics.logEventParam("QR", "type", info.getClientType().name());
            // Passing this as listener routes the outcome back to onPrepareMirror and the other
            // ConnectStateListener methods of this activity.
            MirrorController.getInstance().connectAsync(this, info, this);
        } else {
            baseLogger.warn("Check version failed:" + info.getVersion() + " required phone version:"
                    + info.getRequiredPhoneVersion());
        }
    }
    @Override
    protected void onDialogCreated(String dialogTag, Bundle params) {
        super.onDialogCreated(dialogTag, params);

        // The isEmpty test keeps a null tag away from equals. The permission request is made only
        // for the LOCATION_PERMISSION dialog, and only on API 24 (N) and higher.
        if (!TextUtils.isEmpty(dialogTag) && dialogTag.equals("LOCATION_PERMISSION") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DialogManager.getInstance().requestLocationPermission(this);
        }

    }
    @Override
    public void onDialogResult(Bundle bundle) {
        super.onDialogResult(bundle);
        // Only action type 2 on the dialog tagged UNPAIR_DIALOG_TAG unpairs anything. A missing
        // data bundle, or a missing position that reads back as the -1 default, ends the method
        // with no effect.
        int dialogActionType = bundle.getInt("ACTION_TYPE");
        String tag = bundle.getString("DIALOG_TAG");
        if (dialogActionType == 2 && !TextUtils.isEmpty(tag) && "UNPAIR_DIALOG_TAG".equals(tag)) {
            Bundle data = bundle.getBundle("DIALOG_BUNDLE_DATA");
            if (null == data) {
                return;
            }
            int unpairPosition = data.getInt("UNPAIR_DEVICE_POSITION", -1);
            if (unpairPosition == -1) {
                return;
            }

            // The position is looked up in the adapter when the result arrives, so the device
            // unpaired is whatever item sits at that index at that moment; for example, position 2
            // unpairs the third listed device.
            DeviceSearchServiceManager.getInstance().getService().unpairDevice(deviceAdapter.getItem(unpairPosition).getId());
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one checkLocationService uses to open location settings, so on
        // return the same check runs again and updates the network if location is now on.
        if (requestCode == 1) {
            checkLocationService();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_action_button:
                onEmptyAction();
                break;
            case R.id.scan_button:
                showActionDialog();
                break;
            case R.id.network_name_text:
                // The label text that refreshWifiName set decides the help shown. Wrong SSID opens
                // Wi-Fi dialog 0. No Wi-Fi with location off opens dialog 1. The
                // connected_networks text checks location permission. Any other text does nothing
                // here.
                if (wifiNameText.getText().toString().equals(getResources().getString(R.string.show_wrong_ssid))) {
                    DialogManager.getInstance().showWifiNameDialog(0, this);
                } else if (wifiNameText.getText().toString().equals(getResources().getString(R.string.show_no_wifi)) && !isLocationEnabled(this)) {
                    DialogManager.getInstance().showWifiNameDialog(1, this);
                }else if(wifiNameText.getText().toString().equals(getResources().getString(R.string.connected_networks))){
                    DialogManager.checkLocationPermission(this);
                }

                break;
        }
    }
    /**
     * Picks the localized guide page by isChineseLocale. Any failure to start the viewer, for
     * example no app handling the link, is logged and not thrown; the View parameter gives the
     * method the shape needed for the MenuItem method reference.
     */
    private void openInstallGuide(View view){
        try {
            if (MirrorApplication.getInstance().isChineseLocale()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app-cn.example/How-to-install/index.html"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app.example/How-to-install/index.html"));
                startActivity(intent);
            }
        } catch (Exception e) {
            logger.info("open uri fail " + e.toString());
        }
    }
    private void openWifiSettings(View view){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }
    private void openQrScanner(View view){
        startScan();
    }
    private void openMirrorGuide(View view){
        try {
            if (MirrorApplication.getInstance().isChineseLocale()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app-cn.example/screen-mirroring/"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app.example/screen-mirroring/"));
                startActivity(intent);
            }
        } catch (Exception e) {
            logger.info("open uri fail " + e.toString());
        }
    }
    /**
     * Builds a new dialog on each call and overwrites actionDialog, so onStop can dismiss only the
     * most recent one. The four entries are, in order: install guide, Wi-Fi settings, QR scan and
     * mirroring guide. Each has the primary theme colour and a method reference as its click
     * action.
     */
    private void showActionDialog(){
        actionDialog = new BottomMenuDialog(this);
        actionDialog.setMenuResource(R.menu.mirror_more_menu);
        ArrayList<MenuItem> items = new ArrayList<>();
        // The install entry's description has its [ProductName] placeholder replaced with the
        // application's name.
        items.add(new MenuItem(getResources().getString(R.string.view_more_menu_install), getResources().getString(R.string.below_privacy).replace("[ProductName]",MirrorApplication.getInstance().getAppName()), getColor(R.color.md_theme_primary),this::openInstallGuide));
        items.add(new MenuItem(getResources().getString(R.string.view_more_menu_wifi), getResources().getString(R.string.view_more_menu_wifi_desc), getColor(R.color.md_theme_primary), this::openWifiSettings));
        items.add(new MenuItem(getResources().getString(R.string.mirror_more_menu_scan), getResources().getString(R.string.mirror_more_menu_scan_desc), getColor(R.color.md_theme_primary), this::openQrScanner));
        items.add(new MenuItem(getResources().getString(R.string.mirror_more_menu_guide), getResources().getString(R.string.mirror_more_menu_guide_desc), getColor(R.color.md_theme_primary), this::openMirrorGuide));
        actionDialog.setItems(items);
        actionDialog.show();
    }
    private void onEmptyAction() {
    }

    /**
     * The menu opens at startup only when MirrorApplication allows a dialog on this activity; the
     * scan button and help text open it without this check.
     */
    private void showActionDialogIfAllowed(){
        if(MirrorApplication.getInstance().canShowDialogOn(this)){
            showActionDialog();
        }
    }
    private void initTitle(){
        setTitle(R.string.feature_screen_mirroring);
        showTitleBar(true);
    }
    /**
     * Three special texts (no Wi-Fi, wrong SSID, connected networks) turn the label into an
     * underlined link that onClick dispatches, and the warning icon is made visible only for the
     * connected-networks text. Any other text, such as a real network name, is shown plain with
     * the icon hidden.
     */
    private void refreshWifiName(){
        String networkName= EncodeUtil.getLocationText(this);

        Log.d(logTag, "ssid:"+networkName);
        wifiNameText.setText(networkName);
        wifiNameText.setOnClickListener(this);

        if (networkName.equals(getString(R.string.show_no_wifi))
                || networkName.equals(getString(R.string.show_wrong_ssid))
                || networkName.equals(getString(R.string.connected_networks))){
            wifiNameText.setClickable(true);
            // setFlags replaces every paint flag with the underline alone, while the else branch
            // clears only the underline bit and keeps the other flags.
            wifiNameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            if(networkName.equals(getString(R.string.hide_ssid_title))){
                wifiWarningIcon.setVisibility(View.GONE);
            }
            if (networkName.equals(getString(R.string.connected_networks))){
                wifiWarningIcon.setVisibility(View.VISIBLE);
            }
        }else{
            wifiWarningIcon.setVisibility(View.GONE);
            // setOnClickListener above makes the view clickable, so this call is needed to turn
            // clicks off again for ordinary network names.
            wifiNameText.setClickable(false);
            wifiNameText.setPaintFlags(wifiNameText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

    }
    /**
     * Rotates the refresh icon from 360 to 0 degrees linearly over 3000 ms and repeats without
     * end, which turns it counter-clockwise one full turn every 3 s; at 1.5 s the rotation is 180.
     * The animator is cancelled in onDestroy.
     */
    private void startLoadingAnimation(){
        rotateAnimator = ValueAnimator.ofFloat(360f, 0f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(3000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                refreshIcon.setRotation(value);
            }
        });

        rotateAnimator.start();
    }
    /**
     * The availability flag is not used; the label is simply re-read on each LiveData change.
     */
    private void onWifiStateChanged(Boolean networkAvailable) {

        refreshWifiName();
    }
    /**
     * The target is stored before the pair dialog is shown, so getTargetDevice already returns it
     * while the dialog is open.
     */
    private void onTargetSelected(TargetDeviceInfo target) {
        targetDevice = target;
        PairDialog.showPairDialog(getSupportFragmentManager());
    }
    @Override
    public void onPrepareMirror(boolean valid, TargetInfo targetInfo){
        if (valid) {

            Analytics.logEventName("ScanQRCode");
            try {

                logger.info("set targetInfo : " + targetInfo);
                TargetDeviceInfo target0 = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
                runOnUiThread(() -> {
                    onTargetSelected(target0);
                });
            } catch (Exception ex) {
                // A failure while building the TargetDeviceInfo is logged only, and no dialog is
                // opened.
                logger.error("prepareMirror Exception: " + ex.toString());
            }
        } else {
            // An invalid code is reported, and the user sees a hint with the
            // product name in place of the [device_name] placeholder.
            Analytics.logEventName("QR_Code_Invalid");
            AnalyticsManager.getInstance().sendEvent(qrCodeContent, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
            String tips = getString(R.string.disable_screen_mirroring).replace("[device_name]", MirrorApplication.getInstance().getAppName());
            ToastHelper.getInstance().showLongText(tips);
        }
    }
    @Override
    public void onDeviceClick(TargetDeviceInfo target) {
        this.targetDevice = target;
        MirrorController.getInstance().connectAsync(this,target.getTargetInfo(),this);
    }
    @Override
    protected void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();
        // Registration here and removal in onStop keep the two calls balanced, so onVerifyEvent
        // receives events only while the activity is started.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onRestart() {
        Log.d(logTag, "onRestart:");
        super.onRestart();
        // The label is also refreshed in onResume, which follows onRestart.
        refreshWifiName();
    }
    /**
     * Returns true if either the GPS or the network provider is on. It is used only to decide
     * whether the no-Wi-Fi label opens dialog 1.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        resumed=true;
        // The network state is updated before refreshWifiName, so the label reflects the current
        // connection.
        NetworkMonitor.getInstance().updateNetwork(this);
        refreshWifiName();
        // VIP or ad-free users get a status refresh on every resume; other users get one through
        // adRemovedObserver.
        if (MirrorApplication.getInstance().isVipOrAdFree()) {
            StatusRefresher.getInstance().refresh();
        }

        // Pairs with pauseService in onPause. A new search starts only when the search service is
        // bound; otherwise the list stays as it is and only a log line is written.
        DlnaManager.getInstance().resumeService();
        DeviceSearchService deviceSearchService = DeviceSearchServiceManager.getInstance().getService();
        if (deviceSearchService != null) {
            deviceSearchService.searchDevice();
        } else {
            Log.d(logTag, "onResume DeviceSearchService is null");
        }



    }

    /**
     * Runs only on API 28 (P) and higher. With a location provider on and either location
     * permission held, it updates the network state. With both providers off, it shows a one-time
     * dialog whose OK button opens location settings with request code 1 and falls back to the
     * general settings screen.
     */
    private void checkLocationService(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            LocationManager lm = (LocationManager) MirrorApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (network || gps) {
                if (PermissionUtil.hasPermission(MirrorApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
                        || PermissionUtil.hasPermission(MirrorApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)){
                    NetworkMonitor.getInstance().updateNetwork(this);
                }
            } else {
                if(!MirrorApplication.getInstance().hasShownLocationDialog()) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(R.string.waring_info);
                    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                startActivityForResult(intent, 1);
                            } catch (ActivityNotFoundException e) {
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    MirrorScreenActivity.this.startActivityForResult(intent, 1);
                                } catch (Exception ex) {
                                    logger.error("checkLocationServiceAndPermission : " + ex.toString());
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.alert_dialog_cancel, null);

                    builder.create().show();

                    // The flag is set as soon as the dialog is shown, so a dismissed or cancelled
                    // dialog also counts and is not shown again.
                    MirrorApplication.getInstance().setLocationDialogShown(true);
                }
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 only counts when both location permissions are held. Any other result
        // that answers a camera request opens the scanner if camera permission is held, with
        // request code 0.
        if (requestCode == 101
                && PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            NetworkMonitor.getInstance().updateNetwork(this);
            refreshWifiName();
        } else if (permissions != null && Arrays.asList(permissions).contains(Manifest.permission.CAMERA)
                && PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(MirrorScreenActivity.this, ScanActivityForSmallQRCode.class), 0);
        }
    }
    /**
     * Turns off predictive item animations and wraps onLayoutChildren in a try/catch.
     */
    public class MyLinearLayoutManager extends LinearLayoutManager {

        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        // Swallows layout exceptions so the list does not crash the activity
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapter reports its list through range notifications, so insertions and removals switch
     * between the empty view and the list as full changes do.
     */
    private void initRecyclerView(){
        Log.d(logTag, "initRecyclerView:");
        recyclerView=(RecyclerView)findViewById(R.id.device_listView);
        deviceAdapter = new DeviceSelectorAdapter(this, getScreenType(), this);
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacesItemDecoration(12,20));
        // Pairs with unbindService in onDestroy.
        deviceAdapter.bindSearchService();
        deviceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (deviceAdapter.getItemCount() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        deviceListLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        deviceListLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    onChanged();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    onChanged();
                }
        });
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause:");
        super.onPause();
        // Pairs with resumeService in onResume.
        DlnaManager.getInstance().pauseService();
    }
    @Override
    public void onRefresh() {
        // When the search service is bound, a refresh restarts the DLNA service and reinitialises
        // the adapter, and any exception is logged. When the service is null, nothing is
        // restarted.
        DeviceSearchService deviceSearchService = DeviceSearchServiceManager.getInstance().getService();
        logger.info("onRefresh DeviceSearchService is null? " + (deviceSearchService == null));
        if (deviceSearchService != null) {
            try {
                DlnaManager.getInstance().restartService();
                deviceAdapter.initAdapter();
            } catch (Exception ex) {
                logger.error("onRefresh reBindService: " + ex.toString());
            }
        }

        // The spinner is always cleared after a fixed 5000 ms, whether or not the restart found
        // devices.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
    }
    @Override
    protected void onStop() {

        // Unregistering before super.onStop and dismissing the open dialogs means no event handler
        // or dialog outlives the visible phase.
        EventBus.getDefault().unregister(this);
        super.onStop();
        if(actionDialog!=null){
            actionDialog.dismiss();
        }
        if(locationDialog!=null && locationDialog.isShowing()){
            locationDialog.dismiss();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEvent(VerifyEvent event) {
        if (MirrorApplication.getInstance().getCurrentActivity() != this) {
            return;
        }
        if (event.deviceType != DeviceType.Mirroring) {
            return;
        }
        if (event.status == AuthStatus.Success) {
            if (StatusRefresher.getInstance().isVerifying()) {
                StatusRefresher.getInstance().refresh();
                Intent intent = new Intent(MirrorScreenActivity.this, MirrorPrepareActivity.class);
                startActivity(intent);
                MirrorApplication.getInstance().setMirrored();
            }
        } else if (event.status == AuthStatus.Too_Much_Device) {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.purchase_license), event.message, getSupportFragmentManager());
            StatusRefresher.getInstance().refresh();

        } else {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.purchase_license), event.message, getSupportFragmentManager());
            StatusRefresher.getInstance().refresh();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(logTag, "onWindowFocusChanged:"+hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onPreCreate() {
        super.onPreCreate();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        logger.info("initView");
        super.onInitView(savedInstanceState);

        setContentLayout(R.layout.activity_mirror_screen);
        initTitle();
        showActionDialogIfAllowed();
        Log.d("isServiceRunning", ServiceUtils.isServiceRunning(this, AndroidUpnpServiceImpl.class) + "before");

        emptyLayout=(ConstraintLayout)findViewById(R.id.layout_empty_view);
        deviceListLayout=(ConstraintLayout)findViewById(R.id.device_listLayout);
        headerImage=(ImageView)findViewById(R.id.top_image);
        ((RequestBuilder) Glide.with(this)
                .asGif()
                .load(R.drawable.scan_to_connect)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC))
                .into(this.headerImage);
        scanButton=(ImageButton)findViewById(R.id.scan_button);
        refreshIcon=(ImageView)findViewById(R.id.refresh_icon);
        bottomLayout=(LinearLayout)findViewById(R.id.bottom_layout);
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout) ;
        deviceNameText=(TextView) findViewById(R.id.device_name_text);
        wifiNameText=(TextView)findViewById(R.id.network_name_text);
        wifiWarningIcon=(ImageView)findViewById(R.id.warning_icon);
        helpText=(TextView)findViewById(R.id.how_can_mirror_to_tv);
        deviceNameText.setText(MirrorApplication.getInstance().getDeviceName());
        deviceNameText.setPaintFlags(deviceNameText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        deviceNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeping the rename dialog in locationDialog lets onStop dismiss it if it is
                // still showing.
                locationDialog=DialogManager.getInstance().showRenameDialog(deviceNameText,MirrorScreenActivity.this);
            }
        });
        // This replaces all paint flags with the underline flag alone.
        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog();
            }
        });
        refreshWifiName();
        startLoadingAnimation();
        initRecyclerView();
        // The data observer reacts only to later notifications, so the first empty-or-list choice
        // is made here from the items already present.
        if (deviceAdapter.getItemCount() > 0) {
            emptyLayout.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            deviceListLayout.setVisibility(View.GONE);
        }
        NetworkMonitor.getInstance().mStateLiveData.observe(this, networkAvailable -> onWifiStateChanged(networkAvailable));
        Log.d("isServiceRunning", ServiceUtils.isServiceRunning(this, AndroidUpnpServiceImpl.class) + "after");
        // The ad-removal observer is added only for users who are neither VIP nor ad-free.
        // onDestroy removes it in every case, and LiveData.removeObserver does nothing for an
        // observer that was never added.
        if (!MirrorApplication.getInstance().isVipOrAdFree()) {
            PaymentManager.getInstance().hasBoughtADRemove().observeForever(adRemovedObserver);
        }
    }


    @Override
    protected void bindListeners() {
        super.bindListeners();
        scanButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        try {
            deviceAdapter.unbindService();
            PaymentManager.getInstance().hasBoughtADRemove().removeObserver(adRemovedObserver);
        } catch (Exception ex) {
            Log.d(logTag, "onDestroy " + ex.getMessage());
        }
    }

    @Override
    protected void onPairResult(TargetDeviceInfo deviceInfo, int result) {
        super.onPairResult(deviceInfo, result);
        if (result == 3) {
            logger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
            startActivity(ConnectFailActivity.createIntentFromDevice(this, deviceInfo, "EP_MirrorScreenActivity_onPairResult", 1));
        }
    }

    @Override
    protected void onDeviceReady(TargetDeviceInfo deviceInfo) {
        startMirroring(deviceInfo);
        deviceAdapter.onTargetDeviceInfo(deviceInfo);
    }

    /**
     * First, when mirroring is already active or the user is VIP or ad-free, preparation opens at
     * once. Next, a logged-in account goes through verification with client type 1 for
     * business-capable targets and 2 otherwise, plus the device id. Last, a valid purchase opens
     * preparation. If none of these hold, nothing happens.
     */
    private void startMirroring(TargetDeviceInfo target) {
        if (MirrorController.getInstance().isMirrorActive() || MirrorApplication.getInstance().isVipOrAdFree()) {
            startActivity(new Intent(MirrorScreenActivity.this, MirrorPrepareActivity.class));
        } else if (AccountManager.getInstance().getAccountInfo() != null) {
            int clientType = target.isSupportBusiness() ? 1 : 2;
            // The callback is empty; for this activity, the only follow-up shown is onVerifyEvent,
            // which opens preparation after a successful Mirroring verification.
            StatusRefresher.getInstance().verify(this, getSupportFragmentManager(), false, true, new MirrorVerifier.Callback() {
            }, clientType, target.getId());
        } else if (AccountManager.getInstance().getPurchasedInfo() != null
                && AccountManager.getInstance().getPurchasedInfo().getStatus() == PurchasedInfo.ACCOUNT_STATUS_VALID) {
            startActivity(new Intent(MirrorScreenActivity.this, MirrorPrepareActivity.class));
        }
    }
}
