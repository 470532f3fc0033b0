/*
 * Shows a home page for one target device taken from the KEY_TARGET_INFO extra: its name, IP, type
 * icon, an online badge and a list of functions supplied by DeviceListPresenter. Choosing a
 * function launches mirroring, file sending, the TV album or digital signage, sometimes after a
 * purchase dialog. The chosen type is stored so that a shop result or a successful VerifyEvent can
 * launch it again. The device search service is bound once ready in initListeners and unbound in
 * onDestroy; it flips the badge offline when the target's host is lost and online when its IP is
 * reported again.
 */
package com.obtazo.swiftlink.mirror.activity;

import analytics.Analytics;
import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import devicelist.DeviceListPresenter;
import devicelist.ListAdapterFactory;

import dlna.DlnaManager;


import events.AuthStatus;
import events.DeviceType;
import events.VerifyEvent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.digitalSignage.DigitalSignageActivity;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.ui.BuyAdDialogs.BuyDialogBeforeUse;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.ReminderDialog;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceHomeActivity extends BaseToolbarActivity implements DeviceListPresenter.ItemSelectListener, DeviceSearchService.DeviceListener {
    private Logger logger = Logger.getLogger("DeviceHomeActivity");
    private DeviceListPresenter listPresenter;
    /**
     * The device this page is for, read from KEY_TARGET_INFO in initData; its IP is the key
     * matched against search callbacks.
     */
    private TargetInfo targetInfo;
    private TextView nameView;
    private TextView statusView;
    private TextView ipView;
    private ImageView deviceIcon;
    private RecyclerView deviceRecyclerView;
    private final String pageName = "Device_home";
    /**
     * Drives the status badge; it is false by default until initData sets it to true.
     */
    private boolean isOnline;
    /**
     * Raw list holding only the target's client type, passed as the filter to
     * fetchTargetDeviceList.
     */
    private ArrayList clientTypes = new ArrayList();
    private BuyDialogBeforeUse buyDialog;
    /**
     * Last function chosen in onItemSelected, replayed after a shop result or a successful verify
     * event. The default 0 matches no case in launchFunction, so a replay before any selection
     * does nothing.
     */
    private int functionType = 0;
    /**
     * Tag of the offline message dialog; onItemSelected and handleDialogAction use the same
     * literal.
     */
    private final String offlineDialogTag = "TAG_OFFLINE_MESSAGE";

    public DeviceHomeActivity() {
    }

    /**
     * Once the search service is ready, the callback connects DLNA, registers this activity as the
     * device listener for the TV service type, and fetches devices of the types in clientTypes.
     * initListeners adds the target's type before calling this.
     */
    private void bindDeviceSearchService() {
        DeviceSearchServiceManager.getInstance().whenServiceReady(new DeviceSearchServiceManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                DlnaManager.getInstance().connectService();
                service.bind(DeviceHomeActivity.this, DlnaManager.tvServiceType);
                service.fetchTargetDeviceList(DeviceHomeActivity.this.clientTypes);
            }
        });
    }

    /**
     * The early return skips redrawing when the state is unchanged. Because the field starts
     * false, the first call must pass true to draw anything, which initData does. The drawing is
     * posted to statusView so it runs on the UI thread, and it reads the field at run time rather
     * than the argument.
     */
    private void setOnlineState(boolean isOnline) {
        if (isOnline == this.isOnline) {
            return;
        }
        this.isOnline = isOnline;
        this.statusView.post(new Runnable() {
            @Override
            public void run() {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(Color.parseColor(DeviceHomeActivity.this.isOnline ? "#E0F5E8" : "#EBEBF0"));
                // 20 dp is 60 px at density 3.0.
                gradientDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics()));
                statusView.setBackground(gradientDrawable);
                statusView.setTextColor(DeviceHomeActivity.this.isOnline ? getColor(R.color.status_online_text_color) : getColor(R.color.status_offline_text_color));

                GradientDrawable dotDrawable = new GradientDrawable();
                dotDrawable.setShape(GradientDrawable.OVAL);
                dotDrawable.setColor(DeviceHomeActivity.this.isOnline ? getColor(R.color.status_online_text_dot_color) : getColor(R.color.status_offline_text_color));
                // 6 dp gives an 18 px dot at density 3.0.
                int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, getResources().getDisplayMetrics());
                dotDrawable.setSize(dotSize, dotSize);
                // Bounds are set explicitly because setCompoundDrawablesRelative, unlike the
                // WithIntrinsicBounds variant, uses the drawable's existing bounds.
                dotDrawable.setBounds(0, 0, dotSize, dotSize);
                statusView.setCompoundDrawablesRelative(dotDrawable, null, null, null);
                statusView.setText(DeviceHomeActivity.this.isOnline ? R.string.text_device_online : R.string.text_device_offline);
            }
        });
    }

    /**
     * A shop page result closes the purchase dialog if one exists and replays the stored function;
     * the bundle content is not inspected.
     */
    private void onShopPageResult(String requestKey, Bundle bundle) {
        if (this.buyDialog != null) {
            this.buyDialog.dismissAllowingStateLoss();
        }

        this.launchFunction(this.functionType);
    }

    /**
     * Called only from the purchase dialog's action listener, so buyDialog is already set when
     * this runs.
     */
    private void dispatchFunctionAfterPurchase(int type) {
        this.launchFunction(type);
        this.buyDialog.dismissSafely();
    }

    /**
     * TargetInfo travels as a serializable extra, which initData reads back with
     * getSerializableExtra.
     */
    public static Intent createIntent(Activity activity, TargetInfo targetInfo) {
        Intent intent = new Intent(activity, DeviceHomeActivity.class);
        intent.putExtra("KEY_TARGET_INFO", targetInfo);
        return intent;
    }

    /**
     * Types outside 1, 2, 3 and 7 fall through the switch and do nothing.
     */
    private void launchFunction(int type) {
        switch (type) {
            case 1:
                // 屏幕投影 mirroring projection
                Analytics.logEventName("DeviceHome");
                MirrorController.getInstance().connectAsync(this, this.targetInfo, this);
                break;
            case 2:
                // Send File
                Intent sourceIntent = this.getIntent();
                Bundle extraBundle = new Bundle();
                // All extras of this page's own intent, including KEY_TARGET_INFO, are copied into
                // the bundle handed to the file send screen.
                if (sourceIntent != null && sourceIntent.getExtras() != null) {
                    extraBundle.putAll(sourceIntent.getExtras());
                }
                startActivity(FileSendActivity.createIntentWithBundle(this, this.targetInfo, extraBundle));
                break;
            case 3:
                // TV相簿
                startActivity(TVAlbumActivity.createIntent(this, this.targetInfo));
                break;
            case 7:
                // 促销机
                startActivity(DigitalSignageActivity.createIntent(this, this.targetInfo));
                break;
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Needs targetInfo from initData; the type is added before binding so the device fetch is
        // filtered to it.
        this.clientTypes.add(targetInfo.getClientType());
        this.bindDeviceSearchService();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        this.setContentLayout(R.layout.activity_device_home);
        Intent intent = this.getIntent();
        if (intent == null || !intent.hasExtra("KEY_TARGET_INFO")) {
            this.finish();
        }

        this.targetInfo = (TargetInfo) intent.getSerializableExtra("KEY_TARGET_INFO");
        if (this.targetInfo == null) {
            this.finish();
        }

        this.nameView = (TextView) this.findViewById(R.id.name_text);
        this.ipView = (TextView) this.findViewById(R.id.ip_text);
        this.deviceIcon = (ImageView) this.findViewById(R.id.id_device_s);
        this.statusView = (TextView) this.findViewById(R.id.status_text);
        this.deviceRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        this.setTitle(R.string.title_device_home);
        // Marks the device online at start, which triggers the first drawing of the badge.
        this.setOnlineState(true);
        this.nameView.setText(this.targetInfo.getName());
        this.ipView.setText(this.targetInfo.getIp());
        this.listPresenter = ListAdapterFactory.getInstance().createPresenter(this.deviceRecyclerView, this, this.targetInfo, this);
        this.listPresenter.attach(this);
        AnalyticsManager.getInstance().logClassName("Device_home");
        MirrorApplication.getInstance().setDeviceHomeLastUse(this.targetInfo.getId());
        // Client types not listed here keep the icon from the layout.
        switch (this.targetInfo.getClientType()) {
            case PC:
            case MAC:
            case UNRECOGNIZED:
                this.deviceIcon.setImageResource(R.drawable.ic_windows_mac);
                break;
            case Android:
            case iOS:
                this.deviceIcon.setImageResource(R.drawable.ic_ios_android);
                break;
            case TV:
            case AppleTV:
            case SamsungTV:
                this.deviceIcon.setImageResource(R.drawable.ic_tv);
        }

        // Results posted under KEY_SHOP_PAGE_RESULT reach onShopPageResult while this activity is
        // at least started.
        this.getSupportFragmentManager().setFragmentResultListener("KEY_SHOP_PAGE_RESULT", this, (requestKey, bundle) -> {
            this.onShopPageResult(requestKey, bundle);
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    public void onIpChanged(String ip) {
    }

    @Override
    public void onClearAll() {
    }

    @Override
    public void onDeviceFound(Device device) {
    }

    @Override
    protected int getConnectType() {
        return this.functionType;
    }

    @Override
    public void onDeviceLost(Device device) {
        // Only a lost device whose host equals the target IP marks the page offline; other devices
        // are ignored.
        if (TextUtils.equals(DeviceSearchService.getDeviceHost(device), this.targetInfo.getIp())) {
            this.setOnlineState(false);
        }
    }

    @Override
    public void onTvAdded(RemoteTvInfo remoteTvInfo) {

    }

    @Override
    public void onItemSelected(int type) {
        // An offline selection shows a message with the device name in place of [DEVICE_NAME], and
        // nothing is launched; handleDialogAction reacts to action 2 of that dialog.
        if (!this.isOnline) {
            String title = this.getString(R.string.tips);
            String description = this.getString(R.string.text_last_device_home_not_on).replace("[DEVICE_NAME]", this.targetInfo.getName());
            DialogManager.createMessageDialogFull(title, description, this.getSupportFragmentManager(), false, this.getString(R.string.got_it), this.getString(R.string.what_to_do), false, "TAG_OFFLINE_MESSAGE");
        } else {
            this.functionType = type;
            // Non-VIP users see the purchase dialog first, except for digital signage
            if (!MirrorApplication.getInstance().isVipOrAdFree() && NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ADS_SHOW) && type != 7 && (type != 1 || MirrorApplication.getInstance().needsPurchase())) {
                this.buyDialog = BuyDialogBeforeUse.newInstance(this.getSupportFragmentManager(), this.targetInfo, type);
                // The dialog's action launches the chosen type and then dismisses the dialog.
                // Dismissing it shows a reminder whose click opens the survey.
                this.buyDialog.setActionListener(() -> {
                    this.dispatchFunctionAfterPurchase(type);
                });
                this.buyDialog.setDismissListener(new BuyDialogBeforeUse.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ReminderDialog.showReminderIfEligible(DeviceHomeActivity.this, DeviceHomeActivity.this.getString(R.string.free_to_try_6_h) + "\uD83C\uDF81", R.drawable.ic_gift_2_red, type, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceHomeActivity.this.startActivity(new Intent(DeviceHomeActivity.this, SurveyActivity.class));
                            }
                        });
                    }
                });
            } else {
                this.launchFunction(type);
            }

        }
    }

    @Override
    public void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo deviceInfo) {
    }

    @Override
    public void onTvRemoved(RemoteTvInfo remoteTvInfo) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindDeviceSearchService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logClassName(this.getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so VerifyEvent is received only while this
        // page is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onVerifyEvent(VerifyEvent event) {
        // Events are ignored unless this activity is the current one and the device type is
        // Mirroring or File. Success marks the user as old and replays the stored function, while
        // Too_Much_Device and every other status show the event message. Each branch first closes
        // an open purchase dialog.
        if (MirrorApplication.getInstance().getCurrentActivity() == this) {

            if (event.deviceType != DeviceType.Mirroring && event.deviceType != DeviceType.File) {
                return;
            }

            if (event.status == AuthStatus.Success) {
                if (this.buyDialog != null) {
                    this.buyDialog.dismissSafely();
                }

                MirrorApplication.getInstance().setOldUserFlag(true);

                this.launchFunction(this.functionType);
            } else if (event.status == AuthStatus.Too_Much_Device) {
                if (this.buyDialog != null) {
                    this.buyDialog.dismissSafely();
                }

                DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.tips), event.message, this.getSupportFragmentManager());
            } else {
                if (this.buyDialog != null) {
                    this.buyDialog.dismissSafely();
                }

                DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.tips), event.message, this.getSupportFragmentManager());
            }
        }

    }

    public void unbindDeviceSearchService() {
        try {
            // Any exception while unbinding is logged and swallowed, so onDestroy still completes.
            DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
            if (service != null) {
                service.unbind(this);
            }
        } catch (Exception ex) {
            this.logger.error("unbindService : " + ex.toString());
        }
    }

    @Override
    protected void handleDialogAction(Bundle dialogInfoBundle) {
        super.handleDialogAction(dialogInfoBundle);
        int actionType = dialogInfoBundle.getInt("ACTION_TYPE");
        String dialogTag = dialogInfoBundle.getString("DIALOG_TAG");
        if (TextUtils.equals(dialogTag, "TAG_OFFLINE_MESSAGE")) {
            // Action 2 of the offline dialog opens the main screen; other actions and other dialog
            // tags do nothing here.
            if (actionType == 2) {
                this.startActivity(new Intent(this, MainActivity.class));
            }
        }
    }

    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo info) {
        // A device info report with the target's IP restores the online badge, the counterpart of
        // onDeviceLost.
        if (TextUtils.equals(info.getIp(), this.targetInfo.getIp())) {
            this.setOnlineState(true);
        }
    }
}
