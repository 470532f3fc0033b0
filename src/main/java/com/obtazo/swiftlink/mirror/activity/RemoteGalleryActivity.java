/*
 * Lists the files held on a remote device in a paged recycler view and lets the user delete them.
 * Requests go out through the gallery manager singleton, and their results come back later as
 * EventBus events on the main thread. Those events fill or trim the adapter, toggle the empty view
 * and the loading cover, and on an Unpaired error store the manager's current device in
 * targetDevice before opening the pair dialog. Registration with EventBus happens in initViews and
 * is undone in onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.adapter.MultiTypeAdapter;

import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.recyclerview.BaseRViewActivity;

import app.adapters.RemoteGalleryItemList;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util.ToastHelper;

public class RemoteGalleryActivity extends BaseRViewActivity implements MultiTypeAdapter.EmptyStateListener, TargetDeviceProvider {
    private RemoteGalleryItemList galleryAdapter;
    String deviceId;
    private ConstraintLayout emptyView;
    private View loadingView;
    private TargetDeviceInfo targetDevice = null;

    private Logger log = Logger.getLogger(RemoteGalleryActivity.class.getSimpleName());

    /**
     * The page argument is used directly as a start index, not multiplied by pageSize. The request
     * is asynchronous, and its result arrives in onGetFilesEvent.
     */
    private void loadFiles(int page, int pageSize) {
        int startIndex = page;
        // Moves past the adapter's last data index when the requested start lands on it. For
        // example, if getLastDataIndex is 19 and page is 19, the request starts at 20. A start of
        // 0 is never shifted.
        if (startIndex > 0 && startIndex == galleryAdapter.getLastDataIndex()) {
            startIndex++;
        }

        DigitalGalleryManager.getInstance().getFilesByDeviceId(DigitalGalleryManager.getInstance().getCurrentDevice(),deviceId, 0, startIndex, pageSize,false);
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public void onLoadMore() {
        // getLimit() is passed as the page, so loadFiles treats it as the start index.
        loadFiles(getLimit(), getPageSize());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_remote_gallery);
        this.setTitle(R.string.activity_title_remote_gallery);
        deviceId = getIntent().getStringExtra("device_id");
        emptyView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.cover);
    }

    @Override
    protected void initViews() {
        super.initViews();
        EventBus.getDefault().register(this);
        setLeftButtonEnabled(true);

        setLeftButton(R.drawable.ic_delete_black_24dp, new View.OnClickListener() {
            // Deletes every item the adapter returns, not just selected ones. The cast requires
            // getItems to return an ArrayList. The loading cover stays visible until
            // onDeleteFilesEvent hides it.
            @Override
            public void onClick(View v) {
                hideLeftButton();
                loadingView.setVisibility(View.VISIBLE);
                DigitalGalleryManager.getInstance().deleteFiles( (ArrayList<RemoteFileInfo>)getItems(), DigitalGalleryManager.getInstance().getCurrentDevice());
            }
        });


    }

    @Override
    protected void afterCreate() {
        hideLeftButton();
        loadFiles(0, getPageSize());
    }

    @Override
    public void onRefresh() {
       hideLeftButton();
       loadFiles(0, getPageSize());
    }

    @Override
    public int getSpanCount() {
        return 0;
    }

    @Override
    public MultiTypeAdapter getAdapter() {
        galleryAdapter = new RemoteGalleryItemList();
        galleryAdapter.setEmptyStateListener(this);
        return galleryAdapter;
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return targetDevice;
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        if (empty) {
            showLeftButton();

        } else {
            hideLeftButton();
        }
    }

    @Override
    protected void onResume() {
        // Reads galleryAdapter without a null check, so getAdapter must already have run before
        // the first resume.
        super.onResume();
        if (galleryAdapter.getDataCount() ==0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteFilesEvent(Events.DeleteFilesEvent event) {
        if (event.errorCode == DigitalAlbumError.OK) {
            ToastHelper.getInstance().showShortResId(R.string.album_info_files_deleted);
            // Drops the deleted files both from the list and from the selection, so a later delete
            // does not resend them.
            galleryAdapter.removeItems(event.files);
            galleryAdapter.removeSelectedItems(event.files);
            DigitalGalleryManager.getInstance().getFiles(DigitalGalleryManager.getInstance().getCurrentDevice(), 0, 0, 1,true);
        }

        if (event.errorCode == DigitalAlbumError.Network) {
            ToastHelper.getInstance().showShortResId(R.string.album_info_delete_files_failed);
        }

        if (event.errorCode == DigitalAlbumError.Unpaired) {
            TargetDeviceInfo device = DigitalGalleryManager.getInstance().getCurrentDevice();
            // With no current device this returns early, which skips the empty-view and
            // loading-cover updates below.
            if (device == null)
                return;
            targetDevice = device;
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
        if (galleryAdapter.getDataCount() ==0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFilesEvent(Events.GetFilesEvent event) {
        if (event.errorCode == DigitalAlbumError.OK) {
            // Preview fetches are ignored here, so they never replace the list.
            if (event.isGetForPreview){return;}
            showItems(event.files);
            // A start index of 0 or less marks a first page: an empty or null result shows the
            // empty view and a toast. Any later page hides the empty view even when it brings no
            // files.
            if (event.startIndex <= 0) {
                if (event.files==null||event.files.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                    ToastHelper.getInstance().showLongResId(R.string.phoenix_album_info_no_pictures);
                }else {
                    emptyView.setVisibility(View.GONE);
                }
            }else {
                emptyView.setVisibility(View.GONE);
            }
        }

        if (event.errorCode == DigitalAlbumError.Network) {
            ToastHelper.getInstance().showShortResId(R.string.album_info_cant_get_remote_files);
        }

        if (event.errorCode == DigitalAlbumError.Unpaired) {
            TargetDeviceInfo device = DigitalGalleryManager.getInstance().getCurrentDevice();
            if (device == null)
                return;
            targetDevice = device;
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
    }
}
