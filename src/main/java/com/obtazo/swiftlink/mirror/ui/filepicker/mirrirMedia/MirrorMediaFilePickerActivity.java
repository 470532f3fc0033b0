/*
 * Lets the user browse and pick local media files, plain files or installed apps, then hands the
 * chosen files back to the caller. The static start methods put a type code, a selection limit, a
 * button label and an optional Parcelable listener into the launch intent. loadMediaList reads
 * these values, checks media permissions, builds a list of FolderItem entries on a worker thread,
 * and feeds that list to both the folder spinner and the drop-down ListView. Choosing an entry
 * builds a fresh root MediaFileFragment, and opening a subfolder pushes another fragment that is
 * kept in step with the FragmentManager back stack. Fragments report clicks and checks back
 * through FileSelectionListener, while the activity owns the shared selection set, its total size
 * and the select-all checkbox.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker.mirrirMedia;

import analytics.EventTracker;

import model.AppFile;
import model.FolderItem;
import model.MediaFolder;

import com.obtazo.swiftlink.mirror.util.MediaFileUtil;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.FileSizeUtils;
import util.StorageHelper;
import app.util.ToastHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseActivity;
import com.obtazo.swiftlink.mirror.activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.ui.CustomSpinner;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Hosts the stack of MediaFileFragments and acts as their selection callback; it also listens to a
 * SearchView and passes each text change to the top fragment.
 */
