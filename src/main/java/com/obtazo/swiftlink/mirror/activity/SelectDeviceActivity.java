/*
 * Lists the devices found on the network for one feature mode and sends the device the user picks
 * to that feature: mirroring, file sending, album, signage or a device home page. The mode is an
 * int taken from the launching intent. A tap in the adapter reaches onDeviceClick, which checks on
 * a worker thread that the device is online. Depending on its pair mode, the flow then shows a
 * pair dialog or calls onPairSuccess, and from there onDeviceClicked applies the purchase and ad
 * checks before openTarget starts the feature screen or the mirror connection. selectedDevice and
 * pendingDevice hold the chosen device across dialogs, and fragment results, dialog buttons and
 * EventBus VerifyEvents all lead back into openTarget. onStart binds the search service and
 * registers with EventBus, onStop undoes both, and onResume and onPause resume and pause the DLNA
 * service.
 */
package com.obtazo.swiftlink.mirror.activity;

import analytics.Analytics;
import analytics.AnalyticsManager;
import app.devices.DeviceSelectorAdapter;
import app.util.DeviceInfo2;
import app.util.EncodeUtil;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ServiceUtils;
import app.util.ToastHelper;
import app.util.UiUtil;

import events.AuthStatus;
import events.DeviceType;
import events.VerifyEvent;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import app.popup.ClickCallback;
import tip.TipItem;
import com.obtazo.swiftlink.mirror.ui.SpacesItemDecoration;
import dlna.DlnaManager;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.digitalSignage.DigitalSignageActivity;
import com.obtazo.swiftlink.mirror.entity.ActivatedAccountInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.BuyAdDialogs.BuyDialogBeforeUse;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogAction;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.ReminderDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.imagetip.BottomImageTipDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.videotip.VideoDialogFragment;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.inputdialog.IpInputDialog;
import com.obtazo.swiftlink.mirror.ui.ImgView.DraggableImageView;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the view click listener, the pull-to-refresh listener and the adapter's device-click
 * listener. As a TargetDeviceProvider it hands out the device held in selectedDevice.
 */
