/*
 * Runs the phone-side file transfer screen. It finds receivers over DLNA through a DeviceManager
 * and lists them together with paired history devices. A receiver can be paired by tapping it in
 * the list or by scanning a QR code, and the chosen device then gets send and receive tabs.
 * displayPage switches between the panels and records the shown layout id in mCurrentPage, which
 * searchDevices, the search timer and onBackPressed all read. Discovery callbacks are moved onto
 * the UI thread before they touch the adapters, and send and QR-pairing results arrive as EventBus
 * events handled on the main thread between initViewListener's register and onDestroy's
 * unregister.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.util.AQUtility;
import com.google.android.material.tabs.TabLayout;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import dlna.DlnaManager;
import com.obtazo.lib.dlna.manager.DeviceManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.adapter.FileTransferDeviceAdapter;
import com.obtazo.swiftlink.mirror.adapter.FileTransferModeAdapter;
import com.obtazo.swiftlink.mirror.adapter.PairedDeviceAdapter;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.ReportType;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.digitalgallery.PairDeviceByQrTask;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.fragment.ReceiveFileFragment;
import com.obtazo.swiftlink.mirror.fragment.SendFileFragment;
import com.obtazo.swiftlink.mirror.ui.PairDeviceDialog;
import com.obtazo.swiftlink.mirror.ui.SearchProgress;
import com.obtazo.swiftlink.mirror.util.NetworkUtil;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import com.obtazo.swiftlink.mirror.util.ReportManager;
import com.obtazo.swiftlink.mirror.util.ToastUtil;
import com.obtazo.swiftlink.mirror.util.LayoutUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to DeviceManager for receivers appearing and disappearing, and to NetworkUtil for
 * connectivity changes that should restart the search.
 */
public class FileTransferActivity extends ToolbarWithDrawerActivity implements DeviceManager.DeviceChangeListener, NetworkUtil.OnConnectivityChangedListener {

    private ImageButton mScan;
    private PairedDeviceAdapter mPairedDeviceAdapter;
    /**
     * Holds the layout id last passed to displayPage. It is -1 until the first displayPage call,
     * and 0 stands for the "no receiver found" state of the search page.
     */
    private int mCurrentPage = -1;
    private RecyclerView mDeviceTree;
    private RecyclerView mFileTransferDevices;
    private RecyclerView mRvPairedDevices;
    private RelativeLayout mIntroduceLayout;
    private LinearLayout mDeviceLayout;
    private LinearLayout mPairedLayout;
    private RelativeLayout mSearchLayout;
    private LinearLayout mSearchResultLayout;
    private LinearLayout mLayoutWifi;
    private Button mBtnInstalled;
    private SearchProgress mSearchProgress;
    private ImageView mImgWarning;
    private ImageButton mBtnAddDevice;
    /**
     * Set only through setDevice. onActivityResult needs it to be non-null before it can send
     * chosen files.
     */
    private DeviceItem mSelectedDevice = null;
    private Button mBtnRetrySearch;
    private TextView mTxtConnectStatus;
    private TextView txtJustInstall;
    private TextView mTxtWifiName;
    private ArrayList<File> mSelectedFiles;
    private TextView mTxtHelp;

    public DeviceItem getSelectedDevice() {
        return mSelectedDevice;
    }

    private FileTransferDeviceAdapter mFileTransferDeviceAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FileTransferModeAdapter mAdapter;
    private Fragment sendFragment = new SendFileFragment();
    private Fragment receiveFragment;
    private FragmentManager fragmentManager;
    private LinearLayout mSendAndReceiveLayout;
    private SwipeRefreshLayout mSwipeRefresh;
    private Logger mLogger = Logger.getLogger(getClass());
    private Logger Log4j = Logger.getLogger(getClass());
    /**
     * Time in milliseconds of the last accepted QR-scan request. toQRCodeScanActivity uses it to
     * ignore repeat presses that come within one second.
     */
    protected long mEventRaiseTime = 0;
    /**
     * Maps a device id to the file list last chosen for that device. onActivityResult writes it
     * and pairDeviceAndSendFile reads it.
     */
    HashMap<String, Object> mapSelectedFiles = new HashMap<>();

