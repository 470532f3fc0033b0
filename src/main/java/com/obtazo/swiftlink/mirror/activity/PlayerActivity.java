/*
 * Plays a list of local media files on a remote renderer from a swipeable pager whose pages loop
 * without end. afterCreate turns the static mediaFiles list into MediaNode entries. Each pager
 * page is matched to an entry by walking a shared cursor from lastPosition while stepping over the
 * raw indices in skippedIndices, which keeps pages, playlist rows and entries in step across
 * getNodeAt, toPlaylistIndex, markItemSkipped and mapFileIndex. When a page becomes primary, the
 * adapter stops the previous controller, starts the new one and queues play if the current
 * Renderer is connected. Preview bar buttons, the playlist popup and the device sheet drive the
 * controllers, and EventBus playback events update the bar and move pages according to the play
 * mode.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;
import app.remote.AudioRemoteView;
import app.remote.ImageRemoteView;
import app.remote.MediaNode;
import app.remote.RemoteController;
import app.remote.RenderSettings;
import app.remote.VideoRemoteView;

import app.util.FileUtils;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;

import events.ErrorEvent;
import events.ErrorType;
import events.MediaFinishEvent;
import events.MediaStartEvent;
import events.MediaStopEvent;
import events.PauseEvent;
import events.SeekEvent;


import app.cast.CastRenderer;
import app.cast.RenderManager;
import app.cast.Renderer;

import app.popup.StreamingPlayListPopWindow;

import tips.TipPopup;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.service.model.EventPlayByDLNA;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceAdapter;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceBottomSheetDialog;
import com.obtazo.swiftlink.mirror.ui.MirrorNumberPicker;
import com.obtazo.swiftlink.mirror.ui.tvplay.PreviewBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerActivity extends BaseToolbarActivity {
    private Logger logger = Logger.getLogger("PlayerActivity");
    protected ViewPager viewPager;
    protected PreviewPagerAdapter pagerAdapter;
    private PreviewBar previewBar;
    private DeviceBottomSheetDialog deviceDialog;
    private LinearLayout controlsLayout;
    private LinearLayout settingsLayout;
    private RelativeLayout qualityEntry;
    private RelativeLayout numberPickerEntry;
    private RadioGroup qualityGroup;
    private MirrorNumberPicker numberPicker;
    private RadioButton lowRadio;
    private RadioButton midRadio;
    private RadioButton highRadio;
    private View overlayView;

    /**
     * Read in afterCreate, which finishes the activity when it is null; the playlist callback
     * removes each checked row, and onDestroy clears it unless the activity is being recreated.
     */
    public static ArrayList mediaFiles;
    private String firstValidName = null;
    /**
     * Holds a MediaNode for each file in mediaFiles whose MIME type is non-empty, in list order;
     * cursor and skippedIndices hold raw indices into this list.
     */
    protected ArrayList mediaNodes = new ArrayList();
    /**
     * Pager position of the current page, not an index into mediaNodes; it starts 20 laps in and
     * only changes by pager positions.
     */
    protected int currentIndex = 0;
    /**
     * Page that cursor currently stands for: getNodeAt and toPlaylistIndex move cursor by the
     * difference between a requested page and this value, counting only raw indices not in
     * skippedIndices, then store the requested page here. The cursor field below is that raw index
     * into mediaNodes.
     */
    private int lastPosition;

    // 原始播放次序
    private int cursor;

    private int startIndex = 0;

    /**
     * Reset to false on every preview bar button press; onMediaErrorEvent only acts on an error
     * while this is false.
     */
    protected boolean userStopped = false;
    // 自动播放
    private boolean autoPlay = false;

    // 解码失败标志
    private boolean errorShown = false;

    // 待播放标志
    private boolean pendingPlay = false;
    /**
     * Set together with autoPlay when no start position was given; the first queued play in
     * setPrimaryItem clears it and marks the bar as playing.
     */
    private boolean resumeOnPage = false;

    // Pager稳定后自动开始播放
    private Runnable pendingRunnable = null;
    /**
     * Main-thread handler used to queue the auto-play Runnable and the delayed finish event that
     * follows a video error.
     */
    private Handler handler = new Handler();

    /**
     * Node whose error opened the feedback dialog; handleDialogAction reads it to fake a finish
     * for videos.
     */
    private MediaNode errorNode;

    /**
     * Last device picked in the bottom sheet; it is passed to DeviceBottomSheetDialog.newInstance
     * on the next Playto press.
     */
    protected DeviceInfo selectedDevice = null;
    // 暂停-恢复
    protected boolean resumed = false;

    // 播放模式
    private RenderSettings.PlayMode playbackMode = RenderSettings.PlayMode.NormalPlayback;

    /**
     * Kept so page changes can move its highlighted row; a new popup is built on each Playlist
     * press.
     */
    private StreamingPlayListPopWindow playlistDialog;
    private ArrayList extraItems = new ArrayList();

    /**
     * Renderer that each new page controller is bound to; taken from RenderManager in afterCreate
     * and replaced in selectDevice.
     */
    private Renderer currentSession;

    private String locationPermissionTag = "mLocationPermission";
    /**
     * Both location permissions are requested together under request code 101, the code
     * onRequestPermissionsResult checks.
     */
    private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Raw mediaNodes indices taken out of the rotation; the walks step over them, so a skipped
     * entry never gets a page again.
     */
    private HashSet skippedIndices = new HashSet();

    // 选择本地图片的投放画质
    private CompoundButton.OnCheckedChangeListener qualityCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the radio being checked acts, because the radio being unchecked in the same
            // group also fires this listener.
            if (isChecked) {
                int id = buttonView.getId();
                // Each choice sets the quality for the LocalPhoto source type only, through the
                // RenderSettings instance for that type.
                if (id == lowRadio.getId()) {
                    RenderSettings.getInstance(RenderSettings.SourceType.LocalPhoto).setQuality(RenderSettings.Quality.Low);
                }
                if (id == midRadio.getId()) {
                    RenderSettings.getInstance(RenderSettings.SourceType.LocalPhoto).setQuality(RenderSettings.Quality.Middle);
                }
                if (id == highRadio.getId()) {
                    RenderSettings.getInstance(RenderSettings.SourceType.LocalPhoto).setQuality(RenderSettings.Quality.High);
                }
            }
        }
    };

    /**
     * Requests both location permissions when a system dialog can still be shown for at least one
     * of them; otherwise it opens the app details settings instead.
     */
    private void requestLocationPermission() {
        boolean isNeedShowDialog = false;
        for (String permission : locationPermissions) {
            // One permission whose dialog can still be shown is enough to request both.
            boolean isShow = MirrorApplication.getInstance().canShowPermissionDialog(permission);
            if (isShow) {
                isNeedShowDialog = true;
                break;
            }
        }
        if (isNeedShowDialog) {
            ActivityCompat.requestPermissions(this, locationPermissions, 101);
        } else {
            MirrorApplication.getInstance().openAppDetailsSettings(this);
        }
    }

    /**
     * Closes both the control and the settings panel; onBackPressed and the overlay tap call it.
     */
    private void hideControls() {
        controlsLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
    }

    /**
     * Records an entry in skippedIndices. For the current page the raw index that toPlaylistIndex
     * moves cursor to is stored; otherwise a walk from the start of the list stops at the kept
     * entry numbered position, as the playlist rows hold only kept entries, and cursor and
     * lastPosition stay unchanged.
     */
    private void markItemSkipped(int position, boolean isCurrent) {
        int currentPostion;
        if (!isCurrent) {
            int currentTmp = -1;
            int realPosition = -1;
            // Walks raw indices from -1, counting only kept ones, until the kept entry numbered
            // position is reached; with 4 entries, skipped {1} and position 1 it passes 0 (kept,
            // count 0), 1 (skipped), 2 (kept, count 1) and stops at 2.
            while (realPosition != position) {
                ++currentTmp;
                if (!skippedIndices.contains(currentTmp % mediaNodes.size())) {
                    realPosition++;
                }
                currentTmp = currentTmp % mediaNodes.size();
            }
            // Same guard as in the walks below: a stop on a skipped index moves forward past
            // skipped indices.
            if (realPosition == 0 && skippedIndices.contains(currentTmp % mediaNodes.size())) {
                while (skippedIndices.contains(currentTmp % mediaNodes.size())) {
                    ++currentTmp;
                }
            }
            currentPostion = currentTmp;
        } else {
            // Called for its side effect: it walks cursor to the current page, so cursor becomes
            // the raw index now shown.
            toPlaylistIndex(currentIndex);
            currentPostion = cursor;
        }
        // From now on every walk steps over this index, so getNodeAt no longer returns its node.
        skippedIndices.add(currentPostion);
    }

    /***
     * 获取播放列表映射的索引
     * @param mapped
     * @return
     */
    private int toPlaylistIndex(int mapped) {
        // Returns the zero-based playlist row for a page: it first moves cursor exactly as
        // getNodeAt does, then counts the kept indices from 0 up to cursor.
        int delta = mapped - lastPosition;
        // Forward walk: each step advances cursor by one raw index, and only kept indices count
        // toward delta, so skipped entries are passed over.
        if (delta >= 0) {
            int imageIndex = 0;
            while (imageIndex != delta) {
                ++cursor;
                if (!skippedIndices.contains(cursor % mediaNodes.size())) {
                    imageIndex++;
                }
                cursor = cursor % mediaNodes.size();
            }

            // With delta 0 the cursor may sit on an index skipped since the last walk, as after
            // markItemSkipped for the current page; it then moves on to the next kept index.
            if (imageIndex == 0 && skippedIndices.contains(cursor % mediaNodes.size())) {
                while (skippedIndices.contains(cursor % mediaNodes.size())) {
                    ++cursor;
                }
            }
            lastPosition = mapped;
        } else {
            // Backward walk: steps back with wrap-around below 0, counting down only at kept
            // indices until the count equals the negative delta.
            int realCursor = 0;
            while (realCursor != delta) {
                --cursor;
                while (cursor < 0) {
                    cursor += mediaNodes.size();
                }
                if (!skippedIndices.contains(cursor % mediaNodes.size())) {
                    realCursor--;
                }
            }
            lastPosition = mapped;
        }
        cursor = cursor % mediaNodes.size();
        int index = -1;
        // Row is the number of kept indices from 0 to cursor minus one; with 4 entries, skipped
        // {1} and cursor 3 the kept 0, 2 and 3 give row 2.
        for (int i = 0; i <= cursor; ++i) {
            if (!skippedIndices.contains(i)) {
                ++index;
            }
        }
        return index;
    }

    /**
     * Returns the entry shown on a page by walking cursor from lastPosition, so each call also
     * moves cursor and lastPosition to that page. Example: 3 entries, skipped {1}, lastPosition 61
     * with cursor 0; asking for 62 steps over index 1 and returns entry 2.
     */
    private MediaNode getNodeAt(int mapped) {
        int delta = mapped - lastPosition;
        int info;
        if (delta >= 0) {
            info = 0;
            while (info != delta) {
                ++cursor;
                if (!skippedIndices.contains(cursor % mediaNodes.size())) {
                    info++;
                }
                cursor = cursor % mediaNodes.size();
            }
            if (info == 0 && skippedIndices.contains(cursor % mediaNodes.size())) {
                while (skippedIndices.contains(cursor % mediaNodes.size())) {
                    // Unlike the matching loop in toPlaylistIndex, this one wraps cursor at each
                    // step, so the list index stays within the list.
                    cursor = ++cursor % mediaNodes.size();
                }
            }

            lastPosition = mapped;
            return (MediaNode) mediaNodes.get(cursor % mediaNodes.size());
        } else {
            info = 0;
            // Steps back one raw index at a time, wrapping below 0, and counts only kept indices
            // until delta is reached.
            while (info != delta) {
                --cursor;
                while (cursor < 0) {
                    cursor += mediaNodes.size();
                }
                if (!skippedIndices.contains(cursor % mediaNodes.size())) {
                    info--;
                }
            }

            lastPosition = mapped;
            return (MediaNode) mediaNodes.get(cursor % mediaNodes.size());
        }
    }

    /**
     * Turns a playlist row into the pager position to jump to. It finds the node whose name equals
     * the row's file name (the last match wins, and the row number itself is kept when none
     * matches), then measures how far that node is from cursor in pages.
     */
    private int mapFileIndex(int index) {
        File target = (File) mediaFiles.get(index);
        int skipCount = 0;

        int remappedIndex;
        for (remappedIndex = 0; remappedIndex < mediaNodes.size(); ++remappedIndex) {
            if (((MediaNode) mediaNodes.get(remappedIndex)).getName().equals(target.getName())) {
                index = remappedIndex;
            }
        }

        // Counts skipped indices met while walking forward from cursor, wrapping, up to the target
        // node.
        for (remappedIndex = cursor; remappedIndex % mediaNodes.size() != index; ++remappedIndex) {
            if (skippedIndices.contains(remappedIndex % mediaNodes.size())) {
                ++skipCount;
            }
        }

        // Raw distance from cursor to the target, less the skipped entries in between, which have
        // no page.
        remappedIndex = index - cursor - skipCount;

        int newIndex;
        // A negative distance is pushed forward one lap of mediaNodes.size() at a time until it is
        // not behind currentIndex. Example: 5 entries, none skipped, cursor 3, currentIndex 103,
        // target 1: distance -2, 101 is below 103, so 106 is returned, whose entry is (3 + 3) % 5
        // = 1.
        for (newIndex = currentIndex + remappedIndex; newIndex < currentIndex; newIndex += mediaNodes.size()) {
            ;
        }

        return newIndex;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        this.setContentLayout(R.layout.activity_player);
        // The bar is told to hide its stop button.
        this.previewBar = findViewById(R.id.preview_bar);
        this.previewBar.setStopButtonVisible(false);

        // 内嵌的其它控制面板
        this.controlsLayout = findViewById(R.id.controls_layout);
        this.settingsLayout = findViewById(R.id.settings_layout);
        this.qualityEntry = findViewById(R.id.setting_quality);
        this.numberPickerEntry = findViewById(R.id.setting_window);
        this.qualityGroup = findViewById(R.id.quality_group);
        this.numberPicker = findViewById(R.id.number_picker);

        this.lowRadio = findViewById(R.id.radio_low);
        this.midRadio = findViewById(R.id.radio_mid);
        this.highRadio = findViewById(R.id.radio_high);
        this.overlayView = findViewById(R.id.overlay_view);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Registered here and unregistered in onDestroy; the @Subscribe handlers below run on the
        // main thread.
        EventBus.getDefault().register(this);

        lowRadio.setOnCheckedChangeListener(qualityCheckListener);
        midRadio.setOnCheckedChangeListener(qualityCheckListener);
        highRadio.setOnCheckedChangeListener(qualityCheckListener);

        // Tapping the overlay closes the panels only while the control panel is showing.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsLayout.getVisibility() == View.VISIBLE) {
                    hideControls();
                }
            }
        });

        qualityEntry.setOnClickListener(new View.OnClickListener() {
            // Each entry keeps its own open flag, so one click shows its group and the next click
            // hides it.
            private boolean isQualityOpened = false;

            @Override
            public void onClick(View v) {
                if (!isQualityOpened) {
                    qualityGroup.setVisibility(View.VISIBLE);
                } else {
                    qualityGroup.setVisibility(View.GONE);
                }
                isQualityOpened = !isQualityOpened;
            }
        });

        numberPickerEntry.setOnClickListener(new View.OnClickListener() {
            private boolean isPickerOpened = false;

            @Override
            public void onClick(View v) {
                if (!isPickerOpened) {
                    numberPicker.setVisibility(View.VISIBLE);
                } else {
                    numberPicker.setVisibility(View.GONE);
                }
                isPickerOpened = !isPickerOpened;
            }
        });

        // Toolbar back: ends a Cast session when Play Services are available or stops any other
        // renderer, then finishes; unlike onBackPressed it neither clears the page view nor
        // cancels a queued play.
        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                // 1.页面关闭时根据currentRenderer停止播放
                Renderer currentRenderer = RenderManager.getInstance().getCurrent();
                if (currentRenderer != null) {
                    if (currentRenderer instanceof CastRenderer) {
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PlayerActivity.this) == ConnectionResult.SUCCESS) {
                            CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
                            castContext.getSessionManager().endCurrentSession(true);
                        }
                    } else {
                        // 停止播放
                        currentRenderer.stop();
                    }
                }
                // 2.关闭页面
                finish();
            }
        });
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        // Without a file list there is nothing to show.
        if (mediaFiles == null) {
            finish();
        } else {
            int selectedPosition = getIntent().getIntExtra("selected_file_position", -1);
            Iterator iterator = mediaFiles.iterator();

            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                String mimeType = FileUtils.getMimeType(file.getAbsolutePath());
                // Files with no MIME type from FileUtils get no entry, so mediaNodes can be
                // shorter than mediaFiles.
                if (!TextUtils.isEmpty(mimeType)) {
                    MediaNode node = new MediaNode(file);
                    this.mediaNodes.add(node);
                    if (this.firstValidName == null) {
                        this.firstValidName = mimeType;
                    }
                }
            }
            // Also finishes when no file had a MIME type.
            if (this.mediaNodes == null || this.mediaNodes.isEmpty()) {
                finish();
                return;
            }

            // 未指定起始位置时启动自动播放
            autoPlay = this.mediaNodes != null && this.mediaNodes.size() > 0 && selectedPosition < 0;
            // autoPlay, copied here, is true only when no start position was passed and the extra
            // falls back to -1.
            resumeOnPage = this.autoPlay;
            currentSession = RenderManager.getInstance().getCurrent();

            // 起始索引
            this.currentIndex = selectedPosition >= 0 ? selectedPosition : 0;
            // 支持循环、左右滑动
            this.currentIndex += mediaNodes.size() * 20;

            // The walks in getNodeAt and toPlaylistIndex start from this pair: page lastPosition
            // is tied to the raw index of the start page by remainder, as the event handlers read it.
            lastPosition = this.currentIndex;
            // With 3 entries and start position 1 the pager opens at 1 + 3 * 20 = 61 and cursor is
            // 61 % 3 = 1, so with nothing skipped yet page and raw index agree.
            cursor = this.currentIndex % mediaNodes.size();
            startIndex = this.currentIndex;

            previewBar.controlPanel = this.getToolbar();
            previewBar.backgroundView = viewPager;

            this.initPreviewBar();
            this.initViewPager(currentIndex);

            // Sets MirrorController's device info to the connect_search_device string; onDestroy
            // resets its status.
            MirrorController.getInstance().setDeviceInfo(getString(R.string.connect_search_device));
        }
    }

    /**
     * Controller of the primary page, or null when no page is primary yet or the primary page was
     * destroyed; buttons, seeks and event handlers act through it.
     */
    public RemoteController getCurrentController() {
        RemoteController controller = null;
        if (this.pagerAdapter != null && (this.pagerAdapter).viewCache != null && (this.pagerAdapter).viewCache.indexOfKey((this.pagerAdapter).primaryPosition) >= 0) {
            controller = (RemoteController) (this.pagerAdapter).viewCache.get((this.pagerAdapter).primaryPosition);
        }
        return controller;
    }

    protected void initPreviewBar() {
        this.previewBar.updatePlaylist(this.currentIndex, this.mediaNodes);
        // No duration is shown until a start event for audio or video supplies one.
        this.previewBar.setDuration(false, 0);
        this.previewBar.setOnSeekListener(new PreviewBar.SeekListener() {
            @Override
            public void onSeek(View view, int position) {
                // A seek is dropped when no page is primary.
                if (getCurrentController() != null) {
                    getCurrentController().seekTo(position);
                }
            }
        });
        this.previewBar.setOnButtonListener(new PreviewBar.ButtonListener() {

            @Override
            public void onButtonClick(View view, PreviewBar.ButtonType type) {
                try {
                    userStopped = false;
                    // Raw remainder of the page, used only by the Play case.
                    int removeIndex = currentIndex % mediaNodes.size();
                    switch (type) {
                        case Stop:
                            autoPlay = false;
                            if (getCurrentController() != null) {
                                getCurrentController().stop();
                            }
                            break;
                        case Play:
                            autoPlay = true;
                            errorShown = false;

                            // 重新渲染当前页面
                            if (removeIndex == mediaNodes.size() - 1 && (((MediaNode) mediaNodes.get(removeIndex)).isImage() && mediaNodes.size() > 1)) {
                                // When the last entry is an image and there are several entries,
                                // Play first jumps back to the start of the same lap, such as from
                                // page 83 to 80 with 4 entries.
                                viewPager.setCurrentItem(currentIndex / mediaNodes.size() * mediaNodes.size(), true);
                            }
                            // Play needs both a primary page and a current renderer; otherwise the
                            // no-device toast shows and the bar goes back to not playing.
                            if (getCurrentController() != null && RenderManager.getInstance().getCurrent() != null) {
                                getCurrentController().play();
                            } else {
                                ToastHelper.getInstance().showShortResId(R.string.toast_no_searchdevice);
                                previewBar.setPlaying(false);
                            }
                            break;
                        case Pause:
                            autoPlay = false;
                            if (getCurrentController() != null) {
                                getCurrentController().pause();
                            }
                            break;
                        case Previous:
                            int previousIndex = currentIndex - 1;
                            // The remainders differ unless there is a single entry, so with one
                            // entry Previous and Next do nothing.
                            if (currentIndex % mediaNodes.size() != previousIndex % mediaNodes.size()) {
                                currentIndex = previousIndex;
                                viewPager.setCurrentItem(currentIndex);
                            }
                            break;
                        case Next:
                            try {
                                int nextIndex = currentIndex + 1;
                                if (currentIndex % mediaNodes.size() != nextIndex % mediaNodes.size()) {
                                    currentIndex = nextIndex;
                                    viewPager.setCurrentItem(currentIndex);
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                            break;
                        case Playto:   // 投放到TV
                            // The sheet gets the previous choice, and a picked device goes through
                            // selectDevice.
                            deviceDialog = DeviceBottomSheetDialog.newInstance(selectedDevice);

                            deviceDialog.setOnDeviceSelectedListener(new DeviceAdapter.OnDeviceSelectedListener() {
                                @Override
                                public void onDeviceSelected(DeviceInfo deviceInfo) {
                                    selectDevice(deviceInfo);
                                }
                            });
                            deviceDialog.showDialog(getSupportFragmentManager());

                            break;
                        case Setting:
                            // Closes a device sheet left open, shows the settings panel and
                            // toggles the control panel on each press.
                            if (deviceDialog != null) {
                                deviceDialog.dismissAllowingStateLoss();
                            }
                            // 展开设置面板
                            settingsLayout.setVisibility(View.VISIBLE);
                            controlsLayout.setVisibility(controlsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            break;
                        case Playlist:
                            if (deviceDialog != null) {
                                deviceDialog.dismissAllowingStateLoss();
                            }

                            // 显示播放列表
                            playlistDialog = new StreamingPlayListPopWindow(PlayerActivity.this, mediaFiles, new StreamingPlayListPopWindow.PlaylistCallback() {
                                @Override
                                public void onPositionSelected(int position) {
                                    // Jumps without animation to the page mapFileIndex computes
                                    // for the row.
                                    int remappedPosition = mapFileIndex(position);
                                    viewPager.setCurrentItem(remappedPosition, false);
                                }

                                @Override
                                public void onItemChecked(int position, boolean isSelected) {
                                    // Checking the only remaining row closes the player.
                                    if (mediaFiles.size() == 1) {
                                        finish();
                                        return;
                                    }

                                    // For the playing row: stop it, skip its entry and rebuild the
                                    // pages; since getItemPosition returns POSITION_NONE, every
                                    // live page is recreated and takes its node again from
                                    // getNodeAt.
                                    if (isSelected) {
                                        getCurrentController().stop();
                                        markItemSkipped(position, true);

                                        pagerAdapter.notifyDataSetChanged();
                                        pagerAdapter.notifyDataSetChanged();
                                    } else {
                                        markItemSkipped(position, false);
                                        // The rows after this one move up, so the playing row may too.
                                        playlistDialog.selectItem(toPlaylistIndex(currentIndex));
                                    }
                                    // The row is removed after markItemSkipped has counted rows,
                                    // so its count still used the old row numbers; afterwards
                                    // mediaFiles lists only kept entries.
                                    mediaFiles.remove(position);
                                    if (mediaFiles.isEmpty()) {
                                        finish();
                                    }
                                }

                                @Override
                                public void onPlayModeChanged(RenderSettings.PlayMode playMode) {
                                    // The chosen mode decides what onMediaFinishEvent does next; a
                                    // tip naming the mode is shown over the pager.
                                    playbackMode = playMode;
                                    TipPopup popup = new TipPopup(PlayerActivity.this);
                                    switch (playbackMode) {
                                        case NormalPlayback:
                                            popup.setText(getString(R.string.play_turn));
                                            break;
                                        case RepeatOnePlayback:
                                            popup.setText(getString(R.string.play_current_cycle));
                                            break;
                                        case RandomPlayback:
                                            popup.setText(getString(R.string.play_random));
                                            break;
                                        default:
                                            break;
                                    }
                                    popup.showAt(viewPager);
                                }
                            }, toPlaylistIndex(currentIndex), playbackMode.Value);
                            playlistDialog.show();
                            break;
                    }
                } catch (Exception e) {
                    // Any failure in a button action is logged and dropped, so one failed press
                    // does not reach the framework.
                    logger.error("mPreviewBar onButton , e:" + e.toString());
                }
            }
        });
    }

    /**
     * Binds a picked device: it becomes the app callback target and the current renderer, the
     * primary page is rebound to it and plays, and the settings panel closes. A null device is
     * ignored.
     */
    private void selectDevice(DeviceInfo device) {
        if (device == null) {
            return;
        }

        // 返回所选设备
        selectedDevice = device;
        MirrorApplication.getInstance().setCallback(selectedDevice.getDevice());
        RenderManager.getInstance().setCurrent((Renderer) selectedDevice.getDevice());
        currentSession = RenderManager.getInstance().getCurrent();
        getCurrentController().setRenderer(currentSession);
        deviceDialog.dismissAllowingStateLoss();
        getCurrentController().play();

        // 当选择发送过去的时候 关闭音视频设置
        settingsLayout.setVisibility(View.GONE);
    }

    protected void initViewPager(int startPosition) {
        pagerAdapter = new PreviewPagerAdapter();

        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still built, and each
        // build calls getNodeAt and moves cursor.
        this.viewPager.setOffscreenPageLimit(0);
        this.viewPager.setAdapter(pagerAdapter);
        // Opens at currentIndex, which is the same value afterCreate passes as startPosition.
        this.viewPager.setCurrentItem(currentIndex);
        this.viewPager.setPageMargin(0);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // not implement
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps an open playlist's highlighted row on the new page.
                if (playlistDialog != null && playlistDialog.isShowing()) {
                    playlistDialog.selectItem(toPlaylistIndex(position));
                }

                // The event handlers match nodes against the entry at currentIndex % size, so this
                // must follow the page; progress and duration reset until the new media reports.
                currentIndex = position;
                previewBar.updatePlaylist(currentIndex, mediaNodes);
                previewBar.setProgress(0);
                previewBar.setDuration(false, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // not implement
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 当设置面板显示时，点击返回键控制面板隐藏
        if (controlsLayout.getVisibility() == View.VISIBLE) {
            hideControls();
            return;
        }

        // 停止自动播放
        if (pendingRunnable != null) {
            // A queued auto-play would otherwise still run after the page is cleared.
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // 停止播放视频（音频）
        if (pagerAdapter != null) {
            pagerAdapter.clearCurrentView();
        }

        // 1.页面关闭时根据currentRenderer停止播放
        Renderer currentRenderer = RenderManager.getInstance().getCurrent();
        if (currentRenderer != null) {
            if (currentRenderer instanceof CastRenderer) {
                // Cast sessions are ended through the shared CastContext, which needs Play
                // Services; true also asks the receiver to stop casting.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
                    castContext.getSessionManager().endCurrentSession(true);
                }
            } else {
                // 停止播放
                currentRenderer.stop();
            }
        }

        try {
            // If the superclass throws IllegalStateException, the activity is finished directly.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation for a configuration change keeps the list for the new instance.
        if (!isChangingConfigurations()) {
            mediaFiles = null;
        }
        // Pairs with the register call in initViews.
        EventBus.getDefault().unregister(this);
        MirrorController.getInstance().resetStatus();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaErrorEvent(ErrorEvent event) {
        // Only the current entry's errors count, compared by reference here while the other
        // handlers use matches(); any exception is only logged.
        try {
            //处理播放错误事件
            if (mediaNodes.get(currentIndex % mediaNodes.size()) == event.node) {
                //需要判断当前播放的文件是否是出现错误的文件。再做其他处理
                previewBar.setBarVisible(true, (event.node == null || !event.node.isImage()) ? false : true);
                previewBar.setDuration(false, 0);
                // Errors are acted on only while the activity is resumed: auto-play stops and,
                // except for a render limitation error, the feedback dialog opens and errorNode is
                // kept for handleDialogAction.
                if (resumed && !userStopped) {
                    autoPlay = false;
                    errorShown = true;

                    if (event.errorType != ErrorType.Error_LimitationOfRender) {

                        errorNode = event.node;

                        DialogManager.createFeedbackMessageDialog(getString(R.string.mediaExceptionTitle), getString(R.string.retry), getSupportFragmentManager());
                    }
                    previewBar.setPlaying(false);
                }
            }
        } catch (Exception e) {
            Log.e("onMediaErrorEvent : ", e.toString());
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaFinishEvent(MediaFinishEvent event) {
        this.logger.debug("onMediaFinishEvent");
        Log.e(tag, "onMediaFinishEvent: " + event.node.getMimeType());
        // 1、上报播放事件
        EventPlayByDLNA dlnaEvent = new EventPlayByDLNA(currentSession.getAddress(), currentSession.getId(), event.node.getFile());
        // Every finish is reported as a play-by-DLNA analytics event with the session address and
        // id and the file, before any page change.
        AnalyticsManager.getInstance().sendEvent(dlnaEvent.toJson(), NeroMessage.EVENT_PLAY_BY_DLNA);

        // 2、只有一个文件时不切换
        if (mediaFiles.size() == 1) {
            return;
        }

        int next = 0;
        switch (playbackMode) {
            case NormalPlayback:
                // Normal mode moves one page ahead; pages never run out, so after the last kept
                // entry getNodeAt wraps to the first.
                next = ++currentIndex;
                viewPager.setCurrentItem(next);
                break;
            case RepeatOnePlayback:
                // Repeat-one replays the same controller without changing page.
                getCurrentController().play();
                break;
            case RandomPlayback:
                // nextInt gives 0 to size - 1, so the jump is that many pages ahead; 0 replays the
                // current page.
                next = new Random().nextInt(mediaNodes.size());
                if (next == 0) {
                    getCurrentController().play();
                } else {
                    currentIndex += next;
                    viewPager.setCurrentItem(currentIndex, true);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaPauseEvent(PauseEvent event) {
        //处理暂停事件
        if (((MediaNode) mediaNodes.get(currentIndex % mediaNodes.size())).matches(event.node)) {
            // Marks the bar as paused and shows it, with the image flag set only for image nodes.
            previewBar.setPlaying(false);
            previewBar.setBarVisible(true, (event.node == null || !event.node.isImage()) ? false : true);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaPositionEvent(SeekEvent event) {
        //处理播放进度
        if (((MediaNode) mediaNodes.get(currentIndex % mediaNodes.size())).matches(event.node)) {
            // Progress from any other entry is ignored.
            previewBar.setProgress(event.position);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaStartEvent(MediaStartEvent event) {
        //处理视频开始播放
        if (((MediaNode) mediaNodes.get(currentIndex % mediaNodes.size())).matches(event.node)) {
            previewBar.setPlaying(true);
            // Only audio and video get a duration; images keep the bar without one.
            if (event.node.isAudioOrVideo()) {
                previewBar.setProgress(0);
                previewBar.setDuration(true, event.duration);
            }
            // getPageTitle goes through getNodeAt, so this also moves cursor to currentIndex.
            setTitle(pagerAdapter.getPageTitle(currentIndex));
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMediaStopEvent(MediaStopEvent event) {
        //处理视频停止播发
        if (((MediaNode) mediaNodes.get(currentIndex % mediaNodes.size())).matches(event.node)) {
            // Clears the duration but keeps the bar shown.
            previewBar.setDuration(false, 0);
            previewBar.setBarVisible(true, (event.node == null || !event.node.isImage()) ? false : true);
        }
    }

    @Override
    protected void onPause() {
        // onMediaErrorEvent checks this flag, so an error while paused opens no dialog.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        logger.debug("request code and grant " + requestCode + " " + grantResults[0]);
        switch (requestCode) {
            // 101 is the code requestLocationPermission uses; the network is refreshed only when
            // both location permissions are held.
            case 101:
                if (PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    NetworkMonitor.getInstance().updateNetwork(this);
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Coming back with no session, or a disconnected one, shows the no-device toast.
        if (currentSession == null || !currentSession.isConnected()) {
            ToastHelper.getInstance().showShortResId(R.string.toast_no_searchdevice);
        }
    }

    @Override
    protected void onPermissionRationale(String tag, Bundle args) {
        super.onPermissionRationale(tag, args);

        // Only the location tag, on Android N or later, triggers the request.
        if (!TextUtils.isEmpty(tag) && tag.equals(locationPermissionTag) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestLocationPermission();
        }
    }

    @Override
    protected void handleDialogAction(Bundle data) {
        super.handleDialogAction(data);

        // 视频解码失败，模拟播放完毕事件
        if (errorNode == null) {
            return;
        }

        // Only a video error schedules a fake finish one second later, so onMediaFinishEvent moves
        // on as if the video had ended.
        if (errorNode.isVideo()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaFinishEvent e = new MediaFinishEvent(errorNode);
                    EventBus.getDefault().post(e);
                }
            }, 1000);
        }
    }

    /**
     * Endless pager adapter: positions are pages, entries come from getNodeAt, and each page view
     * is also the RemoteController returned as the page object.
     */
    private class PreviewPagerAdapter extends PagerAdapter {
        /**
         * Controllers of built pages keyed by pager position; destroyItem removes entries, so only
         * live pages stay here.
         */
        private SparseArray viewCache = new SparseArray(6);
        // 当前页面位置
        private int primaryPosition = -1;

        public PreviewPagerAdapter() {
        }

        /**
         * Clears the primary page's controller; nothing happens when no page is primary.
         */
        public void clearCurrentView() {
            RemoteController view = (RemoteController) viewCache.get(primaryPosition);
            if (view != null) {
                view.clear();
            }
        }

        /**
         * Shortens text to about maxWidth columns, counting ASCII as 1 and other chars as 2, and
         * adds three dots. safePos is the index where the width reached maxWidth, or maxWidth + 1
         * at a wide char, and the cut excludes that char. Example: maxWidth 20 and 26 ASCII
         * letters reach 20 at index 19, giving 19 letters plus dots. Text within the limit, empty
         * or null is returned unchanged.
         */
        public String truncateTitle(String text, int maxWidth) {
            if (TextUtils.isEmpty(text)) {
                return text;
            }

            int width = 0;
            int safePos = 0;

            int idx;
            for (idx = 0; idx < text.length(); ++idx) {
                char c = text.charAt(idx);
                if (c < 128) {
                    ++width;
                } else {
                    width += 2;
                }

                if (maxWidth == width || c >= 128 && maxWidth + 1 == width) {
                    safePos = idx;
                }
            }

            if (width <= maxWidth) {
                return text;
            } else {
                return text.substring(0, safePos) + "...";
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Destroying the primary page leaves none primary, so getCurrentController returns
            // null until the next setPrimaryItem.
            if (position == primaryPosition) {
                primaryPosition = -1;
            }

            View view = (View) viewCache.get(position);
            if (view != null) {
                container.removeView(view);
                viewCache.remove(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Also moves cursor and lastPosition to this page.
            MediaNode node = getNodeAt(position);
            return node.getName();
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged destroys and rebuilds all live
            // pages and picks up newly skipped entries.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RemoteController controller = null;
            MediaNode node = getNodeAt(position);
            View view;
            // Video and audio nodes get their own views; any other node is shown as an image.
            if (node.isVideo()) {
                VideoRemoteView videoView = new VideoRemoteView(PlayerActivity.this);
                controller = videoView;
                view = videoView;
            } else if (node.isAudio()) {
                AudioRemoteView audioRemoteView = new AudioRemoteView(PlayerActivity.this);
                controller = audioRemoteView;
                view = audioRemoteView;
            } else {
                ImageRemoteView imageView = new ImageRemoteView(PlayerActivity.this);
                controller = imageView;
                view = imageView;
            }

            // The controller is cached and bound to the current renderer before it is added; it is
            // also the object isViewFromObject compares with the view.
            viewCache.put(position, controller);
            controller.setNode(node);
            controller.setRenderer(currentSession);
            container.addView(view);
            return controller;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this on layout passes; repeated calls for the same page return here.
            if (position == primaryPosition) {
                return;
            }

            if (playlistDialog != null) {
                playlistDialog.selectItem(toPlaylistIndex(position));
            }

            RemoteController oldController = (RemoteController) viewCache.get(primaryPosition);
            // Leaving a page stops its playback unless a prepare is pending.
            if (oldController != null && !pendingPlay) {
                oldController.stop();
            }

            // The controller exists only once instantiateItem has built this page.
            final RemoteController controller = (RemoteController) viewCache.get(position);
            if (controller != null) {
                // The node is set again from the walk, since entries may have been skipped after
                // instantiateItem ran.
                controller.setNode(getNodeAt(position));
                final String title = getPageTitle(position).toString();
                // Title cut to 20 columns by truncateTitle.
                PlayerActivity.this.setTitleText(truncateTitle(title, 20));
                controller.start();

                primaryPosition = position;

                // With pendingPlay set the page is only prepared, and no play is queued.
                if (pendingPlay) {
                    pendingPlay = false;
                    controller.prepare();
                } else {
                    // 清空正在排队的Runnable
                    if (pendingRunnable != null) {
                        // Removing the queued Runnable means a fast swipe plays only the last page
                        // reached.
                        handler.removeCallbacks(pendingRunnable);
                        pendingRunnable = null;
                    }

                    // 已连接时自动播放
                    if (((currentSession != null && currentSession.isConnected()) || ((resumeOnPage || autoPlay) && currentSession != null && currentSession.isConnected()))) {
                        // Both halves of the condition need a connected currentSession, so play is
                        // queued whenever the session is connected, whatever resumeOnPage and
                        // autoPlay hold.
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The connection is checked again when the Runnable runs, and the
                                // controller is rebound to the latest currentSession before play.
                                pendingRunnable = null;
                                // 如果此时仍然连接中，则播放
                                if ((currentSession != null && currentSession.isConnected()) || ((resumeOnPage || autoPlay) && currentSession != null && currentSession.isConnected())) {
                                    // 刷新当前Renderer
                                    if (currentSession != null) {
                                        controller.setRenderer(currentSession);
                                    }

                                    // 重新播放
                                    controller.play();

                                    // 重置自动播放标记
                                    if (resumeOnPage) {
                                        resumeOnPage = false;
                                        previewBar.setPlaying(true);
                                    }
                                }
                            }
                        };
                        // Runs later on the main thread, after setPrimaryItem has returned.
                        handler.post(pendingRunnable);
                    }
                }
            }
        }

        /**
         * With Integer.MAX_VALUE pages and a start 20 laps in, the user can swipe both ways;
         * getNodeAt maps each page to an entry.
         */
        @Override
        public int getCount() {
            // 支持循环，左右滑动
            return Integer.MAX_VALUE;
        }
    }
}
