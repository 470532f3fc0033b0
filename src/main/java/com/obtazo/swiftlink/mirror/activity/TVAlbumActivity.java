/*
 * Shows the album screen for one target device and sends picked images or videos to it.
 * initListeners reads the TargetInfo extra, shows the cached cover, and submits a background fetch
 * of the device's gallery. onGetFilesEvent downloads the returned thumbnails into a per-device
 * folder under the external files directory, deletes stale ones, and reloads the cover on the UI
 * thread. The sync button opens a debounced file picker after permission checks, and its result is
 * handed to DigitalGalleryManager.sendFiles. MediaSentEvent updates then drive the progress view,
 * the button states, snackbars and error dialogs, and the single dialogFragment field stops
 * dialogs from stacking.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.NetworkMonitor;
import app.util.FileUtils;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;
import app.util.UiUtil;

import app.filetransfer.ApiClient;
import app.filetransfer.FileSendType;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileInfo;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.ProgressView;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own refresh, click and connectivity listener, and as a TargetDeviceProvider whose
 * getTargetDevice returns the device built in initListeners.
 */
public class TVAlbumActivity extends BaseToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, NetworkMonitor.ConnectivityListener, TargetDeviceProvider {
    private Logger albumLogger;
    /**
     * Null until initListeners finds the KEY_TARGET_INFO extra. loadCoverImage, onClick,
     * onActivityResult and onMediaSendEvent read it without a null check, so they depend on that
     * extra having been present.
     */
    private TargetDeviceInfo targetDevice;
    /**
     * Holds the last picker selection so that onPairSuccess can send the same files again; it
     * stays null until a 1001 result arrives.
     */
    private ArrayList selectedFiles;
    private SwipeRefreshLayout refreshLayout;
    private ImageView coverImage;
    private ProgressView progressView;
    private ConstraintLayout refreshButton;
    private ConstraintLayout deviceButton;
    private ConstraintLayout settingsButton;
    /**
     * Time in milliseconds of the last pickFiles call. It starts at 0, so the first picker request
     * always passes the one-second debounce in openFilePicker.
     */
    private long lastPickTime;
    /**
     * The most recently created dialog. isDialogShowing inspects it so that error and network
     * dialogs do not pile on top of each other.
     */
    DialogFragment dialogFragment;
    /**
     * Cached thread pool created in initListeners. Both the first gallery load and every swipe
     * refresh submit loadTask to it.
     */
    private ExecutorService executor;
    private Runnable loadTask;