public class MirrorMediaFilePickerActivity extends BaseActivity
        implements MediaFileFragment.FileSelectionListener, SearchView.OnQueryTextListener {
    /**
     * Supplies FolderItem rows to the folder spinner; the closed spinner shows only the title,
     * while drop-down rows can also show a thumbnail.
     */
    private class FolderArrayAdapter extends ArrayAdapter<FolderItem> {

        public FolderArrayAdapter(Context context, int resource, List<FolderItem> list) {
            super(context, resource, list);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            ItemViewHolder itemViewHolder;
            // A recycled view already carries its holder in the tag; which layout is inflated
            // below depends only on mediaType, which is read before the adapter is created.
            if (view != null) {
                itemViewHolder = (ItemViewHolder) view.getTag();
            } else if (mediaType == 3 || mediaType == 4) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.mirror_file_picker_drop_dowm_list_item_px, viewGroup, false);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.titleView = (TextView) view.findViewById(R.id.item_title);
                itemViewHolder.thumbView = (GlideImageView) view.findViewById(R.id.item_thumb);
                view.setTag(itemViewHolder);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.mirror_file_picker_drop_down_list_item, viewGroup, false);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.titleView = (TextView) view.findViewById(R.id.item_title);
                view.setTag(itemViewHolder);
            }
            FolderItem folderItem = (FolderItem) getItem(position);
            itemViewHolder.titleView.setText(folderItem.title);
            GlideImageView glideImageView = itemViewHolder.thumbView;
            // thumbView is null for the title-only layout, so images load only for types 3 and 4;
            // for MediaStore-based entries the thumb is the first file seen for that folder, which
            // is its most recently modified one.
            if (glideImageView != null) {
                glideImageView.loadImage(folderItem.thumb, 2131624084);
            }
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemViewHolder itemViewHolder;
            if (view != null) {
                itemViewHolder = (ItemViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.mirror_file_picker_drop_down_spinner_view_item, viewGroup, false);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.titleView = (TextView) view.findViewById(R.id.item_title);
                view.setTag(itemViewHolder);
            }
            itemViewHolder.titleView.setText(((FolderItem) getItem(position)).title);
            return view;
        }

        /**
         * Keeps the row's views in the view tag so recycled rows skip findViewById.
         */
        private class ItemViewHolder {
            TextView titleView;
            GlideImageView thumbView;
        }
    }

    /**
     * Lets the ListView under the drop-down mask show the same FolderItem list as the spinner, so
     * a list position maps straight to a spinner position.
     */
    private class WrappedSpinnerAdapter extends BaseAdapter {
        private SpinnerAdapter adapter;

        WrappedSpinnerAdapter(SpinnerAdapter spinnerAdapter) {
            this.adapter = spinnerAdapter;
        }

        @Override
        public int getCount() {
            SpinnerAdapter spinnerAdapter = this.adapter;
            // With no wrapped adapter the list is simply empty.
            return spinnerAdapter != null ? spinnerAdapter.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            SpinnerAdapter spinnerAdapter = this.adapter;
            if (spinnerAdapter != null) {
                return spinnerAdapter.getItem(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            SpinnerAdapter spinnerAdapter = this.adapter;
            if (spinnerAdapter != null) {
                return spinnerAdapter.getItemId(position);
            }
            return 0;
        }

        // The drop-down list shows the spinner's drop-down views
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            SpinnerAdapter spinnerAdapter = this.adapter;
            if (spinnerAdapter != null) {
                return spinnerAdapter.getDropDownView(position, view, viewGroup);
            }
            return null;
        }
    }

    /**
     * Receives the confirmed selection when the caller handles it in place; it extends Parcelable
     * so it can travel in the launch intent under "confirm_button_event".
     */
    public interface SelectionConfirmListener extends Parcelable {
        void onConfirm(ArrayList<File> arrayList);
    }

    /**
     * Intent extra key for the confirm button label, written by createPickerIntent and read by
     * loadMediaList.
     */
    private static final String CONFIRM_BUTTON_NAME = "confirm_button_name";

    private Button confirmButton;
    private String confirmButtonName;
    private SelectionConfirmListener confirmListener;
    /**
     * The fragment on top of fragmentStack; select-all and isAllSelected act on it.
     */
    private MediaFileFragment currentFragment;
    /**
     * Overlay shown while the folder drop-down list is open; its visibility decides what Back
     * does.
     */
    private View dropdownMask;
    private CustomSpinner folderSpinner;
    /**
     * Kept one-to-one with the FragmentManager back stack: addFolderFragment pushes,
     * goBackOrFinish pops, and a spinner selection clears both.
     */
    private Stack<MediaFileFragment> fragmentStack;
    private String identifyParam;
    private ImageButton imgBackBtn;
    private ListView listView;
    private TextView title;
    /**
     * Type code read from "file_type" in loadMediaList, default 1; it drives the query, the row
     * layout and the fragment flags.
     */
    private int mediaType;
    /**
     * Upper limit on selected files; 0 or less means no limit.
     */
    private int maxSelectCount;
    /**
     * Same "file_type" extra as mediaType but read in initViews with default 0; the page title and
     * permission handling use this copy.
     */
    private int pickerType;
    private ProgressDialog progressDialog;
    private boolean searchEnabled;
    /**
     * One selection shared by all fragments, so files picked in one folder stay picked when
     * another folder is opened.
     */
    private HashSet<File> selectedFiles;
    private TextView selectedSizeText;
    private CheckBox selectNowBtn;
    private boolean updatingSelectAll;
    /**
     * Running sum of file.length() over selectedFiles, shown in the selected-size text.
     */
    private long selectedTotalSize;

    // Orders files by modification time, newest first
    private Comparator fileDateComparator = new Comparator() {
        // Returns -1 when the first file is newer, 1 when it is older and 0 on equal times; for
        // times 200 and 100 it returns -1, so the file at 200 sorts first.
        public int compareModifiedDesc(File file, File otherFile) {
            if (file.lastModified() > otherFile.lastModified()) {
                return -1;
            }
            return file.lastModified() < otherFile.lastModified() ? 1 : 0;
        }

        @Override
        public int compare(Object first, Object second) {
            return compareModifiedDesc((File) first, (File) second);
        }
    };

    /**
     * Defaults that hold until loadMediaList reads the intent: media type 1, no selection limit,
     * no listener, search on and an empty selection.
     */
    public MirrorMediaFilePickerActivity() {
        this.fragmentStack = new Stack<>();
        this.currentFragment = null;
        this.selectedFiles = new HashSet<>();
        this.mediaType = 1;
        this.maxSelectCount = 0;
        this.confirmButtonName = null;
        this.confirmListener = null;
        this.identifyParam = null;
        this.searchEnabled = true;
        this.selectedTotalSize = 0;
    }

    /**
     * Opens a folder as a new MediaFileFragment on top of the current one; the previous fragment
     * is hidden rather than removed, and the transaction joins the back stack so goBackOrFinish
     * can pop it.
     */
    private void addFolderFragment(String name, File file) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String parentPath = "";
        // The path is the parent fragment's path, then "/", then the name; parent "All images" and
        // name "Camera" give "All images/Camera", while the first fragment's path is just its
        // name.
        if (!this.fragmentStack.isEmpty()) {
            transaction.hide((Fragment) this.fragmentStack.peek());
            StringBuilder parentBuilder = new StringBuilder();
            parentBuilder.append(((MediaFileFragment) this.fragmentStack.peek()).getPath());
            parentBuilder.append("/");
            parentPath = parentBuilder.toString();
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(parentPath);
        pathBuilder.append(name);
        String path = pathBuilder.toString();
        // Types 3, 4, 5 and 9 count as media here; the fourth argument is true for every non-media
        // type and also for type 9. MediaFolder inputs sort newest first, and plain directories
        // sort by name.
        boolean isMediaType = this.mediaType == 3 || this.mediaType == 4 || this.mediaType == 5 || this.mediaType == 9;
        MediaFileFragment newInstance = MediaFileFragment.newInstance(file, path, isMediaType, !isMediaType || this.mediaType == 9, file instanceof MediaFolder ? MediaFileFragment.SortOrder.DateDescending : MediaFileFragment.SortOrder.NameAscending);
        transaction.add(R.id.content_fragment, newInstance);
        transaction.show(newInstance);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets this run from the spinner callback even after state has
        // been saved, at the cost of losing the transaction if the activity is restored.
        transaction.commitAllowingStateLoss();
        // Pushing after the commit keeps fragmentStack matching the back stack entry just added.
        this.fragmentStack.push(newInstance);
        this.currentFragment = newInstance;
    }

    private boolean isAllSelected() {
        // Compares the size of the whole selection with the current fragment's item count: 5
        // selected and 5 items gives true, and no current fragment gives false.
        return this.currentFragment == null ? false : this.selectedFiles.size() == this.currentFragment.getItemCount();
    }

    /**
     * Starts the picker for audio (type 6); without a listener, confirming returns the files to
     * onActivityResult with requestCode.
     */
    public static void startAudioPicker(Activity activity, int maxSelectCount, String confirmButtonName, SelectionConfirmListener selectionConfirmListener, int requestCode) {
        activity.startActivityForResult(createPickerIntent(activity, 6, maxSelectCount, confirmButtonName, selectionConfirmListener), requestCode);
    }

    /**
     * Starts the picker for images (type 4).
     */
    public static void startImagePicker(Activity activity, int maxSelectCount, String confirmButtonName, SelectionConfirmListener selectionConfirmListener, int requestCode) {
        activity.startActivityForResult(createPickerIntent(activity, 4, maxSelectCount, confirmButtonName, selectionConfirmListener), requestCode);
    }

    /**
     * Starts the picker for videos (type 5).
     */
    public static void startVideoPicker(Activity activity, int maxSelectCount, String confirmButtonName, SelectionConfirmListener selectionConfirmListener, int requestCode) {
        activity.startActivityForResult(createPickerIntent(activity, 5, maxSelectCount, confirmButtonName, selectionConfirmListener), requestCode);
    }

    /**
     * Packs the four values that loadMediaList reads back; "identify_param", "max_file_count",
     * "folder_path" and "folder_title" are not set here.
     */
    private static Intent createPickerIntent(Activity activity, int fileType, int maxSelectCount, String confirmButtonName, SelectionConfirmListener selectionConfirmListener) {
        Intent intent = new Intent(activity, MirrorMediaFilePickerActivity.class);
        intent.putExtra("file_type", fileType);
        intent.putExtra("max_select_count", maxSelectCount);
        intent.putExtra(CONFIRM_BUTTON_NAME, confirmButtonName);
        intent.putExtra("confirm_button_event", selectionConfirmListener);
        return intent;
    }

    @Override
    protected int getFragmentContainerId() {
        return 2131297098;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mirror_file_picker;
    }

    /**
     * Maps a type code to the API 33 media read permissions: 6 gets audio, 1 gets images, video
     * and audio, and every other code, including 3, 4 and 5, gets images and video.
     */
    public String[] getPermissionsForType(int type) {
        if (type == 3 || type == 4 || type == 5) {
            return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        } else if (type == 6) {
            return new String[]{"android.permission.READ_MEDIA_AUDIO"};
        } else {
            if (type != 1) {
                return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
            }
            return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"};
        }
    }

    /**
     * More than one entry means a subfolder is open; the root fragment's own entry is never popped
     * here, so Back from the root finishes with RESULT_CANCELED (0).
     */
    protected void goBackOrFinish() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
            // fragmentStack is popped together with the FragmentManager so currentFragment again
            // names the visible fragment.
            this.fragmentStack.pop();
            this.currentFragment = this.fragmentStack.peek();
            return;
        }
        setResult(0);
        finish();
    }

    @Override
    protected void initViews(Bundle bundle) {
        super.initViews(bundle);
        setStatusBarColor(this, 2131100336);
        Intent intent = getIntent();
        if (intent != null) {
            intent.getBooleanExtra("has_search_sort", true);
        }
        this.folderSpinner = (CustomSpinner) findViewById(R.id.folder_spinner);
        this.confirmButton = (Button) findViewById(R.id.btn_confirm);
        this.selectedSizeText = (TextView) findViewById(R.id.selected_size);
        // Non-cancelable loading dialog shown while loadMediaList scans in the background.
        ProgressDialog loadingDialog = new ProgressDialog(this);
        this.progressDialog = loadingDialog;
        loadingDialog.setMessage(getString(R.string.text_loading_data_please_wait));
        this.progressDialog.setCancelable(false);
        this.dropdownMask = findViewById(R.id.drop_down_mask);
        this.listView = (ListView) findViewById(R.id.drop_down_list);
        this.selectNowBtn = (CheckBox) findViewById(R.id.select_all);
        this.imgBackBtn = (ImageButton) findViewById(R.id.back_action);
        this.title = (TextView) findViewById(R.id.page_title);
        // Only types 4, 5 and 6 change the page title; other types keep the title from the layout.
        int intExtra = getIntent().getIntExtra("file_type", 0);
        this.pickerType = intExtra;
        if (intExtra != 4) {
            if (intExtra != 5) {
                if (intExtra == 6) {
                    this.title.setText(R.string.text_choose_audio);
                }
            } else {
                this.title.setText(R.string.text_choose_video);
            }
        } else {
            this.title.setText(R.string.text_choose_photo);
        }
    }

    @Override
    protected void loadMediaList() {
        super.loadMediaList();
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The default here is 1 while pickerType defaults to 0, so an intent without "file_type"
        // loads the storage roots but gets no type-specific title.
        this.mediaType = intent.getIntExtra("file_type", 1);
        this.maxSelectCount = intent.getIntExtra("max_select_count", 0);
        this.confirmButtonName = intent.getStringExtra(CONFIRM_BUTTON_NAME);
        this.confirmListener = (SelectionConfirmListener) intent.getParcelableExtra("confirm_button_event");
        this.identifyParam = intent.getStringExtra("identify_param");
        if (PermissionUtil.requestPermissionsWithTip(this, null, R.string.text_storage_permission_tips, getPermissionsForType(this.mediaType))) {
            // The label falls back to the send string only when the caller passed none or an empty
            // one.
            if (TextUtils.isEmpty(this.confirmButtonName)) {
                this.confirmButtonName = getString(R.string.text_send_button_title);
            }
            this.confirmButton.setText(this.confirmButtonName);
            this.progressDialog.show();
            // Storage and MediaStore queries run off the main thread; every UI change waits for
            // the runOnUiThread block at the end.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each case appends to this one list; the UI block treats an empty list as
                    // failure.
                    final ArrayList folderItems = new ArrayList();
                    switch (mediaType) {
                        // Type 1 lists the storage roots, primary first, and skips any root that
                        // StorageHelper does not return.
                        case 1:
                            File primaryStorage = StorageHelper.getPrimaryStorage();
                            if (primaryStorage != null) {
                                folderItems.add(new FolderItem(getString(R.string.text_primary_storage), primaryStorage));
                            }
                            File secondaryStorage = StorageHelper.getSecondaryStorage(MirrorMediaFilePickerActivity.this);
                            if (secondaryStorage != null) {
                                folderItems.add(new FolderItem(getString(R.string.text_secondary_storage), secondaryStorage));
                                break;
                            }
                            break;
                        // Type 2 lists the public Download folder and, only if it exists, a
                        // Download folder at the root of secondary storage.
                        case 2:
                            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory("Download");
                            if (externalStoragePublicDirectory != null) {
                                folderItems.add(new FolderItem(getString(2131821169), externalStoragePublicDirectory));
                            }
                            File secondaryRoot = StorageHelper.getSecondaryStorage(MirrorMediaFilePickerActivity.this);
                            if (secondaryRoot != null) {
                                File secondaryDownloadDir = new File(secondaryRoot, "Download");
                                if (secondaryDownloadDir.exists()) {
                                    folderItems.add(new FolderItem(getString(2131821644), secondaryDownloadDir));
                                    break;
                                }
                            }
                            break;
                        case 3:
                            // Type 3 reads images and videos together from the MediaStore files
                            // table, newest first.
                            Cursor mediaCursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data", "media_type"}, "media_type = 1 OR media_type = 3", null, "date_modified DESC");
                            try {
                            if (mediaCursor != null && mediaCursor.moveToNext()) {
                                ArrayList mediaFiles = new ArrayList();
                                ArrayList mediaVideoFiles = new ArrayList();
                                ArrayList mediaImageFolders = new ArrayList();
                                do {
                                    File mediaFile = new File(mediaCursor.getString(mediaCursor.getColumnIndex("_data")));
                                    // Missing, hidden and zero-byte files are skipped in every
                                    // MediaStore case except type 7.
                                    if (mediaFile.exists() && !mediaFile.isHidden() && mediaFile.length() > 0) {
                                        mediaFiles.add(mediaFile);
                                        // Rows with media_type 1 are grouped into one entry per
                                        // parent folder; the other rows, which the query limits to
                                        // media_type 3, only feed the combined video entry.
                                        if (mediaCursor.getInt(mediaCursor.getColumnIndex("media_type")) == 1) {
                                            File mediaParent = mediaFile.getParentFile();
                                            // ArrayList.contains makes this check linear in the
                                            // number of folders seen so far.
                                            if (!mediaImageFolders.contains(mediaParent)) {
                                                mediaImageFolders.add(mediaParent);
                                                MediaFolder mediaFolder = new MediaFolder(MirrorMediaFilePickerActivity.this, mediaParent.getAbsolutePath(), MediaFileUtil.MediaFileType.Image, false);
                                                folderItems.add(new FolderItem(mediaFolder.getName(), mediaFolder, mediaFile));
                                            }
                                        } else {
                                            mediaVideoFiles.add(mediaFile);
                                        }
                                    }
                                } while (mediaCursor.moveToNext());
                                mediaCursor.close();
                                // Both inserts go to index 0, so the final order is all media, all
                                // videos, then the folders in the order first seen; with images in
                                // Camera plus one video, the list reads all media, all videos,
                                // Camera.
                                if (!mediaVideoFiles.isEmpty()) {
                                    folderItems.add(0, new FolderItem(getString(R.string.text_all_video), new MediaFolder(mediaVideoFiles), (File) mediaVideoFiles.get(0)));
                                }
                                if (!mediaFiles.isEmpty()) {
                                    folderItems.add(0, new FolderItem(getString(2131820757), new MediaFolder(mediaFiles), (File) mediaFiles.get(0)));
                                }
                            }
                            } finally {
                                if (mediaCursor != null) {
                                    mediaCursor.close();
                                }
                            }
                            break;
                        // Type 4 repeats the per-folder grouping for images only and puts an
                        // all-images entry first when any image passes the filter.
                        case 4:
                            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "date_modified DESC");
                            try {
                            if (imageCursor != null && imageCursor.moveToNext()) {
                                ArrayList imageFiles = new ArrayList();
                                ArrayList imageFolders = new ArrayList();
                                do {
                                    File imageFile = new File(imageCursor.getString(imageCursor.getColumnIndex("_data")));
                                    if (imageFile.exists() && !imageFile.isHidden() && imageFile.length() > 0) {
                                        imageFiles.add(imageFile);
                                        File imageParent = imageFile.getParentFile();
                                        if (!imageFolders.contains(imageParent)) {
                                            imageFolders.add(imageParent);
                                            MediaFolder imageFolder = new MediaFolder(MirrorMediaFilePickerActivity.this, imageParent.getAbsolutePath(), MediaFileUtil.MediaFileType.Image, false);
                                            folderItems.add(new FolderItem(imageFolder.getName(), imageFolder, imageFile));
                                        }
                                    }
                                } while (imageCursor.moveToNext());
                                imageCursor.close();
                                if (!imageFiles.isEmpty()) {
                                    folderItems.add(0, new FolderItem(getString(R.string.text_all_images), new MediaFolder(imageFiles), (File) imageFiles.get(0)));
                                    break;
                                }
                            }
                            } finally {
                                if (imageCursor != null) {
                                    imageCursor.close();
                                }
                            }
                            break;
                        // Type 5 does the same for videos, building folders with
                        // MediaFileType.Video.
                        case 5:
                            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "date_modified DESC");
                            try {
                            if (videoCursor != null && videoCursor.moveToNext()) {
                                ArrayList videoFiles = new ArrayList();
                                ArrayList videoFolders = new ArrayList();
                                do {
                                    File videoFile = new File(videoCursor.getString(videoCursor.getColumnIndex("_data")));
                                    if (videoFile.exists() && !videoFile.isHidden() && videoFile.length() > 0) {
                                        videoFiles.add(videoFile);
                                        File videoParent = videoFile.getParentFile();
                                        if (!videoFolders.contains(videoParent)) {
                                            videoFolders.add(videoParent);
                                            MediaFolder videoFolder = new MediaFolder(MirrorMediaFilePickerActivity.this, videoParent.getAbsolutePath(), MediaFileUtil.MediaFileType.Video, false);
                                            folderItems.add(new FolderItem(videoFolder.getName(), videoFolder, videoFile));
                                        }
                                    }
                                } while (videoCursor.moveToNext());
                                videoCursor.close();
                                if (!videoFiles.isEmpty()) {
                                    folderItems.add(0, new FolderItem(getString(R.string.text_all_video), new MediaFolder(videoFiles), (File) videoFiles.get(0)));
                                }
                            }
                            } finally {
                                if (videoCursor != null) {
                                    videoCursor.close();
                                }
                            }
                            break;
                        // Type 6 does the same for audio, building folders with
                        // MediaFileType.Audio.
                        case 6:
                            Cursor audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "date_modified DESC");
                            try {
                            if (audioCursor != null && audioCursor.moveToNext()) {
                                ArrayList audioFiles = new ArrayList();
                                ArrayList audioFolders = new ArrayList();
                                do {
                                    File audioFile = new File(audioCursor.getString(audioCursor.getColumnIndex("_data")));
                                    if (audioFile.exists() && !audioFile.isHidden() && audioFile.length() > 0) {
                                        audioFiles.add(audioFile);
                                        File audioParent = audioFile.getParentFile();
                                        if (!audioFolders.contains(audioParent)) {
                                            audioFolders.add(audioParent);
                                            MediaFolder audioFolder = new MediaFolder(MirrorMediaFilePickerActivity.this, audioParent.getAbsolutePath(), MediaFileUtil.MediaFileType.Audio, false);
                                            folderItems.add(new FolderItem(audioFolder.getName(), audioFolder, audioFile));
                                        }
                                    }
                                } while (audioCursor.moveToNext());
                                audioCursor.close();
                                if (!audioFiles.isEmpty()) {
                                    folderItems.add(0, new FolderItem(getString(R.string.text_all_audio), new MediaFolder(audioFiles), (File) audioFiles.get(0)));
                                    break;
                                }
                            }
                            } finally {
                                if (audioCursor != null) {
                                    audioCursor.close();
                                }
                            }
                            break;
                        // Type 7 builds one entry holding the newest files, up to max_file_count;
                        // a count of 0 or less yields no entry, so the failure toast shows and the
                        // picker closes.
                        case 7:
                            int maxFileCount = intent.getIntExtra("max_file_count", 0);
                            if (maxFileCount > 0) {
                                Cursor recentCursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data"}, null, null, "date_modified DESC");
                                try {
                                if (recentCursor != null && recentCursor.moveToNext()) {
                                    ArrayList recentFiles = new ArrayList();
                                    do {
                                        File recentFile = new File(recentCursor.getString(recentCursor.getColumnIndex("_data")));
                                        // isFile drops directories; zero-byte files are kept here,
                                        // unlike in the other MediaStore cases.
                                        if (recentFile.isFile() && recentFile.exists() && !recentFile.isHidden()) {
                                            recentFiles.add(recentFile);
                                        }
                                    } while (recentCursor.moveToNext() && recentFiles.size() < maxFileCount);
                                    recentCursor.close();
                                    if (!recentFiles.isEmpty()) {
                                        folderItems.add(new FolderItem(getString(R.string.text_recent_file), new MediaFolder(recentFiles), null));
                                        break;
                                    }
                                }
                                } finally {
                                    if (recentCursor != null) {
                                        recentCursor.close();
                                    }
                                }
                            }
                            break;
                        // Type 8 shows one given folder, titled by "folder_title" or, when that is
                        // empty, by the folder's own name; a missing or nonexistent path gives no
                        // entry.
                        case 8:
                            String folderPath = intent.getStringExtra("folder_path");
                            if (!TextUtils.isEmpty(folderPath)) {
                                File folder = new File(folderPath);
                                if (folder.exists()) {
                                    String folderTitle = intent.getStringExtra("folder_title");
                                    if (TextUtils.isEmpty(folderTitle)) {
                                        folderTitle = folder.getName();
                                    }
                                    folderItems.add(new FolderItem(folderTitle, folder));
                                    break;
                                }
                            }
                            break;
                        // Type 9 collects installed apps that have a launcher activity as AppFile
                        // items in one entry.
                        case 9:
                            PackageManager packageManager = getPackageManager();
                            Intent launcherIntent = new Intent("android.intent.action.MAIN");
                            launcherIntent.addCategory("android.intent.category.LAUNCHER");
                            List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(launcherIntent, 64);
                            if (launcherActivities != null && launcherActivities.size() > 0) {
                                ArrayList appFiles = new ArrayList();
                                HashSet packageNames = new HashSet();
                                for (ResolveInfo resolveInfo : launcherActivities) {
                                    // HashSet.add returns false for a package already seen, so an
                                    // app with several launcher activities appears once.
                                    if (packageNames.add(resolveInfo.activityInfo.applicationInfo.packageName)) {
                                        appFiles.add(new AppFile(resolveInfo.activityInfo.applicationInfo, packageManager));
                                    }
                                }
                                if (!appFiles.isEmpty()) {
                                    folderItems.add(new FolderItem(getString(R.string.text_app_list), new MediaFolder(appFiles), null));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed dismiss is only logged, so the adapters are still set.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An empty list means the scan found nothing or the type code matched
                            // no case; the user is told and the picker closes.
                            if (folderItems.isEmpty()) {
                                ToastHelper.getInstance().showShortResId(R.string.text_failed_get_media_info);
                                finish();
                                return;
                            }
                            FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(MirrorMediaFilePickerActivity.this, 0, folderItems);
                            folderSpinner.setAdapter(folderArrayAdapter);
                            // The ListView reuses the same adapter through the wrapper, so its
                            // positions match the spinner's for the click handler in
                            // bindListeners; the first fragment is built by the spinner's
                            // item-selected listener, not here.
                            listView.setAdapter(new WrappedSpinnerAdapter(folderArrayAdapter));
                            // With a single entry there is nothing to switch between, so the
                            // spinner is made invisible (4) but keeps its space.
                            if (folderItems.size() == 1) {
                                folderSpinner.setVisibility(4);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public boolean isFileSelected(File file) {
        // Fragments draw each file's check state from the shared set.
        return this.selectedFiles.contains(file);
    }

    @Override
    public void setConfirmButtonVisible(boolean visible) {
        // Invisible (4) rather than gone, so the layout does not shift when the button toggles.
        this.confirmButton.setVisibility(visible ? 0 : 4);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Before the first fragment exists there is nothing to filter.
        if (this.fragmentStack.size() <= 0) {
            return false;
        }
        ((MediaFileFragment) this.fragmentStack.peek()).setSearchQuery(query);
        // Returning false leaves the SearchView to its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit adds nothing, since filtering already happens as the text changes.
        return false;
    }

    // Records the media permissions the user denied
    private void handleGrantedPermissions(String[] permissions, int[] grantResults) {
        // Runs only on API 33 and later and uses pickerType; any exception is only logged.
        try {
            if (Build.VERSION.SDK_INT >= 33 && permissions.length > 0 && grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    // A result of -1 means denied. Type 1 counts image, video and audio denials,
                    // types 3 to 5 count image and video, type 6 counts audio, and other types
                    // count nothing.
                    if (grantResults[i] == -1) {
                        int type = this.pickerType;
                        if (type != 1) {
                            if (type == 3 || type == 4 || type == 5) {
                                if (TextUtils.equals("android.permission.READ_MEDIA_IMAGES", permission)) {
                                    MirrorApplication.getInstance().incrementDenyImage();
                                }
                                if (TextUtils.equals("android.permission.READ_MEDIA_VIDEO", permission)) {
                                    MirrorApplication.getInstance().incrementDenyVideo();
                                }
                            } else if (type == 6 && TextUtils.equals("android.permission.READ_MEDIA_AUDIO", permission)) {
                                MirrorApplication.getInstance().incrementDenyAudio();
                            }
                        } else {
                            if (TextUtils.equals("android.permission.READ_MEDIA_IMAGES", permission)) {
                                MirrorApplication.getInstance().incrementDenyImage();
                            }
                            if (TextUtils.equals("android.permission.READ_MEDIA_VIDEO", permission)) {
                                MirrorApplication.getInstance().incrementDenyVideo();
                            } else if (TextUtils.equals("android.permission.READ_MEDIA_AUDIO", permission)) {
                                MirrorApplication.getInstance().incrementDenyAudio();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFileClicked(File[] files, File file, int position) {
        // A directory opens as a new fragment. A file opens through StorageHelper when there is no
        // listener, and plays in PlayerActivity when there is one.
        if (file.isDirectory()) {
            addFolderFragment(file.getName(), file);
        } else if (this.confirmListener == null) {
            StorageHelper.openFile(this, StorageHelper.toMediaUri(file.getAbsolutePath()), file.getAbsolutePath(), getPermissionsForType(mediaType));
        } else {
            // The list passed through the static PlayerActivity.fileList holds only the clicked
            // file, while the extra carries the file's position in the folder.
            ArrayList fileList = new ArrayList();
            fileList.add(file);
            Intent intent = new Intent(this, PlayerActivity.class);
            PlayerActivity.fileList = fileList;
            intent.putExtra("selected_file_position", position);
            startActivity(intent);
            EventTracker.trackEvent("All_Play");
        }
    }

    @Override
    public boolean setFileSelected(File file, boolean selected) {
        if (selected) {
            if (this.maxSelectCount <= 0 || this.selectedFiles.size() < this.maxSelectCount) {
                // A file already in the set is neither added again nor counted twice toward the
                // size.
                if (!this.selectedFiles.contains(file)) {
                    this.selectedFiles.add(file);
                    this.selectedTotalSize += file.length();
                }
            } else {
                ToastHelper.getInstance().showShortText(getResources().getString(R.string.text_selected_file_count_limit).replace("[file_count]", String.valueOf(this.maxSelectCount)));
                selected = false;
            }
        } else if (this.selectedFiles.contains(file)) {
            this.selectedFiles.remove(file);
            this.selectedTotalSize -= file.length();
        }
        int size = this.selectedFiles.size();
        // Whenever the set empties, the total is reset to 0 and the confirm button is disabled.
        if (size == 0) {
            this.confirmButton.setEnabled(false);
            this.selectedSizeText.setVisibility(8);
            this.selectedTotalSize = 0;
        } else {
            this.selectedSizeText.setVisibility(0);
            // The "[file_count]" and "[file_size]" placeholders are filled in; two files of 1 MB
            // each show a count of 2 and their total size as formatted by FileSizeUtils.
            this.selectedSizeText.setText(getResources().getString(R.string.text_selected_file_count).replace("[file_count]", String.valueOf(size)).replace("[file_size]", FileSizeUtils.formatSize(this.selectedTotalSize)));
            this.confirmButton.setEnabled(true);
        }
        // When the state changes, setChecked also fires the listener set in bindListeners.
        // updatingSelectAll makes that listener ignore changes made here.
        this.updatingSelectAll = true;
        this.selectNowBtn.setChecked(isAllSelected());
        this.updatingSelectAll = false;
        return selected;
    }

    @Override
    public void onBackPressed() {
        // When the drop-down is closed and the root folder is showing, the whole selection is
        // dropped before leaving; when the mask is visible, Back only hides it.
        if (this.dropdownMask.getVisibility() != 0 && !this.fragmentStack.isEmpty() && ((MediaFileFragment) this.fragmentStack.peek()).isRoot()) {
            this.selectedFiles.clear();
            this.selectedTotalSize = 0;
        }
        if (this.dropdownMask.getVisibility() == 0) {
            this.dropdownMask.setVisibility(4);
        } else {
            goBackOrFinish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MirrorApplication.getInstance().onPermissionsDenied(permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            MirrorApplication.getInstance().setPermissionRequested(permission);
        }
        if (permissions.length != 0 && grantResults != null && grantResults.length != 0 && permissions.length == grantResults.length) {
            handleGrantedPermissions(permissions, grantResults);
            int index = 0;
            // On API 33 and later, type 4 waits for images, type 5 for video and type 6 for audio,
            // and other types never reload here; below 33 a granted READ_EXTERNAL_STORAGE reloads
            // once and ends the loop.
            while (index < permissions.length) {
                if (Build.VERSION.SDK_INT >= 33) {
                    int type = this.pickerType;
                    if (type != 4) {
                        if (type != 5) {
                            if (type == 6 && TextUtils.equals("android.permission.READ_MEDIA_AUDIO", permissions[index]) && grantResults[index] == 0) {
                                loadMediaList();
                            }
                        } else if (TextUtils.equals("android.permission.READ_MEDIA_VIDEO", permissions[index]) && grantResults[index] == 0) {
                            loadMediaList();
                        }
                    } else if (TextUtils.equals("android.permission.READ_MEDIA_IMAGES", permissions[index]) && grantResults[index] == 0) {
                        loadMediaList();
                    }
                } else if (TextUtils.equals("android.permission.READ_EXTERNAL_STORAGE", permissions[index]) && grantResults[index] == 0) {
                    loadMediaList();
                    return;
                }
                index++;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // After the superclass writes its state the bundle is emptied, so a recreated activity
        // gets no saved fragment or view state back.
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.clear();
        }
    }

    @Override
    protected void bindListeners() {
        // Relies on the views that initViews stores in the fields.
        super.bindListeners();
        this.selectNowBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (updatingSelectAll) {
                    return;
                }
                // A change made by hand selects or clears every item in the current fragment only.
                if (!checked) {
                    if (MirrorMediaFilePickerActivity.this.currentFragment != null) {
                        MirrorMediaFilePickerActivity.this.currentFragment.clearSelection();
                    }
                } else if (MirrorMediaFilePickerActivity.this.currentFragment != null) {
                    MirrorMediaFilePickerActivity.this.currentFragment.selectAll();
                }
            }
        });
        this.imgBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the picker directly instead of stepping back through folders.
                finish();
            }
        });
        this.folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                fragmentStack.clear();
                FragmentManager fragmentManager = getSupportFragmentManager();
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }
                FolderItem folderItem = (FolderItem) adapterView.getAdapter().getItem(position);
                addFolderFragment(folderItem.title, folderItem.file);
            }
        });
        this.folderSpinner.setOnPopWindowOpenListener(new CustomSpinner.PopWindowOpenListener() {
            @Override
            public void onPopWindowOpen() {
                // Showing the mask also changes what Back does in onBackPressed.
                dropdownMask.setVisibility(0);
            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the selection returns as RESULT_OK (-1) with "selected_files"
                // and "identify_param" and the picker closes; with a listener, onConfirm gets a
                // new list and the picker stays open.
                if (confirmListener == null) {
                    Intent intent = new Intent();
                    intent.putExtra("selected_files", new ArrayList(selectedFiles));
                    intent.putExtra("identify_param", identifyParam);
                    setResult(-1, intent);
                    finish();
                    return;
                }
                confirmListener.onConfirm(new ArrayList(selectedFiles));
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A list tap is passed on to the spinner, whose selection listener above opens
                // that entry.
                folderSpinner.setSelection(position);
                dropdownMask.setVisibility(4);
            }
        });
        this.dropdownMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping outside the list closes the drop-down without changing the folder.
                dropdownMask.setVisibility(4);
            }
        });
    }
}
