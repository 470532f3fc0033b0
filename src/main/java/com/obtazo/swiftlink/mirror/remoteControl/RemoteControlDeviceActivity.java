/*
 * Lists receivers of one DNS-SD service type found on the local network, and opens a remote
 * control screen for the one the user taps. Discovery is restarted from onResume through onRefresh
 * and on each connectivity change, and it is stopped on pause and on destroy. Each found service
 * goes to resolveOrQueue, which runs one resolve at a time and queues the rest until the shared
 * resolve listener calls back. Resolved services that pass a TXT-attribute check become
 * RemoteTvInfo entries in DeviceAdapter, deduplicated by IP, and an adapter observer switches
 * between the empty layout and the list layout. Around that, the activity shows the Wi-Fi state
 * row, the help dialogs and, after a remote session returns, a possible rating prompt.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import com.obtazo.swiftlink.mirror.ui.SpacesItemDecoration;
import tip.TipItem;
import app.util.EncodeUtil;
import app.util.NetworkMonitor;
import app.util.UiUtil;
import app.popup.RateMeDialog;
import remote.command.CommandManager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseToolbarActivity;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogAction;
import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.imagetip.BottomImageTipDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.videotip.VideoDialogFragment;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.ImgView.DraggableImageView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class RemoteControlDeviceActivity extends BaseToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, NetworkMonitor.ConnectivityListener {
    private Logger logger = Logger.getLogger(RemoteControlDeviceActivity.class);

    private TextView nameText, ssidText, tipText;
    private ImageView ssidIcon, headerImage, loadingIcon;
    private ValueAnimator loadingAnimator;
    private DraggableImageView helpImage;
    private RecyclerView deviceList;
    private DeviceAdapter deviceAdapter;
    private NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.DiscoveryListener discoveryListener;
    private ConstraintLayout emptyLayout,contentLayout;
    private SwipeRefreshLayout refreshLayout;
    private VideoDialogFragment videoDialog;
    private AlertDialog alertDialog;

    /**
     * Raw map emptied together with the device list each time DeviceAdapter.resetDevices runs.
     */
    private HashMap hostCache;
    private BottomImageTipDialog tipDialog;
    {
        hostCache = new HashMap();
    }
    /**
     * Set when a list row is tapped, and read later by SelectedDeviceRunnable on a background
     * thread.
     */
    private RemoteTvInfo selectedDevice = null;
    /**
     * Passed to startActivityForResult for the remote screen and matched again in onActivityResult
     * to decide on the rating prompt.
     */
    public final int requestCode = 100;
    /**
     * Unbounded deque, so put never blocks the discovery callback; it holds services found while
     * another resolve is in flight.
     */
    private LinkedBlockingDeque pendingQueue = new LinkedBlockingDeque();//等待解析的
    /**
     * Volatile because discovery and resolve callbacks write and read it from threads other than
     * the UI thread.
     */
    private volatile boolean resolving = false;//是否正在解析
    /**
     * Timestamp in milliseconds, used by showImageTips to ignore taps that come less than 500 ms
     * apart.
     */
    private long lastTipTime = 0; // 上次显示tip的时间

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The content layout must be set before any of the findViewById calls below, or they find
        // nothing.
        setContentLayout(R.layout.activity_remote_control_devicelist);
        nameText = findViewById(R.id.setting_row_value);
        ssidText = findViewById(R.id.setting_row_value_two);
        ssidIcon = findViewById(R.id.setting_row_image);
        deviceList = findViewById(R.id.remote_device_list);
        headerImage=findViewById(R.id.header_image);
        contentLayout = findViewById(R.id.remote_list_cl);
        emptyLayout = findViewById(R.id.not_list_cl);
        refreshLayout = findViewById(R.id.remote_list_refresh);
        loadingIcon = findViewById(R.id.empty_loading_icon);
        helpImage = findViewById(R.id.tv_remote_help_device);
        tipText=findViewById(R.id.mirror_tip_tv);
        UiUtil.setUnderline(tipText, getString(R.string.remote_footer_tip));
        // Glide loads the header GIF into headerImage and caches it on disk with its automatic
        // strategy.
        com.bumptech.glide.Glide.with(this)
                .asGif()
                .load(R.drawable.header_connect)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into(headerImage);

        UiUtil.setUnderline(nameText, MirrorApplication.getInstance().getDeviceName());
        // The rename dialog is kept in a field so that onStop can dismiss it if it is still
        // showing.
        nameText.setOnClickListener(v -> {
            //弹出修改设备名字dialog
            alertDialog = DialogManager.getInstance().showRenameDialog(nameText, this);
        });

        refreshLayout.setOnRefreshListener(this);
        // The adapter and its empty/list observer are in place before any resolve can call
        // addDevice; discovery itself starts later, from onResume through onRefresh.
        initDeviceList();
        setTitle(R.string.receiver_devices_connected_title);
        //初始化 动画加载
        startLoadingAnimation();
        //初始化mDNS
        initNsd();
        // Posting delays the first-use video tip until after the current layout pass, instead of
        // showing it in the middle of initData.
        helpImage.post(()->{
            showVideoTipsIfAllowed();
        });

        // Registration is undone in onDestroy; from then on, onConnectivityChanged restarts
        // discovery on every network change.
        NetworkMonitor.getInstance().addConnectivityListener(this, true);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Uses tipText and helpImage, which are looked up in initData, so this must run after it.
        tipText.setOnClickListener(this::onTipClick);
        helpImage.setOnClickListener(this::onHelpImageClick);
    }

    private void initNsd(){
        // Only the resolve listener is built here; startDiscovery creates a new discovery listener
        // on each call.
        nsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);

        // 实例化NsdManager.ResolveListener，监听解析
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                logger.info("serviceResolveListener onResolveFailed : " + errorCode + "    " + serviceInfo.getServiceName());
                // Clearing the flag before dequeuing is required: if resolving stayed true,
                // resolveOrQueue would put the next service back into the queue and no resolve
                // would ever start again.
                resolving = false;
                resolvePendingService();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // 如果适配器不为null，并且满足其他条件
                if (deviceAdapter != null) {
                    // A service is accepted only if it lacks the receiver_uid attribute and has
                    // rs, ct and a non-null fn; services that fail this check are dropped but
                    // still release the resolve slot below.
                    if (!serviceInfo.getAttributes().containsKey("receiver_uid")
                            && serviceInfo.getAttributes().containsKey("rs")
                            && serviceInfo.getAttributes().containsKey("ct")
                            && serviceInfo.getAttributes().containsKey("fn")
                            && serviceInfo.getAttributes().get("fn") != null) {

                        logger.info("onServiceResolved Chromecast device , name:" + serviceInfo.toString());
                        // 查找Chromecast并将其添加到设备适配器中
                        String name = new String(serviceInfo.getAttributes().get("fn"));
                        String ip = null;

                        // 如果可用，获取所有主机地址
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
                            List<InetAddress> allHostAddresses = serviceInfo.getHostAddresses();
                            if (!allHostAddresses.isEmpty()) {
                                for (InetAddress addr : allHostAddresses) {
                                    if (addr instanceof Inet4Address) {
                                        ip = addr.getHostAddress();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // On older systems only the single resolved host is available, and its
                            // address may be IPv6, in which case the lookup below is skipped.
                            ip = serviceInfo.getHost().getHostAddress();
                        }

                        // 如果未能获取IPv4，通过主机名解析IPv4
                        if(TextUtils.isEmpty(ip)){
                            logger.info("onServiceResolved bot find IPv4, start resolutionIPv4() , name : " + name);
                            // Blocking name lookup, done on the resolve callback thread rather
                            // than the UI thread.
                            ip = lookupIPv4Address(serviceInfo.getHost().getHostName());
                        }

                        // 如果仍然未能获取IP，使用默认地址
                        if (TextUtils.isEmpty(ip)) {
                            // Last fallback: the resolved host's own address, whatever its family.
                            ip = serviceInfo.getHost().getHostAddress();
                        }
                        logger.info("onServiceResolved ip:" + ip + "  name : " + name);
                        // addDevice drops the entry if another device already has the same IP.
                        deviceAdapter.addDevice(new RemoteTvInfo(name, ip));
                    }
                }

                // 重置解析状态并尝试解析等待队列中的服务
                resolving = false;
                // Runs for every resolved service, whether or not it was accepted, so the queue
                // keeps draining.
                resolvePendingService();
            }
        };

    }

    private void initDeviceList() {
        // 获取RecyclerView组件，并将其绑定到activity布局中
        deviceList = (RecyclerView)findViewById(R.id.remote_device_list);

        // 创建一个DeviceAdapter对象，并将其设置为RecyclerView的适配器
        deviceAdapter = new RemoteControlDeviceActivity.DeviceAdapter(this);
        deviceList.setAdapter(deviceAdapter);

        // 创建一个LinearLayoutManager对象，并将其设置为RecyclerView的布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        deviceList.setLayoutManager(linearLayoutManager);
        deviceList.addItemDecoration(new SpacesItemDecoration(12, 20));

        // 注册一个数据观察者，当适配器中的数据变化时，更新UI视图的布局
        deviceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // For example, after resetDevices the count is 0, so the empty layout with the
                // spinner shows; the first addDevice brings the list back.
                if (deviceAdapter.getItemCount() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void onTipClick(View view) {
        showImageTips();
    }

    private void onHelpImageClick(View view) {
        showVideoTips();
    }

    private void showVideoTipsIfAllowed() {
        boolean shouldShowTips = MirrorApplication.getInstance().isFirstUseRemoteControl(false);
        if (shouldShowTips) {
            showVideoTips();
        }
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled if either the GPS provider or the network provider is on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showImageTips() {
        // 防止短时间内多次显示
        if (System.currentTimeMillis() - lastTipTime < 500) {
            return;
        }
        lastTipTime = System.currentTimeMillis();
        
        // A new dialog is built on every accepted tap, and the field keeps only the latest one.
        tipDialog = BottomImageTipDialog.newInstance();
        ArrayList<TipItem> tipItems = buildTipItems(tipDialog);
        tipDialog.setTips(tipItems);
        tipDialog.show(getSupportFragmentManager(), "imageTips");
    }

    private void openVideoTip(View view) {
        // The help dialog is dismissed first so that the browser opens over the activity and not
        // over the dialog.
        videoDialog.dismissAllowingStateLoss();
        try {
            // The locale decides which help page is opened.
            if (MirrorApplication.getInstance().isChineseLocale()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite-cn.example/inapp/index.html?index=7"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/inapp/index.html?index=7"));
                startActivity(intent);
            }
        } catch (Exception e) {
            logger.info("open uri error , e:" + e.toString());
        }
    }

    private ArrayList<TipItem> buildTipItems(BottomImageTipDialog tipDialog) {
        ArrayList<TipItem> tipItems = new ArrayList<>();
        tipItems.add(new TipItem(R.drawable.tv_remote_help_one, R.string.help_dialog_one_title, getString(R.string.mirror_tips_desc_connect), null));
        tipItems.add(new TipItem(R.drawable.tv_remote_help_two, R.string.help_dialog_two_title, getString(R.string.mirror_tips_desc_wifi), null));
        tipItems.add(new TipItem(R.drawable.tv_remote_help_three, R.string.help_dialog_tree_title, getString(R.string.slide_up_for_more_help), null));
        tipItems.add(new TipItem(R.drawable.tv_remote_help_four, R.string.help_dialog_four_title, getString(R.string.control_help_two_title), null));
        tipItems.add(new TipItem(R.drawable.tv_help_four, R.string.help_dialog_five_title, getString(R.string.control_help_three_title), null));
        // Only the sixth tip has a click action; it opens the help page through openTipPage.
        tipItems.add(new TipItem(R.drawable.tv_help_video_icon, R.string.help_dialog_six_title, getString(R.string.help_dialog_tips_detail), view -> openTipPage(tipDialog, view)));
        return tipItems;
    }

    private void openTipPage(BottomImageTipDialog tipDialog, View view) {
        tipDialog.dismissAllowingStateLoss();
        // The page is chosen by locale, the same way openVideoTip chooses its page.
        String url = MirrorApplication.getInstance().isChineseLocale() ? "https://www.helpsite-cn.example/inapp/index.html?index=311" : "https://www.helpsite.example/inapp/index.html?index=311";
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showVideoTips() {
        // Replaces any earlier instance; openVideoTip and onStop act on whichever dialog this
        // field holds.
        videoDialog = VideoDialogFragment.newInstance(R.raw.remote_help_video);
        ArrayList<DialogAction> actions = new ArrayList<>();

        // 将每个字符串资源逐个拼接到actions列表中
        actions.add(new DialogAction(
                getResources().getString(R.string.help_dialog_one_title),
                getResources().getString(R.string.help_dialog_connect_detail).replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
                getColor(R.color.color_help_text),
                null
        ));
        actions.add(new DialogAction(
                getResources().getString(R.string.help_dialog_two_title),
                getResources().getString(R.string.help_dialog_wifi_detail),
                getColor(R.color.color_help_text),
                null
        ));
        actions.add(new DialogAction(
                getResources().getString(R.string.help_dialog_tree_title),
                getResources().getString(R.string.help_dialog_disconnect_detail).replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
                getColor(R.color.color_help_text),
                null
        ));

        // 最后一个特殊操作，具有点击回调
        actions.add(new DialogAction(
                getResources().getString(R.string.help_dialog_four_title),
                getResources().getString(R.string.help_dialog_tips_detail),
                getColor(R.color.color_help_text),
                view -> {
                    openVideoTip(view);
                }
        ));

        videoDialog.setItems(actions);

        // 显示VideoDialogFragment
        videoDialog.show(getSupportFragmentManager(), "video_dialog");
    }

    private void resolvePendingService(){
        try {
            // The isEmpty check comes first because take would block the callback thread on an
            // empty deque.
            if (!pendingQueue.isEmpty()){
                // The callers clear resolving before this call, so the dequeued service goes
                // straight to resolveService. With services A, B and C found together, A resolves
                // while B and C wait, and each callback starts the next one.
                resolveOrQueue((NsdServiceInfo) pendingQueue.take());
            }
        }catch (Exception e){

        }
    }
    private String lookupIPv4Address(String hostname) {
        try {
            // getAllByName may return both IPv4 and IPv6 entries; the loop returns the first IPv4
            // one, or null if there is none.
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            if (addresses == null || addresses.length == 0) {
                return null;
            }
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }

    private void resolveOrQueue(NsdServiceInfo serviceInfo){
        try {
            // At most one resolve runs at a time through the single shared resolveListener; any
            // service found meanwhile waits in the queue.
            if (resolving){
                pendingQueue.put(serviceInfo);
                return;
            }else {
                // The flag is set before resolveService is called, so a callback that arrives
                // quickly still sees a consistent state.
                resolving = true;
                nsdManager.resolveService(serviceInfo,resolveListener);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onRefresh() {
        // Clears both the list and hostCache, so devices found again are not rejected as
        // duplicates.
        if (deviceAdapter != null){
            deviceAdapter.resetDevices();
        }
        // Stopping must come before starting, because startDiscovery overwrites discoveryListener
        // and the earlier listener could not be stopped afterward.
        stopDiscovery();
        startDiscovery();
        // The refresh spinner is hidden after 5 s whether or not any device was found.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        },5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            boolean isSupport = true;
            if (data != null){
                // A missing result intent or a missing extra both count as supported.
                isSupport = data.getBooleanExtra("is_support",true);
            }
            boolean finalIsSupport = isSupport;
            nameText.post(new Runnable() {
                @Override
                public void run() {
                    // The comparisons are strict: an open time of 11 with 41 clicks passes, but 10
                    // with 41 does not. The prompt is also skipped for the Spanish locale.
                    if (finalIsSupport && RateMeDialog.shouldShowRateMe() && MirrorApplication.getInstance().getRemotePageOpenTime() > 10
                        && MirrorApplication.getInstance().getRemoteClickCount() > 40) {
                        if (!MirrorApplication.getInstance().isSpanish()) {
                             RateMeDialog.getInstance(RemoteControlDeviceActivity.this, getWindow()).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int connectionType, String ip, String subnetPrefix) {
        // The network callback may arrive off the UI thread, so the Wi-Fi row is updated through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWifiState();
            }
        });
        stopDiscovery();
        if (deviceAdapter != null){
            deviceAdapter.resetDevices();
        }
        // Discovery restarts after 1 s; the stop inside the runnable ends any discovery that was
        // started in between, and it does nothing when discoveryListener is already null.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDiscovery();
                startDiscovery();
            }
        },1000);
    }

    private void onSsidClick(View view) {
        // Which action runs depends on the status message shown: the Wi-Fi message opens dialog
        // type 0, the location-off message opens type 1 only while location is really off, and the
        // enable-location message runs the permission check.
        if (ssidText.getText().toString().equals(getResources().getString(R.string.mirroring_page_load_fail_check_wifi))){
            DialogManager.getInstance().showWifiNameDialog(0, this);
        }else if (ssidText.getText().toString().equals(getResources().getString(R.string.mirroring_gps_settings_dialog_gps_off)) && !isLocationEnabled(this)){
            DialogManager.getInstance().showWifiNameDialog(1, this);
        }else if (ssidText.getText().toString().equals(getResources().getString(R.string.tip_title_enable_location_ssid))){
            DialogManager.checkLocationPermission(this);
        }
    }

    private void updateWifiState(){
        // Returns either the network name or one of the three status messages tested below.
        String ssd = EncodeUtil.getLocationText(this);
        Log.d(TAG, "ssid:" + ssd);
        ssidText.setText(ssd);
        // setOnClickListener also makes the view clickable, which is why the else branch calls
        // setClickable(false) after it.
        ssidText.setOnClickListener(this::onSsidClick);
        // Only the three status messages become underlined links; a plain network name is shown as
        // static text.
        if (ssd.equals(getString(R.string.mirroring_gps_settings_dialog_gps_off)) || ssd.equals(getString(R.string.mirroring_page_load_fail_check_wifi)) || ssd.equals(getString(R.string.tip_title_enable_location_ssid))) {
            ssidText.setClickable(true);
            UiUtil.setUnderline(ssidText, ssd);
            if (ssd.equals(getString(R.string.mirror_sellect_device_item_six))) {
                ssidIcon.setVisibility(View.GONE);
            }
            if (ssd.equals(getString(R.string.tip_title_enable_location_ssid))) {
                // The icon is shown only for the enable-location message.
                ssidIcon.setVisibility(View.VISIBLE);
            }
        } else {
            ssidIcon.setVisibility(View.GONE);
            ssidText.setClickable(false);
        }
    }

    private void startDiscovery() {
        // A new listener is built on each call, and stopDiscovery must be given exactly this
        // instance.
        discoveryListener = new NsdManager.DiscoveryListener() {

            // 当服务发现开始时，调用此方法
            @Override
            public void onDiscoveryStarted(String serviceType) {
                logger.info("onDiscoveryStarted ");
            }

            // 当服务发现停止时，调用此方法
            @Override
            public void onDiscoveryStopped(String serviceType) {
                logger.info("onDiscoveryStopped ");
            }

            // 当找到服务时，调用此方法
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // 检查服务是否是Chromecast
                String serviceType = serviceInfo.getServiceType();
                // An exact string match, including the trailing dot in which the platform reports
                // the type.
                if (serviceType.equals("_googlecast._tcp.")) {
                    logger.info("onServiceFound Chromecast device: " + serviceInfo.toString());
                    // 解析其地址和端口
                    resolveOrQueue(serviceInfo);
                } else {
                    // 处理其他类型的服务
                    logger.info("onServiceFound other device:" + serviceType);
                }
            }

            // 当服务丢失时，调用此方法
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                logger.info("onServiceLost: " + serviceInfo.getServiceName());
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // 输出服务发现失败的错误代码和日志信息
                logger.info("onStartDiscoveryFailed : " + "(errorCode: " + errorCode + ")");
                // 停止服务发现并释放相关资源
                stopDiscovery();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // 输出服务发现失败的错误代码和日志信息
                logger.info("onStopDiscoveryFailed : " + "(errorCode: " + errorCode + ")");
            }
        };

        // 调用discoverServices()方法开始搜索局部网络上的Chromecast设备
        nsdManager.discoverServices("_googlecast._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void startLoadingAnimation() {
        // Goes from 360 to 0 degrees over 3 s, linear and repeated forever, so the icon turns
        // counter-clockwise at a steady speed until onDestroy cancels it.
        ValueAnimator animator = ValueAnimator.ofFloat(360f, 0f);
        loadingAnimator = animator;
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float)animation.getAnimatedValue();
                loadingIcon.setRotation(progress);
            }
        });
        animator.start();
    }

    private void stopDiscovery() {
        // With no active listener this does nothing, so repeated calls from onPause, onRefresh and
        // the connectivity handler are harmless.
        if (nsdManager != null && discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                logger.info("stopDiscovery : " + e.toString());
            } finally {
                // 在发现完成后，务必将 discoveryListener 设置为 null
                discoveryListener = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopDiscovery();
            // After release, addDevice still stores devices but no longer posts UI refreshes.
            deviceAdapter.release();
            NetworkMonitor.getInstance().removeConnectivityListener(this);
        }catch (Exception e){
            Log.d(TAG, "onDestroy " + e.getMessage());
        }
        // Kept outside the try, so the animator is cancelled even if an earlier cleanup step
        // throws.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts discovery again through onRefresh.
        stopDiscovery();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateWifiState();
    }

    @Override
    protected void onResume() {
        Log.d(TAG,  "onResume");
        super.onResume();
        try {
            NetworkMonitor.getInstance().updateNetwork(this);
            updateWifiState();
            // Every return to the screen clears the list and starts discovery again.
            onRefresh();
        }catch (Exception e){
            logger.info("remoteControlDeviceActivity onResume error : " + e.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both dialogs are dismissed when the activity stops; the video dialog is dismissed
        // allowing state loss, since the activity state may already be saved.
        if (videoDialog != null){
            videoDialog.dismissAllowingStateLoss();
        }
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onPermissionRationale(String tag, Bundle args) {
        super.onPermissionRationale(tag, args);
        if (!TextUtils.isEmpty(tag)){
            // Only the LOCATION_PERMISSION tag, on API 24 and above, leads to a location
            // permission request.
            if (tag.equals("LOCATION_PERMISSION") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                DialogManager.getInstance().requestLocationPermission(this);
            }
        }
    }

    private void startActivitySafely(Intent intent) {
        try {
            // Failures, such as no app to handle the intent, are logged instead of being thrown.
            startActivity(intent);
        } catch (Exception e) {
            logger.info("tryStartActivity error ,  e: " + e.toString());
        }
    }

    /**
     * Row view for one device; the icon is fixed and the status line is always hidden.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView, arrowView;
        private TextView nameView, statusView, ipView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            arrowView = itemView.findViewById(R.id.arrow);
            statusView = itemView.findViewById(R.id.status);
            ipView = itemView.findViewById(R.id.ip);
            iconView.setImageResource(R.mipmap.control_cc_available_icon);
            statusView.setVisibility(View.GONE);
        }

        public void setIp(String ip) {
            ipView.setText("IP: " + ip);
        }

        public void setName(String name) {
            nameView.setText(name);
        }
    }

    /**
     * Holds the discovered devices for the list; addDevice is called from resolve callbacks, and
     * every UI refresh is posted to the UI thread.
     */
    class DeviceAdapter extends RecyclerView.Adapter {

        private Logger logger = Logger.getLogger(DeviceAdapter.class);

        /**
         * Copy-on-write, so resolve threads can add entries while the UI thread iterates over or
         * binds from the list.
         */
        private CopyOnWriteArrayList devices = new CopyOnWriteArrayList();

        /**
         * Used for inflating rows and for posting refreshes; it is set to null by release.
         */
        private Activity activity;

        public DeviceAdapter(Activity context) {
            this.activity = context;
        }

        public void addDevice(RemoteTvInfo device) {
            boolean isNewIp = true;
            Iterator iterator = this.devices.iterator();
            // Scans until an entry with the same IP is found (isNewIp turns false) or the list ends.
            // isNewIp true afterwards means the IP is new.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                if (TextUtils.equals(((RemoteTvInfo)iterator.next()).getIp(), device.getIp())) {
                    isNewIp = false;
                    continue;
                }
            } while (isNewIp);
            if (isNewIp) {
                this.devices.add(device);
                Activity context = this.activity;
                // With the activity already released, the device is stored but no refresh is
                // posted.
                if (context != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        public void resetDevices() {
            devices.clear();
            // hostCache belongs to the enclosing activity; the adapter clears it along with the
            // list.
            hostCache.clear();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        private final class SelectedDeviceRunnable implements Runnable {

             SelectedDeviceRunnable(){}

            @Override
            public void run() {
                // Reads selectedDevice when the thread runs, not when the runnable is created.
                selectedDevice.fetchDeviceId();
            }
        }

        private void onDeviceClick(int position, View v) {

            // The position is captured at bind time and the list may have been cleared since then,
            // so it is checked against the current size.
            if (devices != null && !devices.isEmpty() && position < devices.size()) {
                selectedDevice = (RemoteTvInfo) devices.get(position);
                // The session info is set before the remote screen starts, and the device ID is
                // fetched on a separate thread in parallel.
                CommandManager.getInstance().setSessionInfo(selectedDevice);
                // 设置所选的CC设备并获取设备ID
                new Thread(new SelectedDeviceRunnable()).start();
                Intent remote = new Intent(RemoteControlDeviceActivity.this, RemoteControlActivity.class);
                remote.putExtra("DEVICE_IP", ((RemoteTvInfo) devices.get(position)).getIp());
                remote.putExtra("DEVICE_NAME", ((RemoteTvInfo) devices.get(position)).getName());
                // The result comes back to onActivityResult with requestCode 100.
                startActivityForResult(remote, requestCode);
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindDevice((DeviceViewHolder) holder, position);
        }

        public void bindDevice(DeviceViewHolder holder, int position) {
            holder.setName(((RemoteTvInfo) devices.get(position)).getName());
            holder.setIp(((RemoteTvInfo) devices.get(position)).getIp());
            // The listener captures this bind's position; the next notifyDataSetChanged rebinds
            // every row with fresh positions.
            holder.itemView.setOnClickListener(v -> {
                onDeviceClick(position, v);
            });
        }

        // 创建新的ViewHolder
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Inflated against the parent without attaching, because RecyclerView attaches the row
            // itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_control_device, viewGroup, false);
            return new DeviceViewHolder(view);
        }

        /**
         * Called from onDestroy so that the adapter stops touching the activity.
         */
        public void release() {
            synchronized (this.activity) {
                this.activity = null;
            }
        }
    }



}