    private DeviceManager mDeviceManager;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setContentLayout(R.layout.activity_file_transfer);
        setTitle(R.string.file_transfer);

        mDeviceTree = findViewById(R.id.recyclerView);
        mIntroduceLayout = findViewById(R.id.introduceLayout);
        mDeviceLayout = findViewById(R.id.deviceLayout);
        mBtnInstalled = findViewById(R.id.btnInstalled);
        mSearchLayout = findViewById(R.id.searchLayout);
        mSearchResultLayout = findViewById(R.id.searchResultLayout);
        mPairedLayout = findViewById(R.id.pairedLayout);
        mFileTransferDevices = findViewById(R.id.fileTransferDevices);
        mRvPairedDevices = findViewById(R.id.rvPairedDevices);
        mImgWarning = findViewById(R.id.imgWarning);
        mBtnRetrySearch = findViewById(R.id.btnRetrySearch);
        mTxtConnectStatus = findViewById(R.id.txtConnectStatus);
        txtJustInstall = findViewById(R.id.txtJustInstall);
        mSearchProgress = findViewById(R.id.imgProgress);
        mBtnAddDevice = findViewById(R.id.btnAddDevice);
        mTxtWifiName = findViewById(R.id.txtWiFiName);
        mLayoutWifi = findViewById(R.id.layoutWifi);
        mTxtHelp = findViewById(R.id.txtHelp);

        mSendAndReceiveLayout = findViewById(R.id.sendAndReceiveLayout);
        mSwipeRefresh = findViewById(R.id.swipeRefresher_device);

        mViewPager = findViewById(R.id.viewPagerFileTransfer);
        // Keeps up to two pages on each side of the current page alive, which covers both the send
        // and receive tabs, so their fragments are not rebuilt when the user switches tabs.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new FileTransferModeAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mAdapter);
        mTabLayout = findViewById(R.id.tabLayout);
        mTabLayout.setupWithViewPager(mViewPager);

        mScan = findViewById(R.id.btnAction);
        mScan.setImageResource(R.mipmap.scan);


        LayoutUtil.setLinearLayoutParams(mBtnRetrySearch, 591, 114, 0, 0, 0, 0);

        mFileTransferDevices.setLayoutManager(new LinearLayoutManager(this));
        mFileTransferDevices.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mRvPairedDevices.setLayoutManager(new LinearLayoutManager(this));

        Drawable decorationDrawable = ContextCompat.getDrawable(this, R.drawable.item_decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayout.VERTICAL);
        dividerItemDecoration.setDrawable(decorationDrawable);

        fragmentManager = getSupportFragmentManager();
        // Looks up fragments that the fragment manager may still hold under these tags.
        // findFragmentByTag returns null when no fragment was added with that tag, so both fields
        // can end up null here.
        sendFragment = (SendFileFragment) fragmentManager.findFragmentByTag(SendFileFragment.class.getName());
        receiveFragment = (ReceiveFileFragment) fragmentManager.findFragmentByTag(ReceiveFileFragment.class.getName());

        mRvPairedDevices.addItemDecoration(dividerItemDecoration);

