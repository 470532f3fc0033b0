/*
 * Runs the digital gallery screen. It lists paired TV and AppleTV targets restored from the stored
 * history, plus online unpaired targets reported by the device search service or found by probing
 * earlier search results. A guide page is shown until the user confirms it. Device callbacks go
 * through onTargetDeviceInfo, which sorts each target into the paired or searched adapter on the
 * UI thread and then picks a page. Pairing goes through PairDialog, and pendingDevice with
 * pairAction tells onPairSucceeded what to do next. File sends and listings come back as EventBus
 * events: sends update progress or show error dialogs, and listings save thumbnails under a
 * per-device folder as album covers.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.EncodeUtil;
import app.filetransfer.ApiClient;
import app.filetransfer.FileSendType;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileInfo;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.BottomMenuDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.Dialog.MenuItem;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.popup.RateMeDialog;
import status.StatusRefresher;
import com.obtazo.swiftlink.mirror.ui.SpacesItemDecoration;
import app.util.UiUtil;
import app.util.FileUtils;
import app.util.ToastHelper;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.AppUtil;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import adapter.PairedDeviceAdapter;
import adapter.SearchedDeviceAdapter;

public class DigitalGalleryActivity extends BasePairActivity implements DeviceSearchService.DeviceListener, TargetDeviceProvider {
    /**
     * Set true in initLayout and false in onDestroy. Because it is static, other code can check
     * whether an instance of this screen is alive.
     */
    public static boolean isAlive;

    private Logger logger = Logger.getLogger("DigitalGalleryActivity");
    private String logTag = "DigitalGalleryActivity d";

    /**
     * Holds the id last passed to showPage, and stays -1 until the first call. onBackPressed
     * compares it with PAGE_EMPTY and PAGE_NONE.
     */
    private int currentPage = -1;
    private int selectedPage = -1;

    /**
     * Page ids reuse the layout view ids, so showPage and onBackPressed compare against the same
     * values the layouts carry. PAGE_NONE uses 0 and goes to the else branch of showPage.
     */
    private static final int PAGE_GUIDE = R.id.layout_guide;
    private static final int PAGE_EMPTY = R.id.layout_empty;
    private static final int PAGE_DEVICES = R.id.layout_devices;
    private static final int PAGE_NONE = 0;

    private PairedDeviceAdapter mPairedDeviceAdapter;
    private SearchedDeviceAdapter mSearchedDeviceAdapter;

    /**
     * Uses the same logger name as logger, so both write under one category. It is used for send
     * and pairing trace lines.
     */
    protected Logger traceLogger = Logger.getLogger("DigitalGalleryActivity");
    protected long lastRefreshTime = 0;

    /**
     * Becomes true only when the add-device action on the devices page opens the empty page. While
     * it is true, onTargetDeviceInfo stays on that page and only switches list visibility, and the
     * back action returns to the devices page instead of finishing. showPage clears it on every
     * call.
     */
    private boolean mIsManualAdd = false;
    private RecyclerView mSearchedDeviceRecyclerView;
    private RecyclerView mPairedDeviceRecyclerView;

    private SwipeRefreshLayout mSearchedPullToRefresh;
    private SwipeRefreshLayout mPairedPullToRefresh;

    private RelativeLayout mGuideLayout;
    private LinearLayout mDeviceLayout;
    private ConstraintLayout mEmptyLayout;
    private LinearLayout mExtraLayout;
    private TextView mSearchedDevice;
    private TextView mNetworkNameText;
    private TextView mEmptyListTxt;
    private TextView mEmptyListHint;

    private Button mContinueBtn;
    private ConstraintLayout mBottomBar;
    private ImageButton mMoreButton;
    private TextView mMoreText;
    private TextView mLocationTextView;
    private TextView mWifiNameText;
    private TextView mWifiHintTitle;

    private BottomMenuDialog mMoreMenuDialog;
    private AlertDialog mLocationDialog;

    private ImageView mWifiIcon;
    private TextView mTipText;

    /**
     * REQ_OPEN_FILE_PICKER goes to FilePickerActivity and is checked in onActivityResult. A
     * RESULT_OK with REQ_LOCATION_PERMISSION reloads the paired adapter.
     */
    private static final int REQ_OPEN_FILE_PICKER = 1001;
    private static final int REQ_LOCATION_PERMISSION = 1002;
    /**
     * Filled from the picker result and kept after sending, so pairAction 1 can send the same
     * files again once a device that reported Unpaired has been paired.
     */
    private ArrayList mSelectedFiles;
    private ImageView mIconPic;

    /**
     * Bound to the main looper. mRefreshRunnable asks for a fresh preview listing of the current
     * device; it is posted one second after a send ends and removed in onStop.
     */
    private Handler mHandler;
    private Runnable mRefreshRunnable;

    /**
     * Returns true when either the GPS or the network location provider is enabled.
     * onWifiNameClick uses it to choose the no-Wi-Fi dialog only while location is off.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Writes four log blocks: the paired adapter items, the searched adapter's own summary, the
     * stored history devices, and every searched device from getSearchedDevices(false). Any
     * exception is logged and swallowed, so this diagnostic cannot crash the screen. It runs after
     * six taps on the Wi-Fi hint title.
     */
    private void PrintDeviceInfo()
    {
        try {
            ArrayList<TargetDeviceInfo> pairedDevices = mPairedDeviceAdapter.getItems();
            String currentPairedDeviceList = " ----------- Print Paired Devices Info: \n";
            if (pairedDevices != null && pairedDevices.size() > 0) {
                int count = 0;
                for (TargetDeviceInfo deviceInfo : pairedDevices) {
                    // The counter moves before the null check, so the printed numbers are 1-based
                    // array positions. For example, with [A, null, C], C prints as device 3.
                    count++;
                    if (deviceInfo != null) {
                        currentPairedDeviceList += "Paired device - " + count + ": " + deviceInfo.getId() + "; " + deviceInfo.getDeviceName() + "; " + deviceInfo.getIp() + "; " + deviceInfo.getClientType()+"; " + deviceInfo.isOnline();
                        if (deviceInfo.getTargetInfo() != null) {
                            currentPairedDeviceList += "; " + deviceInfo.getTargetInfo().getId();
                        }
                        currentPairedDeviceList += "\n";
                    }
                }
            } else {
                currentPairedDeviceList += "No Paired Device";
            }
            currentPairedDeviceList += " ----------- Print Paired Devices Info - End\n";
            logger.info(currentPairedDeviceList);

            String currentSearchedDeviceList = " ----------- Print Current Searched Devices Info: \n";
            if (mSearchedDeviceAdapter != null) {
                currentSearchedDeviceList += mSearchedDeviceAdapter.getDevicesInfo();
            } else {
                currentSearchedDeviceList += "mSearchedDeviceAdapter is NULL\n";
            }
            currentSearchedDeviceList += " ----------- Print Current Searched Devices Info - End\n";
            logger.info(currentSearchedDeviceList);

            String historyPairedDeviceList = " ----------- Print History Paired Devices Info: \n";
            DeviceHistoryInfo[] historyPairedDevices = MirrorApplication.getInstance().getHistoryDevices();
            if (historyPairedDevices != null && historyPairedDevices.length > 0) {
                int count = 0;
                for (DeviceHistoryInfo deviceInfo : historyPairedDevices) {
                    count++;
                    if (deviceInfo != null) {
                        historyPairedDeviceList += "History Paired device - " + count + ": " + deviceInfo.getId() + "; " + deviceInfo.getName() + "; " + deviceInfo.getIp() + "; " + deviceInfo.getType() + "\n";
                    }
                }
            } else {
                historyPairedDeviceList += "No History Paired Device";
            }
            historyPairedDeviceList += " ----------- Print History Paired Devices Info - End\n";
            logger.info(historyPairedDeviceList);

            String searchedDeviceList = " ----------- Print All Searched Devices Info - Start: \n";
            DeviceHistoryInfo[] searchedDevices = MirrorApplication.getInstance().getSearchedDevices(false);
            if (searchedDevices != null && searchedDevices.length > 0) {
                int count = 0;
                for (DeviceHistoryInfo deviceInfo : searchedDevices) {
                    count++;
                    if (deviceInfo != null) {
                        searchedDeviceList += "Searched device - " + count + ": " + deviceInfo.getId() + "; " + deviceInfo.getName() + "; " + deviceInfo.getIp() + "; " + deviceInfo.getType() + "\n";
                    }
                }
            } else {
                searchedDeviceList += "No Searched Device";
            }
            searchedDeviceList += " ----------- Print All Searched Devices Info - End\n";
            logger.info(searchedDeviceList);
        } catch (Exception ex) {
            logger.error("Failed to PrintDeviceInfo, ex = " + ex);
        }
    }

    /**
     * Returns the first device whose target-info id equals the history id, ignoring case. A null
     * or empty list, a null history entry or id, no match, or an exception during the loop all
     * give null.
     */
    private TargetDeviceInfo findTargetDeviceInfo(ArrayList<TargetDeviceInfo> devices, DeviceHistoryInfo deviceInfo) {
        if (devices != null
                && devices.size() > 0
                && deviceInfo != null
                && deviceInfo.getId() != null
        ) {
            String deviceId = deviceInfo.getId();
            try {
                for (TargetDeviceInfo d : devices) {
                    if (d != null
                            && d.getTargetInfo() != null
                            && d.getTargetInfo().getId() != null
                            && d.getTargetInfo().getId().equalsIgnoreCase(deviceId)) {
                        return d;
                    }
                }
            }
            catch (Exception ex) {
                logger.error("Exception on findTargetDeviceInfo; ex = " + ex);
            }
        }

        return null;
    }

    /**
     * Keeps the dialog reference so that onStop can dismiss it if it is still showing.
     */
    private void onLocationLinkClick(View v) {
        mLocationDialog  = DialogManager.getInstance().showRenameDialog(mLocationTextView, this);
    }
    /**
     * Receives the network LiveData value but ignores it, and reads the SSID again through
     * updateWifiName.
     */
    private void onWifiStateChanged(Boolean networkAvailable) {
        updateWifiName();
    }

    @Override
    public void onIpChanged(String ip) {

    }

    /**
     * Clears both adapters on the calling thread, then switches visibility and notifies on the UI
     * thread. After clearAll the searched count is normally 0, so the empty-state icon and texts
     * show.
     */
    @Override
    public void onClearAll() {
        try {
            mPairedDeviceAdapter.clearAll();
            mSearchedDeviceAdapter.clearAll();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same visibility switch is used throughout: with searched items, the list
                    // and its title show; with none, the animated icon and the two empty texts
                    // show instead.
                    if (mSearchedDeviceAdapter.getItemCount() == 0) {
                        mSearchedDeviceRecyclerView.setVisibility(View.GONE);
                        mSearchedDevice.setVisibility(View.GONE);
                        mIconPic.setVisibility(View.VISIBLE);
                        mEmptyListTxt.setVisibility(View.VISIBLE);
                        mEmptyListHint.setVisibility(View.VISIBLE);
                    } else {
                        mSearchedDeviceRecyclerView.setVisibility(View.VISIBLE);
                        mSearchedDevice.setVisibility(View.VISIBLE);
                        mIconPic.setVisibility(View.GONE);
                        mEmptyListTxt.setVisibility(View.GONE);
                        mEmptyListHint.setVisibility(View.GONE);
                    }

                    mPairedDeviceAdapter.notifyDataSetChanged();
                    mSearchedDeviceAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("onClearAll Exception:" + e.toString());
        }
    }
    /**
     * Opens the install guide in a browser, and isChinaBuild picks one of two sites. If no app can
     * handle the view intent, startActivity throws, and the exception is logged instead of
     * crashing.
     */
    private void openInstallGuide(View view) {
        try {
            if (MirrorApplication.getInstance().isChinaBuild()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app-cn.example/How-to-install/index.html")));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app.example/How-to-install/index.html")));
            }
        } catch (Exception ex) {
            logger.info("open uri fail " + ex.toString());
        }
    }
    /**
     * Unlike the browser links, this call has no try block around startActivity.
     */
    private void openWifiSettings(View view) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Bridges the menu item's View callback to the base class retrySearch.
     */
    private void onRetryClick(View view) {
        retrySearch();
    }

    private void openAlbumsPage(View view) {
        try {
            if (MirrorApplication.getInstance().isChinaBuild()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app-cn.example/albums/")));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mirror-app.example/albums/")));
            }
        } catch (Exception ex) {
            logger.info("open uri fail " + ex.toString());
        }
    }

    /**
     * Dispatches on the text that updateWifiName displayed, compared with resource strings. Wrong
     * SSID opens dialog 0. No Wi-Fi with location off opens dialog 1. The connected-networks text
     * starts the location permission check. Any other text, including a real SSID, does nothing.
     */
    private void onWifiNameClick(View view) {
        if (mWifiNameText.getText().toString().equals(getResources().getString(R.string.show_wrong_ssid))) {
            DialogManager.getInstance().showWifiNameDialog(0, this);
        } else if (mWifiNameText.getText().toString().equals(getResources().getString(R.string.show_no_wifi)) && !isLocationEnabled(this)) {
            DialogManager.getInstance().showWifiNameDialog(1, this);
        } else if (mWifiNameText.getText().toString().equals(getResources().getString(R.string.connected_networks))) {
            DialogManager.checkLocationPermission(this);
        }
    }

    /**
     * The displayed text comes from EncodeUtil.getLocationText. Only the three status strings make
     * the label clickable and underlined, and the Wi-Fi icon shows only for the connected-networks
     * text. A real SSID hides the icon, turns off clicking and removes the underline.
     */
    private void updateWifiName() {
        String ssid = EncodeUtil.getLocationText(this);
        Log.d(logTag, "ssid:" + ssid);
        mWifiNameText.setText(ssid);
        mWifiNameText.setOnClickListener(this::onWifiNameClick);

        if (ssid.equals(getString(R.string.show_no_wifi)) || ssid.equals(getString(R.string.show_wrong_ssid))  || ssid.equals(getString(R.string.connected_networks)) ) {
            mWifiNameText.setClickable(true);
            // Paint.setFlags replaces the whole flag set with just the underline bit, whereas the
            // else branch clears only that bit with a mask.
            mWifiNameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            if (ssid.equals(getString(R.string.hide_ssid_title))) {
                mWifiIcon.setVisibility(View.GONE);
            }

            if (ssid.equals(getString(R.string.connected_networks))) {
                mWifiIcon.setVisibility(View.VISIBLE);
            }
        } else {
            mWifiIcon.setVisibility(View.GONE);
            mWifiNameText.setClickable(false);
            // Masks out only the underline bit. For example, flags of UNDERLINE|ANTI_ALIAS become
            // ANTI_ALIAS.
            mWifiNameText.setPaintFlags(mWifiNameText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
    }

    /**
     * Builds a new bottom menu on each call, with four items: install guide, Wi-Fi settings, retry
     * search and albums page. Each item takes a View callback. The newest dialog is kept in
     * mMoreMenuDialog so onStop can dismiss it. The menu opens from the more text or button, and
     * from the empty page while isFirstUseAlbum is true.
     */
    private void showMoreMenu() {
        mMoreMenuDialog = new BottomMenuDialog(this);
        mMoreMenuDialog.setMenuResource(R.menu.view_more_menu);
        ArrayList<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem(
                getResources().getString(R.string.view_more_menu_install),
                getResources().getString(R.string.below_privacy).replace("[ProductName]", MirrorApplication.getInstance().getAppName()),
                getColor(R.color.md_theme_primary),
                this::openInstallGuide
        ));

        items.add(new MenuItem(
                getResources().getString(R.string.view_more_menu_wifi),
                getResources().getString(R.string.view_more_menu_wifi_desc),
                getColor(R.color.md_theme_primary),
                this::openWifiSettings
        ));

        items.add(new MenuItem(
                getResources().getString(R.string.view_more_menu_retry),
                getResources().getString(R.string.view_more_menu_retry_desc),
                getColor(R.color.md_theme_primary),
                this::onRetryClick
        ));

        items.add(new MenuItem(
                getResources().getString(R.string.view_more_menu_albums),
                getResources().getString(R.string.view_more_menu_albums_desc),
                getColor(R.color.md_theme_primary),
                this::openAlbumsPage
        ));

        mMoreMenuDialog.setItems(items);
        mMoreMenuDialog.show();
    }

    /**
     * The per-device folder under the app external files directory is created on the calling
     * thread. A worker thread then downloads each thumbnail URL, hands the saved paths to covers
     * and redraws the paired list on the UI thread, and finally deletes every file in the folder
     * that is not among those paths. For example, with a.jpg and b.jpg on disk and URLs for b and
     * c, c is downloaded, b is reused and a is deleted. A null or empty URL list skips all of
     * this.
     */
    private void savePreviewImages(DigitalAlbumCovers covers) {

        File dirRoot = new File(getExternalFilesDir(null) + "/" + covers.getDeviceId());
        if (!dirRoot.exists()) {
            dirRoot.mkdirs();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> savedPaths = new ArrayList<>();
                    Log.d(logTag, "Start savePreviewImg");

                    ArrayList<String> downloadUrls = covers.getDownloadURLs();
                    if (downloadUrls != null && downloadUrls.size() != 0) {
                        for (String downloadUrl:downloadUrls) {
                            // downloadThumbnail returns the target path even when the download
                            // failed, so savedPaths can name a file that is not on disk.
                            String savePath = downloadThumbnail(dirRoot, downloadUrl);
                            savedPaths.add(savePath);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                covers.setSavedPath(savedPaths);
                                mPairedDeviceAdapter.notifyDataSetChanged();
                            }
                        });

                        try {
                            // Delete every file that is not one of the saved thumbnails
                            File[] files = dirRoot.listFiles();
                            for (File file:files) {
                                boolean isSaved = false;
                                for (String savePath:savedPaths) {
                                    // Both sides are built as the folder path plus "/" plus a
                                    // name, so a file that is kept matches its saved path exactly.
                                    // The comparison also ignores case.
                                    if (savePath.equalsIgnoreCase(file.getPath())) {
                                        isSaved = true;
                                    }
                                }

                                if (!isSaved){
                                    file.delete();
                                    Log.d(logTag, "Remove unuseful thumbnail:" + file.getPath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Save album covers failed: " + ex);
                }
            }
        });

        thread.start();
    }

    /**
     * Hands the current selection and the target to DigitalGalleryManager. Progress and the result
     * come back later as MediaSentEvent.
     */
    private void sendSelectedFiles(TargetDeviceInfo targetDeviceInfo) {
        DigitalGalleryManager.getInstance().sendFiles(mSelectedFiles, targetDeviceInfo);

        traceLogger.info("Sending files on FILE TRANSFER..." + mSelectedFiles.size());
    }

    /**
     * An array of one gives a single-message dialog, and an array of two gives a two-message
     * dialog, both titled with the app name. Null, empty or longer arrays show nothing.
     */
    private void showErrorDialog(String[] tips) {
        if (tips == null || tips.length == 0) {
            return;
        }

        if (tips.length == 1) {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(), tips[0], this.getSupportFragmentManager());
        } else if (tips.length == 2) {
            DialogManager.createTwoMessageDialog(MirrorApplication.getInstance().getAppName(), tips[0], tips[1], this.getSupportFragmentManager());
        }
    }

    /**
     * Called both by the search service and by SearchedDeviceLoader on its own thread. Adapter
     * data changes, page and view updates all go to the UI thread.
     */
    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo deviceInfo) {
        // Only TV and AppleTV are added to supportedClientTypes in initLayout, so other client
        // types stop here.
        if (deviceInfo == null || deviceInfo.getTargetInfo() == null) return;

        if (!supportedClientTypes.contains(deviceInfo.getClientType())) {
            return;
        }

        // AppleTV targets for which AppUtil.compareVersion("2.0.28", version) is negative are
        // dropped. dealWithScanResult applies the same test and answers it with an update toast.
        if (
                deviceInfo.getClientType() == ScreenMirrorProto.ClientType.AppleTV
                        && AppUtil.compareVersion("2.0.28", deviceInfo.getTargetInfo().getVersion()) < 0
        ) {
            return;
        }

        try {
            logger.info("onDeviceAdd:" + deviceInfo.getDeviceName() + " ClientType:" + deviceInfo.getClientTypeValue() + " ip:" + deviceInfo.getIp());
            // The two posts run in the order they were queued. The page choice in the second post
            // therefore sees the adapters already updated by the first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unpaired targets join the searched list as OnlineUnPaired. Paired ones are
                    // marked OnlinePaired in the paired list and get a preview listing request,
                    // whose answer arrives in onGetFilesEvent with isGetForPreview set.
                    if (!MirrorApplication.getInstance().isPairedDevice(deviceInfo.getId())) {
                        deviceInfo.setTargetDeviceStatus(TargetDeviceStatusTypes.OnlineUnPaired);
                        mSearchedDeviceAdapter.addDevice(deviceInfo);
                    } else {
                        deviceInfo.setTargetDeviceStatus(TargetDeviceStatusTypes.OnlinePaired);
                        mPairedDeviceAdapter.updateDeviceStatus(deviceInfo, TargetDeviceStatusTypes.OnlinePaired);

                        DigitalGalleryManager.getInstance().getFiles(deviceInfo, 0, 0, 1, true);
                    }
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Until the guide is confirmed, every new device keeps the guide page on
                    // screen.
                    if (!MirrorApplication.getInstance().isGuideConfirmed()) {
                        showPage(PAGE_GUIDE);
                    } else {
                        if (mIsManualAdd == true) {
                            Log.d(logTag, "Add device page, don't auto show paired page");
                            try {
                                if (mSearchedDeviceAdapter.getItemCount() > 0) {
                                    mSearchedDeviceRecyclerView.setVisibility(View.VISIBLE);
                                    mSearchedDevice.setVisibility(View.VISIBLE);
                                    mIconPic.setVisibility(View.GONE);
                                    mEmptyListTxt.setVisibility(View.GONE);
                                    mEmptyListHint.setVisibility(View.GONE);
                                } else {
                                    mSearchedDeviceRecyclerView.setVisibility(View.GONE);
                                    mSearchedDevice.setVisibility(View.GONE);
                                    mIconPic.setVisibility(View.VISIBLE);
                                    mEmptyListTxt.setVisibility(View.VISIBLE);
                                    mEmptyListHint.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Log.d(logTag, "mIsManualAdd change page error ");
                            }
                        } else {
                            Log.d(logTag, "mPairedDeviceAdapter.getItemCount():" + mPairedDeviceAdapter.getItemCount() + "  mSearchedDeviceAdapter.getItemCount():" + mSearchedDeviceAdapter.getItemCount());
                            // Outside manual add, any paired device leads to the devices page;
                            // otherwise the empty search page shows.
                            if (mPairedDeviceAdapter.getItemCount() > 0) {
                                Log.d(logTag, "Show paired device");
                                showPage(PAGE_DEVICES);
                            } else {
                                showPage(PAGE_EMPTY);
                            }
                        }
                    }

                    mPairedDeviceAdapter.notifyDataSetChanged();
                    mSearchedDeviceAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("onDeviceAdd Exception: " + ex.toString());
        }
    }

    @Override
    public void onDeviceFound(Device device) {

    }

    @Override
    public void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceLost(Device device) {
        // Returns if the callback arrives before initAdapters has created the searched adapter.
        if (mSearchedDeviceAdapter == null) {
            return;
        }

        String deviceId = DeviceSearchService.getDeviceId(device);
        Log.d(logTag, "onDeviceRemove" + deviceId);
        // The device is removed from the paired adapter or the searched adapter depending on
        // whether the application lists its id as paired.
        if (MirrorApplication.getInstance().isPairedDevice(DeviceSearchService.getDeviceId(device))) {
            mPairedDeviceAdapter.removeDevice(deviceId);
        } else {
            mSearchedDeviceAdapter.removeDevice(deviceId);
        }

        // These visibility changes run on the thread that delivered the callback, while the notify
        // calls are posted to the UI thread.
        if (mSearchedDeviceAdapter.getItemCount() == 0) {
            mSearchedDeviceRecyclerView.setVisibility(View.GONE);
            mSearchedDevice.setVisibility(View.GONE);
            mIconPic.setVisibility(View.VISIBLE);
            mEmptyListTxt.setVisibility(View.VISIBLE);
            mEmptyListHint.setVisibility(View.VISIBLE);
        } else {
            mSearchedDeviceRecyclerView.setVisibility(View.VISIBLE);
            mSearchedDevice.setVisibility(View.VISIBLE);
            mIconPic.setVisibility(View.GONE);
            mEmptyListTxt.setVisibility(View.GONE);
            mEmptyListHint.setVisibility(View.GONE);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairedDeviceAdapter.notifyDataSetChanged();
                mSearchedDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTvAdded(RemoteTvInfo remoteControl) {

    }

    @Override
    public void onTvRemoved(RemoteTvInfo remoteControl) {

    }

    /**
     * Returns the device stored just before the most recent PairDialog.showPairDialog call made by
     * this screen.
     */
    @Override
    public TargetDeviceInfo getPendingDevice() {
        return pendingDevice;
    }

    @Override
    protected int getPageType() {
        return 3;
    }

    /**
     * TV targets go straight to pairing. AppleTV targets are rejected with an update toast when
     * compareVersion("2.0.28", version) is negative. Any other type stops here: Android and iOS
     * get the invalid-scan toast, PC and MAC get the PC tip, and other types get nothing.
     */
    @Override
    protected void dealWithScanResult(TargetInfo targetInfo) {
        if (targetInfo.getClientType() != (ScreenMirrorProto.ClientType.TV)) {
            if (targetInfo.getClientType() == (ScreenMirrorProto.ClientType.AppleTV)) {
                if (AppUtil.compareVersion("2.0.28", targetInfo.getVersion()) < 0) {
                    ToastHelper.getInstance().showShortResId(R.string.update_tv_to_support);
                    return;
                }
            } else {
                if (targetInfo.getClientType() == (ScreenMirrorProto.ClientType.Android) || targetInfo.getClientType() == ScreenMirrorProto.ClientType.iOS) {
                    ToastHelper.getInstance().showShortResId(R.string.scan_invalid_hint);
                } else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.PC || targetInfo.getClientType() == ScreenMirrorProto.ClientType.MAC) {
                    ToastHelper.getInstance().showShortResId(R.string.mirror_to_pc_tips);
                }
                return;
            }
        }
        logger.error("dealWithScanResult targetInfo != null");
        TargetDeviceStatusTypes targetDeviceStatusType = targetInfo.getClientType() == ScreenMirrorProto.ClientType.AppleTV ? TargetDeviceStatusTypes.OnlinePaired : TargetDeviceStatusTypes.OnlineUnPaired;
        pendingDevice = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
        // pairAction 3 makes onPairSucceeded pass the paired device back through
        // onTargetDeviceInfo.
        pairAction = 3;
        PairDialog.showPairDialog(this.getSupportFragmentManager());
    }

    @Override
    protected void onPermissionGranted(String permission, Bundle bundle) {
        // Any granted LOCATION_PERMISSION goes on to request location services on Android N and
        // later.
        super.onPermissionGranted(permission, bundle);

        if (!TextUtils.isEmpty(permission) && permission.equals("LOCATION_PERMISSION")) {
            // Location Service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DialogManager.getInstance().requestLocationPermission(this);
            }
        }

        // Only grants that carry a DEVICE_ID open a picker. "mMedialPermission" opens the image
        // picker and MEDIA_PERMISSION_INCLUDE_VIDEO opens the media picker. The id goes to the
        // picker and returns as "identify_param" in onActivityResult.
        if (bundle != null && bundle.containsKey("DEVICE_ID")) {
            // The default is used only when the key maps to null, because containsKey already
            // passed.
            String id = bundle.getString("DEVICE_ID", " ");
            if ("mMedialPermission".equals(permission)) {
                FilePickerActivity.startImagePicker(this, -1, getString(R.string.content_include_media), null, REQ_OPEN_FILE_PICKER, id, false);
            } else if ("MEDIA_PERMISSION_INCLUDE_VIDEO".equals(permission)) {
                FilePickerActivity.startMediaPicker(this, -1, getString(R.string.content_include_media), null, REQ_OPEN_FILE_PICKER, id, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_OPEN_FILE_PICKER && resultCode == RESULT_OK) {
            // The picker returns its file list under "selected_files" and the device id under
            // "identify_param". The id is looked up in the paired adapter. shouldShowRate is reset
            // so that this new batch may lead to a rating prompt.
            mSelectedFiles = (ArrayList) data.getSerializableExtra("selected_files");
            String id = data.getStringExtra("identify_param");
            TargetDeviceInfo deviceInfo = mPairedDeviceAdapter.findDevice(id);
            shouldShowRate = true;
            sendSelectedFiles(deviceInfo);
        }

        if (requestCode == REQ_LOCATION_PERMISSION && resultCode == RESULT_OK) {
            mPairedDeviceAdapter.reload();
        }
    }

    /**
     * The paired adapter is created and filled first. initPairedDevices already starts the loader
     * thread, but that thread posts its results to the main queue. Those posts cannot run until
     * this UI-thread setup returns, and by then mSearchedDeviceAdapter exists.
     */
    void initAdapters() {
        mPairedDeviceAdapter = new PairedDeviceAdapter(this);
        mPairedDeviceRecyclerView.setAdapter(mPairedDeviceAdapter);

        // initialize paired devices
        initPairedDevices();

        mSearchedDeviceAdapter = new SearchedDeviceAdapter(this);
        mSearchedDeviceRecyclerView.setAdapter(mSearchedDeviceAdapter);

        // Tapping a searched device stores it as pending with pairAction 2, so a successful
        // pairing moves it into the paired list.
        mSearchedDeviceAdapter.setOnDeviceClickListener(new SearchedDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(TargetDeviceInfo deviceInfo) {
                pendingDevice = deviceInfo;
                pairAction = 2;
                PairDialog.showPairDialog(getSupportFragmentManager());
            }
        });

        // Once the search service is ready, DLNA connects, this activity binds as the listener for
        // the TV service type, and the service fetches targets of the supported types. The page
        // choice is posted to the UI thread because the callback's thread is not fixed.
        DeviceSearchServiceManager.getInstance().whenServiceReady(new DeviceSearchServiceManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                DlnaManager.getInstance().connectService();
                service.bind(DigitalGalleryActivity.this, DlnaManager.tvServiceType);
                service.fetchTargetDeviceList(supportedClientTypes);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!MirrorApplication.getInstance().isGuideConfirmed()) showPage(PAGE_GUIDE);
                        else {
                            Log.d("DigitalGallery", "mPairedDeviceAdapter size: " + mPairedDeviceAdapter.getDeviceList().size());
                            if (mPairedDeviceAdapter.getDeviceList().size() > 0){
                                showPage(PAGE_DEVICES);
                            } else {
                                showPage(PAGE_EMPTY);
                            }

                            mPairedDeviceAdapter.notifyDataSetChanged();
                            mSearchedDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        // When the guide is already confirmed, no page is chosen here. The service-ready callback
        // or device callbacks choose it later. This branch only fills the network name and hides
        // it when there is no SSID, no Wi-Fi, or a hidden SSID.
        if (!MirrorApplication.getInstance().isGuideConfirmed()) {
            showPage(PAGE_GUIDE);
        } else {
            String ssid = NetworkMonitor.getInstance().getConnectedSsid();
            mNetworkNameText.setText(TextUtils.isEmpty(ssid) ? getString(R.string.show_no_wifi) : ssid);
            if (TextUtils.isEmpty(ssid) || mNetworkNameText.getText().equals(getString(R.string.show_no_wifi)) || mNetworkNameText.getText().equals(getString(R.string.hide_ssid_title))) {
                mNetworkNameText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Every call records the page, clears mIsManualAdd and resets the action button before
     * switching layouts. The guide page hides the back button and shows only the guide. The
     * devices page adds the add-device action. The empty page refreshes the search state, Wi-Fi
     * name, location link and list visibility, and does not touch mExtraLayout. PAGE_NONE only
     * shows the back button, which leads to the devices page when paired devices exist.
     */
    public void showPage(int id) {
        currentPage = id;
        mIsManualAdd = false;
        resetActionButton();

        // handle showing page
        if (id != PAGE_NONE) {
            if (id == PAGE_GUIDE) {
                hideBackButton();

                mGuideLayout.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
                mDeviceLayout.setVisibility(View.GONE);
                mExtraLayout.setVisibility(View.GONE);
            } else if (id == PAGE_DEVICES) {
                setActionButton(R.drawable.ic_add_device, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set after showPage because showPage clears it.
                        showPage(PAGE_EMPTY);
                        mIsManualAdd = true;
                    }
                });

                showBackButton();
                mGuideLayout.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.GONE);
                mDeviceLayout.setVisibility(View.VISIBLE);
                mExtraLayout.setVisibility(View.GONE);
            } else if (id == PAGE_EMPTY) {
                // On first album use, the help menu pops up automatically.
                if (MirrorApplication.getInstance().isFirstUseAlbum()) {
                    showMoreMenu();
                }

                showBackButton();
                showSearchingState();
                updateWifiName();

                mGuideLayout.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mDeviceLayout.setVisibility(View.GONE);

                mLocationTextView.setPaintFlags(mLocationTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mLocationTextView.setText(EncodeUtil.getLocationText(this));
                mLocationTextView.setOnClickListener(this::onLocationLinkClick);

                // The observer is tied to this activity's lifecycle, so LiveData drops it on
                // destroy. Each visit to the empty page registers a new lambda.
                NetworkMonitor.getInstance().mStateLiveData.observe(this, networkAvailable -> onWifiStateChanged(networkAvailable));
                if (mSearchedDeviceAdapter.getItemCount() > 0) {
                    mSearchedDeviceRecyclerView.setVisibility(View.VISIBLE);
                    mSearchedDevice.setVisibility(View.VISIBLE);
                    mIconPic.setVisibility(View.GONE);
                    mEmptyListTxt.setVisibility(View.GONE);
                    mEmptyListHint.setVisibility(View.GONE);
                } else {
                    mSearchedDeviceRecyclerView.setVisibility(View.GONE);
                    mSearchedDevice.setVisibility(View.GONE);
                    mIconPic.setVisibility(View.VISIBLE);
                    mEmptyListTxt.setVisibility(View.VISIBLE);
                    mEmptyListHint.setVisibility(View.VISIBLE);
                }
            }
        } else {
            showBackButton();

            if (mPairedDeviceAdapter.getItemCount() > 0) {
                // Without paired devices, the back action set in bindListeners stays in place.
                setBackAction(new BaseToolbarActivity.NavigationCallback() {
                    @Override
                    public void onTriggered() {
                        showPage(PAGE_DEVICES);
                    }
                });
            }
        }
    }

    /**
     * The local name is the folder plus FileUtils.getFileName(url). A file that already exists is
     * reused without downloading, which is how cached covers survive between listings. Download
     * errors are printed, and the path is returned anyway.
     */
    String downloadThumbnail(File rootPath, String url) {
        String fileName = rootPath.getPath() + "/" + FileUtils.getFileName(url);
        try {
            if (!new File(fileName).exists()) {
                ApiClient.downloadFile(url, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  fileName;
    }

    /**
     * Rebuilds the paired list from history, keeping only entries marked paired whose type is
     * supported. An existing adapter item with the same id is reused so its live status stays, and
     * its IP and name are copied back into history. If any were copied, the whole history array is
     * saved. The adapter is then refilled in history order, and a new SearchedDeviceLoader starts
     * whose searchStartTime replaces the previous token.
     */
    void initPairedDevices() {
        try {
            ArrayList<TargetDeviceInfo> oldItems = mPairedDeviceAdapter.getItems();
            ArrayList<TargetDeviceInfo> newItems = new ArrayList<>();

            DeviceHistoryInfo[] pairedDevices = MirrorApplication.getInstance().getHistoryDevices();
            boolean isUpdated = false;

            if (pairedDevices != null && pairedDevices.length > 0) {
                Log.d("DigitalGallery", "initPairedDevices getPairedDevices count: " + pairedDevices.length);
                for (int i = 0; i < pairedDevices.length; i++) {
                    DeviceHistoryInfo deviceHistoryInfo = pairedDevices[i];

                    if (deviceHistoryInfo.getPaired()){
                        Log.d("DigitalGallery", "initPairedDevices add: " + deviceHistoryInfo.getType() + " Name:" + deviceHistoryInfo.getName());
                        if (supportedClientTypes.contains(deviceHistoryInfo.getType())) {
                            Log.d("DigitalGallery", "initPairedDevices add: " + deviceHistoryInfo.getName());
                            TargetDeviceInfo found = findTargetDeviceInfo(oldItems, deviceHistoryInfo);
                            if (found == null) {
                                found = new TargetDeviceInfo(TargetDeviceStatusTypes.OfflinePaired, deviceHistoryInfo);
                            } else {
                                deviceHistoryInfo.setIp(found.getIp());
                                deviceHistoryInfo.setName(found.getDeviceName());
                                isUpdated = true;
                            }

                            newItems.add(found);
                        }
                    }
                }
            } else {
                Log.d(logTag, "initPairedDevices getPairedDevices count: 0");
            }

            if (isUpdated) {
                // Saves the full array, including entries that are not paired or not supported, so
                // nothing is dropped from storage.
                MirrorApplication.getInstance().savePairedDevices(pairedDevices);
            }

            // first show paired devices
            mPairedDeviceAdapter.clearItems();

            if (newItems.size() > 0) {
                for (TargetDeviceInfo deviceInfo:newItems) {
                    mPairedDeviceAdapter.addDevice(deviceInfo);
                }
            } else {
                Log.d(logTag, "initPairedDevices getPairedDevices listNewItems count: 0");
            }

            // then check online devices
            searchStartTime = System.currentTimeMillis();
            // Any older loader sees that searchStartTime has changed at its next check and stops,
            // so only the newest loader keeps adding devices.
            searchThread = new Thread(new SearchedDeviceLoader(searchStartTime));
            searchThread.start();
        } catch (Exception e) {
            logger.error("initAdapter Exception:" + e.toString());
        }
    }

    /**
     * Runs off the UI thread. It first refreshes the online status of paired devices, then probes
     * the online searched-history entries one by one. Each one that answers goes through
     * onTargetDeviceInfo, which routes it to the paired or searched list. Each instance carries
     * the searchStartTime it was created with and quits once a newer search has replaced it.
     */
    public class SearchedDeviceLoader implements Runnable {
        private final long startTime;

        public SearchedDeviceLoader(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void run() {

            try {
                // This runs before the token check, so even a superseded loader refreshes paired
                // status once.
                mPairedDeviceAdapter.refreshOnlineStatus();

                // a newer search has started meanwhile
                if (searchStartTime != this.startTime) {
                    return;
                }

                // try searching existing history
                try {
                    // collect ids of online paired devices
                    ArrayList<String> listPairedDevices = new ArrayList<>();
                    ArrayList<TargetDeviceInfo> paired = mPairedDeviceAdapter.getItems();
                    if (paired != null && paired.size() > 0) {
                        for (TargetDeviceInfo item : paired) {
                            if (item != null && item.isOnline()) {
                                listPairedDevices.add(item.getId());
                            }
                        }
                    }

                    ArrayList<DeviceHistoryInfo> orderedDeviceHistoryInfolist = new ArrayList<>();

                    DeviceHistoryInfo[] deviceHistoryInfolistOnline = MirrorApplication.getInstance().getSearchedDevices(true);
                    if (deviceHistoryInfolistOnline != null && deviceHistoryInfolistOnline.length > 0) {
                        for (DeviceHistoryInfo item : deviceHistoryInfolistOnline) {
                            if (listPairedDevices.size() > 0 && listPairedDevices.contains(item.getId())) {
                                // Inserting at index 0 puts online paired devices first, in
                                // reverse order among themselves. For example, with history [A, B,
                                // C] where A and C are online paired, the order becomes [C, A, B].
                                orderedDeviceHistoryInfolist.add(0, item);
                            } else {
                                orderedDeviceHistoryInfolist.add(item);
                            }
                        }
                    }

                    // check paired device first
                    if (orderedDeviceHistoryInfolist.size() > 0){
                        for (int i = 0; i < orderedDeviceHistoryInfolist.size(); i++) {
                            if (searchStartTime != this.startTime) {
                                break;
                            }
                            DeviceHistoryInfo historyInfo = orderedDeviceHistoryInfolist.get(i);
                            // Each entry starts as OfflineUnPaired and is marked OnlineUnPaired
                            // only if the probe reports Online. onTargetDeviceInfo switches it to
                            // OnlinePaired when its id is paired.
                            TargetDeviceInfo deviceInfo = new TargetDeviceInfo(TargetDeviceStatusTypes.OfflineUnPaired, historyInfo);
                            if (deviceInfo.getTargetInfo().CheckOnlineAndUpdateIP() == TargetInfo.TargetStatus.Online) {
                                deviceInfo.setTargetDeviceStatus(TargetDeviceStatusTypes.OnlineUnPaired);
                                Log.d(logTag, "Add back searched device:" + deviceInfo.getIp());
                                onTargetDeviceInfo(deviceInfo);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * EventBus delivers this on a background thread, so the file work stays off the UI thread and
     * adapter refreshes are posted. Only successful preview listings are handled. Returned files
     * become thumbnail URLs that are saved as covers. An empty listing deletes every file in that
     * device's folder and redraws the paired list.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetFilesEvent(Events.GetFilesEvent event) {
        if (event.errorCode == DigitalAlbumError.OK) {
            if (event.isGetForPreview) {
                ArrayList<String> downloadUrls = new ArrayList<>();
                // save the returned thumbnails as album covers
                if (event.files != null && event.files.size() > 0) {

                    for (RemoteFileInfo fileInfo : event.files) {
                        downloadUrls.add(fileInfo.getThumbnailUrl());
                    }

                    DigitalAlbumCovers albumCovers = new DigitalAlbumCovers();
                    albumCovers.setDeviceId(event.deviceId);
                    albumCovers.setDeviceIp(event.deviceIp);

                    albumCovers.setDownloadURLs(downloadUrls);

                    savePreviewImages(albumCovers);

                } else {
                    try {
                        // No files returned, remove saved album covers
                        File savePath = new File(getExternalFilesDir(null) + "/" + event.deviceId);
                        if (!savePath.exists()) {
                            savePath.mkdirs();
                        }

                        if (savePath.exists() && savePath.isDirectory()) {
                            File[] files = savePath.listFiles();

                            for (File file : files) {
                                if (file.isFile()) {
                                        if (file.delete()) {
                                            Log.i("GetFilesTask", "Deleted unused thumbnail: " + file.getPath());
                                        } else {
                                            Log.w("GetFilesTask", "Failed to delete file: " + file.getPath());
                                        }

                                }
                            }
                        }

                    } catch (Exception ex) {
                        Log.e("GetFilesTask", "Failed to clear old thumbnails: " + ex.toString());
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPairedDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * After a successful delete, the current device's preview listing is requested again so the
     * covers match the remaining files.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaDeleteEvent(Events.DeleteFilesEvent event) {
        if (event.errorCode == DigitalAlbumError.OK) {
            DigitalGalleryManager.getInstance().getFiles(DigitalGalleryManager.getInstance().getCurrentDevice(), 0, 0, 1, true);
        }
    }

    /**
     * Reset to true by each picker result and cleared by any send event that is not OK. A batch
     * with any failure since the last pick therefore never shows the rating dialog.
     */
    private boolean shouldShowRate = true;

    /**
     * Only Album sends are handled. A Sending status updates progress. End updates the final
     * progress, shows a summary, schedules a preview refresh and may ask for a rating. Each
     * failure code marks progress finished and shows its own dialog or toast. Unpaired starts
     * re-pairing so the files can be sent again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.MediaSentEvent event) {
        if (event.fileSendType != FileSendType.Album) {
            return;
        }

        Log.d(logTag, "onMediaSendEvent  errorCode:" + event.errorCode
                + "/deviceName:" + event.deviceName
                + "/currentIndex:" + event.currentIndex
                + "/totalIndex:" + event.totalIndex
                + "/currentSize:" + event.currentSize
                + "/totalSize:" + event.totalSize);

        if (event.errorCode == DigitalAlbumError.OK) {
            if (event.status == SendFileTask.FileSendStatus.Sending) {
                mPairedDeviceAdapter.updateSendProgress(false,
                        event.currentIndex,
                        event.totalIndex,
                        event.currentSize,
                        event.totalSize,
                        event.deviceId);
            }

            if (event.status == SendFileTask.FileSendStatus.End) {
                // The count placeholder takes currentIndex, so 4 files give the plural text with
                // "4". Exactly 1 switches to the singular string.
                String message = getString(R.string.upload_successfully).replace("[_COUNT_]", "" + event.currentIndex);
                if (event.currentIndex == 1) {
                    message = getString(R.string.upload_one_image);
                }

                mPairedDeviceAdapter.updateSendProgress(true,
                        event.currentIndex,
                        event.totalIndex,
                        event.currentSize,
                        event.totalSize,
                        event.deviceId);

                // Refresh preview
                mHandler.postDelayed(mRefreshRunnable, 1000);

                try {
                    // The snackbar is anchored to mBottomBar, so it shows only while this activity
                    // is the current one.
                    if (MirrorApplication.getInstance().getCurrentActivity() == this) {
                        ToastHelper.getInstance().showSnackbar(this, mBottomBar, message);

                        // The rating dialog needs a batch of at least three files, no failure
                        // since the last pick, and no earlier rating.
                        if (event.totalIndex >= 3 && shouldShowRate
                                && (MirrorApplication.getInstance().isRateMe() == false)
                                && (MirrorApplication.getInstance().isRateMe() == false)) {
                            RateMeDialog.getInstance(this, getWindow()).show();
                        }
                    }
                } catch (Exception ex) {
                    traceLogger.info("show rateMe error : " + ex.toString());
                }
            }
        } else {
            shouldShowRate = false;
        }

        // Each failure code from here on follows the same pattern: the device name goes into the
        // tip, and a detail line is built from the event's detail info. Both go to a two-line
        // dialog, and progress is marked finished so the device row leaves its sending state.
        if (event.errorCode == DigitalAlbumError.NotEnoughSpace) {
            String tip = getString(R.string.album_not_enough_space).replace("[device_name]", event.deviceName);
            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        if (event.errorCode == DigitalAlbumError.InvalidParam) {
            String tip = getString(R.string.album_invalid_param).replace("[device_name]", event.deviceName);
            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        if (event.errorCode == DigitalAlbumError.WriteFileFailed) {
            String tip = getString(R.string.album_write_failed).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        if (event.errorCode == DigitalAlbumError.CreateFileFailed) {
            String tip = getString(R.string.album_create_file_failed).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        if (event.errorCode == DigitalAlbumError.ParseJsonFail) {
            String tip = getString(R.string.album_parse_json_failed).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);

        }

        if (event.errorCode == DigitalAlbumError.PathNotExist) {
            String tip = getString(R.string.album_path_not_exist).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        if (event.errorCode == DigitalAlbumError.CreateFolderFailed) {
            String tip = getString(R.string.album_create_folder_failed).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});

            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }
        if (event.errorCode == DigitalAlbumError.NoPermission) {
            String tip = getString(R.string.album_no_permission).replace("[device_name]", event.deviceName);

            String detailError = getString(R.string.detail_error) + " " + event.getDetailErrorInfo();
            showErrorDialog(new String[]{tip, detailError});
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        // The second line shows the client's own message, and the client's error code id is
        // appended to the tip.
        if (event.errorCode == DigitalAlbumError.UploadFileFailedWithMessage) {
            String tip = getString(R.string.album_upload_file_failed);
            String clientReasonTip = getString(R.string.client_provide_reason_tip) + " " + event.errorCodeId;
            String detailMessage = getString(R.string.client_message) + " " + event.getDetailErrorInfo();

            showErrorDialog(new String[]{tip + " " + clientReasonTip, detailMessage});
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        // Timeouts show a fixed hint wrapped in braces instead of the event's detail info.
        if (event.errorCode == DigitalAlbumError.NetworkTimeOut) {
            String tip = getString(R.string.album_upload_file_failed);
            String timeoutTip = "{" + getString(R.string.album_timeout_tip) + "}";

            String detailError = getString(R.string.detail_error) + " " + timeoutTip;
            showErrorDialog(new String[]{tip, detailError});
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        // The two texts are joined with CRLF into a single entry, so this goes through the
        // one-message dialog.
        if (event.errorCode == DigitalAlbumError.Network || event.errorCode == DigitalAlbumError.GetPort) {
            String tip = getString(R.string.album_upload_file_failed);
            String detailError = getString(R.string.client_check_wifi_tip);
            showErrorDialog(new String[]{tip + "\r\n" + detailError});
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);
        }

        // Cancel shows no dialog. A long toast reports the device name and currentIndex as the
        // count.
        if (event.errorCode == DigitalAlbumError.Cancel) {
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);

            String message = getString(R.string.album_cancel_transfer).replace("[device_name]", event.deviceName).replace("[count]", "" + event.currentIndex);
            ToastHelper.getInstance().showLongText(message);
        }

        // If the device is no longer in the paired adapter, the method returns here, which also
        // skips removing the task below. Otherwise the device becomes pending with pairAction 1,
        // so a successful pairing resends mSelectedFiles.
        if (event.errorCode == DigitalAlbumError.Unpaired) {
            mPairedDeviceAdapter.updateSendProgress(true,
                    event.currentIndex,
                    event.totalIndex,
                    event.currentSize,
                    event.totalSize,
                    event.deviceId);

            TargetDeviceInfo deviceInfo = mPairedDeviceAdapter.findDevice(event.deviceId);
            if (deviceInfo == null)
                return;

            // Do pairing, then send the files again
            pairAction = 1;
            pendingDevice = deviceInfo;
            PairDialog.showPairDialog(this.getSupportFragmentManager());
        }

        // Any event with End status removes the device's SendFileTask from the manager, whatever
        // its error code.
        if (event.status == SendFileTask.FileSendStatus.End) {
            DigitalGalleryManager.getInstance().removeTask(event.deviceId, SendFileTask.class);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with resumeService in onResume.
        DlnaManager.getInstance().pauseService();
    }

    /**
     * Raw list holding the TV and AppleTV client types added in initLayout. It filters history
     * entries, incoming devices and the service fetch.
     */
    ArrayList supportedClientTypes = new ArrayList<>();
    // 1: re-pair and send files, 2: pair searched device, 3: pair scanned device
    private volatile int pairAction = 0;
    /**
     * Set just before each pair dialog is shown, and read through getPendingDevice and by the
     * pairAction branches.
     */
    private TargetDeviceInfo pendingDevice = null;
    private static final int REQUEST_CODE_LOCATION = 101;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a location request answered with both fine and coarse location held refreshes the
        // network state and Wi-Fi label. That path returns before the camera check.
        if (requestCode == REQUEST_CODE_LOCATION
                && PermissionUtil.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtil.hasPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Location permissions granted, refresh Wi-Fi information
            NetworkMonitor.getInstance().updateNetwork(this);
            updateWifiName();
            return;
        }

        // Any other result that answers a camera request opens the QR scanner if camera permission
        // is held at that moment.
        if (permissions != null && Arrays.asList(permissions).contains("android.permission.CAMERA")
                && PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            // PERMISSION_GRANTED : Start Camera Preview Activity.
            Intent i = new Intent(this, ScanActivityForSmallQRCode.class);
            startActivityForResult(i, 0);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        String ssid = NetworkMonitor.getInstance().getConnectedSsid();
        // The network name shows only for a real SSID. No SSID, the no-Wi-Fi text or the
        // hidden-SSID text hide it.
        mNetworkNameText.setText(TextUtils.isEmpty(ssid) ? getString(R.string.show_no_wifi) : ssid);
        if (TextUtils.isEmpty(ssid) || mNetworkNameText.getText().equals(getString(R.string.show_no_wifi)) || mNetworkNameText.getText().equals(getString(R.string.hide_ssid_title))) {
            mNetworkNameText.setVisibility(View.GONE);
        } else {
            mNetworkNameText.setVisibility(View.VISIBLE);
        }
        DlnaManager.getInstance().resumeService();

        // try to resume
        DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
        // With a ready service, the paired list is rebuilt and a new loader replaces any that is
        // still running. On first start this follows the rebuild already done in initAdapters.
        if (service != null) {
            service.resume();
            initPairedDevices();
        } else {
            Log.d(logTag, "onResume DeviceSearchService is null");
        }

        // When ad removal has been bought, the status refresher runs on every resume. Otherwise
        // boughtObserver triggers it once the purchase is seen.
        if (MirrorApplication.getInstance().isAdRemoveBought()) {
            StatusRefresher.getInstance().refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any preview refresh still pending from a finished send, and closes dialogs that
        // should not outlive the visible screen.
        if (mHandler != null && mRefreshRunnable != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
        }

        if (mMoreMenuDialog != null) {
            mMoreMenuDialog.dismiss();
        }
        if (mLocationDialog != null && mLocationDialog.isShowing()) {
            mLocationDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;

        // Shuts the gallery manager down and unregisters from EventBus, which was registered in
        // bindListeners.
        DigitalGalleryManager.getInstance().shutDown();

        EventBus.getDefault().unregister(this);
        // observeForever is not tied to a lifecycle, so the observer must be removed here.
        PaymentManager.getInstance().hasBoughtADRemove().removeObserver(boughtObserver);
        try {
            // A null service or a failed unbind lands in the catch and is logged.
            DeviceSearchServiceManager.getInstance().getService().unbind(this);
        } catch (Exception ex) {
            logger.error("DigitalGallery unbindDeviceSearchService: " + ex.toString());
        }
        mPairedDeviceAdapter.release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPairFailed(TargetDeviceInfo deviceInfo, int code) {
        super.onPairFailed(deviceInfo,  code);
        // Code 3 is logged in addition to the base handling, using the network-error label from
        // the log text.
        if (code == 3) {
            traceLogger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
        }
    }

    @Override
    protected void onPairSucceeded(TargetDeviceInfo deviceInfo) {
        // Branches on the pairAction set when the dialog was opened: 1 sends the files again, 2
        // moves a searched device into the paired list and previews it, 3 handles a scanned
        // device.
        switch (pairAction) {
            case 1: {
                sendSelectedFiles(deviceInfo);
                break;
            }

            case 2: {
                mPairedDeviceAdapter.addDevice(deviceInfo);
                // Adds the device to the paired list and removes it from the searched one, then
                // shows the devices page and requests a preview listing for the new device.
                mSearchedDeviceAdapter.removePairedDevice(deviceInfo);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPage(PAGE_DEVICES);
                    }
                });

                try {

                    DigitalGalleryManager.getInstance().getFiles(deviceInfo, 0, 0, 1, true);
                } catch (Exception e) {
                    logger.info("mSearchedDeviceAdapter -> PairDialog.pairDevice -> OnDismissListener -> getFiles : "+e.getMessage());
                }
                break;
            }

            case 3: {
                // Clearing the flag makes onTargetDeviceInfo pick the page from the paired count
                // instead of staying on the add page.
                mIsManualAdd = false;
                onTargetDeviceInfo(deviceInfo);
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // With paired devices, back from the empty page or PAGE_NONE goes to the devices page.
        // Back from any other page uses the default handling.
        if (mPairedDeviceAdapter != null && mPairedDeviceAdapter.getItemCount() > 0) {
            if (currentPage == PAGE_EMPTY || currentPage == PAGE_NONE) {
                showPage(PAGE_DEVICES);
                return;
            }
        }

        super.onBackPressed();
    }


    /**
     * searchThread holds the newest loader thread. searchStartTime is the token that older loaders
     * compare against to know they have been replaced.
     */
    Thread searchThread = null;
    private long searchStartTime = 0;


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);
        // Views must be looked up before initAdapters, because it attaches adapters to the
        // recycler views and showPage changes the layouts.
        isAlive = true;

        this.setContentLayout(R.layout.activity_digital_gallery);
        this.setTitle(R.string.digital_gallery_title);

        mBottomBar = findViewById(R.id.bottom_bar);
        mMoreButton = findViewById(R.id.more_button);
        mMoreText = findViewById(R.id.more_text);
        mGuideLayout = findViewById(R.id.layout_guide);
        mContinueBtn = findViewById(R.id.btn_continue);
        mEmptyLayout = findViewById(R.id.layout_empty);
        mDeviceLayout = findViewById(R.id.layout_devices);
        mSearchedDeviceRecyclerView = findViewById(R.id.searched_devices_list);
        mPairedDeviceRecyclerView = findViewById(R.id.devices_list);

        mTipText = findViewById(R.id.tip_text);
        mNetworkNameText = findViewById(R.id.layout_network_name);
        mExtraLayout = findViewById(R.id.layout_extra);
        mSearchedPullToRefresh = findViewById(R.id.searched_refresh_layout);
        mPairedPullToRefresh = findViewById(R.id.paired_refresh_layout);
        mSearchedDevice = findViewById(R.id.searched_title);
        mEmptyListTxt = findViewById(R.id.empty_list_text);
        mEmptyListHint = findViewById(R.id.empty_list_hint);
        mWifiIcon = findViewById(R.id.wifi_icon);
        mLocationTextView = findViewById(R.id.location_text);
        mWifiNameText = findViewById(R.id.wifi_name);
        mWifiHintTitle = findViewById(R.id.wifi_hint_title);

        mSearchedDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The searched list passes 20 as is, while the paired list converts 20 dp to pixels first.
        int spacing = 12;
        mSearchedDeviceRecyclerView.addItemDecoration(new SpacesItemDecoration(spacing, 20));
        mPairedDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        supportedClientTypes.add(ScreenMirrorProto.ClientType.TV);
        supportedClientTypes.add(ScreenMirrorProto.ClientType.AppleTV);
        ContextCompat.getDrawable(this, R.drawable.ic_file_transfer_device);
        mIconPic  =findViewById(R.id.pic_no_devices);
        // Plays the no-device GIF in the empty-state icon, with Glide's automatic disk caching.
        Glide.with(this).asGif().load(R.drawable.file_transfer_no_device_icon).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC).into(mIconPic);
        mPairedDeviceRecyclerView.addItemDecoration(new SpacesItemDecoration(spacing, (int) UiUtil.dpToPx(this, 20)));
        mTipText.setText(getString(R.string.upload_tips_text).replace("[app_name]", MirrorApplication.getInstance().getAppName()));

        initAdapters();

        // Created after initAdapters. Only the End branch of a send posts to it.
        mHandler = new Handler(Looper.getMainLooper());
        mRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                DigitalGalleryManager.getInstance().getFiles(DigitalGalleryManager.getInstance().getCurrentDevice(), 0, 0, 1, true);
            }
        };

        // The observer is added only when ad removal has not been bought yet.
        if (!MirrorApplication.getInstance().isAdRemoveBought()) {
            PaymentManager.getInstance().hasBoughtADRemove().observeForever(boughtObserver);
        }

        // Tapping the title six times logs the device lists
        mWifiHintTitle.setClickable(true);
        mWifiHintTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter goes back to 0 at six taps, so every sixth tap prints the device
                // lists again.
                titleClickCount++;
                if (titleClickCount == 6) {
                    PrintDeviceInfo();
                    titleClickCount = 0;
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    int titleClickCount = 0;

    /**
     * Refreshes the status when the purchase LiveData reports true. A false value does nothing.
     */
    private Observer<Boolean> boughtObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean hasBought) {
            if (hasBought) {
                StatusRefresher.getInstance().refresh();
            }
        }
    };

    @Override
    protected void bindListeners() {
        // Both pull-to-refresh handlers rebuild the paired list and start a new loader. The
        // searched one restarts DLNA and the paired one reconnects it. Each spinner stops after
        // three seconds whatever the outcome.
        super.bindListeners();

        mSearchedPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                try {
                    Log.d(logTag, "onRefresh searched");

                    DlnaManager.getInstance().restartService();
                    initPairedDevices();
                } catch (Exception ex) {
                    logger.error("onRefresh Exception: " + ex);
                }

                mSearchedPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSearchedPullToRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        mPairedPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                try {
                    Log.d(logTag, "onRefresh paired");

                    DlnaManager.getInstance().connectService();
                    initPairedDevices();
                } catch (Exception ex) {
                    logger.error("onRefresh Exception: " + ex);
                }

                mPairedPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPairedPullToRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        // Registration happens here and unregistration in onDestroy, so the subscriber methods
        // receive events only between those two points.
        EventBus.getDefault().register(this);

        hideBackButton();
        // Default back action: finish the screen unless the add page was opened manually, in which
        // case go back to the devices page. showPage(PAGE_NONE) can replace it.
        setBackAction(new BaseToolbarActivity.NavigationCallback() {
            @Override
            public void onTriggered() {
                if (mIsManualAdd != true) {
                    finish();
                } else {
                    showPage(PAGE_DEVICES);
                }
            }
        });

        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the guide stores the flag, so later device callbacks stop forcing the
                // guide page.
                MirrorApplication.getInstance().setGuideConfirmed(true);
                if (mPairedDeviceAdapter.getItemCount() > 0) {
                    showPage(PAGE_DEVICES);
                } else {
                    showPage(PAGE_EMPTY);
                }
                mPairedDeviceAdapter.notifyDataSetChanged();
            }
        });

        // As in updateWifiName, setFlags replaces all paint flags with only the underline bit.
        mMoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }
}