public class SelectDeviceActivity extends BaseToolbarActivity
    implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        DeviceSelectorAdapter.OnDeviceClickListener, TargetDeviceProvider {
  @Override
  public void onFragmentResult(String requestKey, Bundle result) {
    super.onFragmentResult(requestKey, result);
    int reqTYpe = result.getInt("DIALOG_TYPE");
    if (reqTYpe != 9) {
      return;
    }
    // ACTION_TYPE falls back to 3 when it is absent, so a bundle without an action can never match
    // 8 and is ignored.
    int action = result.getInt("ACTION_TYPE", 3);
    if (action == 8) {
      String input_ip = result.getString("TAG_RESULT_KEY_IP", "");
      int input_port = result.getInt("TAG_RESULT_KEY_PORT");
      pageLogger.info("input_ip_port -> " + input_ip + ":" + input_port);

      TargetInfo targetInfo = new TargetInfo();
      targetInfo.setIp(input_ip);
      targetInfo.setPort(input_port);
      targetInfo.setSSID(getResources().getString(R.string.default_ssid));
      // selectedDevice has to be assigned before showPairDialog, because getTargetDevice reads
      // this field.
      selectedDevice = new TargetDeviceInfo(targetInfo);
      showPairDialog();
    }
  }

  /**
   * Intent extra key for the mode, written by the create*Intent factories and read once by
   * initPageType.
   */
  private static String pageTypeKey = "PAGE_TYPE";
  private TextView changeWifiText;
  /**
   * Mode value 1, 2, 3, 7 or 8, set in initPageType. It picks the title, the adapter mode, the
   * help dialog, the tip list and the openTarget branch, and getConnectType returns it to the base
   * class.
   */
  private int pageType;

  private SwipeRefreshLayout refreshLayout;
  private ImageView refreshIcon;
  private DraggableImageView draggableImage;
  private RecyclerView deviceList;
  private LinearLayout contentLayout;
  private ConstraintLayout emptyStateLayout;
  private ConstraintLayout deviceListLayout;
  private TextView bottomText;
  private ImageView logoImage;
  private TextView deviceNameText;
  private TextView ssidText;
  private ImageView ssidHelpIcon;
  private VideoDialogFragment videoDialog;
  private BottomImageTipDialog imageTipDialog;
  private IpInputDialog ipInputDialog;
  private AlertDialog alertDialog;
  private DeviceSelectorAdapter deviceAdapter;
  private RecyclerView.AdapterDataObserver adapterObserver;
  private ConstraintLayout overlayLayout;
  private ImageView loadingIcon;
  private ValueAnimator rotateAnimator;
  private BuyDialogBeforeUse buyDialog;
  /**
   * Must equal the literal "TAG_CHANGE_WIFI" that onDialogButtonClick compares against, or the
   * Wi-Fi dialog's buttons would do nothing.
   */
  private final String changeWifiTag = "TAG_CHANGE_WIFI";
  /**
   * Class name that initData logs to analytics. onResume later logs the real simple class name.
   */
  private final String deviceListTag = "device_list";
  private Logger pageLogger = Logger.getLogger(SelectDeviceActivity.class);
  /**
   * Time of the last accepted help request, in epoch milliseconds, used by onStartClicked for its
   * 500 ms debounce.
   */
  private long lastHelpClickTime = 0;

  @Override
  protected void initListeners() {
    super.initListeners();
  }

  /**
   * Order matters here. The layout must be set before bindViews looks up views. initPageType must
   * run before initRecyclerView, because it creates deviceAdapter, which initRecyclerView
   * registers and attaches. The shop-page result listener is tied to this activity's lifecycle and
   * sends results to onShopPageResult.
   */
  @Override
  protected void initData(Bundle savedInstanceState) {
    super.initData(savedInstanceState);
    setContentLayout(R.layout.activity_select_device);
    bindViews();
    initPageType();
    initRecyclerView();
    setupToolbarAction();
    getSupportFragmentManager()
        .setFragmentResultListener(
            "KEY_SHOP_PAGE_RESULT",
            SelectDeviceActivity.this,
            (requestKey, bundle) -> onShopPageResult(requestKey, bundle));
    AnalyticsManager.getInstance().logClassName(deviceListTag);
  }

  @Override
  protected void initViews() {
    super.initViews();
    // Tapping the device name opens the rename dialog. The dialog it returns is kept in
    // alertDialog so that onStop can dismiss it if it is still showing.
    deviceNameText.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alertDialog =
                DialogManager.getInstance()
                    .showRenameDialog(deviceNameText, SelectDeviceActivity.this);
          }
        });
    bottomText.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showImageTipDialog();
          }
        });
    draggableImage.setOnClickListener(this);

    refreshLayout.setOnRefreshListener(this);
    // The message dialog carries changeWifiTag, so its button result reaches the TAG_CHANGE_WIFI
    // branch of onDialogButtonClick. There, action 2 opens the Wi-Fi settings, and a ticked
    // checkbox turns the tip off.
    changeWifiText.setOnClickListener(
        new ClickCallback() {
          @Override
          public void onSingleClick(View v) {
            DialogManager.createMessageDialogFull(
                getString(R.string.title_tips),
                getString(R.string.wifi_change_switch_notify),
                getSupportFragmentManager(),
                true,
                getString(R.string.button_title_go_setting),
                getString(R.string.button_title_ok),
                false,
                changeWifiTag);
          }
        });
  }

  @Override
  protected void onPairCancel() {
    super.onPairCancel();
  }

  /**
   * The base class handles the failure first. Here, only finalErr 3, logged as a network error,
   * opens ConnectFailActivity with request code 104. Each mode passes its own entry-point string
   * and its mode number. Other error codes, and mode 8, get nothing beyond the base handling.
   */
  @Override
  protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int finalErr) {
    super.onPairFailed(targetDeviceInfo, finalErr);
    switch (getConnectType()) {
      case 1:
        if (finalErr == 3) {
          pageLogger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
          Intent intent =
              ConnectFailActivity.createIntentFromDevice(
                  this,
                  targetDeviceInfo,
                  "EP_SelectDeviceActivity_onPairFail_Mirror",
                  1);
          startActivityForResult(intent, 104);
        }
        break;

      case 2:
        if (finalErr == 3) {
          pageLogger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
          Intent intent =
              ConnectFailActivity.createIntentFromDevice(
                  this,
                  targetDeviceInfo,
                  "EP_SelectDeviceActivity_onPairFail_sendFiles",
                  2);
          startActivityForResult(intent, 104);
        }
        break;
      case 3:
        if (finalErr == 3) {
          logger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
          Intent intent =
              ConnectFailActivity.createIntentFromDevice(
                  this,
                  targetDeviceInfo,
                  "EP_SelectDeviceActivity_onPairFail_album",
                  3);
          startActivityForResult(intent, 104);
        }
        break;

      case 7:
        if (finalErr == 3) {
          pageLogger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
          Intent intent =
              ConnectFailActivity.createIntentFromDevice(
                  this,
                  targetDeviceInfo,
                  "EP_SelectDeviceActivity_onPairFail_cloud",
                  7);
          startActivityForResult(intent, 104);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Mode 8 opens the device home page straight away. Every other mode goes through
   * handleDeviceSelected, so the purchase and ad checks in onDeviceClicked run on the main thread.
   */
  @Override
  protected void onPairSuccess(TargetDeviceInfo targetDeviceInfo) {
    if (getConnectType() != 8) {
      handleDeviceSelected(targetDeviceInfo);
    } else {
      openTarget(targetDeviceInfo);
    }
  }

  @Override
  protected int getConnectType() {
    return pageType;
  }

  /**
   * Only the "LOCATION_PERMISSION" code is handled. On API 24 and above the request is passed to
   * DialogManager. On older versions, and for any other code, only the base handling runs.
   */
  @Override
  protected void onPermissionRationale(String code, Bundle data) {
    super.onPermissionRationale(code, data);
    if (TextUtils.isEmpty(code) || !code.equals("LOCATION_PERMISSION")) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      DialogManager.getInstance().requestLocationPermission(SelectDeviceActivity.this);
    }
  }

  /**
   * Sends the result on by its DIALOG_TAG, compared without regard to case. In both handled
   * dialogs, ACTION_TYPE 2 is the button that goes ahead.
   */
  @Override
  protected void onDialogButtonClick(Bundle result) {
    super.onDialogButtonClick(result);
    result.getInt("ACTION_TYPE");
    String dialogTag = result.getString("DIALOG_TAG");
    if ("Digital_Signage_Continue_Dialog_TAG".equalsIgnoreCase(dialogTag)) {
      if (result.getInt("ACTION_TYPE") == 2) {
        // pendingDevice was set by handleSavedAccount before the continue dialog was shown. Other
        // actions leave it in place and open nothing.
        if (pendingDevice != null) {
          openTarget(pendingDevice);
        }
      }
    } else if ("TAG_CHANGE_WIFI".equalsIgnoreCase(dialogTag)) {
      if (result.getInt("ACTION_TYPE") == 2) {
        tryStartActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      }
      // the user ticked "don't show again" on the Wi-Fi band tip
      if (result.containsKey("IS_CHECkED") && result.getBoolean("IS_CHECkED")) {
        MirrorApplication.getInstance().disableWifiFrequencyTip();
        // Re-evaluates the Wi-Fi button right away, so the new tip setting shows without waiting
        // for the next resume.
        updateWifiButton();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty permissions array, as returned for an interrupted request, is ignored.
    if (permissions == null || permissions.length == 0) {
      return;
    }
    // Request 101 counts as handled only when both fine and coarse location are granted. The
    // network state is then refreshed, so refreshSsid can show the real SSID. If only one is
    // granted, the code falls through to the camera check below.
    if (requestCode == 101
        && PermissionUtil.hasPermission(
            SelectDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
        && PermissionUtil.hasPermission(
            SelectDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      NetworkMonitor.getInstance().updateNetwork(SelectDeviceActivity.this);
      refreshSsid();
      return;
    }
    // Stops at the first CAMERA entry and starts scanning only if that permission is now held.
    for (String per : permissions) {
      if (TextUtils.equals(per, Manifest.permission.CAMERA)) {
        if (PermissionUtil.hasPermission(SelectDeviceActivity.this, Manifest.permission.CAMERA)) {
          requestScan();
        }
        break;
      }
    }
  }

  /**
   * Restarts DLNA discovery and resets the adapter only when the search service exists, and any
   * exception is logged. The spinner is cleared after a fixed 5000 ms either way, not when
   * discovery finishes.
   */
  @Override
  public void onRefresh() {
    DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
    pageLogger.info("onRefresh DeviceSearchService is null? " + (service == null));

    if (service != null) {
      try {
        DlnaManager.getInstance().restartService();
        deviceAdapter.initAdapter();
      } catch (Exception e) {
        pageLogger.error("onRefresh reBindService: " + e.toString());
      }
    }

    refreshLayout.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            refreshLayout.setRefreshing(false);
          }
        },
        5000);
  }

  @Override
  public TargetDeviceInfo getTargetDevice() {
    return selectedDevice;
  }

  /**
   * Request code 1 comes from the location-settings screen opened by checkLocationService, so the
   * location check runs again when the user returns. Other codes, such as 104 from
   * ConnectFailActivity, get only the base handling.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 1:
        {
          {
            checkLocationService();
            return;
          }
        }
    }
  }

  @Override
  public void onClick(View v) {
    // The SSID case decides what to do by comparing the displayed text with string resources.
    // Blocked mode shows wifi-name dialog 0. The default SSID shows dialog 1, but only when
    // location is off. The tap-to-input text starts a location permission check. A real SSID, or
    // the default SSID with location on, does nothing.
    switch (v.getId()) {
      case R.id.draggable_image_view:
        onStartClicked();
        break;
      case R.id.ssid_text_view:
        if (ssidText
            .getText()
            .toString()
            .equals(getResources().getString(R.string.l3_blocked_mode))) {
          DialogManager.getInstance().showWifiNameDialog(0, this);
        } else if (ssidText
                .getText()
                .toString()
                .equals(getResources().getString(R.string.default_ssid))
            && !isLocationEnabled(this)) {
          DialogManager.getInstance().showWifiNameDialog(1, this);
        } else if (ssidText
            .getText()
            .toString()
            .equals(getResources().getString(R.string.tap_input_ip_to_connect))) {
          DialogManager.checkLocationPermission(this);
          return;
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The rotation runs forever, so it is cancelled here to stop it updating refreshIcon after
    // destruction.
    if (rotateAnimator != null) {
      rotateAnimator.cancel();
    }
    // Unbinding and unregistering the observer are wrapped together. If unbinding throws, the
    // observer is not unregistered, and the exception is only logged.
    try {
      deviceAdapter.unbindService();
      deviceAdapter.unregisterAdapterDataObserver(adapterObserver);
    } catch (Exception e) {
      Log.d(tag, "onDestroy " + e.getMessage());
    }
  }

  @Override
  protected void onPause() {
    Log.d(tag, "onPause:");
    super.onPause();
    // Paired with resumeService in onResume, so DLNA discovery runs only while this screen is in
    // the foreground.
    DlnaManager.getInstance().pauseService();
  }

  @Override
  protected void onRestart() {
    Log.d(tag, "onRestart:");
    super.onRestart();
    refreshSsid();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The network state is updated before refreshSsid, so the SSID text reflects the current
    // connection.
    NetworkMonitor.getInstance().updateNetwork(this);
    refreshSsid();
    pageLogger.info("onResume");
    // The buy-dialog check waits 1000 ms after resume, giving any VIP or ad-free change made on
    // another screen time to show before the dialog is dismissed.
    emptyStateLayout.postDelayed(
        () -> {
          onDelayedResume();
        },
        1000);

    DlnaManager.getInstance().resumeService();

    DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
    if (service != null) {
      service.checkAndRestartUpnpService();
    } else {
      Log.d(tag, "onResume DeviceSearchService is null");
    }
    // deviceAdapter can be null only if initPageType received a mode it does not handle.
    if (deviceAdapter != null) {
      deviceAdapter.checkLastDeviceChange();
    }
    AnalyticsManager.getInstance().logClassName(getClass().getSimpleName());
  }

  /**
   * Closes a buy dialog that is still open once the user has become VIP or ad-free.
   */
  private void onDelayedResume() {
    if (MirrorApplication.getInstance().isVipOrAdFree()) {
      if (buyDialog != null) {
        buyDialog.dismissSafely();
      }
    }
  }

  @Override
  protected void onStart() {
    Log.d(tag, "onStart");
    super.onStart();
    // Binding is posted to the refreshLayout message queue, so it runs after the current lifecycle
    // callback returns rather than inside it.
    refreshLayout.post(
        new Runnable() {
          @Override
          public void run() {
            if (deviceAdapter != null) {
              deviceAdapter.bindSearchService();
            }
          }
        });

    // Registered here and unregistered first thing in onStop, so onVerifyEvent receives events
    // only while the activity is started.
    EventBus.getDefault().register(SelectDeviceActivity.this);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(SelectDeviceActivity.this);
    super.onStop();
    if (deviceAdapter != null) {
      deviceAdapter.unbindService();
    }

    if (videoDialog != null) {
      videoDialog.dismissAllowingStateLoss();
    }
    // The rename dialog is closed only if it is still showing, so a dialog that is already gone is
    // left alone.
    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
    }
  }

  /**
   * Returns true when the device has a saved account with a non-empty name. The caller then waits
   * for the continue dialog instead of opening the device. It still returns true if showing the
   * dialog throws IllegalStateException, which is logged. A null device, null target info, missing
   * account or empty name returns false, and the caller opens the device directly.
   */
  private boolean handleSavedAccount(TargetDeviceInfo targetDeviceInfo) {
    if (targetDeviceInfo == null) {
      return false;
    }
    TargetInfo targetInfo = targetDeviceInfo.getTargetInfo();
    if (targetInfo == null) {
      return false;
    }

    ActivatedAccountInfo activatedAccountInfo = targetInfo.getActivatedAccountInfo();
    if (activatedAccountInfo == null || TextUtils.isEmpty(activatedAccountInfo.accountName)) {
      return false;
    }
    try {
      pendingDevice = targetDeviceInfo;
      DialogManager.createContinueDialog(
          getSupportFragmentManager(), activatedAccountInfo.accountName);
    } catch (IllegalStateException exception) {
      pageLogger.warn(
          "Unable to show saved-account confirmation dialog", exception);
    }
    return true;
  }

  /**
   * Device held while the saved-account continue dialog is open, and read when its continue button
   * is pressed.
   */
  private TargetDeviceInfo pendingDevice = null;

  private void showPairDialog() {
    PairDialog.showPairDialogAndCheck(getSupportFragmentManager(), true);
  }

  private void showIpInputDialog() {
    // The reference is kept in ipInputDialog. The entered address arrives later in
    // onFragmentResult.
    ipInputDialog = IpInputDialog.show(getSupportFragmentManager());
  }

  /**
   * Runs on API 28 and above only. If the network or GPS provider is on and either location
   * permission is held, the network state is refreshed. If both providers are off, a one-time
   * dialog offers the location settings. They open with request code 1, so onActivityResult runs
   * this check again on return.
   */
  private void checkLocationService() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager locationManager =
          (LocationManager) MirrorApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
          || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        if (PermissionUtil.hasPermission(MirrorApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
            || PermissionUtil.hasPermission(
                MirrorApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
          NetworkMonitor.getInstance().updateNetwork(SelectDeviceActivity.this);
        }
      } else {
        if (!MirrorApplication.getInstance().hasShownLocationDialog()) {
          androidx.appcompat.app.AlertDialog.Builder dialog =
              new androidx.appcompat.app.AlertDialog.Builder(this);
          dialog.setMessage(R.string.waring_info);

          dialog.setPositiveButton(
              R.string.alert_dialog_ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // The intent is reused: if no activity handles the location-settings action, the
                  // same intent is retried with the general settings action. A second failure is
                  // only logged.
                  final Intent intent = new Intent();
                  intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                  try {
                    startActivityForResult(intent, 1);
                  } catch (ActivityNotFoundException e) {
                    intent.setAction(Settings.ACTION_SETTINGS);
                    try {
                      startActivityForResult(intent, 1);
                    } catch (Exception ex) {
                      pageLogger.error("checkLocationServiceAndPermission : " + ex.toString());
                    }
                  }
                }
              });

          dialog.setNegativeButton(R.string.alert_dialog_cancel, null);
          dialog.create().show();
          // The flag is set right after showing the dialog, so coming back from settings with
          // location still off does not show it again.
          MirrorApplication.getInstance().setLocationDialogShown(true);
        }
      }
    }
  }

  /**
   * Message dialog titled with the app name.
   */
  private void showErrorDialog(String message) {
    DialogManager.createMessageDialog(
        MirrorApplication.getInstance().getAppName(),
        message,
        getSupportFragmentManager());
  }

  /**
   * Fills the [PLATFORM_NAME] token of the unsupported-platform message. For example, a PC or MAC
   * client gets the msg_platform_pc text, Android or iOS gets mobile_platform, and TV types or any
   * other type get this_device.
   */
  private void showPlatformError(TargetDeviceInfo targetInfo) {
    String platformName = getString(R.string.this_device);
    ScreenMirrorProto.ClientType clientType = targetInfo.getClientType();
    if (clientType == ScreenMirrorProto.ClientType.TV
        || clientType == ScreenMirrorProto.ClientType.AppleTV
        || clientType == ScreenMirrorProto.ClientType.SamsungTV) {
      platformName = getString(R.string.this_device);
    } else if (clientType == ScreenMirrorProto.ClientType.Android
        || clientType == ScreenMirrorProto.ClientType.iOS) {
      platformName = getString(R.string.mobile_platform);
    } else if (clientType == ScreenMirrorProto.ClientType.PC
        || clientType == ScreenMirrorProto.ClientType.MAC) {
      platformName = getString(R.string.msg_platform_pc);
    }
    String errorNotify = getString(R.string.error_msg_platform_not_support);
    errorNotify = errorNotify.replace("[PLATFORM_NAME]", platformName);
    DialogManager.createMessageDialog(
        MirrorApplication.getInstance().getAppName(), errorNotify, getSupportFragmentManager());
  }

  /**
   * Shows either the empty-state layout or the list, never both. The adapter observer calls this
   * on every change, insert and remove.
   */
  private void updateEmptyState() {
    if (deviceAdapter.getItemCount() > 0) {
      emptyStateLayout.setVisibility(View.GONE);
      deviceListLayout.setVisibility(View.VISIBLE);
    } else {
      emptyStateLayout.setVisibility(View.VISIBLE);
      deviceListLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The left toolbar button scans a code when the device has a camera and opens manual IP entry
   * when it does not.
   */
  private void setupToolbarAction() {
    setLeftButtonEnabled(true);
    if (DeviceInfo2.hasCamera(this)) {
      setLeftButton(
          R.drawable.scan_to_connect,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              requestScan();
            }
          });
    } else {
      setLeftButton(
          R.drawable.module_selector_input_icon,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showIpInputDialog();
            }
          });
    }
  }

  /**
   * True when either the GPS or the network provider is enabled.
   */
  private boolean isLocationEnabled(Context context) {
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * The change-Wi-Fi button shows only when NetworkMonitor reports band 24 and the tip has not
   * been turned off. Any other band hides it.
   */
  private void updateWifiButton() {
    if (NetworkMonitor.getInstance().getWifiBand() == 24
        && MirrorApplication.getInstance().needShowWifiFrequencyTip()) {
      changeWifiText.setVisibility(View.VISIBLE);
    } else {
      changeWifiText.setVisibility(View.GONE);
    }
  }

  private void bindViews() {
    changeWifiText = findViewById(R.id.change_wifi_text);
    emptyStateLayout = findViewById(R.id.pairing_empty_layout);
    deviceListLayout = findViewById(R.id.pairing_list_layout);
    logoImage = findViewById(R.id.pairing_logo);
    draggableImage = findViewById(R.id.draggable_image_view);
    refreshIcon = findViewById(R.id.pairing_refresh_icon);
    contentLayout = findViewById(R.id.content_layout);
    refreshLayout = findViewById(R.id.pairing_refresh_layout);
    deviceNameText = findViewById(R.id.device_name_text);
    ssidText = findViewById(R.id.ssid_text_view);
    ssidHelpIcon = findViewById(R.id.ssid_help_icon);
    bottomText = findViewById(R.id.pairing_bottom_text);
    overlayLayout = findViewById(R.id.connecting_layout);
    loadingIcon = findViewById(R.id.loading_icon);
    UiUtil.setUnderline(deviceNameText, MirrorApplication.getInstance().getDeviceName());
    // Posting defers the first-use help check until the view has been laid out and attached.
    draggableImage.post(() -> onLayoutReady());
    // The logo and loading animations load as GIFs with Glide's automatic disk cache, tied to this
    // activity's lifecycle.
    DiskCacheStrategy cacheStrategy = DiskCacheStrategy.AUTOMATIC;
    Glide.with(this).asGif().load(R.drawable.pairing_logo).diskCacheStrategy(cacheStrategy).into(logoImage);
    Glide.with(this)
        .asGif()
        .load(R.drawable.loading_animation)
        .diskCacheStrategy(cacheStrategy)
        .into(loadingIcon);
    refreshSsid();
    startRotateAnimation();
    // The LiveData observer follows this activity's lifecycle. The Boolean it passes is ignored,
    // because refreshSsid recomputes everything from the current state.
    NetworkMonitor.getInstance().mStateLiveData.observe(this, changed -> onSearchChanged(changed));
    Log.d(
        "isServiceRunning",
        ServiceUtils.isServiceRunning(this, AndroidUpnpServiceImpl.class) + "after");
  }

  /**
   * The label comes from EncodeUtil.getLocationText. The default SSID, blocked-mode and
   * tap-to-input texts become clickable and underlined, leading to the matching onClick cases. A
   * real SSID is plain and not clickable, and hides the help icon. Of the three special texts,
   * only tap-to-input forces the help icon to show.
   */
  private void refreshSsid() {
    updateWifiButton();
    String ssid = EncodeUtil.getLocationText(this);
    Log.d(tag, "ssid:" + ssid);
    ssidText.setText(ssid);
    ssidText.setOnClickListener(this);
    if (ssid.equals(getString(R.string.default_ssid))
        || ssid.equals(getString(R.string.l3_blocked_mode))
        || ssid.equals(getString(R.string.tap_input_ip_to_connect))) {
      ssidText.setClickable(true);
      UiUtil.setUnderline(ssidText, ssid);
      if (ssid.equals(getString(R.string.ssid_disable))) {
        ssidHelpIcon.setVisibility(View.GONE);
      }
      if (ssid.equals(getString(R.string.tap_input_ip_to_connect))) {
        ssidHelpIcon.setVisibility(View.VISIBLE);
      }
    } else {
      ssidHelpIcon.setVisibility(View.GONE);
      ssidText.setClickable(false);
    }
  }

  private void onLayoutReady() {
    reloadDataIfNeeded();
  }

  /**
   * Shows the help dialog on first use, each mode checking its own flag. Mode 8 has no first-use
   * help.
   */
  private void reloadDataIfNeeded() {
    // check first use
    if (pageType == 1
        && MirrorApplication.getInstance().isFirstUseMirrorScreen()) {
      onStartClicked();
    } else if (pageType == 3
        && MirrorApplication.getInstance().isFirstUseAlbum()) {
      onStartClicked();
    } else if (pageType == 2
        && MirrorApplication.getInstance().isFirstUseShareFile()) {
      onStartClicked();
    } else if (pageType == 7
        && MirrorApplication.getInstance().isFirstUseDigitalSignage(false)) {
      onStartClicked();
    }
  }

  private void onStartClicked() {
    // Requests less than 500 ms apart are dropped. A click at time 1000 and another at 1300 open
    // the help once, because 300 < 500.
    if (System.currentTimeMillis() - lastHelpClickTime < 500) return;
    lastHelpClickTime = System.currentTimeMillis();
    int type = pageType;
    if (type == 1) {
      showMirrorHelpDialog();
    } else if (type == 2) {
      showFileSendHelpDialog();
    } else if (type == 3) {
      showAlbumHelpDialog();
    } else if (type == 7) {
      showSignageHelpDialog();
    }
  }

  private void startRotateAnimation() {
    // Counts down from 360 to 0 with linear timing over 3000 ms and repeats forever, spinning the
    // refresh icon one turn every 3 seconds. onDestroy cancels it.
    rotateAnimator = ValueAnimator.ofFloat(360f, 0);
    rotateAnimator.setInterpolator(new LinearInterpolator());
    rotateAnimator.setDuration(3000);
    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
    rotateAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {

          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float degrees = (float) animation.getAnimatedValue();
            refreshIcon.setRotation(degrees);
          }
        });

    rotateAnimator.start();
  }

  private void initPageType() {
    Intent intent = getIntent();
    // Mode 1 is the default when the extra is missing. The extra is then removed, and the intent
    // stored back, so that openTarget in mode 2 later copies the remaining extras without
    // PAGE_TYPE.
    pageType = intent.getIntExtra(pageTypeKey, 1);
    intent.removeExtra(pageTypeKey);
    setIntent(intent);
    String bottomTips = getString(R.string.rename_device_tag);
    // Only modes 1, 2, 3, 7 and 8 create deviceAdapter, which initRecyclerView then uses directly.
    // The factories below produce exactly these values.
    switch (pageType) {
      case 1:
        setTitle(R.string.select_mirror_screen_device);
        deviceAdapter = new DeviceSelectorAdapter(this, 1, this);
        break;
      case 2:
        setTitle(R.string.select_file_send_device);
        deviceAdapter = new DeviceSelectorAdapter(this, 2, this);
        break;
      case 3:
        setTitle(R.string.private_cloud_title);
        deviceAdapter = new DeviceSelectorAdapter(this, 3, this);
        bottomTips = getString(R.string.connect_to_host);
        break;
      case 7:
        setTitle(R.string.tv_menu_sigange);
        deviceAdapter = new DeviceSelectorAdapter(this, 7, this);
        bottomTips = getString(R.string.connect_to_host);
        break;
      case 8:
        setTitle(R.string.device_home_title);
        deviceAdapter = new DeviceSelectorAdapter(this, 8, this);
        // Hides the help button in mode 8, since onStartClicked has no help dialog for that mode.
        draggableImage.setVisibility(View.GONE);
        bottomTips = getString(R.string.rename_device_tag);
        break;
    }
    UiUtil.setUnderline(bottomText, bottomTips);
  }

  /**
   * Attaches the adapter, sets the first visibility itself before any observer callback, and binds
   * the search service. The layout manager swallows layout exceptions, and the item animator skips
   * add animations.
   */
  private void initRecyclerView() {
    Log.d(tag, "initRecyclerView:");
    deviceList = findViewById(R.id.pairing_list);
    deviceList.setItemAnimator(new DeviceItemAnimator());
    adapterObserver =
        new RecyclerView.AdapterDataObserver() {
          private void scrollListToTop() {
            deviceList.scrollToPosition(0);
          }

          @Override
          public void onChanged() {
            super.onChanged();
            updateEmptyState();
          }

          @Override
          public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
          }

          @Override
          public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
          }

          @Override
          public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            // Posting lets the move be applied first. Only a move to position 0 scrolls the list
            // back to the top, and other target positions keep the current scroll.
            if (toPosition == 0) deviceList.post(() -> scrollListToTop());
          }
        };
    deviceAdapter.registerAdapterDataObserver(adapterObserver);
    deviceList.setAdapter(deviceAdapter);
    if (deviceAdapter.getItemCount() > 0) {
      emptyStateLayout.setVisibility(View.GONE);
      deviceListLayout.setVisibility(View.VISIBLE);
    } else {
      emptyStateLayout.setVisibility(View.VISIBLE);
      deviceListLayout.setVisibility(View.GONE);
    }
    LinearLayoutManager layoutManager = new DeviceLinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    deviceList.setLayoutManager(layoutManager);
    deviceList.addItemDecoration(new SpacesItemDecoration(16, 40));
    deviceAdapter.bindSearchService();
  }

  /**
   * Opens the device first and then closes the buy dialog that triggered this.
   */
  private void onBuyDialogDone(TargetDeviceInfo targetDeviceInfo) {
    openTarget(targetDeviceInfo);
    buyDialog.dismissSafely();
  }

  /**
   * Any shop-page result closes the buy dialog and opens selectedDevice. openTarget returns early
   * if that is null.
   */
  private void onShopPageResult(String requestKey, Bundle bundle) {
    if (buyDialog != null) {
      buyDialog.dismissAllowingStateLoss();
    }
    openTarget(getTargetDevice());
  }

  private void onDeviceClicked(TargetDeviceInfo targetDeviceInfo) {
    // 进入下一页
    if (pageType == 7) {
      if (!handleSavedAccount(targetDeviceInfo)) {
        openTarget(targetDeviceInfo);
      }
    } else if (pageType == 1
        && !MirrorApplication.getInstance().needsPurchase()) {
      openTarget(targetDeviceInfo);
    } else {
      if (MirrorController.getInstance().isMirrorActive() || MirrorApplication.getInstance().isVipOrAdFree()) {
        openTarget(targetDeviceInfo);
      } else if (NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ADS_SHOW)) {
        // show buyDialog and open the device from its action listener
        buyDialog =
            BuyDialogBeforeUse.newInstance(
                getSupportFragmentManager(), targetDeviceInfo.getTargetInfo(), getConnectType());
        // The lambda captures this device, so the buy dialog's action opens it even if
        // selectedDevice changes in the meantime.
        buyDialog.setActionListener(() -> onBuyDialogDone(targetDeviceInfo));

        // Set up reminder dialog when BuyDialogBeforeUse is dismissed
        buyDialog.setDismissListener(
            dialog -> {
              String msg = getString(R.string.msg_button_have_gift);
              msg += "\uD83C\uDF81";
              ReminderDialog.showReminderIfEligible(
                  SelectDeviceActivity.this,
                  msg,
                  R.drawable.gift_card,
                  pageType,
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      Intent intent = new Intent(SelectDeviceActivity.this, SurveyActivity.class);
                      startActivity(intent);
                    }
                  });
            });

      } else if (NeroServiceManager.getInstance().hasFreeTimes()) {
        openTarget(targetDeviceInfo);
      }
    }
  }

  /**
   * Opens the feature page that belongs to the current page type for the given device.
   *
   * @param targetDeviceInfo
   */
  private void openTarget(TargetDeviceInfo targetDeviceInfo) {
    // A null device is logged and ignored, which covers onShopPageResult and onVerifyEvent running
    // before any device was picked.
    if (targetDeviceInfo == null) {
      pageLogger.info("toTargetFunction return targetDeviceInfo == null");
      return;
    }

    if (pageType == 3) {
      // The album feature accepts only TV and AppleTV clients. Any other client gets the
      // Android-not-supported message.
      if (targetDeviceInfo.getClientType() != ScreenMirrorProto.ClientType.TV
          && targetDeviceInfo.getClientType() != ScreenMirrorProto.ClientType.AppleTV) {
        showErrorDialog(getString(R.string.error_msg_platform_not_support_android));
        return;
      }
      startActivity(
          TVAlbumActivity.createIntent(
              this,
              targetDeviceInfo.getTargetInfo()));
    }
    else if (pageType == 8) {
      startActivity(
          DeviceHomeActivity.createIntent(
              this,
              targetDeviceInfo.getTargetInfo()));
    }
    else if (pageType == 1) {
      // Mirroring does not open a screen here. It starts an asynchronous connection with this
      // activity passed as both context and listener.
      MirrorController.getInstance().connectAsync(this, targetDeviceInfo.getTargetInfo(), this);
   }
    else if (pageType == 2) {
      if (!targetDeviceInfo.isSupportSendFiles()) {
        showPlatformError(targetDeviceInfo);
        return;
      }
      // All remaining extras from the launching intent, such as those added through
      // createIntentWithExtras, are passed on to FileSendActivity.
      Intent intent = getIntent();
      Bundle bundle = new Bundle();
      if (intent != null && intent.getExtras() != null) {
        bundle.putAll(intent.getExtras());
      }
      Intent newIntent =
          FileSendActivity.createIntentWithBundle(this, targetDeviceInfo.getTargetInfo(), bundle);
      startActivity(newIntent);
    }
    else if (pageType == 7) {
      // Signage needs two checks in turn. A non-TV client gets the Android message, and a TV
      // without cloud support gets the platform message.
      if (targetDeviceInfo.getClientType() != ScreenMirrorProto.ClientType.TV
          && targetDeviceInfo.getClientType() != ScreenMirrorProto.ClientType.AppleTV) {
        showErrorDialog(getString(R.string.error_msg_platform_not_support_android));
        return;
      }
      if(! targetDeviceInfo.isSupportCloud()) {
          showPlatformError(targetDeviceInfo);
          return;
      }
      startActivity(
          DigitalSignageActivity.createIntent(
              this,
              targetDeviceInfo.getTargetInfo()));
    }
  }

  /**
   * Set by onDeviceClick and by manual IP entry. Read by getTargetDevice, onShopPageResult and
   * onVerifyEvent.
   */
  private TargetDeviceInfo selectedDevice = null;

  private void onSearchChanged(Boolean isLocked) {
    refreshSsid();
  }

  /**
   * Time of the last tip dialog shown, for the 500 ms debounce in showImageTipDialog.
   */
  private long lastTipTime = 0;

  private void showImageTipDialog() {
    // The time is recorded inside the posted runnable. The 500 ms window therefore counts from
    // when the dialog is actually built, and nothing is shown once the activity is finishing or
    // destroyed.
    if (System.currentTimeMillis() - lastTipTime < 500) {
      return;
    }
    refreshLayout.post(
        new Runnable() {
          @Override
          public void run() {
            if (isFinishing() || isDestroyed()) {
              return;
            }
            lastTipTime = System.currentTimeMillis();
            imageTipDialog = BottomImageTipDialog.newInstance();
            imageTipDialog.setTips(buildTipItems(imageTipDialog));
            imageTipDialog.show(getSupportFragmentManager(), "imageTips");
          }
        });
  }

  /**
   * Builds four steps for the mirror help video dialog: install, Wi-Fi settings, scan and help
   * center. The handlers close the dialog through the videoDialog field, so this field must point
   * at the dialog now being shown.
   */
  private void showMirrorHelpDialog() {
    videoDialog = VideoDialogFragment.newInstance(R.raw.mirror_video_help);
    ArrayList<DialogAction> stepList = new ArrayList<>();
    DialogAction firstStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format1),
            getResources()
                .getString(R.string.add_share_file_description1)
                .replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
            getColor(R.color.white),
            this::onMirrorHowToInstallClicked);
    stepList.add(firstStep);
    DialogAction secondStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format2),
            getResources().getString(R.string.add_share_file_description2),
            getColor(R.color.white),
            this::onMirrorWifiSettingsClicked);
    stepList.add(secondStep);
    DialogAction thirdStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format3),
            getResources().getString(R.string.add_share_file_description3),
            getColor(R.color.white),
            this::onMirrorConnectClicked);
    stepList.add(thirdStep);
    DialogAction fourthStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format4),
            getResources().getString(R.string.help_center),
            getColor(R.color.white),
            this::onMirrorHelpClicked);
    stepList.add(fourthStep);
    videoDialog.setItems(stepList);
    if (!isFinishing() && !isDestroyed()) {
      videoDialog.show(getSupportFragmentManager(), "video_dialog");
    }
  }

  /**
   * Closes the help dialog and opens the help page for the locale at index 12. Any exception is
   * logged.
   */
  private void onSignageHelpClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor-cn.example/inapp/index.html?" + "index=" + 12)));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor.example/inapp/index.html?" + "index=" + 12)));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * Five entries for the signage video dialog. The first four use empty static handlers, and only
   * the fifth opens a help page.
   */
  private void showSignageHelpDialog() {
    videoDialog = VideoDialogFragment.newInstance(R.raw.digital_signage_help);
    ArrayList<DialogAction> stepList = new ArrayList<>();
    DialogAction firstStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format1),
            getResources().getString(R.string.add_signage_description1),
            getColor(R.color.white),
            SelectDeviceActivity::onPlaceholderOneClicked);
    stepList.add(firstStep);
    DialogAction secondStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format2),
            getResources().getString(R.string.add_signage_description2),
            getColor(R.color.white),
            SelectDeviceActivity::onPlaceholderTwoClicked);
    stepList.add(secondStep);
    DialogAction thirdStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format3),
            getResources().getString(R.string.add_signage_description3),
            getColor(R.color.white),
            SelectDeviceActivity::onPlaceholderThreeClicked);
    stepList.add(thirdStep);
    String fourthStepText =
        getResources()
            .getString(R.string.add_signage_description4)
            .replace("[PRODUCT_NAME]", "Demo Display");
    DialogAction fourthStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format4),
            fourthStepText,
            getColor(R.color.white),
            SelectDeviceActivity::onPlaceholderFourClicked);
    stepList.add(fourthStep);
    DialogAction help =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format5),
            getResources().getString(R.string.help_center),
            getColor(R.color.white),
            this::onSignageHelpClicked);
    stepList.add(help);
    videoDialog.setItems(stepList);
    if (!isFinishing() && !isDestroyed()) {
      videoDialog.show(getSupportFragmentManager(), "video_dialog");
    }
  }

  /**
   * Mirror help-center entry: closes the dialog and opens the help page for the locale at index 1.
   */
  private void onMirrorHelpClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor-cn.example/inapp/index.html?" + "index=" + 1)));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor.example/inapp/index.html?" + "index=" + 1)));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * Mirror connect step: closes the help dialog and starts a scan.
   */
  private void onMirrorConnectClicked(View v) {
    videoDialog.dismissAllowingStateLoss();
    requestScan();
  }

  /**
   * Mirror Wi-Fi step: closes the help dialog and opens the system Wi-Fi settings through
   * tryStartActivity.
   */
  private void onMirrorWifiSettingsClicked(View v) {
    videoDialog.dismissAllowingStateLoss();
    tryStartActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /**
   * Mirror install step: opens the how-to-install page for the locale after closing the dialog.
   */
  private void onMirrorHowToInstallClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor-cn.example/How-to-install/index.html")));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/How-to-install/index.html")));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * The file-send handlers mirror the mirror-mode ones. Connect closes the dialog and scans.
   */
  private void onFileConnectClicked(View view) {
    videoDialog.dismissAllowingStateLoss();
    requestScan();
  }

  /**
   * File-send Wi-Fi step: closes the dialog and opens the system Wi-Fi settings.
   */
  private void onFileWifiSettingsClicked(View v) {
    videoDialog.dismissAllowingStateLoss();
    tryStartActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /**
   * File-send install step: closes the dialog and opens the same how-to-install page as the mirror
   * mode.
   */
  private void onFileHowToInstallClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor-cn.example/How-to-install/index.html")));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/How-to-install/index.html")));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * File-send help-center entry: opens the help page for the locale at index 4.
   */
  private void onFileSendHelpClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor-cn.example/inapp/index.html?" + "index=" + 4)));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor.example/inapp/index.html?" + "index=" + 4)));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * Same four-step layout as the mirror help dialog, with the file-send video and handlers.
   */
  private void showFileSendHelpDialog() {
    videoDialog = VideoDialogFragment.newInstance(R.raw.file_send_help);
    ArrayList<DialogAction> stepList = new ArrayList<>();
    DialogAction firstStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format1),
            getResources()
                .getString(R.string.add_share_file_description1)
                .replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
            getColor(R.color.white),
            this::onFileHowToInstallClicked);
    stepList.add(firstStep);
    DialogAction secondStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format2),
            getResources().getString(R.string.add_share_file_description2),
            getColor(R.color.white),
            this::onFileWifiSettingsClicked);
    stepList.add(secondStep);
    DialogAction thirdStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format3),
            getResources().getString(R.string.add_share_file_description3),
            getColor(R.color.white),
            this::onFileConnectClicked);
    stepList.add(thirdStep);
    DialogAction fourthStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format4),
            getResources().getString(R.string.help_center),
            getColor(R.color.white),
            this::onFileSendHelpClicked);
    stepList.add(fourthStep);
    videoDialog.setItems(stepList);
    if (!isFinishing() && !isDestroyed()) {
      videoDialog.show(getSupportFragmentManager(), "video_dialog");
    }
  }

  /**
   * Album connect step: closes the dialog and scans, wired in showAlbumHelpDialog.
   */
  private void onVideoConnectClicked(View v) {
    videoDialog.dismissAllowingStateLoss();
    requestScan();
  }

  /**
   * Empty handler for the fourth signage step.
   */
  private static void onPlaceholderFourClicked(View v) {}

  /**
   * Album Wi-Fi step: closes the dialog and opens the system Wi-Fi settings.
   */
  private void onVideoWifiSettingsClicked(View v) {
    videoDialog.dismissAllowingStateLoss();
    tryStartActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /**
   * Empty handlers for the signage steps. They are static because they use no instance state.
   */
  private static void onPlaceholderTwoClicked(View v) {}

  private static void onPlaceholderThreeClicked(View v) {}

  private static void onPlaceholderOneClicked(View v) {}

  /**
   * Album install step: closes the dialog and opens the how-to-install page for the locale.
   */
  private void onVideoHowToInstallClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor-cn.example/How-to-install/index.html")));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/How-to-install/index.html")));
      }

    }
    catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * Album help-center entry: opens the help page for the locale at index 5.
   */
  private void onVideoHelpClicked(View v) {
    try {
      videoDialog.dismissAllowingStateLoss();
      if (MirrorApplication.getInstance().isChineseLocale()) {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor-cn.example/inapp/index.html?" + "index=" + 5)));
      } else {
        tryStartActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor.example/inapp/index.html?" + "index=" + 5)));
      }
    } catch (Exception e) {
      pageLogger.info("open uri fail " + e.toString());
    }
  }

  /**
   * Four steps for the album help video dialog, using the onVideo* handlers and the album
   * description strings.
   */
  private void showAlbumHelpDialog() {
    videoDialog = VideoDialogFragment.newInstance(R.raw.album_help);
    ArrayList<DialogAction> stepList = new ArrayList<>();
    DialogAction firstStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format1),
            getResources()
                .getString(R.string.add_album_description1)
                .replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
            getColor(R.color.white),
            this::onVideoHowToInstallClicked);
    stepList.add(firstStep);
    DialogAction secondStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format2),
            getResources().getString(R.string.add_album_description2),
            getColor(R.color.white),
            this::onVideoWifiSettingsClicked);
    stepList.add(secondStep);
    DialogAction thirdStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format3),
            getResources().getString(R.string.add_album_description3),
            getColor(R.color.white),
            this::onVideoConnectClicked);
    stepList.add(thirdStep);
    DialogAction fourthStep =
        new DialogAction(
            getResources().getString(R.string.add_share_file_format4),
            getResources().getString(R.string.help_center),
            getColor(R.color.white),
            this::onVideoHelpClicked);
    stepList.add(fourthStep);
    videoDialog.setItems(stepList);
    if (!isFinishing() && !isDestroyed()) {
      videoDialog.show(getSupportFragmentManager(), "video_dialog");
    }
  }

  /**
   * Each tip handler closes the dialog passed in rather than the imageTipDialog field, so it acts
   * on the dialog that built its tip list.
   */
  private void onTipConnectClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    requestScan();
  }

  /**
   * Help-center tip for mode 6: closes the dialog and opens the help page for the locale at index
   * 311.
   */
  private void onTipGuideClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    if (MirrorApplication.getInstance().isChineseLocale()) {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor-cn.example/inapp/index.html?" + "index=" + 311)));
    } else {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor.example/inapp/index.html?" + "index=" + 311)));
    }
  }

  /**
   * Help-center tip for modes 3 and 7: opens the same index-311 page as the other help-site tips.
   */
  private void onTipSiteClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    if (MirrorApplication.getInstance().isChineseLocale()) {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor-cn.example/inapp/index.html?" + "index=" + 311)));
    } else {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor.example/inapp/index.html?" + "index=" + 311)));
    }
  }

  /**
   * Closes the tip dialog, then opens manual IP entry.
   */
  private void onTipManualIpClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    showIpInputDialog();
  }

  /**
   * Closes the tip dialog, then starts a scan.
   */
  private void onTipScanClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    requestScan();
  }

  /**
   * Help-center tip for modes 1, 2 and 8: opens the index-311 page for the locale.
   */
  private void onTipHelpSiteClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    if (MirrorApplication.getInstance().isChineseLocale()) {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor-cn.example/inapp/index.html?" + "index=" + 311)));
    } else {
      tryStartActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://www.vendor.example/inapp/index.html?" + "index=" + 311)));
    }
  }

  /**
   * Third tip for modes 1, 2 and 8: closes the dialog and opens manual IP entry.
   */
  private void onTipIpInputClicked(BottomImageTipDialog dialog, View view) {
    dialog.dismissAllowingStateLoss();
    showIpInputDialog();
  }

  /**
   * Builds the tip rows for the current mode. Modes 1, 2 and 8 get seven rows, modes 3 and 7 get
   * eight, and mode 6 gets six. Any other mode gets an empty list. The second numeric argument
   * rises by one from each row to the next. Rows with a null listener have no click action set
   * here.
   */
  private ArrayList buildTipItems(BottomImageTipDialog bottomImageTipDialog) {
    ArrayList<TipItem> tips = new ArrayList<>();
    if (pageType == 1
        || pageType == 2
        || pageType == 8) {

      tips.add(
          new TipItem(
              2131231583, 2131886661, getString(R.string.msg_check_wifi), null));
      tips.add(
          new TipItem(
              2131231586,
              2131886662,
              getString(R.string.manual_pairing) + getString(R.string.brand_name),
              (v) -> onTipConnectClicked(bottomImageTipDialog, v)));
      tips.add(
          new TipItem(
              2131231587,
              2131886663,
              getString(R.string.msg_help_site) + getString(R.string.brand_site),
              (v) -> onTipIpInputClicked(bottomImageTipDialog, v)));
      tips.add(
          new TipItem(2131231588, 2131886664, getString(R.string.help_feature), null));
      tips.add(
          new TipItem(
              2131231589, 2131886665, getString(R.string.help_monitor), null));
      tips.add(
          new TipItem(
              2131231590, 2131886666, getString(R.string.help_restart), null));
      tips.add(
          new TipItem(
              2131231591,
              2131886667,
              getString(R.string.help_center),
              (v) -> onTipHelpSiteClicked(bottomImageTipDialog, v)));
    }
    else if (pageType == 3
        || pageType == 7) {
      tips.add(
          new TipItem(
              2131231585, 2131886661, getString(R.string.help_admin), null));
      tips.add(
          new TipItem(
              2131231583, 2131886662, getString(R.string.msg_check_wifi), null));
      tips.add(
          new TipItem(
              2131231586,
              2131886663,
              getString(R.string.manual_pairing) + getString(R.string.brand_name),
              (v) -> onTipScanClicked(bottomImageTipDialog, v)));
      tips.add(
          new TipItem(
              2131231587,
              2131886664,
              getString(R.string.msg_help_site) + getString(R.string.brand_site),
              (v) -> onTipManualIpClicked(bottomImageTipDialog, v)));
      tips.add(
          new TipItem(
              2131231588, 2131886665, getString(R.string.help_feature), null));
      tips.add(
          new TipItem(
              2131231589, 2131886666, getString(R.string.help_monitor), null));
      tips.add(
          new TipItem(
              2131231590, 2131886667, getString(R.string.help_restart), null));
      tips.add(
          new TipItem(
              2131231591,
              2131886668,
              getString(R.string.help_center),
              (v) -> onTipSiteClicked(bottomImageTipDialog, v)));
    } else if (pageType == 6) {
      tips.add(
          new TipItem(
              2131231584, 2131886661, getString(R.string.must_ap_network_notify), null));
      tips.add(
          new TipItem(
              2131231583, 2131886662, getString(R.string.msg_check_wifi), null));

      tips.add(
          new TipItem(
              2131231588, 2131886663, getString(R.string.help_feature), null));
      tips.add(
          new TipItem(
              2131231589, 2131886664, getString(R.string.help_monitor), null));
      tips.add(new TipItem(2131231590, 2131886665, getString(R.string.help_restart), null));
      tips.add(
          new TipItem(
              2131231591, 2131886666, getString(R.string.help_center), (v) -> onTipGuideClicked(bottomImageTipDialog, v)));
    }

    return tips;
  }

  /**
   * Catches any exception from startActivity, for example when nothing handles the intent, and
   * logs it instead of crashing the screen.
   */
  private void tryStartActivity(Intent intent) {
    try {
      startActivity(intent);
    } catch (Exception e) {
      pageLogger.info("tryStartActivity error " + ", " + " e: " + e.toString());
    }
  }

  /**
   * Opens this screen in mode 8, device home.
   */
  public static Intent createHomeIntent(Context context) {
    return createIntentForType(context, 8);
  }

  /**
   * Opens this screen in mode 3, album.
   */
  public static Intent createAlbumIntent(Context context) {
    return createIntentForType(context, 3);
  }

  /**
   * Opens this screen in mode 1, mirroring.
   */
  public static Intent createMirrorIntent(Context context) {
    return createIntentForType(context, 1);
  }

  /**
   * Opens this screen in mode 2, file sending.
   */
  public static Intent createFileSendIntent(Context context) {
    return createIntentForType(context, 2);
  }

  /**
   * Opens this screen in mode 7, signage.
   */
  public static Intent createSignageIntent(Context context) {
    return createIntentForType(context, 7);
  }

  /**
   * Builds an explicit intent whose only extra is the mode under PAGE_TYPE.
   */
  public static Intent createIntentForType(Context context, int type) {
    Bundle data = new Bundle();
    data.putInt(pageTypeKey, type);
    Intent intent = new Intent(context, SelectDeviceActivity.class);
    intent.putExtras(data);
    return intent;
  }

  /**
   * The caller's bundle is copied before PAGE_TYPE is put, so type wins over any PAGE_TYPE already
   * in the bundle. In mode 2 the other extras are later passed on to FileSendActivity.
   */
  public static Intent createIntentWithExtras(Context context, int type, Bundle bundle) {
    Bundle data = new Bundle();
    data.putAll(bundle);
    data.putInt(pageTypeKey, type);
    Intent intent = new Intent(context, SelectDeviceActivity.class);
    intent.putExtras(data);
    return intent;
  }

  private void handleDeviceSelected(TargetDeviceInfo targetDeviceInfo) {
    // runOnUiThread runs the block at once on the main thread, or posts it otherwise.
    // onDeviceClicked therefore shows dialogs and starts activities on the main thread, whichever
    // thread reported pairing success.
    runOnUiThread(
        () -> {
          onDeviceClicked(targetDeviceInfo);
        });
  }

  @Override
  public void onDeviceClick(TargetDeviceInfo targetDeviceInfo) {
    // Records that the connection came from the auto-search list before any check runs.
    MirrorController.getInstance().setMirrorSource("AutoSearch");
    Analytics.logEventName("AutoSearch");

    selectedDevice = targetDeviceInfo;
    // The connecting overlay stays visible until onStatus hides it, whatever the result.
    overlayLayout.setVisibility(View.VISIBLE);
    new Thread(
            new Runnable() {
              // Runs on the main thread. When online, silent mode succeeds if the device is paired
              // and otherwise shows the pair dialog. First-time mode succeeds if paired, shows a
              // busy toast if busy, and otherwise shows the pair dialog. Any other mode ignores
              // the paired state: busy gets a toast, otherwise the pair dialog.
              private void onStatus(
                  TargetInfo.TargetStatus status, TargetDeviceInfo targetDeviceInfo) {
                overlayLayout.setVisibility(View.GONE);
                if (status == TargetInfo.TargetStatus.Online) {
                  int pairMode = targetDeviceInfo.getPairMode();
                  if (pairMode == TargetInfo.PAIR_MODE_SILENT) {
                    if (targetDeviceInfo.isPaired()) {
                      SelectDeviceActivity.this.onPairSuccess(targetDeviceInfo);
                    } else {
                      PairDialog.showPairDialog(getSupportFragmentManager());
                    }
                  } else if (pairMode == TargetInfo.PAIR_MODE_FIRST_TIME) {
                    if (targetDeviceInfo.isPaired()){
                      SelectDeviceActivity.this.onPairSuccess(targetDeviceInfo);

                    }else if (targetDeviceInfo.isBusy()){
                        ToastHelper.getInstance()
                            .showLongText(getString(R.string.target_is_busy));
                    } else {
                      PairDialog.showPairDialog(getSupportFragmentManager());
                    }
                  } else {
                    if (targetDeviceInfo.isBusy()) {
                        ToastHelper.getInstance().showLongText(getString(R.string.target_is_busy));
                    } else {
                      PairDialog.showPairDialog(getSupportFragmentManager());
                    }
                  }

                } else if (status == TargetInfo.TargetStatus.NetworkUnreachable) {
                  // An unreachable device is removed from the adapter before the failure screen
                  // opens with request code 104.
                  deviceAdapter.onDeviceLost(targetDeviceInfo.getDevice());
                  Intent intent = null;
                  intent =
                      ConnectFailActivity.createIntentFromDevice(
                          SelectDeviceActivity.this,
                          targetDeviceInfo,
                          "EP_SelectDeviceActivity_onItemClick",
                          getConnectType());
                  startActivityForResult(intent, 104);
                } else if (status == TargetInfo.TargetStatus.ServerClosed) {
                  DialogManager.createMessageDialog(
                      getString(R.string.conn_failed_station),
                      getString(R.string.conn_progress_upgrade),
                      getSupportFragmentManager());
                }
              }

              @Override
              public void run() {
                // The online check, which also updates the IP, runs on this new thread to keep
                // network work off the main thread. Only the resulting status is passed back to
                // the UI thread.
                final TargetInfo targetInfo = targetDeviceInfo.getTargetInfo();
                final TargetInfo.TargetStatus status = targetInfo.CheckOnlineAndUpdateIP();
                runOnUiThread(
                    () -> {
                      onStatus(status, targetDeviceInfo);
                    });
              }
            })
        .start();
  }

  /**
   * Linear layout manager that catches every exception from laying out children and prints its
   * stack trace, so a layout error leaves the list as it was instead of crashing the activity.
   */
  public class DeviceLinearLayoutManager extends LinearLayoutManager {
    public DeviceLinearLayoutManager(Context context) {
      super(context);
    }

    /**
     * @param recycler Recycler to use for fetching potentially cached views for a position
     * @param state Transient state of RecyclerView
     */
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
   * Delivered on the main thread while registered between onStart and onStop. It is ignored unless
   * this activity is the current one and the event is for Mirroring or File devices. Success
   * closes the buy dialog, sets the old-user flag and opens selectedDevice. Too_Much_Device and
   * every other status close it and show the event's message under the purchase-license title.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onVerifyEvent(VerifyEvent verifyEvent) {
    if (MirrorApplication.getInstance().getCurrentActivity() != this) {
      return;
    }

    if (verifyEvent.deviceType != DeviceType.Mirroring && verifyEvent.deviceType != DeviceType.File) {
      return;
    }
    if (verifyEvent.status == AuthStatus.Success) {

      if(buyDialog != null) {
        buyDialog.dismissSafely();
      }
      MirrorApplication.getInstance().setOldUserFlag(true);
      openTarget(selectedDevice);

    } else if (verifyEvent.status == AuthStatus.Too_Much_Device) {
      if(buyDialog != null) {
        buyDialog.dismissSafely();
      }
      DialogManager.createMessageDialog(
          MirrorApplication.getInstance().getString(R.string.purchase_license),
          verifyEvent.message,
          getSupportFragmentManager());
    } else {
      if(buyDialog != null) {
        buyDialog.dismissSafely();
      }
      DialogManager.createMessageDialog(
          MirrorApplication.getInstance().getString(R.string.purchase_license),
          verifyEvent.message,
          getSupportFragmentManager());
    }
  }

  /**
   * Marks each added item as finished at once and returns false, so no add animation is queued and
   * new devices appear without a fade. Other changes use the default animations.
   */
  public class DeviceItemAnimator extends DefaultItemAnimator {
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
      dispatchAddFinished(holder);
      return false;
    }
  }
}
