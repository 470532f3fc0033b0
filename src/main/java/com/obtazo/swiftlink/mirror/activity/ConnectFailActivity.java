/*
 * Shows why a connection to a target device failed by placing the phone's own IP and SSID beside
 * the target's. It also offers retry, help, and a way to grant location access so the SSID can be
 * read. Callers build the intent with one of the two static builders, which fill the same extras
 * and fall back to the unknown string. initListeners reads the extras back, titles the screen by
 * function code and sends an unable-to-connect analytics event. Location access runs from the
 * clickable SSID line through requestLocationPermission, the permission dialog and
 * onPermissionRationale to onRequestPermissionsResult, which refreshes the network and the status
 * lines.
 */
package com.obtazo.swiftlink.mirror.activity;

import analytics.AnalyticsManager;
import app.util.EncodeUtil;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.UiUtil;


import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.service.model.EventUnableConnect;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import org.apache.log4j.Logger;

public class ConnectFailActivity extends BaseToolbarActivity {
    /**
     * Function code taken from TARGET_FUNCTION in initListeners and returned by getConnectType. It
     * is 1 until then, and stays 1 when the extra is absent.
     */
    private int functionType = 1;
    protected long lastActionTime = 0;
    private TextView ipTextView;
    private TextView ssidTextView;
    private TextView targetIpView;
    private TextView targetSsidView;
    private Button retryButton;
    private ImageView closeImageView;
    private TextView locationSettingsView;
    private Logger logger = Logger.getLogger(ConnectFailActivity.class);
    /**
     * Dialog tag for the location permission prompt; onPermissionRationale acts only when the tag
     * it receives equals this value.
     */
    private String locationPermissionTag = "mLocationPermission";
    /**
     * Key read from the DIALOG_BUNDLE_DATA bundle to choose the request code used when opening
     * notification settings.
     */
    private String notificationRequestCodeKey = "NotificationDialogRequestCode";

