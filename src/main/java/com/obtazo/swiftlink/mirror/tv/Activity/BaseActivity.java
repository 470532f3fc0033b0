/*
 * Shows the device name and network status, and answers pairing requests from other devices.
 * Network callbacks from the shared NetworkUtil and delayed reposts on a main-thread Handler both
 * call refreshStatus, which writes SSID, Ethernet or no-network text. A PAIR request on EventBus
 * opens a ConnectDialog whose buttons post Agree or Deny back on the bus. Bus registration follows
 * onStart/onStop, while network listeners are added in onResume and removed in onDestroy.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.ToolbarActivity;
import com.obtazo.swiftlink.mirror.service.model.EventPairResult;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.ui.ConnectDialog;
import com.obtazo.swiftlink.mirror.tv.util.DeviceType;
import com.obtazo.swiftlink.mirror.tv.util.EventResponseMessage;
import com.obtazo.swiftlink.mirror.tv.util.Events;
import com.obtazo.swiftlink.mirror.tv.util.PairCancelEvent;
import com.obtazo.swiftlink.mirror.tv.util.RequestEnvelope;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import analytics.AnalyticsManager;
import org.greenrobot.eventbus.EventBus;

public class BaseActivity extends ToolbarActivity implements NetworkUtil.ConnectionListener, NetworkUtil.ApListener {


  /**
   * While true, scheduleRefresh posts nothing; refreshStatus sets it per network type before
   * rescheduling.
   */
  private boolean retryScheduled = false;
  private ImageView statusIcon;

  /**
   * Bound to the main looper so delayed refreshes touch views on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Posts one refreshStatus call 1500 ms later; since that refresh may call back here, polling
   * chains for as long as the flag stays false.
   */
  private void scheduleRefresh() {
    if (!retryScheduled) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          refreshStatus();
        }
      }, 1500);
    }
  }

  /**
   * Kept so a new request or a cancel event can close the open prompt.
   */
  ConnectDialog pairDialog;
  protected NetworkUtil connectionManager = NetworkUtil.getInstance();

  /**
   * Cancelling any open prompt first keeps at most one pairing dialog on screen.
   */
  private void showPairDialog(String modelNumber, final String uuid,final DeviceType deviceType) {
    if(pairDialog != null) {
      pairDialog.cancel();
    }

    // The "[device_name]" placeholder in the resource text becomes the requester's model number.
    pairDialog = new ConnectDialog(this,
            getString(R.string.connect_display_info).replace("[device_name]", modelNumber),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The response is posted before the dialog closes; analytics records "Yes" here
                // and "No" on deny, with the device type name.
                EventBus.getDefault().post(new EventResponseMessage(Events.EventResponse.Agree));
                AnalyticsManager.getInstance().sendEvent(new EventPairResult("Yes",deviceType.name()).toJson(),NeroMessage.EVENT_PAIR_RESULT);
                pairDialog.cancel();
              }
            }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventBus.getDefault().post(new EventResponseMessage(Events.EventResponse.Deny));
        AnalyticsManager.getInstance().sendEvent(new EventPairResult("No",deviceType.name()).toJson(),NeroMessage.EVENT_PAIR_RESULT);
        pairDialog.cancel();
      }
    });

    pairDialog.show();
  }
  private TextView deviceNameView;
  private TextView statusView;
  /**
   * A null view is ignored; otherwise it is remembered so onResume can re-read the name.
   */
  protected void bindDeviceName(TextView view) {
    if(view == null) {
      return;
    }
    deviceNameView = view;
    view.setText(
        MirrorApplication.getInstance().getDeviceName());
  }

  /**
   * Checks access point first, then Wi-Fi or Ethernet, then none; does nothing while statusView is
   * unset.
   */
  protected void refreshStatus() {
    if(statusView == null) {
      return;
    }
    if(connectionManager.isApEnabled()) {
      String str = connectionManager.getApSsid();
      // When the name equals the waiting text both views are hidden, though the text is still
      // written.
      if (TextUtils.equals(str, getString(R.string.waiting_established_info))) {
        statusView.setVisibility(View.INVISIBLE);
        statusIcon.setVisibility(View.INVISIBLE);
      }
      statusView.setText(str);
    } else if(connectionManager.isWifiOrEthernet()) {
      if(connectionManager.isWifi()) {
        String str = connectionManager.getConnectionSsid();
        if (TextUtils.equals(str, getString(R.string.waiting_established_info))) {
          statusView.setVisibility(View.INVISIBLE);
          statusIcon.setVisibility(View.INVISIBLE);
        }
        statusView.setText(str);
        // With the flag now true the next call posts nothing, so Wi-Fi status changes only through
        // network callbacks.
        retryScheduled = true;
        scheduleRefresh();
      } else {
        statusView.setText(getString(R.string.ethernet));
        // Clearing the flag lets scheduleRefresh repost, so Ethernet status is rechecked every
        // 1500 ms until a refresh lands in the no-network branch, which does not reschedule.
        retryScheduled = false;
        scheduleRefresh();
      }
    }else {
      statusView.setText(getString(R.string.no_network));
      retryScheduled = false;
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Added on each resume and removed only in onDestroy, so callbacks may still arrive while
    // stopped.
    connectionManager.addConnectionListener(this,true);
    connectionManager.addApListener(this,true);
    if(deviceNameView != null) {
      bindDeviceName(deviceNameView);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with unregister in onStop, so bus events are handled only while started.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    connectionManager.removeConnectionListener(this);
    connectionManager.removeApListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetRequestEvent(RequestEnvelope event) {
    // Pairing prompts are suppressed during mirroring; other request types are ignored.
    if (event.request == Events.EventRequest.PAIR &&
            MirrorManager.getInstance().getMirrorStatus() != MirrorStatus.Mirroring) {

      showPairDialog(event.info.getModelNumber(), event.info.getUuid(),DeviceType.fromValue(event.info.getDeviceTypeValue()));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGotPairCancelEvent(PairCancelEvent switchToHomeByPairCancel) {
    Dialog dialog = pairDialog;
    if(dialog != null && dialog.isShowing()) {
      pairDialog.cancel();
    }
  }

  /**
   * Both network callbacks ignore their arguments and re-read state through refreshStatus.
   */
  @Override
  public void onApChanged(boolean isClient, String host,String str) {
    refreshStatus();
  }

  @Override
  public void onConnectionChanged(boolean isConnected, int type, String host, String str) {
    refreshStatus();
  }
}