        // Fills the "[app_name]" placeholder in the install hint with the application's display
        // name.
        txtJustInstall.setText(getString(R.string.just_install).replace("[app_name]", MirrorApplication.getInstance().getAppName()));
    }

    @Override
    protected void initData() {
        super.initData();

        // Only creates the manager. Its init call and the listener registration happen later in
        // process, before the first search.
        mDeviceManager = new DeviceManager();
        String ssid = NetworkUtil.getInstance().getSSID();
        // An empty SSID is shown as the unknown-Wi-Fi text and then hidden. The label is also
        // hidden when the network name equals the unknown-Wi-Fi or unknown-hotspot string, so only
        // a real network name stays visible.
        mTxtWifiName.setText(TextUtils.isEmpty(ssid) ? getString(R.string.unknown_wifi) : ssid);
        if (TextUtils.isEmpty(ssid) || mTxtWifiName.getText().equals(getString(R.string.unknown_wifi))
                || mTxtWifiName.getText().equals(getString(R.string.unknown_hotspot))) {
            mTxtWifiName.setVisibility(View.GONE);
        }

        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // A pull-to-refresh starts a new search and clears the spinner at once. Progress feedback
        // comes from the search page's animation, and only while that page is shown.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchDevices();
                mSwipeRefresh.setRefreshing(false);
            }
        });

        // Turns the "how to use" phrase inside the help text into an underlined, clickable link
        // that opens the FAQ page through an ACTION_VIEW intent.
        Link link = new Link(getString(R.string.how_to_use_with_question))
                .setTextColor(Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri faqUri = Uri.parse("https://tvapp.example/faq/file-transfer-android-phone.html");
                        intent.setData(faqUri);
                        startActivity(intent);
                    }
                });

        LinkBuilder.on(mTxtHelp)
                .addLink(link)
                .build();
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Registration lets the @Subscribe methods below receive send and QR-pairing events.
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        mBtnInstalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that the TV side is installed and moves to the search page, which starts
                // a timed search.
                MirrorApplication.getInstance().setInstalledTV(true);
                displayPage(mSearchLayout.getId());
            }
        });

        mBtnRetrySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mBtnAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPage(mSearchLayout.getId());
            }
        });


        // The toolbar action button starts the QR flow, which goes through the debounce and
        // network checks in toQRCodeScanActivity.
        mScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toQRCodeScanActivity();
            }
        });
    }


    public void toQRCodeScanActivity() {
        // Debounce: a press at 5000 ms followed by one at 5600 ms gives a gap of 600, which is
        // under 1000, so the second press returns. The timestamp is updated only for presses that
        // get through.
        if (System.currentTimeMillis() - mEventRaiseTime < 1000) {
            return;
        }

        mEventRaiseTime = System.currentTimeMillis();

        NetworkUtil networkUtil = NetworkUtil.getInstance();
        // Scanning goes ahead only with a LAN connection or an active hotspot. Otherwise a dialog
        // offers to open the Wi-Fi or hotspot settings.
        if (networkUtil.isLAN() || networkUtil.isApEnabled()) {
            startScan();
        } else if (AQUtility.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AQUtility.getContext());
            builder.setMessage(R.string.error_no_wifi_or_hotspot);
            builder.setPositiveButton(R.string.config_wifi, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the Wi-Fi settings. If starting that activity throws, for example when
                    // no activity handles the action, it falls back to the general settings
                    // screen.
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(R.string.config_hotspot, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Opens the tethering screen through an explicit settings component. That
                        // class is not present on every build, so a failure falls back to the
                        // general settings screen.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            builder.show();
        }

    }

    private void startScan() {
        try {
            // The scanner activity is started only when the permission helper returns true.
            // Request code 0 matches the QR branch in onActivityResult.
            if (PermissionUtil.requestCameraPermission(this, null)) {
                startActivityForResult(new Intent(this, ScanActivityForSmallQRCode.class), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log4j.error("Error failed to start scan");
        }
    }

    /**
     * Makes a device the active transfer target and passes it to FileTransferManager.
     */
    public void setDevice(DeviceItem selectedDevice) {

        this.mSelectedDevice = selectedDevice;
        mLogger.debug("change select Device " + this.mSelectedDevice);

        // Saves the outgoing current device as the last device before overwriting it.
        // updateFragment compares the two, so reversing these two calls would make them always
        // equal.
        FileTransferManager.getInstance().setLastDevice(FileTransferManager.getInstance().getCurrentDevice());
        FileTransferManager.getInstance().setCurrentDevice(this.mSelectedDevice);
        FileTransferManager.getInstance().init(getApplicationContext());
    }

    /**
     * Shows the pairing dialog for a device after a send was refused as unpaired. On success it
     * looks up the files that were last chosen for that device.
     */
    public void pairDeviceAndSendFile(DeviceItem device) {
        PairDeviceDialog.showPairDialogForDevice(device, getSupportFragmentManager(), DlnaManager.fileTransferType, DeviceItem.DeviceFunction.MIRROR_FILE_TRANSFER, true, new PairDeviceDialog.PairResultListener() {
            @Override
            public void onPairResult(boolean result) {
                if (result) {
                    ArrayList<File> files = (ArrayList<File>) mapSelectedFiles.get(device.getDeviceId());
                }
            }
        });
    }

    private void unPair(final DeviceItem deviceItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Fills "[device_name]" in the confirmation title with the name of the device being
        // unpaired.
        builder.setTitle(getString(R.string.cancel_pair).replace("[device_name]", deviceItem.getDeviceName()));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the pairing from the application's store first, then refreshes that
                // device's row so the list reflects its new state.
                MirrorApplication.getInstance().removePairedDeviceById(deviceItem.getDeviceId());
                mFileTransferDeviceAdapter.update(deviceItem);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void process() {
        // The manager is initialised and the listener attached before searchDevices below runs, so
        // devices found by that first search are reported here.
        mDeviceManager.init();
        mDeviceManager.registerDeviceChangeListener(this);

        mPairedDeviceAdapter = new PairedDeviceAdapter(this);
        mRvPairedDevices.setAdapter(mPairedDeviceAdapter);

        mFileTransferDeviceAdapter = new FileTransferDeviceAdapter(this);
        mFileTransferDevices.setAdapter(mFileTransferDeviceAdapter);

        // A long press is acted on only for paired devices, where it offers unpairing. Long
        // presses on unpaired devices do nothing.
        mFileTransferDeviceAdapter.setItemLongListener(new FileTransferDeviceAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(final DeviceItem deviceItem) {

                if (MirrorApplication.getInstance().isPairedDevice(deviceItem.getDeviceId())) {
                    unPair(deviceItem);
                }
            }
        });

        mFileTransferDeviceAdapter.setItemListener(new FileTransferDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final DeviceItem deviceItem) {
                // A discovered device is checked by the UDN of its DLNA Device. A history entry
                // with no live Device is checked by its stored id. Both paired cases select the
                // device straight away.
                if (deviceItem.getDevice() != null && MirrorApplication.getInstance().isPairedDevice(deviceItem.getDevice().getIdentity().getUdn().getIdentifierString())) {
                    // Clears any TargetInfo stored by startTransfer from an earlier QR pairing
                    // before switching to a device picked from the list.
                    FileTransferManager.getInstance().setTargetInfo(null);
                    setDevice(deviceItem);
                    updateFragment();
                    displayPage(mSendAndReceiveLayout.getId());
                } else if (deviceItem.getDevice() == null && MirrorApplication.getInstance().isPairedDevice(deviceItem.getDeviceId())) {
                    FileTransferManager.getInstance().setTargetInfo(null);
                    setDevice(deviceItem);
                    updateFragment();
                    displayPage(mSendAndReceiveLayout.getId());
                } else {
                    // An unpaired device must pass the pairing dialog first. Only a successful
                    // result adds it to the list and opens its send and receive page.
                    PairDeviceDialog.showPairDialogForDevice(deviceItem, getSupportFragmentManager(), DlnaManager.fileTransferType, DeviceItem.DeviceFunction.MIRROR_FILE_TRANSFER, true, new PairDeviceDialog.PairResultListener() {
                        @Override
                        public void onPairResult(boolean result) {
                            if (result) {
                                FileTransferManager.getInstance().setTargetInfo(null);
                                mFileTransferDeviceAdapter.addOrUpdate(deviceItem);
                                setDevice(deviceItem);
                                updateFragment();
                                displayPage(mSendAndReceiveLayout.getId());
                            }
                        }
                    });
                }
            }
        });

        // Puts remembered paired devices into the list, so they appear before discovery reports
        // anything.
        if (MirrorApplication.getInstance().hasPairedDevice()) {
            mFileTransferDeviceAdapter.add(MirrorApplication.getInstance().getHistoryDevices());
        }

        // At this point mCurrentPage is still -1, unless an earlier displayPage set it. In that
        // case searchDevices only starts the DLNA search and runs no progress timer.
        searchDevices();

        // With history devices present, the search page is shown first, which starts another
        // search plus its 10100 ms timer. The result page then replaces it straight away, and the
        // timer still fires later and re-checks the list.
        if (mFileTransferDeviceAdapter.getItemCount() > 0) {
            displayPage(mSearchLayout.getId());
        }

        displayPage(mSearchResultLayout.getId());

        NetworkUtil.getInstance().registerOnConnectivityChangedListener(this, false);

    }


    /**
     * Rebuilds the pager's send and receive fragments only when there was a previous device and
     * its id differs from the current one. For example, last A and current B rebuilds both tabs,
     * while last A and current A, or no last device at all, keeps the existing fragments. It
     * relies on setDevice having set a current device first.
     */
    public void updateFragment() {
        if (FileTransferManager.getInstance().getLastDevice() != null && !FileTransferManager.getInstance().getLastDevice().getDeviceId().equals(FileTransferManager.getInstance().getCurrentDevice().getDeviceId())) {
            ArrayList<Pair<String, Fragment>> fragmentList = new ArrayList<>();
            fragmentList.add(new Pair<>(getString(R.string.send), SendFileFragment.newInstance()));
            fragmentList.add(new Pair<>(getString(R.string.receive), ReceiveFileFragment.newInstance()));
            mAdapter.setFragments(fragmentList);
        }
    }


    /**
     * mCurrentPage is set before the switch, so a searchDevices call made from a case sees the new
     * page. An unknown id only updates mCurrentPage and changes no views.
     */
    public void displayPage(int layoutId) {
        mCurrentPage = layoutId;
        switch (layoutId) {
            case R.id.introduceLayout:
                showRightActionButton(false);
                mIntroduceLayout.setVisibility(View.VISIBLE);
                mSearchLayout.setVisibility(View.GONE);
                mSearchResultLayout.setVisibility(View.GONE);
                mPairedLayout.setVisibility(View.GONE);
                mLayoutWifi.setVisibility(View.GONE);
                mSendAndReceiveLayout.setVisibility(View.GONE);
                setNavigation();
                break;
            case R.id.sendAndReceiveLayout:
                showRightActionButton(false);
                mIntroduceLayout.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.GONE);
                mSearchResultLayout.setVisibility(View.GONE);
                mPairedLayout.setVisibility(View.GONE);
                mLayoutWifi.setVisibility(View.GONE);
                mSendAndReceiveLayout.setVisibility(View.VISIBLE);
                // From the send and receive page, the back arrow returns to the result list rather
                // than leaving the screen.
                setBackArrow(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayPage(mSearchResultLayout.getId());
                    }
                });
                break;
            case R.id.searchLayout:
                showRightActionButton(false);
                // Resets the search widgets from any earlier failure: the progress spinner shows,
                // the warning and retry button are hidden, and the status shows the searching
                // text.
                mSearchProgress.setVisibility(View.VISIBLE);
                mImgWarning.setVisibility(View.GONE);
                mBtnRetrySearch.setVisibility(View.GONE);
                mTxtConnectStatus.setText(R.string.search_available_receivers);
                mIntroduceLayout.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.VISIBLE);
                mSearchResultLayout.setVisibility(View.GONE);
                mPairedLayout.setVisibility(View.GONE);
                mSendAndReceiveLayout.setVisibility(View.GONE);
                setNavigation();
                // Because mCurrentPage already equals the search layout id, this search also runs
                // the progress animation and the timeout that chooses between the result page and
                // the failure state.
                searchDevices();
                break;
            case R.id.searchResultLayout:
                showRightActionButton(true);
                mIntroduceLayout.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.GONE);
                mSearchResultLayout.setVisibility(View.VISIBLE);
                mPairedLayout.setVisibility(View.GONE);
                mSendAndReceiveLayout.setVisibility(View.GONE);

                // A back arrow to the paired list is offered only when there are paired devices.
                // Otherwise the normal navigation control is shown.
                if (mPairedDeviceAdapter.getItemCount() > 0) {
                    setBackArrow(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayPage(mPairedLayout.getId());
                        }
                    });
                } else {
                    setNavigation();
                }
                break;
            case R.id.pairedLayout:
                setNavigation();
                showRightActionButton(true);
                mIntroduceLayout.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.GONE);
                mSearchResultLayout.setVisibility(View.GONE);
                mPairedLayout.setVisibility(View.VISIBLE);
                mLayoutWifi.setVisibility(View.GONE);
                mSendAndReceiveLayout.setVisibility(View.GONE);
                searchDevices();
                break;
            // State 0 changes only the widgets inside the search page and leaves the page
            // visibility as it was, so it shows the failure on the search page that is already
            // open.
            case 0:
                // no receiver found
                showRightActionButton(false);
                mSearchProgress.setVisibility(View.GONE);
                mImgWarning.setVisibility(View.VISIBLE);
                mBtnRetrySearch.setVisibility(View.VISIBLE);
                mTxtConnectStatus.setText(R.string.fail_to_find);

                // When some devices are listed despite the failed search, back leads to the result
                // list.
                if (mFileTransferDeviceAdapter.getItemCount() > 0) {
                    setBackArrow(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayPage(mSearchResultLayout.getId());
                        }
                    });
                } else {
                    setNavigation();
                }
                break;
            default:
                break;
        }
    }

    private void searchDevices() {

        // The progress animation and the 10100 ms timeout run only when the search page is
        // showing. The DLNA search below runs in every case.
        if (mCurrentPage == mSearchLayout.getId()) {
            mSearchProgress.startAnimation();
            // new Handler() binds to the looper of the calling thread, here the main thread, so
            // the delayed code may change views directly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchProgress.stopAnimation();

                    if (mFileTransferDeviceAdapter.getItemCount() > 0) {
                        // If a device was opened during the wait, the timeout leaves the send and
                        // receive page in place instead of replacing it.
                        if (mCurrentPage == mSendAndReceiveLayout.getId()) {
                            return;
                        }

                        displayPage(mSearchResultLayout.getId());
                    } else {
                        // An empty list when the timer fires switches the search page to its "no
                        // receiver found" state.
                        displayPage(0);
                    }
                }
            }, 10100);
        }

        mDeviceManager.search(DlnaManager.fileTransferType, 10);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.MediaSentEvent event) {

        // Reports progress from file sends. Only the End status of a successful send produces a
        // success toast.
        if (event.errorCode == DigitalAlbumError.OK) {
            if (event.status == SendFileTask.FileSendStatus.Sending) {

            }
            if (event.status == SendFileTask.FileSendStatus.End) {
                // Fills in the device name and uses currentIndex as the count. For example,
                // currentIndex 3 replaces "[count]" with "3".
                String content = getString(R.string.send_files_success).replace("[device_name]", event.deviceName).replace("[count]", "" + event.currentIndex);
                ToastUtil.getInstance().showLongText(content);
            }
        }

        if (event.errorCode == DigitalAlbumError.NotEnoughSpace) {
            ToastUtil.getInstance().showShortResource(R.string.no_enough_space);
        }

        // Network and GetPort errors both give the same network-check message.
        if (event.errorCode == DigitalAlbumError.Network || event.errorCode == DigitalAlbumError.GetPort) {
            ToastUtil.getInstance().showShortResource(R.string.error_check_phone_network);
        }

        if (event.errorCode == DigitalAlbumError.Cancel) {
            String content = getString(R.string.cancel_send_files).replace("[device_name]", event.deviceName).replace("[count]", "" + event.currentIndex);
            ToastUtil.getInstance().showLongText(content);
        }

        // An Unpaired error starts pairing again, but only for a device found in the paired
        // adapter under the event's device id. An unknown id ends handling here.
        if (event.errorCode == DigitalAlbumError.Unpaired) {
            DeviceItem deviceItem = mPairedDeviceAdapter.getDeviceItem(event.deviceId);
            if (deviceItem == null) {
                return;
            }
            pairDeviceAndSendFile(deviceItem);
        }

        if (event.status == SendFileTask.FileSendStatus.End) {
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.GetQRPairedDeviceEvent event) {

        // A successful event that carries a device selects it and opens its send and receive page,
        // in the same order as a tap on a paired device.
        if (event.errorCode == DigitalAlbumError.OK && event.deviceItem != null) {
            setDevice(event.deviceItem);
            updateFragment();
            displayPage(mSendAndReceiveLayout.getId());
        }

        // Network errors during QR pairing point the user to check the network and the receiving
        // app's installation.
        if (event.errorCode == DigitalAlbumError.Network) {
            ToastUtil.getInstance().showShortResource(R.string.error_check_network_app_install);
        }

        if (event.errorCode == DigitalAlbumError.Unpaired) {

            DeviceItem deviceItem = new DeviceItem(DigitalGalleryManager.getInstance().getCurrentDevice().getDevice());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // selected files
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // Request code 1 returns the chosen files as a serializable list under
            // "selected_files".
            ArrayList<File> selectedFiles = (ArrayList<File>) data.getSerializableExtra("selected_files");

            if (mSelectedDevice != null) {
                String deviceId = mSelectedDevice.getDeviceId();
                Device device = mFileTransferDeviceAdapter.getDeviceById(deviceId);

                // Both branches end up storing the newest list for the device, so a repeated
                // selection replaces the earlier one.
                if (mapSelectedFiles.containsKey(deviceId)) {
                    mapSelectedFiles.replace(deviceId, selectedFiles);
                } else {
                    mapSelectedFiles.put(deviceId, selectedFiles);
                }

                // A device that the list adapter knows as a discovered DLNA Device is sent to
                // through that Device. Otherwise the selected DeviceItem itself is handed to
                // FileTransferManager.
                if (device != null) {
                    sendFiles(device, selectedFiles);
                } else {
                    FileTransferManager.getInstance().sendFiles(selectedFiles, mSelectedDevice);
                }

                mLogger.debug("Send File " + selectedFiles + "device :" + mSelectedDevice);
            } else {
                // Without a selected device the files are not sent or stored, and the user gets a
                // network-problem toast.
                ToastUtil.getInstance().showShortResource(R.string.check_network_problem);
            }
        }

        // scanned QR code
        if (requestCode == 0 && resultCode == RESULT_OK) {

            // The scanner screen hands back the code it read as a TargetInfo, null when it could
            // not parse it.
            TargetInfo targetInfo = (TargetInfo) data.getSerializableExtra("result");
            // String.valueOf gives "null" for a null TargetInfo, so the log and the report below
            // also work when the scan could not be parsed.
            String qrCode = String.valueOf(targetInfo);
            mLogger.debug("Scanned QR Code:" + qrCode);

            if (targetInfo != null) {
                // A code that MirrorController does not accept is reported and shown as invalid,
                // in the same way as an unreadable one.
                if (MirrorController.getInstance().applyTargetInfo(targetInfo)) {
                    // Before starting the transfer, the user is asked to enable notifications if
                    // they are off. Choosing to continue in that dialog starts the transfer
                    // anyway.
                    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        showNotificationDialog(this, targetInfo);
                    } else {
                        startTransfer(targetInfo);
                    }

                } else {
                    ReportManager.getInstance().Add("Invalid qr code:" + qrCode, ReportType.FailToGetValidInformationFromQRCode);
                    ToastUtil.getInstance().showLongText(getString(R.string.toast_scan_invalid_qr_code).replace("[app_name]", MirrorApplication.getInstance().getAppName()));
                }
            } else {
                ReportManager.getInstance().Add("Invalid qr code:" + qrCode, ReportType.FailToGetValidInformationFromQRCode);
                ToastUtil.getInstance().showLongText(getString(R.string.toast_scan_invalid_qr_code).replace("[app_name]", MirrorApplication.getInstance().getAppName()));
            }
            // The return keeps successful and failed QR results away from the warning below.
            return;
        }

        // Reached by any result not handled above: cancelled or unknown request codes, and also
        // handled file-selection results, because that branch does not return.
        Log4j.warn("Scan QR code failed:" + resultCode);
    }

    private void sendFiles(Device device, ArrayList<File> selectedFiles) {

        FileTransferManager.getInstance().sendFiles(selectedFiles, device);
        Log4j.info("Sending files on FileTransfer..." + selectedFiles.size());
    }

    private void startTransfer(TargetInfo targetInfo) {
        // Stores the target for FileTransferManager, then runs the QR pairing task on a newly
        // created cached thread pool, so the UI thread is not blocked.
        FileTransferManager.getInstance().setTargetInfo(targetInfo);
        PairDeviceByQrTask pairDeviceByQrCodeTask = new PairDeviceByQrTask(targetInfo, DeviceItem.DeviceFunction.MIRROR_FILE_TRANSFER);
        Executors.newCachedThreadPool().execute(pairDeviceByQrCodeTask);
    }


    @Override
    public void onDeviceAdded(final Device device) {
        // The callback can arrive off the UI thread, so the adapter is updated through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is created only in process. Devices reported before that are
                // skipped.
                if (mFileTransferDeviceAdapter == null) {
                    return;
                }
                DeviceItem item = new DeviceItem(device);
                mLogger.debug("Device Added :" + device.getDetails().getFriendlyName());
                mFileTransferDeviceAdapter.addOrUpdate(item);
            }
        });
    }

    @Override
    public void onDeviceRemoved(final Device device, final boolean isClear) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A clear marks every paired row offline and makes no change to individual devices
                // in the transfer list.
                if (isClear && mPairedDeviceAdapter != null) {
                    mPairedDeviceAdapter.offlineAll();
                }

                if (mFileTransferDeviceAdapter == null) {
                    return;
                }

                if (!isClear) {
                    // A lost unpaired device is dropped from the list. A paired one stays in the
                    // list, marked offline, so it can still be selected.
                    if (!MirrorApplication.getInstance().isPairedDevice(device.getIdentity().getUdn().getIdentifierString())) {
                        mFileTransferDeviceAdapter.remove(device);
                    } else {
                        mFileTransferDeviceAdapter.offLineDevice(device);
                    }

                    mLogger.debug("Device Remove " + device.getDetails().getFriendlyName());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same SSID rule as initData, but also shows the label again when a real network
        // name has returned since the last pause.
        String ssid = NetworkUtil.getInstance().getSSID();
        mTxtWifiName.setText(TextUtils.isEmpty(ssid) ? getString(R.string.unknown_wifi) : ssid);
        if (TextUtils.isEmpty(ssid) || mTxtWifiName.getText().equals(getString(R.string.unknown_wifi))
                || mTxtWifiName.getText().equals(getString(R.string.unknown_hotspot))) {
            mTxtWifiName.setVisibility(View.GONE);
        } else {
            mTxtWifiName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // With paired devices present, back from the result list or the "no receiver" state
        // returns to the paired list instead of leaving the activity.
        if (mPairedDeviceAdapter != null && mPairedDeviceAdapter.getItemCount() > 0 && (mCurrentPage == mSearchResultLayout.getId() || mCurrentPage == 0)) {
            displayPage(mPairedLayout.getId());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shuts down the gallery manager together with this screen.
        DigitalGalleryManager.getInstance().shutDown();

        // Stops events and callbacks first, then destroys the device manager after its listener
        // has been removed.
        EventBus.getDefault().unregister(this);
        NetworkUtil.getInstance().unregisterOnConnectivityChangedListener(this);
        mDeviceManager.unregisterDeviceChangeListener(this);
        mDeviceManager.destroy();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int wifiState, String ssid, String bssid) {
        // Starts a new search only when the connection is up and NetworkUtil reports a LAN. Other
        // changes are ignored.
        if (isConnected && NetworkUtil.getInstance().isLAN()) {
            mDeviceManager.search(DlnaManager.fileTransferType, 10);
        }
    }

    /**
     * 显示设置通知权限的对话框
     * Show the dialog to open notification permission.
     * @param context: current activity
     * @param targetInfo: TV info fetched from qr code
     */
    private void showNotificationDialog(final Context context, final TargetInfo targetInfo) {

        Log4j.warn("No notification permission, show dialog");

        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.open_notification_permission)
                .setPositiveButton(R.string.notification_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log4j.warn("User grant notification permission");
                        try {
                            Intent intent = new Intent();

                            // Opens this app's notification settings. The "app_package" and
                            // "app_uid" extras are the keys read by older Android settings
                            // screens, which do not use the EXTRA_ constants.
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);

                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Intent intent = new Intent();
                                // If the notification settings screen cannot be started, the app
                                // details screen opens instead. Choosing this button does not
                                // start the transfer.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);

                                startActivity(intent);
                            } catch (Exception ex) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.tips_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log4j.warn("User reject notification permission");
                        // continue without notification permission
                        startTransfer(targetInfo);
                    }
                })
                .setCancelable(true)
                .show();
    }
}
