/*
 * Guides the user through moving a network device, reached at an IP address given in the launch
 * intent, onto a 2.4 GHz Wi-Fi network and then adjusting its overscan value. Location checks gate
 * a Wi-Fi scan whose filtered results fill the list. Tapping a row posts the SSID, plus a password
 * for secured networks, to the device's CGI endpoint. After the user joins that network in the
 * system picker, a delayed UPnP search looks for a device whose friendly name contains the launch
 * name, and that device's host replaces mIp. The settings page is then fetched and parsed for the
 * overscan value, which the seek bar edits and posts back; mIp, mSSID and the shared progress
 * dialog carry state between these steps, and each network callback hops to the UI thread before
 * touching views.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.lib.dlna.manager.DeviceManager;

import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.NetRequestListener;
import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.NetRequestUtil;
import com.obtazo.swiftlink.mirror.ui.ProgressButton;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jupnp.model.meta.Device;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class EasyStreamSettingActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate: the device's address, its name (matched against scanned
     * SSIDs and UPnP friendly names), and the SSID to mark as currently connected.
     */
    public static final String KEY_IP = "key_ip";
    public static final String KEY_NAME = "key_name";
    public static final String KEY_SSID = "key_ssid";

    /**
     * What codes for EventHandler: the failure code is posted with a 5 s delay as a discovery
     * timeout, and a successful match removes it before posting the success code.
     */
    private static final int MSG_UPNP_DISCOVER_FAILED = 0;
    private static final int MSG_UPNP_DISCOVER_SUCCESSFUL = 1;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; they share values
     * with the message codes, but the two sets are never compared with each other.
     */
    private static final int REQUEST_CODE_CONFIG_WIFI = 1;
    private static final int REQUEST_CODE_LOCATION_SERVICE = 2;

    /**
     * Host used in every device URL; it starts as the intent value and is overwritten with the
     * host of the device found by UPnP.
     */
    private String mIp;
    private String mName;
    /**
     * SSID whose row shows the connected icon and takes no clicks; it is reassigned when the user
     * confirms having joined a network in the sendPost dialog.
     */
    private String mSSID;

    private WifiManager mWifiManager;
    /**
     * Created once in onCreate; each UPnP search calls init on it, and EventHandler destroys it
     * after every outcome, so the next search starts again from init.
     */
    private DeviceManager mUPNPDeviceManager;

    /**
     * One dialog reused for scanning-free network steps (connecting, loading, sending) with a new
     * message each time; it cannot be cancelled, so only the request callbacks and EventHandler
     * dismiss it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Besides starting a scan when clicked, its progress run doubles as the scan timeout in
     * scanWiFi.
     */
    private ProgressButton mRefresh;
    private TextView mEmptyView;

    private WiFiAdapter mWiFiAdapter;

    /**
     * This container and mMoreSettingContainer are swapped by loadMoreSettings once the device's
     * settings have been parsed.
     */
    private View mWiFiSettingContainer;

    private View mMoreSettingContainer;
    private TextView mScreenSize;
    /**
     * Screen size is progress + 1; the label placement divides by 99, so the label tracks the
     * thumb when the bar's maximum is 99.
     */
    private SeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentLayout(R.layout.activity_easy_stream_setting);
        setTitle(R.string.easy_stream_setting);

        // WiFi setting views
        mWiFiSettingContainer = findViewById(R.id.setting_wifi_container);

        TextView tipView = (TextView) findViewById(R.id.tip_why_no_wifi);
        setNoWiFiTip(tipView);

        tipView = (TextView) findViewById(R.id.tip_why_connect_wifi);
        setConnectWiFiTip(tipView);

        ListView wifiList = (ListView) findViewById(R.id.wifi_list);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        // The empty view doubles as the status line, showing "searching" during a scan and the
        // no-networks text afterwards.
        wifiList.setEmptyView(mEmptyView);
        mWiFiAdapter = new WiFiAdapter();
        wifiList.setAdapter(mWiFiAdapter);

        // Refresh button
        mRefresh = (ProgressButton) findViewById(R.id.refresh);
        mRefresh.setOnClickListener(this);

        // More button
        Button more = (Button) findViewById(R.id.more);
        more.setOnClickListener(this);

        // More settings views
        mMoreSettingContainer = findViewById(R.id.setting_more_container);
        mScreenSize = (TextView) findViewById(R.id.screen_size);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        Button submit = (Button) findViewById(R.id.submit_overscan);
        submit.setOnClickListener(this);

        // Not cancellable by touch or back, so the user waits until the matching request or
        // discovery step finishes.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        mIp = getIntent().getStringExtra(KEY_IP);
        mName = getIntent().getStringExtra(KEY_NAME);
        mSSID = getIntent().getStringExtra(KEY_SSID);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mUPNPDeviceManager = new DeviceManager();
        // Created on the main thread, so the no-argument Handler constructor binds it to the main
        // looper and handleMessage runs on the UI thread.
        mEventHandler = new EventHandler();

        // A scan starts as soon as the screen opens, subject to the location checks.
        checkPermissionAndScanWiFi();
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered only while a scan is pending, and onScanWiFiFinished
        // unregisters it, so here it is often already gone; unregisterReceiver then throws
        // IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(mWiFiScanReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
        super.onDestroy();
    }

    /**
     * Turns the whole tip text into one underlined clickable span that opens an explanatory
     * dialog.
     */
    private void setNoWiFiTip(TextView tipView) {
        // The original highlight color is captured before updateDrawState can replace it with
        // transparent, so the pressed state can restore it later.
        final int highlightColor = tipView.getHighlightColor();
        final String tip = getString(R.string.tip_why_can_not_find_wifi);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                builder.setMessage(R.string.content_why_can_not_find_wifi);
                builder.setPositiveButton(R.string.btn_ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Redrawing the tip runs updateDrawState again, which clears the selection
                        // highlight left behind once the dialog closes.
                        widget.invalidate();
                    }
                });
                builder.create().show();
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);

                // LinkMovementMethod highlights the clicked span; the highlight shows while the
                // view is pressed and is transparent otherwise.
                if (tipView.isPressed()) {
                    tipView.setHighlightColor(highlightColor);
                } else {
                    tipView.setHighlightColor(getResources().getColor(android.R.color.transparent));
                }
            }
        }, 0, tip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tipView.setText(spannableString);
        // Without a movement method, a ClickableSpan receives no clicks.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same mechanism as setNoWiFiTip with different strings; changes to one usually belong in
     * both.
     */
    private void setConnectWiFiTip(TextView tipView) {
        final int highlightColor = tipView.getHighlightColor();
        final String tip = getString(R.string.tip_why_need_connect_to_wifi);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                builder.setMessage(R.string.content_why_need_connect_to_wifi);
                builder.setPositiveButton(R.string.btn_ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        widget.invalidate();
                    }
                });
                builder.create().show();
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);

                if (tipView.isPressed()) {
                    tipView.setHighlightColor(highlightColor);
                } else {
                    tipView.setHighlightColor(getResources().getColor(android.R.color.transparent));
                }
            }
        }, 0, tip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tipView.setText(spannableString);
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh: {
                checkPermissionAndScanWiFi();
                break;
            }

            case R.id.more: {
                loadMoreSettings();
                break;
            }

            case R.id.submit_overscan: {
                submitOverscan();
                break;
            }
        }
    }

    /**
     * Three-step gate before scanning: a location provider (network or GPS) must be enabled, then
     * either fine or coarse location must be granted, and only then does scanWiFi run. Cancelling
     * either dialog leaves the list as it was.
     */
    private void checkPermissionAndScanWiFi() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.need_location_service);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Intent intent = new Intent();
                    // Opens location settings by action string and falls back to general settings
                    // if no activity handles it; returning from either lands in onActivityResult,
                    // which reruns this check.
                    intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                    try {
                        startActivityForResult(intent, REQUEST_CODE_LOCATION_SERVICE);
                    } catch (ActivityNotFoundException e) {
                        intent.setAction("android.settings.SETTINGS");
                        try {
                            startActivityForResult(intent, REQUEST_CODE_LOCATION_SERVICE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        } else if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.need_location_permission);
            builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Only fine location is requested, even though coarse alone passes the check
                    // above, and onRequestPermissionsResult reacts only to a fine-location grant.
                    PermissionUtil.requestPermission(EasyStreamSettingActivity.this, null,
                            Manifest.permission.ACCESS_FINE_LOCATION, 0);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        } else {
            scanWiFi();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Below Android M, permissions are granted at install time, so there is nothing to handle
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Empty arrays arrive when the request is interrupted; together with the length check
        // below, this keeps the index loop within both arrays.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        if (permissions.length != grantResults.length) {
            return;
        }

        // Scans once the fine-location entry is granted; a denial does nothing, and the list keeps
        // its previous state.
        for (int i = 0; i < permissions.length; i++) {
            if (TextUtils.equals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    scanWiFi();
                    break;
                }
            }
        }
    }

    private void scanWiFi() {
        // Status shown through the empty view while the adapter is cleared below.
        mEmptyView.setText(R.string.searching);

        // The progress listener acts as a timeout: if the button's progress run ends before the
        // scan broadcast arrives, the scan finishes with no results.
        mRefresh.setOnProgressListener(new ProgressButton.ProgressListener() {
            @Override
            public void onProgressStatusChanged(boolean inProgress) {
                if (!inProgress) {
                    onScanWiFiFinished(false);
                }
            }
        });
        // The button's progress run bounds the wait for scan results.
        mRefresh.startProgress(5);

        // Cleared before scanning so results from a previous scan do not remain under the new
        // status text.
        mWiFiAdapter.clear();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered for each scan and unregistered in onScanWiFiFinished, so broadcasts outside a
        // pending scan are not handled.
        registerReceiver(mWiFiScanReceiver, intentFilter);
        // The return value is not checked; the scan ends through either the broadcast or the
        // progress timeout.
        mWifiManager.startScan();
    }

    private BroadcastReceiver mWiFiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every SCAN_RESULTS_AVAILABLE broadcast counts as finished; whether the results were
            // freshly updated is not examined, so cached results may be listed.
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                onScanWiFiFinished(true);
            }
        }
    };

    /**
     * Entered from the receiver with true or from the progress timeout with false. If it runs
     * after the receiver has already been removed, unregisterReceiver throws and the catch below
     * skips the rest.
     */
    private void onScanWiFiFinished(boolean resultsAvailable) {
        try {
            // The listener is detached first so the timeout path cannot run this method again
            // after the broadcast has already handled it.
            mRefresh.setOnProgressListener(null);

            unregisterReceiver(mWiFiScanReceiver);

            // On the timeout path nothing is listed; only the no-networks text is set below.
            if (resultsAvailable) {
                mRefresh.stop();

                List<ScanResult> scanResults = mWifiManager.getScanResults();
                if (scanResults != null && !scanResults.isEmpty()) {
                    Iterator<ScanResult> iterator = scanResults.iterator();
                    while (iterator.hasNext()) {
                        ScanResult scanResult = iterator.next();
                        if (TextUtils.isEmpty(scanResult.SSID)) {
                            iterator.remove();
                        } else if (scanResult.SSID.length() != scanResult.SSID.getBytes().length) {
                            // Remove wifi with name containing non ASCII characters
                            iterator.remove();
                        } else if (scanResult.SSID.equals(mName)) {
                            // Remove current Easy Stream
                            iterator.remove();
                        } else if (scanResult.frequency > 4900 && scanResult.frequency < 5900) {
                            // Remove 5G wifi
                            iterator.remove();
                        }
                    }

                    // The adapter was cleared in scanWiFi, so when everything is filtered out, the
                    // empty view shows instead of a list.
                    if (!scanResults.isEmpty()) {
                        mWiFiAdapter.setScanResults(scanResults);
                    }
                }
            }

            // Set on both paths; it is visible only when the adapter holds no rows.
            mEmptyView.setText(R.string.no_available_wifi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from location settings reruns the permission checks, whatever the result code.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_SERVICE: {
                checkPermissionAndScanWiFi();
                break;
            }

            case REQUEST_CODE_CONFIG_WIFI: {
                // Reached whatever the result code of the Wi-Fi picker. The dialog stays up
                // through the 3 s pause and the UPnP search, and EventHandler dismisses it.
                mProgressDialog.setMessage(getString(R.string.connecting));
                mProgressDialog.show();
                // The pause runs on a plain background thread so the UI thread is not blocked; an
                // interrupt only shortens the wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Skips discovery once the activity is destroyed, so no views or dialogs
                        // of a dead activity are touched.
                        if (!isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After a 3 second wait, try to find the EasyStream
                                    searchByUPNP();
                                }
                            });
                        }
                    }
                }).start();
                break;
            }
        }
    }

    /**
     * Called by DeviceManager for each device it finds. A match only posts to mEventHandler, so
     * the dialogs are shown from the main thread.
     */
    private DeviceManager.DeviceChangeListener mUPNPDeviceListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceAdded(final Device device) {
            // Substring match: with a launch name of "ES", a friendly name of "ES-Living" also
            // matches. The matched device's base URL host becomes the new mIp.
            if (device.getDetails().getFriendlyName().contains(mName)) {
                // EasyStream found
                mEventHandler.removeMessages(MSG_UPNP_DISCOVER_FAILED);
                mEventHandler.sendMessage(mEventHandler.obtainMessage(MSG_UPNP_DISCOVER_SUCCESSFUL,
                        device.getDetails().getBaseURL().getHost()));
            }
        }

        @Override
        public void onDeviceRemoved(final Device device, final boolean isEmpty) {
        }
    };

    /**
     * Assigned in onCreate before any scan or search can use it.
     */
    private EventHandler mEventHandler;

    /**
     * The 5 s failure timeout is queued first, so discovery always ends with a message even when
     * no device answers; init must precede registering the listener and searching.
     */
    private void searchByUPNP() {
        mEventHandler.sendEmptyMessageDelayed(MSG_UPNP_DISCOVER_FAILED, 5000);

        mUPNPDeviceManager.init();
        mUPNPDeviceManager.registerDeviceChangeListener(mUPNPDeviceListener);
        mUPNPDeviceManager.search(DlnaManager.avTransportType, 5);
    }

    /**
     * Handles both discovery outcomes on the main thread. Either way it unregisters the listener
     * and destroys the DeviceManager, so a later search starts from init.
     */
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            // After the activity is gone, it only releases the UPnP resources, without touching
            // the progress dialog or showing any dialog.
            if (isDestroyed()) {
                mUPNPDeviceManager.unregisterDeviceChangeListener(mUPNPDeviceListener);
                mUPNPDeviceManager.destroy();
                return;
            }

            mProgressDialog.dismiss();

            switch (msg.what) {
                case MSG_UPNP_DISCOVER_FAILED:
                case MSG_UPNP_DISCOVER_SUCCESSFUL: {
                    mUPNPDeviceManager.unregisterDeviceChangeListener(mUPNPDeviceListener);
                    mUPNPDeviceManager.destroy();
                    // Failure leaves nothing to configure, so its only button closes the screen.
                    // On success, the host from msg.obj is stored before loadMoreSettings builds
                    // URLs from mIp.
                    if (msg.what == MSG_UPNP_DISCOVER_FAILED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                        builder.setMessage(R.string.setting_connect_to_easy_stream_failed);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    } else {
                        mIp = (String) msg.obj;
                        AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                        builder.setMessage(R.string.setting_connect_to_easy_stream_successfully);
                        builder.setPositiveButton(R.string.more_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                loadMoreSettings();
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Fetches the device's settings page and looks for an input named overscan. Its value
     * attribute is parsed as an int and shown as progress value - 1, so a value of 95 puts the bar
     * at 94. Only when parsing works are the Wi-Fi views hidden and the more-settings views shown.
     */
    private void loadMoreSettings() {
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();

        Map<String, String> headerMap = new HashMap<>();
        // "%1s" is a minimum width of 1, not an argument index, so it formats like "%s"; the
        // Referer names the device's home page.
        headerMap.put("Referer", String.format("http://%1s/cgi-bin/home.cgi", mIp));

        String url = String.format("http://%1s/cgi-bin/settings.cgi", mIp);
        NetRequestUtil.executeGetRequestAsync(url, headerMap, 1,
                false, false, new NetRequestListener() {
                    @Override
                    public void onNetRequestResult(final NetRequestResult requestResult) {
                        if (!isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    // The response body is read from the mJsonResult field but
                                    // parsed as HTML. A missing input, a missing or non-numeric
                                    // value, or any other exception falls through to the
                                    // unknown-error toast.
                                    if (requestResult.mNetErrorCode == NetRequestError.Ok) {
                                        try {
                                            Elements elements = Jsoup.parse(requestResult.mServerResponse.mJsonResult)
                                                    .select("input[name=overscan]");
                                            if (elements.size() > 0) {
                                                int screenSize = Integer.valueOf(elements.get(0).attributes().get("value"));
                                                mSeekBar.setProgress(screenSize - 1);

                                                mWiFiSettingContainer.setVisibility(View.INVISIBLE);
                                                mMoreSettingContainer.setVisibility(View.VISIBLE);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        ToastUtil.getInstance().showLongResource(R.string.error_unknown);
                                    } else {
                                        // A client-side network failure and any other error code
                                        // get different messages, distinguishing the phone's fault
                                        // from the device's.
                                        ToastUtil.getInstance().showLongResource(
                                                requestResult.mNetErrorCode == NetRequestError.ClientNetworkFailed
                                                        ? R.string.request_failed_by_self
                                                        : R.string.request_failed_by_easy_stream);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Keeps the size label over the thumb. It shows progress + 1 and sets the label's left margin
     * to the bar's margin + start padding + usable width * progress / 99 - half the label width.
     * For example, a 1000 px bar with 50 px padding on each side has 900 px usable; at progress 49
     * that gives 900 * 49 / 99 = 445 in integer math, so with a 0 margin and an 80 px label the
     * margin is 50 + 445 - 40 = 455.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Also runs for the programmatic setProgress in loadMoreSettings, so the label is
            // placed when the settings load as well.
            mScreenSize.setText(String.valueOf(progress + 1));
            LinearLayout.LayoutParams seekLayoutParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
            int paddingStart = seekBar.getPaddingStart();
            int paddingEnd = seekBar.getPaddingEnd();
            int seekWidthWithoutPadding = (seekBar.getWidth() - paddingStart - paddingEnd);

            LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) mScreenSize.getLayoutParams();
            textViewLayoutParams.leftMargin = seekLayoutParams.leftMargin
                    + paddingStart
                    + seekWidthWithoutPadding * progress / 99
                    - mScreenSize.getWidth() / 2;
            mScreenSize.setLayoutParams(textViewLayoutParams);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    /**
     * Posts the size as a url-encoded form: progress 94 sends "overscan=95". Only a failed request
     * produces feedback; success just closes the progress dialog.
     */
    private void submitOverscan() {
        int size = mSeekBar.getProgress() + 1;

        mProgressDialog.setMessage(getString(R.string.sending));
        mProgressDialog.show();

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Referer", String.format("http://%1s/cgi-bin/settings.cgi", mIp));

        String url = String.format("http://%1s/cgi-bin/overscan.cgi", mIp);
        String body = String.format("overscan=%1d", size);
        NetRequestUtil.executePostRequestAsync(url, headerMap, body, ContentType.App_Urlencoded,
                1, false, false, new NetRequestListener() {
                    @Override
                    public void onNetRequestResult(final NetRequestResult requestResult) {
                        if (!isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    if (requestResult.mNetErrorCode != NetRequestError.Ok) {
                                        ToastUtil.getInstance().showLongResource(R.string.error_unknown);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Backs the Wi-Fi list with the filtered scan results and starts the device configuration when
     * a row is tapped.
     */
    private class WiFiAdapter extends BaseAdapter {

        private ArrayList<ScanResult> mScanResults = new ArrayList<>();

        /**
         * Copies the given results into its own list, so later changes to the caller's list do not
         * affect the rows.
         */
        void setScanResults(List<ScanResult> scanResults) {
            mScanResults.clear();
            mScanResults.addAll(scanResults);
            notifyDataSetChanged();
        }

        void clear() {
            mScanResults.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mScanResults.size();
        }

        @Override
        public ScanResult getItem(final int position) {
            return mScanResults.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        /**
         * Cached in each row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView mName;
            TextView mSecured;
            ImageView mConnected;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(EasyStreamSettingActivity.this)
                        .inflate(R.layout.item_wifi_scan_result, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mName = (TextView) view.findViewById(R.id.name);
                viewHolder.mSecured = (TextView) view.findViewById(R.id.secured);
                viewHolder.mConnected = (ImageView) view.findViewById(R.id.connected);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            final ScanResult scanResult = getItem(position);
            viewHolder.mName.setText(scanResult.SSID);

            // Empty capabilities or exactly "[ESS]" count as open; anything else, such as
            // "[WPA2-PSK-CCMP][ESS]", counts as secured.
            if (!TextUtils.isEmpty(scanResult.capabilities) && !scanResult.capabilities.equals("[ESS]")) {
                viewHolder.mSecured.setText(R.string.wifi_secured);
            } else {
                viewHolder.mSecured.setText(R.string.wifi_open);
            }

            // The listener must be reset in both branches because a recycled row may still hold
            // the click listener of the network it showed before.
            if (scanResult.SSID.equals(mSSID)) {
                viewHolder.mConnected.setVisibility(View.VISIBLE);
                view.setOnClickListener(null);
            } else {
                viewHolder.mConnected.setVisibility(View.INVISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        connectToWiFi(scanResult);
                    }
                });
            }

            return view;
        }

        /**
         * Secured networks (same test as getView) need a password from a dialog first; open
         * networks are posted immediately with no password.
         */
        private void connectToWiFi(final ScanResult scanResult) {
            if (!TextUtils.isEmpty(scanResult.capabilities) && !scanResult.capabilities.equals("[ESS]")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                // The "[wifi_name]" placeholder in the title string is replaced with the network's
                // SSID.
                builder.setTitle(getString(R.string.input_wifi_password).replace("[wifi_name]", scanResult.SSID));

                View view = LayoutInflater.from(EasyStreamSettingActivity.this)
                        .inflate(R.layout.dialog_wifi_password, null);
                final EditText passwordEditText = (EditText) view.findViewById(R.id.password);
                builder.setView(view);

                builder.setPositiveButton(R.string.connect_to_wifi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String password = null;
                        Editable editable = passwordEditText.getText();
                        if (editable != null) {
                            password = editable.toString();
                        }
                        // Passwords shorter than 8 chars are rejected with a toast. The dialog
                        // still closes, so the user taps the row again to retry.
                        if (TextUtils.isEmpty(password) || password.length() < 8) {
                            ToastUtil.getInstance().showLongResource(R.string.invalid_password);
                            return;
                        }

                        sendPost(scanResult, password);
                    }
                });

                builder.setNegativeButton(R.string.btn_cancel, null);

                builder.create().show();
            } else {
                sendPost(scanResult, null);
            }
        }

        /**
         * Posts the chosen network to the device's connect endpoint, then asks the user to switch
         * the phone to that network.
         */
        private void sendPost(final ScanResult scanResult, final String password) {
            String url = String.format("http://%1s/cgi-bin/connect.cgi", mIp);

            // All "%Ns" and "%4d" here are widths of at least N, not argument indexes, so the
            // arguments are used in order. The SSID and capabilities are URI-encoded; the BSSID is
            // inserted as is.
            String referUrl = String.format("http://%1s/cgi-bin/dialog.cgi?ssid=%2s&bssid=%3s&freq=%4d&flags=%5s",
                    mIp, Uri.encode(scanResult.SSID), scanResult.BSSID, scanResult.frequency, Uri.encode(scanResult.capabilities));
            String postBody;
            // Without a password, the body carries only ssid and flags. For SSID "Home Net" and
            // capabilities "[ESS]", it is "ssid=Home%20Net&flags=%5BESS%5D". With a password, the
            // password and coding=ascii are appended, which fits the ASCII-only SSID filter in
            // onScanWiFiFinished.
            if (TextUtils.isEmpty(password)) {
                postBody = String.format("ssid=%1s&flags=%2s", Uri.encode(scanResult.SSID),
                        Uri.encode(scanResult.capabilities));
            } else {
                postBody = String.format("ssid=%1s&flags=%2s&password=%3s&coding=ascii",
                        Uri.encode(scanResult.SSID), Uri.encode(scanResult.capabilities), Uri.encode(password));
            }

            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Referer", referUrl);

            mProgressDialog.setMessage(getString(R.string.sending));
            mProgressDialog.show();

            NetRequestUtil.executePostRequestAsync(url, headerMap, postBody, ContentType.App_Urlencoded,
                    1, false, false, new NetRequestListener() {
                        @Override
                        public void onNetRequestResult(final NetRequestResult requestResult) {
                            if (!isDestroyed()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The confirmation dialog appears whatever the request's
                                        // error code.
                                        mProgressDialog.dismiss();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamSettingActivity.this);
                                        View view = LayoutInflater.from(EasyStreamSettingActivity.this)
                                                .inflate(R.layout.dialog_check_easy_stream_wifi, null);
                                        TextView messageTextView = (TextView) view.findViewById(R.id.message);
                                        String tip = getString(R.string.tip_wifi_info_send)
                                                .replace("[wifi_name]", scanResult.SSID)
                                                + "\n\n";
                                        String summary = getString(R.string.tip_confirm_wifi)
                                                .replace("[wifi_name]", scanResult.SSID);
                                        // The link covers only the second paragraph: with a
                                        // 30-char tip, the "\n\n" makes the prefix 32 chars, so a
                                        // 20-char summary spans 32 to 52.
                                        int linkStartIndex = tip.length();
                                        int linkEndIndex = linkStartIndex + summary.length();
                                        SpannableString messageSpannableString = new SpannableString(tip + summary);
                                        messageSpannableString.setSpan(new ClickableSpan() {
                                            @Override
                                            public void onClick(final View widget) {
                                                // Opens a bundled HTML help page about which network
                                                // to choose.
                                                Html5Activity.launch(EasyStreamSettingActivity.this, "",
                                                        "file:///android_asset/easy_stream/which_wifi.html");
                                            }

                                            @Override
                                            public void updateDrawState(final TextPaint ds) {
                                                super.updateDrawState(ds);
                                                ds.setUnderlineText(true);
                                            }
                                        }, linkStartIndex, linkEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        messageTextView.setText(messageSpannableString);
                                        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                                        builder.setCancelable(false);
                                        builder.setView(view);
                                        final AlertDialog alertDialog = builder.create();
                                        // Confirming records the SSID as current and refreshes the
                                        // rows, then opens the system Wi-Fi picker, falling back
                                        // to Wi-Fi settings. Returning from either triggers the
                                        // UPnP rediscovery in onActivityResult. If neither
                                        // activity starts, no rediscovery follows.
                                        view.findViewById(R.id.connected).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                mSSID = scanResult.SSID;
                                                mWiFiAdapter.notifyDataSetChanged();

                                                Intent intent = new Intent();
                                                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                                                try {
                                                    startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                                                } catch (ActivityNotFoundException e) {
                                                    intent.setAction("android.settings.WIFI_SETTINGS");
                                                    try {
                                                        startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                                alertDialog.dismiss();
                                            }
                                        });
                                        // Declining only closes the dialog and leaves the user on
                                        // the network list.
                                        view.findViewById(R.id.unconnected).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });
                            }
                        }
                    });
        }
    }
}