    /**
     * Linear, null-safe match: a null or empty array gives false, and TextUtils.equals lets a null
     * target match a null entry.
     */
    private boolean containsString(String[] array, String target) {
        if (array == null || array.length == 0) {
            return false;
        }
        for (String item : array) {
            if (TextUtils.equals(item, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the launch intent from a discovered device. Each extra falls back to the localized
     * unknown string when deviceInfo, its target info or the value is null or empty. For example,
     * an ip of "" with null target info puts unknown in TARGET_IP, TARGET_SSID, TARGET_NAME and
     * TARGET_VERSION. TARGET_NAME carries the client type enum name, not a device name.
     */
    public static Intent createIntentFromDevice(Activity activity, TargetDeviceInfo deviceInfo, String enterPoint, int functionType) {
        String defaultStr = activity.getString(R.string.unknown);
        String tmpIP = defaultStr;
        String tmpSSID = defaultStr;
        String type = defaultStr;
        String version = defaultStr;
        if (deviceInfo != null) {
            tmpIP = !TextUtils.isEmpty(deviceInfo.getIp()) ? deviceInfo.getIp() : defaultStr;
            tmpSSID = deviceInfo.getTargetInfo() != null && !TextUtils.isEmpty(deviceInfo.getTargetInfo().getSSID()) ?
                    deviceInfo.getTargetInfo().getSSID() : defaultStr;
            type = deviceInfo.getTargetInfo() != null && deviceInfo.getTargetInfo().getClientType() != null ?
                    deviceInfo.getTargetInfo().getClientType().name() : defaultStr;
            version = deviceInfo.getTargetInfo() != null && !TextUtils.isEmpty(deviceInfo.getTargetInfo().getVersion()) ?
                    deviceInfo.getTargetInfo().getVersion() : defaultStr;
        }
        Intent intent = new Intent(activity, ConnectFailActivity.class);
        intent.putExtra("TARGET_IP", tmpIP);
        intent.putExtra("TARGET_SSID", tmpSSID);
        intent.putExtra("TARGET_FUNCTION", functionType);
        intent.putExtra("TARGET_NAME", type);
        intent.putExtra("TARGET_VERSION", version);
        // MIRROR_BY is read from the MirrorController singleton when the intent is built, not when
        // this screen opens.
        intent.putExtra("MIRROR_BY", MirrorController.getInstance().getMirrorBy());
        intent.putExtra("ENTER_POINT", enterPoint);
        return intent;
    }

    /**
     * Fills the same extras as createIntentFromDevice but from loose values. Empty strings and a
     * null type become the unknown string, and the initial defaults above are overwritten at once.
     */
    public static Intent createIntentFromParams(Activity activity, String ip, String ssid, ScreenMirrorProto.ClientType targetType, String version, String enterPoint, int functionType) {
        String defaultStr = activity.getString(R.string.unknown);
        String tmpIP = defaultStr;
        String tmpSSID = defaultStr;
        String tmpVersion = defaultStr;
        String name = defaultStr;
        tmpIP = TextUtils.isEmpty(ip) ? defaultStr : ip;
        tmpSSID = TextUtils.isEmpty(ssid) ? defaultStr : ssid;
        tmpVersion = TextUtils.isEmpty(version) ? defaultStr : version;
        name = targetType != null ? targetType.name() : defaultStr;
        Intent intent = new Intent(activity, ConnectFailActivity.class);
        intent.putExtra("TARGET_IP", tmpIP);
        intent.putExtra("TARGET_SSID", tmpSSID);
        intent.putExtra("TARGET_FUNCTION", functionType);
        intent.putExtra("TARGET_NAME", name);
        intent.putExtra("TARGET_VERSION", tmpVersion);
        intent.putExtra("MIRROR_BY", MirrorController.getInstance().getMirrorBy());
        intent.putExtra("ENTER_POINT", enterPoint);
        return intent;
    }

    /**
     * The view argument is not used; help always opens for this activity.
     */
    private void openInAppHelp(View view) {
        MirrorApplication.getInstance().openInAppHelp(this);
    }

    private void refreshStatus() {
        updateStatusViews();
    }

    /**
     * The back action finishes without calling setResult, so the caller receives RESULT_CANCELED,
     * unlike the retry button.
     */
    private void setupToolbar() {
        setTitle(R.string.device_connect);
        setLeftButtonEnabled(true);
        hideLeftButton();
        setBackAction(new BaseToolbarActivity.NavigationCallback() {
            @Override
            public void onTriggered() {
                ConnectFailActivity.this.finish();
            }
        });
    }

    /**
     * Rebuilds the phone's own SSID and IP lines. When the location text equals the
     * location-disabled or no-Wi-Fi string, the SSID line becomes a blue, underlined, clickable
     * entry with a GPS-off end icon that starts requestLocationPermission. Otherwise color, icon
     * and clickability are reset, so a line made clickable on an earlier pass returns to plain
     * text.
     */
    private void updateStatusViews() {
        String txt = EncodeUtil.getLocationText(this);
        if (txt.equals(getString(R.string.location_disable)) || txt.equals(getString(R.string.with_out_wifi))) {
            this.ssidTextView.setClickable(true);
            this.ssidTextView.setTextColor(getColor(R.color.nero_blue));
            Drawable drawable = getDrawable(R.drawable.ic_gps_off);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this.ssidTextView, null, null, drawable, null);
            this.ssidTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConnectFailActivity context = ConnectFailActivity.this;
                    context.requestLocationPermission(context);
                }
            });
            // The label gets its SSID prefix only after the comparison above, which needs the bare
            // location text.
            txt = getString(R.string.ssid) + " " + EncodeUtil.getLocationText(this);
            UiUtil.setUnderline(this.ssidTextView, txt);
        } else {
            // Clearing all paint flags drops any underline flag left on the paint from the
            // clickable state.
            this.ssidTextView.getPaint().setFlags(0);
            this.ssidTextView.setTextColor(getColor(R.color.nero_text_2));
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this.ssidTextView, null, null, null, null);
            this.ssidTextView.setClickable(false);
            this.ssidTextView.setText(getString(R.string.ssid) + " " + EncodeUtil.getLocationText(this));
        }
        // The local IP line is refreshed in both branches.
        this.ipTextView.setText(getString(R.string.ip) + " " + EncodeUtil.getLocalIpText(this));
    }

    /**
     * Opens mirror preparation and finishes this screen, so going back from there does not return
     * here.
     */
    private void openMirrorPrepare() {
        startActivity(new Intent(this, MirrorPrepareActivity.class));
        finish();
    }

    /**
     * Reads the target extras and sets the title from the function code: 1, 2, 3 and 7 each have a
     * title, and other codes keep the title set in setupToolbar. It then refreshes the local
     * status lines and reports an unable-to-connect event. It writes to views found in initData,
     * so initData must have run first.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        String tmpIP = getString(R.string.unknown);
        String tmpSSID = getString(R.string.unknown);
        if (getIntent().hasExtra("TARGET_IP")) {
            tmpIP = getIntent().getStringExtra("TARGET_IP");
        }

        if (getIntent().hasExtra("TARGET_SSID")) {
            tmpSSID = getIntent().getStringExtra("TARGET_SSID");
        }

        if (getIntent() != null) {
            this.targetIpView.setText(getString(R.string.ip) + " " + tmpIP);
            this.targetSsidView.setText(getString(R.string.ssid) + " " + tmpSSID);
            int targetFunction;
            if (getIntent().hasExtra("TARGET_FUNCTION")) {
                targetFunction = getIntent().getIntExtra("TARGET_FUNCTION", 1);
            } else {
                targetFunction = 1;
            }
            this.functionType = targetFunction;
            if (targetFunction == 1) {
                this.setTitleText(this.getString(R.string.device_connect));
            } else if (targetFunction == 2) {
                this.setTitleText(this.getString(R.string.send_file));
            } else if (targetFunction == 3) {
                this.setTitleText(this.getString(R.string.tv_album));
            } else if (targetFunction == 7) {
                this.setTitleText(this.getString(R.string.digital_signage));
            }
        } else {
            this.targetIpView.setText(getString(R.string.ip) + " " + getString(R.string.unknown));
            this.targetSsidView.setText(getString(R.string.ssid) + " " + getString(R.string.unknown));
            this.setTitleText(this.getString(R.string.device_connect));
        }

        this.updateStatusViews();

        // Any failure building or sending the analytics event is only logged, so the screen is
        // still shown.
        try {
            String name = getString(R.string.unknown);
            String version = getString(R.string.unknown);
            String mirrorBy = getString(R.string.unknown);
            String enterPoint = getString(R.string.unknown);
            if (getIntent().hasExtra("TARGET_NAME")) {
                name = getIntent().getStringExtra("TARGET_NAME");
            }

            if (getIntent().hasExtra("TARGET_VERSION")) {
                version = getIntent().getStringExtra("TARGET_VERSION");
            }

            if (getIntent().hasExtra("MIRROR_BY")) {
                mirrorBy = getIntent().getStringExtra("MIRROR_BY");
            }

            if (getIntent().hasExtra("ENTER_POINT")) {
                enterPoint = getIntent().getStringExtra("ENTER_POINT");
            }

            // The event pairs the phone's local IP and location text with the target IP and SSID,
            // plus the target type name, mirror source, version and entry point. Each of these
            // defaults to the unknown string when its extra is absent.
            EventUnableConnect evt = new EventUnableConnect(EncodeUtil.getLocalIpText(this), tmpIP, EncodeUtil.getLocationText(this), tmpSSID, name, mirrorBy, version, enterPoint);
            AnalyticsManager.getInstance().sendEvent(evt.toJson(), NeroMessage.EVENT_UNABLE_CONNECT);
        } catch (Exception e) {
            this.logger.error("Exception on send EventUnableConnect, ex = " + e.getMessage());
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Finds every view used later; initListeners, initViews, onResume and the status refresh
        // all assume these fields are set.
        this.setContentLayout(R.layout.activity_connect_fail);
        this.ipTextView = (TextView) this.findViewById(R.id.current_Host);
        this.ssidTextView = (TextView) this.findViewById(R.id.location);
        this.targetIpView = (TextView) this.findViewById(R.id.target_ip);
        this.targetSsidView = (TextView) this.findViewById(R.id.target_ssid);
        this.retryButton = (Button) this.findViewById(R.id.retry_button);
        this.locationSettingsView = (TextView) this.findViewById(R.id.location_settings);
        // The help link is underlined once here and keeps this text for the life of the screen.
        UiUtil.setUnderline(this.locationSettingsView, this.getString(R.string.how_to_adjust_location));
        this.closeImageView = (ImageView) this.findViewById(R.id.close_button);
        setupToolbar();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Retry finishes with RESULT_OK and FINISH_TYPE 2, so the caller can tell a retry apart
        // from other exits.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("FINISH_TYPE", 2);
                ConnectFailActivity.this.setResult(Activity.RESULT_OK, result);
                ConnectFailActivity.this.finish();
            }
        });
        // The close icon does not finish the screen; it opens a help page through the application
        // object.
        this.closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
        this.locationSettingsView.setOnClickListener((view) -> {
            this.openInAppHelp(view);
        });
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
    }

    @Override
    protected int getConnectType() {
        return this.functionType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, int deviceId) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The network state is refreshed first and the status lines are rebuilt 200 ms later;
        // posting through ssidTextView runs that refresh on the UI thread.
        NetworkMonitor.getInstance().updateNetwork(this);
        this.ssidTextView.postDelayed(() -> {
            this.refreshStatus();
        }, 200L);
    }

    /**
     * The network is refreshed directly only when both location permissions are granted. If either
     * is not, the permission dialog is shown instead.
     */
    public void requestLocationPermission(Activity activity) {
        int fineLocationResult = androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationResult = androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION");
        if (fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
            if (fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
                NetworkMonitor.getInstance().updateNetwork(activity);
            }
        } else {
            String title = getString(R.string.allow_persmission);
            String description = getString(R.string.description_persmission);
            // The flag is true if either location permission passes canShowPermissionDialog.
            boolean isDialogEverClick = MirrorApplication.getInstance().canShowPermissionDialog("android.permission.ACCESS_FINE_LOCATION") || MirrorApplication.getInstance().canShowPermissionDialog("android.permission.ACCESS_COARSE_LOCATION");
            // The dialog is tagged with locationPermissionTag, the tag onPermissionRationale
            // checks for.
            DialogManager.createPermissionGrantDialog(title, description, this.locationPermissionTag, isDialogEverClick, this.getSupportFragmentManager());
        }
    }

    @Override
    protected void onPermissionRationale(String dialogTag, Bundle bundle) {
        super.onPermissionRationale(dialogTag, bundle);
        // Only the location prompt is handled here, and the system request is made only on API 24
        // and above. On older versions nothing further happens.
        if (!TextUtils.isEmpty(dialogTag) && dialogTag.equals(this.locationPermissionTag)) {
            if (Build.VERSION.SDK_INT >= 24) {
                DialogManager.getInstance().requestLocationPermission(this);
            }
        }
    }

    @Override
    protected void handleDialogAction(Bundle bundle) {
        super.handleDialogAction(bundle);
        // A missing ACTION_TYPE reads as 0 and matches neither branch. Only the notification
        // dialog tag is acted on: action 3 moves on to mirror preparation, and action 2 opens
        // notification settings.
        int actionType = bundle.getInt("ACTION_TYPE");
        String tag = bundle.getString("DIALOG_TAG");
        if (actionType != 2) {
            if (actionType == 3 && !TextUtils.isEmpty(tag) && tag.equals("NotificationDialogTag")) {
                this.openMirrorPrepare();
            }
        } else if (!TextUtils.isEmpty(tag) && tag.equals("NotificationDialogTag")) {
            Bundle extraInfo = bundle.getBundle("DIALOG_BUNDLE_DATA");
            // 101 is used when the dialog sent no extra bundle, or sent one with no request code
            // under notificationRequestCodeKey.
            int requestCode = 101;
            if (extraInfo != null) {
                requestCode = extraInfo.getInt(this.notificationRequestCodeKey, 101);
            }
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
                intent.putExtra("android.intent.extra.CHANNEL_ID", this.getApplicationInfo().uid);
                intent.putExtra("app_package", this.getPackageName());
                intent.putExtra("app_uid", this.getApplicationInfo().uid);
                // If no activity handles this settings action, startActivityForResult throws and
                // the app details screen below is tried instead.
                this.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + e.toString());

                // Fall back to the app details settings page
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    this.startActivityForResult(intent, requestCode);
                } catch (Exception e2) {
                    // If the fallback also fails, the error is only logged and the user stays on
                    // this screen.
                    Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + e2.toString());
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any request code. Either location permission being granted is enough to refresh
        // the network and the status lines. Otherwise, if the camera was both granted and part of
        // this request, the small QR code scanner opens with request code 0.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") || PermissionUtil.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            NetworkMonitor.getInstance().updateNetwork(this);
            this.updateStatusViews();
        } else if (PermissionUtil.hasPermission(this, "android.permission.CAMERA") && this.containsString(permissions, "android.permission.CAMERA")) {
            this.startActivityForResult(new Intent(this, ScanActivityForSmallQRCode.class), 0);
        }

    }
}
