/*
 * Runs the receiver screen for either screen mirroring or file receiving, chosen by the
 * "is_for_mirror" intent extra. At creation it connects to the MirrorManager and DLNA services and
 * registers as a listener for mirror status, service state, connectivity, hotspot and
 * file-transfer results; onDestroy undoes these registrations. Status events go through uiHandler
 * on the main thread, where a Prepared status builds a QR code and IP/port labels from the current
 * connection info, and a Prepared-to-Mirroring change opens MirrorActivity. Received files bump
 * counters from onResult, and a one-second Timer posts an update message only when a count has
 * changed. Screen on/off broadcasts and the refresh button switch mirroring and the DLNA
 * connection through the same pair of calls.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.network.CommonUtils;
import app.network.Provider2;
import app.network.Payload;
import app.pairing.BaseTvActivity;
import app.popup.ClickCallback;
import app.util.EncodeUtil;
import app.util.MediaSaver;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;
import app.util.UiUtil;
import app.util.NetworkMonitor;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferManager2;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.ui.QRCodeDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogAction;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.videotip.VideoDialogFragment;
import com.obtazo.swiftlink.mirror.ui.ImgView.DraggableImageView;

import dlna.DlnaManager;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements five listener interfaces; callbacks that touch views send that work to the main
 * thread through runOnUiThread or uiHandler, apart from onServiceStateChanged, which calls
 * refreshNetworkStatus directly.
 */