    public TVAlbumActivity() {
        this.albumLogger = Logger.getLogger(TVAlbumActivity.class.getSimpleName());
        this.lastPickTime = 0L;
        this.dialogFragment = null;
    }
    /**
     * With a null targetInfo the intent carries no extra, so initListeners returns early and
     * targetDevice stays null.
     */
    public static Intent createIntent(final Activity activity, final TargetInfo targetInfo) {
        final Intent intent = new Intent(activity, TVAlbumActivity.class);
        if (targetInfo == null) {
            return intent;
        }
        intent.putExtra("KEY_TARGET_INFO", targetInfo);
        return intent;
    }
    /**
     * On API 33 and above, checks the media permissions: images only, or images plus video when
     * the device accepts video. Below 33, checks READ_EXTERNAL_STORAGE, and any exception thrown
     * by that check counts as not granted.
     */
    private boolean hasStoragePermission(final boolean includeVideo) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= 33) {
            if (includeVideo) {
                granted = PermissionUtil.hasImageAndVideoPermissions(this);
            }
            else {
                granted = PermissionUtil.hasImagePermission(this);
            }
        }
        else {
            try {
                granted = PermissionUtil.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                granted = false;
            }
        }
        return granted;
    }
    private boolean isDialogShowing() {
        return this.dialogFragment != null && this.dialogFragment.getDialog() != null && this.dialogFragment.getDialog().isShowing();
    }
    /**
     * Computes the flag passed to the permission dialog. On API 33+ with video, it is true when
     * either media permission is missing and the app may still show its own dialog for it. In the
     * images-only case it depends only on canShowPermissionDialog. Below 33 it always returns
     * true, and the two log lines only record state.
     */
    private boolean shouldShowAuthorization(final boolean includeVideo) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (includeVideo) {
                final boolean imagesGranted = PermissionUtil.hasPermission(this, "android.permission.READ_MEDIA_IMAGES");
                final boolean videoGranted = PermissionUtil.hasPermission(this, "android.permission.READ_MEDIA_VIDEO");
                return (!imagesGranted && MirrorApplication.getInstance().canShowPermissionDialog("android.permission.READ_MEDIA_IMAGES")) || (!videoGranted && MirrorApplication.getInstance().canShowPermissionDialog("android.permission.READ_MEDIA_VIDEO"));
            }
            return MirrorApplication.getInstance().canShowPermissionDialog("android.permission.READ_MEDIA_IMAGES");
        }
        else {
            final boolean askPermissionOneTime = false;
            Log.i("permission", "isShowAuthorizationButton - isAskPermissionOneTime:" + askPermissionOneTime);
            Log.i("permission", "isShowAuthorizationButton - isPermissionRequest:" + MirrorApplication.getInstance().isPermissionRequested("android.permission.WRITE_EXTERNAL_STORAGE"));
            return true;
        }
    }
    /**
     * The cache path is the folder path, a slash and FileUtils.getFileName(url). The download runs
     * only when that file is absent, so repeated refreshes reuse files already on disk. A failed
     * download is only logged and the path is still returned, which is why loadCoverImage checks
     * that the file exists before decoding it.
     */
    private String cacheThumbnail(final File dir, final String url) {
        final String savedPath = dir.getPath() + "/" + FileUtils.getFileName(url);
        try {
            if (!new File(savedPath).exists()) {
                ApiClient.downloadFile(url, savedPath);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return savedPath;
    }
    /**
     * Asks the manager for the files of its current device, passing the arguments as they stand.
     * initListeners sets the current device before the first submit, because this method reads it
     * at run time.
     */
    private static void fetchGalleryFiles() {
        DigitalGalleryManager.getInstance().getFiles(DigitalGalleryManager.getInstance().getCurrentDevice(), 0, 0, 1, true);
    }
    /**
     * Decodes the first-left cover saved for targetDevice into coverImage. It falls back to the
     * default album drawable when no covers exist, when the path is null or empty, when the file
     * is missing, or when decoding throws or returns null. It touches views, so background callers
     * must post it to the UI thread.
     */
    private void loadCoverImage() {
        String firstLeftCover = null;

        final DigitalAlbumCovers digitalAlbumCovers = MirrorApplication.getInstance().getDigitalAlbumCovers(this.targetDevice.getId());
        Bitmap bitmap = null;
        if (digitalAlbumCovers != null) {
            firstLeftCover = digitalAlbumCovers.getFirstLeftCover();
            if (firstLeftCover != null && !firstLeftCover.isEmpty()) {
                if (TextUtils.isEmpty(firstLeftCover)) {
                    firstLeftCover = "/";
                }
                final File file = new File(firstLeftCover);

                try {
                    if (file.exists() && file.isFile()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
                catch (Exception ex) {
                    albumLogger.error("Exception on BitmapFactory.decodeFile; ex = " + ex.getMessage() + "; firstLeftCover = " + firstLeftCover);
                }
                if (bitmap != null) {
                    this.coverImage.setImageBitmap(bitmap);
                }
                else {
                    albumLogger.info("get the thumbnail, firstLeftCover = " + firstLeftCover);
                    this.coverImage.setImageResource(R.drawable.img_default_album);
                }
            }
        }
        // Handles the cases where the block above never ran, namely no covers or an empty
        // first-left path, so the view never keeps a stale image.
        if (digitalAlbumCovers == null || TextUtils.isEmpty(firstLeftCover)) {
            this.coverImage.setImageResource(R.drawable.img_default_album);
        }
    }
    /**
     * Runs on the EventBus background thread. It makes the folder externalFilesDir/deviceId,
     * caches every download URL into it, records the resulting paths on the covers object, and
     * then deletes each file in the folder whose path is not in that list.
     */
    private void saveAlbumCovers(final DigitalAlbumCovers digitalAlbumCovers) {
        final File file = new File(this.getExternalFilesDir(null) + "/" + digitalAlbumCovers.getDeviceId());
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            final ArrayList<String> list = new ArrayList<String>();
            Log.d(this.tag, "Start savePreviewImg");
            final ArrayList<String> downloadURLs = digitalAlbumCovers.getDownloadURLs();
            // A null or empty URL list skips both the downloads and the pruning, and leaves the
            // saved paths unset.
            if (downloadURLs != null && downloadURLs.size() != 0) {
                final Iterator<String> iterator = downloadURLs.iterator();
                while (iterator.hasNext()) {
                    list.add(this.cacheThumbnail(file, iterator.next()));
                }
                digitalAlbumCovers.setSavedPath(list);
                // Delete cached thumbnails that are no longer part of the album
                final File[] listFiles = file.listFiles();
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    final File child = listFiles[i];
                    final Iterator<String> pathIterator = list.iterator();

                    boolean found = false;
                    while (pathIterator.hasNext()) {
                        // This comparison works because cacheThumbnail builds each entry from the
                        // same dir.getPath() prefix that child.getPath() returns. Case is ignored.
                        if (pathIterator.next().equalsIgnoreCase(child.getPath())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        child.delete();
                        Log.d(this.tag, "Remove unuseful thumbnail:" + child.getPath());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure is only logged. Files already downloaded stay on disk, and cleanup stops
            // wherever the exception was thrown.
            albumLogger.error("Save album covers failed: " + ex);
        }
    }
    /**
     * Enables or disables the three buttons together, switching each icon to its normal or
     * disabled drawable. The arrows are tinted with the pink source colour when enabled and with
     * the disabled gray otherwise.
     */
    private void setControlsEnabled(final boolean enabled) {
        this.refreshButton.setEnabled(enabled);
        this.deviceButton.setEnabled(enabled);
        this.settingsButton.setEnabled(enabled);
        int color = this.getColor(R.color.color_source_bg_pink);

        if (enabled) {
            ((ImageView)this.findViewById(R.id.imgvSync)).setImageResource(R.drawable.ic_refresh);
            ((ImageView)this.findViewById(R.id.imgvSelect)).setImageResource(R.drawable.ic_choose_device);
            ((ImageView)this.findViewById(R.id.imgvSettings)).setImageResource(R.drawable.ic_settings);
        }
        else {
            ((ImageView)this.findViewById(R.id.imgvSync)).setImageResource(R.drawable.ic_refresh_disable);
            ((ImageView)this.findViewById(R.id.imgvSelect)).setImageResource(R.drawable.ic_choose_device_disable);
            ((ImageView)this.findViewById(R.id.imgvSettings)).setImageResource(R.drawable.ic_settings_disable);
            color = this.getColor(R.color.defaultGrayDisable);
        }
        ((ImageView)this.findViewById(R.id.imgvSyncArrow)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView)this.findViewById(R.id.imgvSelectArrow)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView)this.findViewById(R.id.imgvSettingsArrow)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Null or empty input does nothing, and so does any array with three or more messages, since
     * only lengths one and two build a dialog. The method also returns early while another dialog
     * is showing, so a burst of failure events produces only one dialog.
     */
    private void showErrorDialog(final String[] messages) {
        if (messages == null || messages.length == 0) {
            return;
        }
        if (this.isDialogShowing()) {
            albumLogger.info("showErrorMessage - return; dialog is showing");
            return;
        }
        final int length = messages.length;
        if (length == 1) {
            this.dialogFragment = DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(), messages[0], this.getSupportFragmentManager());
        }
        else if (length == 2) {
            this.dialogFragment = DialogManager.createTwoMessageDialog(MirrorApplication.getInstance().getAppName(), messages[0], messages[1], this.getSupportFragmentManager());
        }
    }
    /**
     * Debounces picker launches. For example, with lastPickTime at 10000 and the clock at 10600,
     * the gap of 600 is under 1000 and the call is dropped; at 11000 it passes.
     */
    private void openFilePicker(final TargetDeviceInfo targetDeviceInfo, final String deviceId) {
        // Ignore repeated requests within one second
        if (System.currentTimeMillis() - this.lastPickTime < 1000L) {
            return;
        }
        this.pickFiles(targetDeviceInfo, deviceId);
    }
    /**
     * The time is stamped before the permission check, so attempts that end in the permission
     * dialog are debounced too. Devices that accept video get the media picker and the rest get
     * the image picker; both use request code 1001 and the album name as title.
     */
    private void pickFiles(final TargetDeviceInfo targetDeviceInfo, final String deviceId) {
        this.lastPickTime = System.currentTimeMillis();
        final boolean supportVideoOnAlbum = targetDeviceInfo.isSupportVideoOnAlbum();
        if (this.hasStoragePermission(supportVideoOnAlbum)) {
            if (supportVideoOnAlbum) {
                FilePickerActivity.startMediaPickerWithParams(this, -1, this.getString(R.string.album_name), null, 1001, deviceId, false);
            }
            else {
                FilePickerActivity.startImagePickerWithParams(this, -1, this.getString(R.string.album_name), null, 1001, deviceId, false);
            }
        }
        else {
            // The permission key chosen there matches the keys onPermissionRationale checks, so
            // granting the permission reopens the same kind of picker.
            this.showPermissionDialog(deviceId, supportVideoOnAlbum);
        }
    }
    /**
     * Registers for EventBus and builds the executor and loadTask before checking the extra, so
     * onRefresh can still submit work when no target was passed. It uses coverImage, so the views
     * bound in initData must already exist.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        EventBus.getDefault().register(this);
        this.executor = Executors.newCachedThreadPool();
        this.loadTask = () -> fetchGalleryFiles();
        final TargetInfo targetInfo = (TargetInfo)this.getIntent().getSerializableExtra("KEY_TARGET_INFO");
        if (targetInfo == null) {
            return;
        }
        // The device is always created with OnlinePaired status, whatever state the device is
        // actually in.
        this.targetDevice = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
        this.setTitleText(this.targetDevice.getDeviceName());
        this.loadCoverImage();
        // The current device must be set before loadTask runs, because fetchGalleryFiles reads it
        // from the manager.
        DigitalGalleryManager.getInstance().setCurrentDevice(this.targetDevice);
        this.executor.submit(this.loadTask);
    }
    @Override
    protected void initData(final Bundle bundle) {
        super.initData(bundle);
        this.setContentLayout(R.layout.tvalbum_activity);
        this.hideLeftButton();
        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        this.coverImage = (ImageView)this.findViewById(R.id.imgvThumbnail);
        this.progressView = (ProgressView)this.findViewById(R.id.progressView);
        this.refreshButton = (ConstraintLayout)this.findViewById(R.id.btnSync);
        this.deviceButton = (ConstraintLayout)this.findViewById(R.id.btnSelect);
        this.settingsButton = (ConstraintLayout)this.findViewById(R.id.btnSettings);
        // The progress view stays hidden until a Sending event arrives.
        this.progressView.setVisibility(View.GONE);
        // The corner radius of 10dp is converted to pixels each time the outline is requested,
        // using the view's current size. setClipToOutline then clips the image to those rounded
        // corners.
        this.coverImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(final View view, final Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UiUtil.dpToPx(TVAlbumActivity.this, 10));
            }
        });
        this.coverImage.setClipToOutline(true);
        // Registered here and removed in onDestroy, so onConnectivityChanged only fires while the
        // activity is alive.
        NetworkMonitor.getInstance().addConnectivityListener(this, true);
    }
    @Override
    protected void initViews() {
        super.initViews();
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshButton.setOnClickListener(this);
        this.deviceButton.setOnClickListener(this);
        this.settingsButton.setOnClickListener(this);
    }
    @Override
    protected void onPairSuccess(final TargetDeviceInfo targetDeviceInfo) {
        DigitalGalleryManager.getInstance().sendFiles(this.selectedFiles, this.targetDevice);
    }
    @Override
    public void onRefresh() {
        try {
            this.executor.submit(this.loadTask);

        }
        catch (Exception ex) {
            this.albumLogger.error("onRefresh Exception: " + ex);
        }
        this.refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                TVAlbumActivity.this.refreshLayout.setRefreshing(false);
            }
        }, 3000L);
    }
    @Override
    public TargetDeviceInfo getTargetDevice() {
        return this.targetDevice;
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1001 is the file picker and 1002 is the album device screen.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            this.selectedFiles = (ArrayList)intent.getSerializableExtra("selected_files");
            DigitalGalleryManager.getInstance().sendFiles(this.selectedFiles, this.targetDevice);
        }
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            this.openFilePicker(this.targetDevice, this.targetDevice.getId());
        }
    }
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnSync:
                this.openFilePicker(this.targetDevice, this.targetDevice.getId());
                break;
            case R.id.btnSettings:
                this.startActivity(new Intent(this, GallerySettingActivity.class));
                break;
            case R.id.btnSelect:
                this.startActivityForResult(new Intent(this, ShowAlbumDeviceActivity.class), 1002);
                break;
        }
    }
    @Override
    public void onConnectivityChanged(final boolean isConnected, final int networkType, final String networkName, final String networkAddress) {
        if (isConnected || this.isDialogShowing()) {
            return;
        }
        this.dialogFragment = DialogManager.createMessageDialogWithTag(this.getString(R.string.network_not_work), this.getString(R.string.wifi_disable_title), this.getSupportFragmentManager(), "NETWORK_DISABLE_TAG");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        NetworkMonitor.getInstance().removeConnectivityListener(this);
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetFilesEvent(final Events.GetFilesEvent getFilesEvent) {
        if (getFilesEvent.errorCode != DigitalAlbumError.OK || !getFilesEvent.isGetForPreview) {
            return;
        }
        final ArrayList<String> list = new ArrayList<String>();
        if (getFilesEvent.files != null && getFilesEvent.files.size() > 0) {
            final Iterator<RemoteFileInfo> iterator = getFilesEvent.files.iterator();
            while (iterator.hasNext()) {
                list.add(iterator.next().getThumbnailUrl());
            }
            final DigitalAlbumCovers digitalAlbumCovers = new DigitalAlbumCovers();
            digitalAlbumCovers.setDeviceId(getFilesEvent.deviceId);
            digitalAlbumCovers.setDeviceIp(getFilesEvent.deviceIp);
            digitalAlbumCovers.setDownloadURLs(list);
            this.saveAlbumCovers(digitalAlbumCovers);
        }
        else {
            try {
                final File file = new File(this.getExternalFilesDir(null) + "/" + getFilesEvent.deviceId);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Checking again after mkdirs covers the case where the folder could not be
                // created, and avoids listing a missing folder.
                if (file.exists() && file.isDirectory()) {
                    final File[] listFiles = file.listFiles();
                    for (int length = listFiles.length, i = 0; i < length; ++i) {
                        final File child = listFiles[i];
                        if (child.isFile()) {
                            if (child.delete()) {
                                Log.i("GetFilesTask", "Deleted unused thumbnail: " + child.getPath());
                            }
                            else {
                                Log.w("GetFilesTask", "Failed to delete file: " + child.getPath());
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.e("GetFilesTask", "Failed to clear old thumbnails: " + ex.toString());
            }
        }
        // The cover reload is posted to the UI thread because this handler runs in the background
        // and loadCoverImage changes views.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TVAlbumActivity.this.loadCoverImage();
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(final Events.MediaSentEvent mediaSentEvent) {
        if (mediaSentEvent.fileSendType != FileSendType.Album) {
            return;
        }
        MirrorApplication.getInstance().setAlbumLastUse(this.targetDevice.getId());
        Log.d(this.tag, "onMediaSendEvent  errorCode:" + mediaSentEvent.errorCode + "/deviceName:" + mediaSentEvent.deviceName + "/currentIndex:" + mediaSentEvent.currentIndex + "/totalIndex:" + mediaSentEvent.totalIndex + "/currentSize:" + mediaSentEvent.currentSize + "/totalSize:" + mediaSentEvent.totalSize);
        if (mediaSentEvent.errorCode == DigitalAlbumError.OK) {
            if (mediaSentEvent.status == SendFileTask.FileSendStatus.Sending) {
                // The float cast comes before the division so it is not integer division. For
                // example, 2500000 of 10000000 bytes gives 25.0, where integer division would give
                // 0.
                final float percent = (float) mediaSentEvent.currentSize / mediaSentEvent.totalSize * 100.0f;
                this.progressView.setVisibility(View.VISIBLE);
                this.progressView.setPercent(percent);
                this.setControlsEnabled(false);
            }
            else {
                this.setControlsEnabled(true);
            }
            if (mediaSentEvent.status == SendFileTask.FileSendStatus.End) {
                // The plural text has [_COUNT_] replaced by currentIndex. The singular message
                // replaces it when exactly one file was sent.
                String message = this.getString(R.string.send_total_success).replace("[_COUNT_]", mediaSentEvent.currentIndex + "");
                if (mediaSentEvent.currentIndex == 1L) {
                    message = this.getString(R.string.send_success);
                }
                this.progressView.setVisibility(View.GONE);
                // Refetches after a finished send so that the cover reflects the new files.
                executor.execute(loadTask);
                try {
                    // The snackbar appears only when this activity is the current one, and any
                    // exception while showing it is only logged.
                    if (MirrorApplication.getInstance().getCurrentActivity() == this) {
                        ToastHelper.getInstance().showSnackbar(this, this.refreshLayout, message);
                    }
                }
                catch (Exception ex) {
                    this.logger.info("show rateMe error : " + ex.toString());
                }
            }
        }
        else {
            this.setControlsEnabled(true);
            this.progressView.setVisibility(View.GONE);
        }
        // Each local failure builds two lines. The first has [device_name] replaced; the second is
        // the local-reason label plus the event's detail text. showErrorDialog drops the dialog if
        // one is already showing.
        if (mediaSentEvent.errorCode == DigitalAlbumError.NotEnoughSpace) {
            this.showErrorDialog(new String[] { this.getString(R.string.success_cannot_sent).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.InvalidParam) {
            this.showErrorDialog(new String[] { this.getString(R.string.send_failed_file_not_exist).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.WriteFileFailed) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.CreateFileFailed) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry_pattern_1).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.ParseJsonFail) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry_pattern_2).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.PathNotExist) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry_pattern_3).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.CreateFolderFailed) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry_pattern_4).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.NoPermission) {
            this.showErrorDialog(new String[] { this.getString(R.string.fail_retry_pattern_5).replace("[device_name]", mediaSentEvent.deviceName), this.getString(R.string.reason_local) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.UploadFileFailedWithMessage) {
            // This case shows errorCodeId next to the generic send-failed text, and the detail
            // text as the error message.
            this.showErrorDialog(new String[] { this.getString(R.string.send_failed) + " " + this.getString(R.string.error_code) + " " + mediaSentEvent.errorCodeId, this.getString(R.string.error_message) + " " + mediaSentEvent.getDetailErrorInfo() });
        }
        if (mediaSentEvent.errorCode == DigitalAlbumError.NetworkTimeOut) {
            // A timeout shows a fixed Wi-Fi reason in braces instead of the event's detail text.
            this.showErrorDialog(new String[] { this.getString(R.string.send_failed), this.getString(R.string.reason_local) + " {" + this.getString(R.string.wifi) + "}" });
        }
        // These three network-level codes share one generic network-failure message.
        if (mediaSentEvent.errorCode == DigitalAlbumError.Network || mediaSentEvent.errorCode == DigitalAlbumError.GetPort || mediaSentEvent.errorCode == DigitalAlbumError.ServerClose) {
            this.showErrorDialog(new String[] { this.getString(R.string.send_failed), this.getString(R.string.send_fail_title_network) });
        }
        // A cancel is reported with a long toast rather than a dialog. The [count] placeholder
        // takes currentIndex, the number reached before cancelling.
        if (mediaSentEvent.errorCode == DigitalAlbumError.Cancel) {
            ToastHelper.getInstance().showLongText(this.getString(R.string.user_cancel_filesend_pattern).replace("[device_name]", mediaSentEvent.deviceName).replace("[count]", mediaSentEvent.currentIndex + ""));
        }
        // Returning here when targetDevice is null also skips the removeTask step at the end of
        // the method.
        if (mediaSentEvent.errorCode == DigitalAlbumError.Unpaired) {
            if (this.targetDevice == null) {
                return;
            }
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
        // Runs last, after all the reporting, and removes the finished SendFileTask for the
        // event's device from the manager.
        if (mediaSentEvent.status == SendFileTask.FileSendStatus.End) {
            DigitalGalleryManager.getInstance().removeTask(mediaSentEvent.deviceId, SendFileTask.class);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onPermissionRationale(String permission, Bundle extras) {
        super.onPermissionRationale(permission, extras);
        if (!TextUtils.isEmpty(permission) && permission.equals("LOCATION_PERMISSION")) {
            if (Build.VERSION.SDK_INT >= 24) {
                DialogManager.getInstance().requestLocationPermission(this);
                return;
            }
        }
        else if (extras != null && extras.containsKey("DEVICE_ID")) {
            // A missing value falls back to a single-space device id.
            final String deviceId = extras.getString("DEVICE_ID", " ");
            if ("mMedialPermission".equals(permission)) {
                FilePickerActivity.startImagePickerWithParams(this, -1, this.getString(R.string.album_name), null, 1001, deviceId, false);
                return;
            }
            if ("MEDIA_PERMISSION_INCLUDE_VIDEO".equals(permission)) {
                FilePickerActivity.startMediaPickerWithParams(this, -1, this.getString(R.string.album_name), null, 1001, deviceId, false);
            }
        }
    }
    /**
     * Chooses the permission key by video support, computes the authorization flag, and packs the
     * device id into the extras bundle that onPermissionRationale reads back.
     */
    public void showPermissionDialog(final String deviceId, final boolean includeVideo) {
        final String permission = includeVideo ? "MEDIA_PERMISSION_INCLUDE_VIDEO" : "mMedialPermission";
        final boolean shouldShowAuthorization = this.shouldShowAuthorization(includeVideo);
        final Bundle bundle = new Bundle();
        bundle.putString("DEVICE_ID", deviceId);
        DialogManager.createPermissionGrantDialogWithExtras(this.getString(R.string.authorization_claim), this.getString(R.string.gallery_authorization), permission, shouldShowAuthorization, this.getSupportFragmentManager(), bundle);
    }
}