public class MirrorReceiverActivity extends BaseTvActivity implements MirrorService.MirrorStatusListener,
        MirrorManager.ServiceStateListener,
        Provider2.ConnectivityListener,
        Provider2.HotspotListener,
        FileTransferManager2.FileTransferCallback {


    /**
     * Holds the help dialog shown last. Each showHelpDialog call replaces it, the mirror-guide
     * click handlers dismiss it before leaving the screen, and onStop dismisses it if one exists.
     */
    private VideoDialogFragment videoDialogFragment;

    /**
     * Tag given to the Wi-Fi frequency message dialog; onDialogResult matches the returned tag
     * against it without regard to case.
     */
    private final String wifiChangeTag = "TAG_CHANGE_WIFI";

    public MirrorReceiverActivity() {

    }

    /**
     * Singleton mirror controller assigned in onCreate; refreshNetworkStatus fetches it again if
     * it is still null.
     */
    private MirrorManager mirrorController;
    /**
     * Last status applied by uiHandler. It starts as Idle, so the first Prepared event can
     * generate the QR code, and it is compared with each new status to detect the
     * Prepared-to-Mirroring change.
     */
    private MirrorStatus mirrorStatus = MirrorStatus.Idle;

    /**
     * Polls the file counters every 1000 ms, starting at once (delay 0). A message is posted only
     * when a count is non-zero and differs from the value posted last time. For example, if three
     * images arrive between ticks, imageVideoCount goes from 0 to 3, the next tick sees 3 against
     * 0, posts one albumUpdateWhat message, and the handler shows "+3".
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            public void run() {
                // Both counters start at 0 and only grow in onResult, so nothing is posted before
                // the first file arrives and the "+0" placeholder stays.
                if (imageVideoCount != 0) {
                    if (imageVideoCount != lastImageVideoCount) {
                        // The last-posted value is recorded before posting, so a later tick with
                        // no new files posts nothing.
                        lastImageVideoCount = imageVideoCount;
                        receiverLogger.info("sendEmptyMessage(UPDATE_RECEIVE_INFO_ALBUMS)");
                        uiHandler.sendEmptyMessage(albumUpdateWhat);
                    }
                }

                if (otherFileCount != 0) {
                    if (otherFileCount != lastOtherFileCount) {
                        lastOtherFileCount = otherFileCount;
                        receiverLogger.info("sendEmptyMessage(UPDATE_RECEIVE_INFO_DOWNLOAD)");
                        uiHandler.sendEmptyMessage(downloadUpdateWhat);
                    }
                }
            }
        };

        // Runs on the Timer's own background thread, so view updates are left to uiHandler and
        // never made here.
        refreshTimer.schedule(refreshTask, 0, 1000);
    }

    private TimerTask refreshTask;
    /**
     * Cancelled in onDestroy, which stops the polling thread.
     */
    private Timer refreshTimer;

    private BroadcastReceiver screenReceiver;

    /**
     * Android throws IllegalArgumentException when a receiver that is not registered is
     * unregistered; that case is caught and only logged.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
                Log.d(TAG, "unregisterScreenReceiver success");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound in initLayoutViews; shows the connection IP set by generateQRCode and is hidden by
     * refreshNetworkStatus when there is no network.
     */
    TextView ipView;
    TextView portView;
    private Logger receiverLogger = Logger.getLogger("MirrorReceiverActivity");


    /**
     * True if either the GPS or the network location provider is on; the SSID click handler uses
     * it to choose dialog type 1 when the SSID cannot be read.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Always puts the extra, as true or false. initLayoutViews reads it with a default of true, so
     * an intent that does not go through this method opens the mirror mode.
     */
    public static void launch(Context ctx, boolean isForMirror) {
        Intent intent = new Intent(ctx, MirrorReceiverActivity.class);
        if (isForMirror) {
            intent.putExtra("is_for_mirror", true);
        } else {
            intent.putExtra("is_for_mirror", false);
        }
        ctx.startActivity(intent);
    }

    /**
     * The button is shown only when the monitor reports band 24 and the app setting still asks for
     * the tip; once the user ticks the box in that dialog, onDialogResult turns the setting off
     * and calls this again to hide it.
     */
    private void updateWifiChangeButton() {
        if (NetworkMonitor.getInstance().getWifiBand() == 24
                && MirrorApplication.getInstance().needShowWifiFrequencyTip()) {
            wifiChangeButton.setVisibility(View.VISIBLE);
        } else {
            wifiChangeButton.setVisibility(View.GONE);
        }
    }

    private TextView wifiChangeButton;

    /**
     * Returns at once if the QR image view is not bound yet. Otherwise, on the UI thread, it
     * renders one bitmap and gives it to both the inline image view and qrCodeDialog; the dialog
     * switches to its code page only when it is attached.
     */
    private void renderQRCode(String url) {
        if (qrCodeImage == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 200 dp converted to pixels for this screen's density; at a density of 2.0 this
                // gives a 400 x 400 pixel bitmap.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                Bitmap imgBitmap = CommonUtils.createQrCode(url, size, size);
                qrCodeImage.setImageBitmap(imgBitmap);
                qrCodeDialog.setQRCode(imgBitmap);
                if (qrCodeDialog.isAdded()) {
                    qrCodeDialog.showCodePage();
                }
            }
        });

    }

    /**
     * Runs on the UI thread and shows the QR container first. A valid connection info fills the
     * dialog text, the QR code and the IP/port labels; a null or invalid one shows the dialog's
     * error page.
     */
    private void generateQRCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiverLogger.info("generateQRCode");
                qrContainer.setVisibility(View.VISIBLE);
                ConnectionInfo connectInfo = MirrorManager.getInstance().getConnectionInfo();
                if (connectInfo != null && connectInfo.isValid()) {
                    String ip = connectInfo.getIp();
                    receiverLogger.info("generateQRCode:" + ip);
                    String port = String.valueOf(connectInfo.getPort());
                    // Link-local 169.254.x.x addresses are skipped, so nothing is updated and the
                    // previous QR code and labels stay on screen.
                    if (!ip.startsWith("169.254")) {
                        // The string resource holds "[ip]" and "[port]" placeholders; a space is
                        // added after the IP.
                        qrCodeDialog.setIpAndPort(getString(R.string.mirror_qr_text_connect).replace("[ip]", ip + " ").replace("[port]", port));
                        String url = connectInfo.getQRCodeDownloadString();
                        receiverLogger.info("generateQRCode: get" + url);
                        renderQRCode(url);
                        ipView.setText(ip);
                        portView.setText(port);
                    }
                } else {
                    qrCodeDialog.showErrorPage();
                }

                receiverLogger.info("generateQRCode END");
            }
        });
    }

    /**
     * Builds the receiver only; registerScreenReceiver must run afterwards, because it does
     * nothing while this field is null. Intents with no action are ignored.
     */
    private void createScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null)
                    return;
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenOff();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        onScreenOn();
                        break;
                    // USER_PRESENT is registered but leads only to a log line.
                    case Intent.ACTION_USER_PRESENT:
                        onUserPresent();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Held by restartService so that refresh taps made while a restart cycle is running return at
     * once and do not start a second cycle.
     */
    ReentrantLock restartLock = new ReentrantLock();

    private TextSwitcher imageCountSwitcher;
    private TextSwitcher otherCountSwitcher;
    /**
     * Name switchers show the path of the latest received file in each group; the count switchers
     * above show how many have arrived.
     */
    private TextSwitcher mediaNameSwitcher;
    private TextSwitcher otherNameSwitcher;
    /**
     * Text taken from the tv_files_tip resource with its download placeholder filled in; set only
     * in file mode.
     */
    private TextView downloadTipView;

    private ViewSwitcher.ViewFactory numberViewFactory;
    private ViewSwitcher.ViewFactory textViewFactory;

    private ConstraintLayout fileLayout;

    private ConstraintLayout albumLayout;

    /**
     * Message codes for uiHandler. Status events use obtainMessage() with its default what of 0
     * and fall through to the status branch, so these values must stay different from 0 and from
     * each other.
     */
    private final int albumUpdateWhat = 1;
    private final int downloadUpdateWhat = 2;

    /**
     * Must run after the four switchers are bound, because setFactory has to come before setText
     * on a TextSwitcher. It ends by starting the refresh timer, so polling begins when the views
     * are built.
     */
    private void initViewFactories() {
        // 设置数字View工厂
        numberViewFactory = new ViewSwitcher.ViewFactory() {
            // Called by the switcher to create its two child views, so one factory can serve both
            // count switchers; each call returns a new blue badge-style TextView aligned to the
            // end.
            public View makeView() {
                TextView textView = new TextView(MirrorReceiverActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.END;

                textView.setGravity(Gravity.START);  // 文本位于左侧
                textView.setLayoutParams(params);
                textView.setTextSize(13);  // 字体大小
                textView.setTypeface(null, Typeface.BOLD);
                textView.setPadding(10, 2, 10, 2);
                textView.setBackground(getDrawable(R.drawable.corner_blue));
                textView.setTextColor(getColor(R.color.white));
                return textView;
            }
        };

        imageCountSwitcher.setFactory(numberViewFactory);
        otherCountSwitcher.setFactory(numberViewFactory);

        // Placeholder count; in file mode it stays hidden, because the switchers are INVISIBLE
        // until uiHandler first shows them.
        imageCountSwitcher.setText("+0");
        otherCountSwitcher.setText("+0");

        textViewFactory = new ViewSwitcher.ViewFactory() {
            // Single-line full-width views; long file paths are cut with an ellipsis at the end.
            public View makeView() {
                TextView textView = new TextView(MirrorReceiverActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;

                textView.setGravity(Gravity.START);  // 文本位于左侧
                textView.setLayoutParams(params);
                textView.setTextSize(15);  // 字体大小
                textView.setTextColor(getColor(R.color.black2));
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return textView;
            }
        };


        otherNameSwitcher.setFactory(textViewFactory);
        mediaNameSwitcher.setFactory(textViewFactory);


        // Starting labels, replaced by the latest file path when the first update message arrives.
        otherNameSwitcher.setText(getString(R.string.download_name));
        mediaNameSwitcher.setText(getString(R.string.album_name));

        startRefreshTimer();
    }

    /**
     * Sets the content layout before any findViewById, then binds views, fills the switchers,
     * shows the SSID and sets up the screen for the mode. isForMirror is read here and is used
     * later by the help dialog and the listeners.
     */
    private void initLayoutViews() {
        setContentLayout(R.layout.main_activity_mirror_receiver);
        wifiChangeButton = findViewById(R.id.title_back_button);
        ipView = findViewById(R.id.avatar);
        portView = findViewById(R.id.button_refresh);

        qrCodeImage = findViewById(R.id.image_view);
        qrContainer = findViewById(R.id.layout_qrcode);
        productNameView = findViewById(R.id.product_name);
        wifiSsidView = findViewById(R.id.wifi_ssid);

        // Shows the device name underlined, marking it as clickable; clicking it opens the rename
        // dialog set up in initListener.
        UiUtil.setUnderline(productNameView, MirrorApplication.getInstance().getDeviceName());

        wifiArrowView = findViewById(R.id.wifi_arrow);

        helpButton = findViewById(R.id.help);
        errorView = findViewById(R.id.tv_error);

        storagePermissionView = findViewById(R.id.tv_storage_permission);

        isForMirror = getIntent().getBooleanExtra("is_for_mirror", true);

        otherCountSwitcher = findViewById(R.id.textSwitcher2);
        imageCountSwitcher = findViewById(R.id.textSwitcher);

        albumLayout = findViewById(R.id.layout_album);
        fileLayout = findViewById(R.id.layout_file);


        otherNameSwitcher = findViewById(R.id.textSwitcher4);
        mediaNameSwitcher = findViewById(R.id.textSwitcher3);

        downloadTipView = findViewById(R.id.tv_download_tip);


        initViewFactories();

        updateWifiName();

        // The LiveData observer is tied to this activity's lifecycle and refreshes the SSID text
        // on every network state emission.
        NetworkMonitor.getInstance().mStateLiveData.observe(this, this::onNetworkChanged);

        // Mirror mode hides the album/file entries and counters. File mode shows the entries but
        // keeps the counters INVISIBLE, so they take up space until uiHandler makes them VISIBLE.
        if (isForMirror) {
            storagePermissionView.setText(R.string.mirror_mirror_permission_not_obtained);
            setTitle(R.string.mirror_title);
            otherCountSwitcher.setVisibility(View.GONE);
            imageCountSwitcher.setVisibility(View.GONE);
            albumLayout.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);

        } else {

            albumLayout.setVisibility(View.VISIBLE);
            fileLayout.setVisibility(View.VISIBLE);

            otherCountSwitcher.setVisibility(View.INVISIBLE);
            imageCountSwitcher.setVisibility(View.INVISIBLE);




            downloadTipView.setText(getString(R.string.tv_files_tip).replace("[_DOWNLOAD_]","Download"));
            storagePermissionView.setText(R.string.mirror_mirror_permission_not_obtained);
            setTitle(R.string.receive_file);
        }

        // Posted so the first-run help dialog is shown after the help button is attached and laid
        // out.
        helpButton.post(this::maybeShowHelpDialog);

        // The refresh button runs the restart cycle through onRefreshClicked.
        setLeftButton(R.drawable.ic_refresh, this::onRefreshClicked);
    }

    private void onNetworkChanged(Boolean isWifiOrEthernetReady) {
        updateWifiName();
    }

    /**
     * Each mode has its own first-run flag, so the help dialog appears on the first visit in each
     * mode.
     */
    private void maybeShowHelpDialog() {
        if (isForMirror && MirrorApplication.getInstance().isFirstReceiveMirror()) {
            showHelpDialog();
        }
        if (!isForMirror && MirrorApplication.getInstance().isFirstReceiveFile()) {
            showHelpDialog();
        }
    }

    /**
     * Spins the button a full 360 degrees from its current angle over 800 ms with a decelerating
     * curve. The restart runs on a new thread because restartService sleeps for 500 ms, which
     * would block the main thread.
     */
    private void onRefreshClicked(View v) {
        float startAngle = v.getRotation();  // 获取当前旋转角度

// 创建旋转动画
        ObjectAnimator rotate = ObjectAnimator.ofFloat(v, "rotation", startAngle, startAngle + 360f);
        rotate.setDuration(800);  // 设置动画时长
        rotate.setInterpolator(new DecelerateInterpolator());  // 使用减速插值器
        rotate.start();  // 启动动画
        new Thread(new Runnable() {
            @Override
            public void run() {
                restartService();
            }
        }).start();
    }

    private void onAlbumClicked(View v) {
        openSystemAlbum();
    }

    /**
     * Dismisses the guide, then opens a web page on installation help in a browser, with the
     * address chosen by locale.
     */
    private void onInstallHelpClicked(View v) {
        videoDialogFragment.dismissAllowingStateLoss();
        if (MirrorApplication.getInstance().isChineseLocale()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-cn.example/How-to-install/index.html")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/How-to-install/index.html")));
        }
    }

    /**
     * Dismisses the guide and opens the system Wi-Fi settings.
     */
    private void onWifiSettingsClicked(View v) {
        videoDialogFragment.dismissAllowingStateLoss();
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Dismisses the guide, then opens a web help page chosen by locale.
     */
    private void onInAppHelpClicked(View v) {
        videoDialogFragment.dismissAllowingStateLoss();


        if (MirrorApplication.getInstance().isChineseLocale()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-cn.example/inapp/index.html?index=8")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/inapp/index.html?index=8")));
        }
    }

    /**
     * Calls startMirroring and disconnects DLNA; onScreenOn makes the opposite two calls.
     * restartService runs the two as a cycle.
     */
    private void onScreenOff() {
        Log.d(TAG, "onScreenOff");
        mirrorController.startMirroring();
        DlnaManager.getInstance().disconnectService();
    }

    private void onScreenOn() {
        Log.d(TAG, "onScreenOn");
        mirrorController.stopMirroring();
        DlnaManager.getInstance().connectService();
    }

    private void onUserPresent() {
        Log.d(TAG, "onUserPresent");
    }

    /**
     * Three file-receiving guide items, none with a click action. Product-name and download
     * placeholders are replaced before display.
     */
    private void showReceiveSetupDialog() {
        videoDialogFragment = VideoDialogFragment.newInstance(R.raw.inapp_file_guide);

        ArrayList<DialogAction> items = new ArrayList<>();
        items.add(new DialogAction(getResources().getString(R.string.title_2), getResources().getString(R.string.desc_2).replace("[PRODUCT_NAME]", MirrorApplication.getInstance().getAppName()), getColor(R.color.buttonBluePrimary), null));
        items.add(new DialogAction(getResources().getString(R.string.title_3), getResources().getString(R.string.desc_3).replace("[PRODUCT_NAME]", MirrorApplication.getInstance().getAppName()), getColor(R.color.buttonBluePrimary), null));
        items.add(new DialogAction(getResources().getString(R.string.title_4), getResources().getString(R.string.desc_4).replace("[_DOWNLOAD_]","Download"), getColor(R.color.buttonBluePrimary), null));

        videoDialogFragment.setItems(items);
        videoDialogFragment.show(getDialogFragmentManager(), "video_dialog");
    }

    /**
     * Four mirroring guide items; the first, second and fourth have click handlers and the third
     * has none.
     */
    private void showMirrorSetupDialog() {
        videoDialogFragment = VideoDialogFragment.newInstance(R.raw.inapp_mirror_guide);

        ArrayList<DialogAction> items = new ArrayList<>();
        items.add(new DialogAction(getResources().getString(R.string.mirror_reset_quick_help_title_1), getResources().getString(R.string.mirror_reset_quick_help_content_1).replace("[PRODUCT_NAME]", MirrorApplication.getInstance().getAppName()), getColor(R.color.buttonBluePrimary), this::onInstallHelpClicked));
        items.add(new DialogAction(getResources().getString(R.string.mirror_reset_quick_help_title_2), getResources().getString(R.string.mirror_reset_quick_help_content_2), getColor(R.color.buttonBluePrimary), this::onWifiSettingsClicked));
        items.add(new DialogAction(getResources().getString(R.string.mirror_reset_quick_help_title_3), getResources().getString(R.string.mirror_reset_quick_help_content_3), getColor(R.color.buttonBluePrimary), null));
        items.add(new DialogAction(getResources().getString(R.string.mirror_reset_quick_help_title_4), getResources().getString(R.string.mirror_reset_quick_help_content_4), getColor(R.color.buttonBluePrimary), this::onInAppHelpClicked));

        videoDialogFragment.setItems(items);
        videoDialogFragment.show(getDialogFragmentManager(), "video_dialog");
    }

    private void showHelpDialog() {
        if (isForMirror) {
            showMirrorSetupDialog();
        } else {
            showReceiveSetupDialog();
        }
    }

    /**
     * Registers for screen off, screen on and user present; it does nothing if
     * createScreenReceiver has not run, which is why initView calls the two in that order.
     */
    private void registerScreenReceiver() {
        if (null != screenReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter);
            Log.d(TAG, "registerScreenReceiver over");
        }
    }

    private ImageView wifiArrowView;
    private TextView wifiSsidView;
    private TextView errorView;
    private TextView productNameView;
    private DraggableImageView helpButton;
    private TextView storagePermissionView;

    /**
     * Read once from the intent in initLayoutViews and chooses between the mirror and receive-file
     * modes.
     */
    private boolean isForMirror;

    /**
     * Registers this activity as the callback of the shared file transfer manager, so onResult
     * gets each saved file; onDestroy clears it.
     */
    @Override
    protected void initData() {
        super.initData();
        fileTransferManager = FileTransferManager2.getInstance();
        fileTransferManager.setCallback(this);
    }

    /**
     * Builds the layout and then creates and registers the screen receiver.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);


        executor = Executors.newSingleThreadExecutor();

        initLayoutViews();
        createScreenReceiver();
        registerScreenReceiver();
    }

    /**
     * Depends on the views bound by initView, so it must run after it.
     */
    @Override
    protected void initListener() {
        super.initListener();
        productNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is kept so onStop can dismiss it if it is still showing.
                activeDialog = DialogManager.getInstance().showRenameDialog(productNameView, MirrorReceiverActivity.this);
            }
        });

        wifiSsidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the displayed text to decide the action. No Wi-Fi opens dialog type 0; an
                // unreadable SSID with location off opens type 1; a missing location permission
                // starts the permission check. A real SSID does nothing here, and updateWifiName
                // also makes the view non-clickable in that case.
                if (wifiSsidView.getText().toString().equals(getResources().getString(R.string.no_wifi_connect))) {
                    DialogManager.getInstance().showWifiNameDialog(0, MirrorReceiverActivity.this);
                } else {
                    if (wifiSsidView.getText().toString().equals(getResources().getString(R.string.wifi_ssid_null))) {
                        if (!isLocationEnabled(MirrorReceiverActivity.this)) {
                            DialogManager.getInstance().showWifiNameDialog(1, MirrorReceiverActivity.this);
                            return;
                        }
                    }

                    if (wifiSsidView.getText().toString().equals(getResources().getString(R.string.need_location_permission))) {
                        DialogManager.checkLocationPermission(MirrorReceiverActivity.this);
                    }
                }
            }
        });

        helpButton.setOnClickListener(new ClickCallback() {

            @Override
            public void onSingleClick(View v) {
                showHelpDialog();
            }
        });

        albumLayout.setOnClickListener(this::onAlbumClicked);
        // Any exception while opening the download folder is logged and shown as a toast instead
        // of escaping the click.
        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openDownloadDirectory();
                } catch (Exception e) {
                    receiverLogger.info("mAlbumLayout open system file fail , ex:" + e.toString());
                    ToastHelper.getInstance().showLongResId(R.string.cant_find_file_app);
                }
            }
        });

        wifiChangeButton.setOnClickListener(new ClickCallback() {
            @Override
            public void onSingleClick(View view) {
                // The result arrives in onDialogResult under wifiChangeTag.
                DialogManager.createMessageDialogFull(getString(R.string.change_wifi_frequency_title), getString(R.string.change_wifi_frequency_message),
                        getDialogFragmentManager(), true, getString(R.string.change_wifi_frequency_yes), getString(R.string.change_wifi_frequency_no), false, wifiChangeTag);

            }
        });

    }

    /**
     * The folder name is the app name with spaces removed; for example, "My App" becomes
     * Download/MyApp. If that folder is missing, a toast is shown and no picker opens. Otherwise a
     * document tree picker opens, starting at that folder, and a toast reports when no app can
     * handle the intent.
     */
    public void openDownloadDirectory() {
        String appFolderName = MirrorApplication.getInstance().getAppName().replace(" ", "");
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetDir = new File(downloadDirectory, appFolderName);

        if (!targetDir.exists() || !targetDir.isDirectory()) {
            ToastHelper.getInstance().showLongText(getString(R.string.open_dir_fail));
            return;
        }

        // Uri.encode escapes ':' and '/', so "primary:Download/MyApp" becomes
        // "primary%3ADownload%2FMyApp" as a single document id.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode("primary:Download/" + appFolderName));

        final Intent intent;
        // From Android Q the intent comes from the primary storage volume; on older versions it is
        // built by hand. Both get the same initial URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.getInstance().showLongText(getString(R.string.no_file_manager));
        }
    }

    @Override
    public void onHotspotChanged(boolean isEnabled, String ssid, String ipAddress) {
        receiverLogger.info("onApStatusChanged isEnabled: " + isEnabled + "ssid:" + ssid + "ip:" + ipAddress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshNetworkStatus(null);
            }
        });
    }

    @Override
    public void onServiceStateChanged(boolean isConnected) {
        receiverLogger.info("onConnectStatusChanged:" + isConnected);
        // Once the service reports a connection, this activity listens to its mirror status. The
        // network status is refreshed in both cases.
        if (isConnected) {

            // onDestroy undoes this with clearServiceListener.
            mirrorController.setServiceListener(this);
        }
        refreshNetworkStatus(null);
    }

    private ExecutorService executor;


    /**
     * Carries a status and its error detail through Message.obj to uiHandler; the handler reads
     * only the status.
     */
    public class MirrorStatusEvent {
        public MirrorStatus status;
        public MirrorError detail;

        public MirrorStatusEvent(MirrorStatus status, MirrorError detail) {
            this.status = status;
            this.detail = detail;
        }
    }

    /**
     * Handles three kinds of message on the main looper. For album and download updates, counts
     * below 100 appear as "+n" and larger ones as "n+"; for example, 7 shows "+7" and 120 shows
     * "120+". Any other message is a status event.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == albumUpdateWhat) {
                mediaNameSwitcher.setText(lastImageVideoName);
                if (imageVideoCount < 100) {
                    imageCountSwitcher.setVisibility(View.VISIBLE);
                    imageCountSwitcher.setText("+" + String.valueOf(imageVideoCount));
                } else {
                    imageCountSwitcher.setVisibility(View.VISIBLE);
                    imageCountSwitcher.setText(String.valueOf(imageVideoCount) + "+");
                }
            } else if (msg.what == downloadUpdateWhat) {
                otherNameSwitcher.setText(lastOtherFileName);
                if (otherFileCount < 100) {
                    otherCountSwitcher.setVisibility(View.VISIBLE);
                    otherCountSwitcher.setText("+" + String.valueOf(otherFileCount));
                } else {
                    otherCountSwitcher.setVisibility(View.VISIBLE);
                    otherCountSwitcher.setText(String.valueOf(otherFileCount) + "+");
                }
            } else {
                MirrorStatusEvent event = (MirrorStatusEvent) msg.obj;
                // Opens the mirror screen only on the change from Prepared to Mirroring;
                // mirrorStatus is updated after the switch, so this still sees the previous
                // status.
                if (event.status == MirrorStatus.Mirroring && mirrorStatus == MirrorStatus.Prepared) {
                    Intent intent = new Intent(MirrorReceiverActivity.this, MirrorActivity.class);
                    startActivity(intent);
                }

                switch (event.status) {
                    case Idle:
                        qrCodeDialog.showErrorPage();
                        break;
                    case Prepared: {
                        boolean isLAN = Provider2.getInstance().isWifiOrEthernet();
                        boolean isAPEnable = Provider2.getInstance().isHotspotEnabled();
                        receiverLogger.info("mLastStatus:" + mirrorStatus + " isLAN:" + isLAN + " isAPEnable:" + isAPEnable);
                        // The QR code is built only on the move from Idle to Prepared while LAN or
                        // a hotspot is up, so repeated Prepared events do not rebuild it.
                        if (mirrorStatus == MirrorStatus.Idle && (isLAN || isAPEnable)) {
                            generateQRCode();
                        }
                        break;
                    }

                    default:
                        break;
                }

                receiverLogger.info("set mLastStatus to:" + event.status);
                // Every status reaching the handler is stored, including ones the switch ignores.
                mirrorStatus = event.status;

            }
        }
    };

    /**
     * Disconnected is dropped here, so it never reaches the handler and never changes
     * mirrorStatus. Other statuses are posted to the main thread with what 0.
     */
    @Override
    public void onMirrorStatusChanged(MirrorStatus status, MirrorError detail) {

        receiverLogger.info("onMirrorStatusChanged:" + status + " mLastStatus:" + mirrorStatus);

        if (status == MirrorStatus.Disconnected) {
            receiverLogger.info("Ignore disconnect status");
            return;
        }

        MirrorStatusEvent event = new MirrorStatusEvent(status, detail);
        Message msg = uiHandler.obtainMessage();
        msg.obj = event;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // 对默认onBackPressed的覆盖
        super.onBackPressed();
    }


    @Override
    public void onConnectivityChanged(boolean ethernetOrWifiConnected, int apState, String apSSID, String ipAddress) {
        receiverLogger.info("onConnectivityChanged isConnected: " + ethernetOrWifiConnected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshNetworkStatus(null);
            }
        });
    }

    /**
     * Created with the activity, so it can receive the QR bitmap and page changes before it is
     * ever shown.
     */
    private QRCodeDialog qrCodeDialog = new QRCodeDialog();
    private LinearLayout qrContainer = null;
    /**
     * Stays null until initLayoutViews binds it, which is why renderQRCode checks it.
     */
    protected ImageView qrCodeImage;

    /**
     * Sets the controller's context and adds this listener before connectService, so the status
     * updates that follow the connection are received. Real display metrics, including system
     * decoration areas, go to the controller, and stopMirroring is called at startup, the same
     * call onScreenOn makes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Provider2.getInstance().registerReceiver();
        DlnaManager.getInstance().connectService();

        mirrorController = MirrorManager.getInstance();
        mirrorController.setContext(this);

        mirrorController.addListener(this);

        receiverLogger.info("onCreate");

        mirrorController.connectService();

        receiverLogger.info("connectService END");

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        mirrorController.setDisplayMetrics(dm);

        receiverLogger.info("SetDeviceOnUPNPOnline");
        mirrorController.stopMirroring();

        receiverLogger.info("onCreate END");

        // Connectivity and hotspot listeners on pairManager; onDestroy removes both.
        pairManager.addConnectivityListener(this, true);

        pairManager.addHotspotListener(this, true);
    }

    private AlertDialog activeDialog;

    /**
     * The timer is cancelled before the try block, so it stops even if a later step throws.
     * Pending handler messages are removed so no queued update touches views after destruction. If
     * any step in the try block throws, the rest of that block is skipped, but closing the audio
     * track and unregistering the screen receiver still run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        try {
            mirrorController.disconnectService();

            uiHandler.removeCallbacksAndMessages(null);
            pairManager.removeConnectivityListener(this);
            pairManager.removeHotspotListener(this);
            mirrorController.clearServiceListener(this);
            mirrorController.removeListener(this);
            fileTransferManager.clearCallback();

            // The same pair of calls as onScreenOff: startMirroring and a DLNA disconnect.
            mirrorController.startMirroring();
            DlnaManager.getInstance().disconnectService();
        } catch (Exception e) {
            receiverLogger.error("InternetSpeedTestThread" + e.toString());
        }

        MirrorManager.getInstance().closeAudioTrack();

        unregisterScreenReceiver();
    }

    /**
     * The location permission tag requests location access on API 24 and above; writePermissionTag
     * requests WRITE_EXTERNAL_STORAGE with the mirror permission text.
     */
    @Override
    protected void onDialogConfirmed(String tag, Bundle bundle) {
        super.onDialogConfirmed(tag, bundle);

        if (!TextUtils.isEmpty(tag) && tag.equals("LOCATION_PERMISSION")) {
            if (Build.VERSION.SDK_INT >= 24) {
                DialogManager.getInstance().requestLocationPermission(this);
            }
        }

        if ("mWritePermission".equals(tag)) {
            PermissionUtil.requestPermission(MirrorReceiverActivity.this, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.mirror_mirror_permission);

        }

    }

    @Override
    protected void onDialogResult(Bundle bundle) {
        super.onDialogResult(bundle);
        bundle.getInt("ACTION_TYPE");
        String tag = bundle.getString("DIALOG_TAG");
        // For the Wi-Fi frequency dialog, ACTION_TYPE 2 opens Wi-Fi settings, and a ticked
        // checkbox turns the tip off and hides the button at once.
        if (wifiChangeTag.equalsIgnoreCase(tag)) {
            if (bundle.getInt("ACTION_TYPE") == 2) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            if (bundle.containsKey("IS_CHECkED") && bundle.getBoolean("IS_CHECkED")) {
                MirrorApplication.getInstance().disableWifiFrequencyTip();
                updateWifiChangeButton();
            }

        }
    }

    /**
     * Must match the literal that onDialogConfirmed compares against, or confirming the dialog
     * would not request the permission.
     */
    private final String writePermissionTag = "mWritePermission";

    /**
     * Delivered by EventBus on the main thread. It acts only when this is the app's current
     * activity, it is resumed, and the payload names the write storage permission.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPermissionEvent(Payload payload) {
        if (MirrorApplication.getInstance().getCurrentActivity() != this) {
            // Ignore if not the current activity
            return;
        }

        if (!isResumed) {
            // Ignore if activity not resumed
            return;
        }

        if (!TextUtils.isEmpty(payload.text) && payload.text.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
            requestWritePermission();
        }
    }

    /**
     * True between onResume and onPause; used to ignore permission events while the screen is in
     * the background.
     */
    private boolean isResumed = false;


    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * A hotspot takes precedence over LAN; either one shows the IP/port rows and rebuilds the QR
     * code only when the mirror state is not Idle. With neither, the rows are hidden, the error
     * text and error image are shown, and the dialog moves to its error page.
     */
    protected void refreshNetworkStatus(TextView nameView) {
        receiverLogger.info("setWifiName: " + pairManager.isWifiOrEthernet() + "; " + pairManager.isHotspotEnabled());
        if (pairManager.isHotspotEnabled()) {
            errorView.setVisibility(View.GONE);
            ipView.setVisibility(View.VISIBLE);
            portView.setVisibility(View.VISIBLE);
            findViewById(R.id.ip_label).setVisibility(View.VISIBLE);
            findViewById(R.id.port_label).setVisibility(View.VISIBLE);

            String ssid = pairManager.getHotspotSsid();
            receiverLogger.info("setWifiName: " + ssid);
            // Fetched lazily, because connectivity callbacks can arrive before onCreate has
            // assigned the controller.
            if (mirrorController == null) {
                mirrorController = MirrorManager.getInstance();
            }
            if (mirrorController != null && mirrorController.getMirrorState() != MirrorStatus.Idle) {
                generateQRCode();
            }
        } else {
            if (pairManager.isWifiOrEthernet()) {
                errorView.setVisibility(View.GONE);
                ipView.setVisibility(View.VISIBLE);
                portView.setVisibility(View.VISIBLE);
                findViewById(R.id.ip_label).setVisibility(View.VISIBLE);
                findViewById(R.id.port_label).setVisibility(View.VISIBLE);

                receiverLogger.info("mNetworkUtil.isLAN is true");
                if (mirrorController != null && mirrorController.getMirrorState() != MirrorStatus.Idle) {
                    generateQRCode();
                }
            } else {
                receiverLogger.info("showErrorPage");
                errorView.setVisibility(View.VISIBLE);
                ipView.setVisibility(View.GONE);
                portView.setVisibility(View.GONE);
                findViewById(R.id.ip_label).setVisibility(View.GONE);
                findViewById(R.id.port_label).setVisibility(View.GONE);

                qrCodeImage.setImageResource(R.drawable.ic_error);
                qrCodeDialog.showErrorPage();
            }
        }
    }

    /**
     * Marks the activity resumed, refreshes the network state and SSID, then, after layout, checks
     * storage access. On API 29 and below without write permission, the label becomes an
     * underlined button and the grant dialog is shown on every resume. Otherwise the underline is
     * removed and the label is made non-clickable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        NetworkMonitor.getInstance().updateNetwork(this);
        updateWifiName();

        productNameView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !PermissionUtil.hasPermission(MirrorReceiverActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UiUtil.setUnderline(storagePermissionView, getString(R.string.mirror_mirror_permission));
                    storagePermissionView.setOnClickListener(v -> onStoragePermissionClicked(v));
                    requestWritePermission();
                } else {
                    storagePermissionView.setPaintFlags(0);
                    storagePermissionView.setText(R.string.mirror_mirror_permission_not_obtained);
                    storagePermissionView.setClickable(false);
                }
            }

            private void onStoragePermissionClicked(View v) {
                requestWritePermission();
            }
        });
    }


    /**
     * Request code 101 with both location permissions held refreshes the network and SSID; request
     * code 99 with write permission held resets the storage label to its plain, non-clickable
     * state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") && PermissionUtil.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            NetworkMonitor.getInstance().updateNetwork(this);
            updateWifiName();
        } else if (requestCode == 99 && PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            storagePermissionView.setPaintFlags(0);
            storagePermissionView.setText(R.string.mirror_mirror_permission_not_obtained);
            storagePermissionView.setClickable(false);
        }
    }

    /**
     * Refreshes the SSID when returning from the stopped state, since the network may have changed
     * meanwhile.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateWifiName();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * dismissAllowingStateLoss avoids the exception a normal fragment dismiss throws once instance
     * state has been saved; the rename dialog is dismissed only if it is showing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (videoDialogFragment != null) {
            videoDialogFragment.dismissAllowingStateLoss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    /**
     * Whether the authorization button appears depends on the app's canShowPermissionDialog;
     * confirming comes back through onDialogConfirmed with writePermissionTag.
     */
    private void requestWritePermission() {
        boolean isShowAuthorizationButton = MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DialogManager.createPermissionGrantDialog(getString(R.string.title_2), getString(R.string.mirror_mirror_permission_dialog_content).replace("[PRODUCT_NAME]", getString(R.string.young_mirror)), writePermissionTag, isShowAuthorizationButton, getDialogFragmentManager());
    }

    /**
     * Returns at once if another thread holds the lock. Otherwise it runs screen-off, waits 500 ms
     * and runs screen-on. If the sleep is interrupted, the exception is logged and onScreenOn is
     * skipped; the finally block still releases the lock.
     */
    private void restartService() {
        if (restartLock.isLocked()) {
            return;
        }
        try {
            restartLock.lock();
            onScreenOff();
            Thread.sleep(500);
            onScreenOn();
        } catch (Exception e) {
            receiverLogger.info("restartService error , e:" + e.toString());
        } finally {
            restartLock.unlock();
        }
    }

    /**
     * Shows the text from EncodeUtil.getLocationText. The three special strings (unreadable SSID,
     * no Wi-Fi, location permission needed) make the view clickable and underlined, with the arrow
     * shown for the permission case. A real SSID is plain text, not clickable, with the arrow
     * hidden.
     */
    private void updateWifiName() {
        updateWifiChangeButton();
        String ssid = EncodeUtil.getLocationText(MirrorReceiverActivity.this);
        Log.d(TAG, "ssid:" + ssid);
        wifiSsidView.setText(ssid);

        if (ssid.equals(getString(R.string.wifi_ssid_null)) || ssid.equals(getResources().getString(R.string.no_wifi_connect)) || ssid.equals(getResources().getString(R.string.need_location_permission))) {
            wifiSsidView.setClickable(true);
            if (ssid.equals(getString(R.string.wifi_ssid_none))) {
                wifiArrowView.setVisibility(View.GONE);
            }
            if (ssid.equals(getString(R.string.need_location_permission))) {
                wifiArrowView.setVisibility(View.VISIBLE);
            }
            UiUtil.setUnderline(wifiSsidView, ssid);
        } else {
            wifiArrowView.setVisibility(View.GONE);
            wifiSsidView.setClickable(false);
        }
    }

    private FileTransferManager2 fileTransferManager;

    /**
     * Written by onResult, read by the timer thread and uiHandler; the last-prefixed counts record
     * what the timer posted most recently.
     */
    private int otherFileCount = 0;
    private int lastOtherFileCount = 0;
    private int imageVideoCount = 0;
    private int lastImageVideoCount = 0;

    /**
     * Path of the latest received file in each group, shown by the name switchers.
     */
    private String lastOtherFileName = "";
    private String lastImageVideoName = "";

    /**
     * Images and videos are counted together for the album entry, and every other type counts as
     * an other file. The UI is not touched here; the refresh timer picks up the change within a
     * second.
     */
    @Override
    public void onResult(MediaSaver.MediaType type, String localPath) {
        receiverLogger.info("receive file type:" + type + "   name:" + localPath);
        if(type==MediaSaver.MediaType.IMAGE || type==MediaSaver.MediaType.VIDEO) {
            imageVideoCount++;
            lastImageVideoName = localPath;
        }else{
            otherFileCount++;
            lastOtherFileName = localPath;
        }
    }
    /**
     * First tries the gallery launcher category, then an ACTION_VIEW for the image directory MIME
     * type. If both fail, the error is logged and a toast is shown. FLAG_ACTIVITY_NEW_TASK opens
     * the album in its own task.
     */
    public void openSystemAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // 如果以上方式失败，尝试使用传统的方式
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setType("vnd.android.cursor.dir/image"); // 这里是打开相册的类型
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                receiverLogger.info("mAlbumLayout open system album fail , ex:" + ex.toString());
                ToastHelper.getInstance().showLongResId(R.string.cant_find_album_app);
            }

        }

    }
}
