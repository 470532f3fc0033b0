/*
 * Lets the user pick media files (photos, videos, both together, or audio) from MediaStore
 * folders, and returns them to the caller. The static start methods put the picker options into
 * Intent extras: a type code, a maximum count, a button label, a Parcelable listener and an echo
 * parameter. initListeners reads these back. initData binds the views and reads file_type into
 * fileType. initViews then attaches click handlers to those views. initListeners either requests
 * the media permissions and stops, or builds the adapter and loads the folders; each grant
 * arriving in onRequestPermissionsResult re-enters it. Adapter callbacks keep selectedFiles and a
 * running byte total in step, and confirming either sets an activity result or calls the listener.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker;

import app.util.FileSizeUtils;
import app.util.FileUtils;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseActivity;
import com.obtazo.swiftlink.mirror.activity.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import app.popup.SpacingItemDecoration;

import mediabrowser.MediaStoreQuery;
import mediabrowser.MediaFolder;

public class FilePickerActivity extends BaseActivity implements FileListAdapter.FileSelectionListener {
    final String logTag = "FilePickerActivity d";

    private Button confirmButton;
    private ImageButton closeButton;
    private CheckBox selectAllCheckBox;
    private ImageView folderIcon;
    private TextView folderNameButton;

    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView currentFolderText;
    private TextView selectMoreButton;
    private FilesFragment filesFragment = null;
    private PopupWindow statusBarTinter = null;
    LinearLayoutManager layoutManager;
    FileListAdapter fileAdapter;
    private TextView selectedInfoText;
    private FolderSelectionDialogFragment folderDialog;
    /**
     * Read from the file_type extra in initData with default 0; drives the permission check in
     * initListeners, denial counting, grant matching and the select-more visibility.
     */
    private int fileType;
    /**
     * Raw set of File objects shared with the adapter through isFileSelected; onActivityResult
     * replaces it wholesale with the set returned by the preview screen.
     */
    private HashSet selectedFiles = new HashSet<>();
    /**
     * Set from the same file_type extra in initListeners, but with default 1; selects the
     * permission list, layout, adapter mode and folder query.
     */
    private int requestedFileType = 1;
    /**
     * Zero or negative means no limit, because onSelectionChanged only enforces the cap when this
     * is greater than 0.
     */
    private int maxSelectCount = 0;
    private String confirmButtonName = null;
    private FileSelectionListener confirmListener = null;
    private String identifyParam = null;
    /**
     * Byte sum of the selected files' lengths, kept incrementally by onSelectionChanged and
     * recomputed from disk in onResume.
     */
    private long selectedTotalSize = 0;
    /**
     * Index into folderList of the folder shown now, handed to the folder dialog so it can mark
     * the current entry.
     */
    private int currentFolderIndex = 0;
    private int pendingPosition = 0;


    ArrayList folderList = null;

    /**
     * Guards the one-time layout and adapter setup in initListeners; later passes only reload the
     * existing adapter and folders.
     */
    private boolean adapterInitialized = false;


    /**
     * Adds one to the app-wide image, video or audio deny counter for each denied permission that
     * is relevant to fileType. For example, with fileType 3 and results [IMAGES denied, VIDEO
     * granted], only incrementDenyImage runs.
     */
    private void countDeniedMediaPermissions(String[] permissions, int[] grantResults) {
        // The counters track only READ_MEDIA_* names, which getPermissionsForType requests only
        // from API 33 on. Empty arrays also end the method at once.
        if (Build.VERSION.SDK_INT < 33 || permissions.length <= 0 || grantResults.length <= 0) {
            return;
        }
        // Indexes grantResults by the same i. onRequestPermissionsResult only gets this far when
        // both arrays have equal length.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            // The partial-selection permission is never counted, and granted entries (any result
            // other than PERMISSION_DENIED) are skipped.
            if (TextUtils.equals(permission, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) || result != PackageManager.PERMISSION_DENIED) {
                continue;
            }
            // Types 3, 4 and 5 count image and video denials, type 6 counts audio only, and type 1
            // counts all three; any other type counts nothing.
            switch (fileType) {
                case 1:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)) {
                        MirrorApplication.getInstance().incrementDenyImage();
                    }
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_VIDEO, permission)) {
                        MirrorApplication.getInstance().incrementDenyVideo();
                    } else if (TextUtils.equals(Manifest.permission.READ_MEDIA_AUDIO, permission)) {
                        MirrorApplication.getInstance().incrementDenyAudio();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)) {
                        MirrorApplication.getInstance().incrementDenyImage();
                    }
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_VIDEO, permission)) {
                        MirrorApplication.getInstance().incrementDenyVideo();
                    }
                    break;
                case 6:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_AUDIO, permission)) {
                        MirrorApplication.getInstance().incrementDenyAudio();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Opens the picker as a photo picker (type 4: grid layout, adapter mode 0). The selection
     * comes back to fromActivity under requestCode, unless a listener was given.
     */
    public static void startImagePicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode) {
        Intent intent = buildPickerIntent(fromActivity, 4, maxFileCount, confirmButtonText, confirmListener);
        fromActivity.startActivityForResult(intent, requestCode);
    }


    /**
     * Like startImagePicker, but also passes identify_param, which the confirm path echoes back in
     * the result intent, and has_search_sort.
     */
    public static void startImagePickerWithParams(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode, String identify_param, boolean has_search_sort) {
        Intent intent = buildPickerIntentWithParams(fromActivity, 4, maxFileCount, confirmButtonText, confirmListener, identify_param, has_search_sort);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Type 3 shows photos and videos together in one grid and asks for both media permissions.
     */
    public static void startMediaPickerWithParams(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode, String identify_param, boolean has_search_sort) {
        Intent intent = buildPickerIntentWithParams(fromActivity, 3, maxFileCount, confirmButtonText, confirmListener, identify_param, has_search_sort);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * This and the next two overloads forward their arguments unchanged to the WithParams
     * variants.
     */
    public static void startImagePicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode, String identify_param, boolean has_search_sort) {
        startImagePickerWithParams(fromActivity, maxFileCount, confirmButtonText, confirmListener, requestCode, identify_param, has_search_sort);
    }

    public static void startImagePickerWithParam(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode, String identify_param, boolean has_search_sort) {
        startImagePickerWithParams(fromActivity, maxFileCount, confirmButtonText, confirmListener, requestCode, identify_param, has_search_sort);
    }

    public static void startMediaPicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode, String identify_param, boolean has_search_sort) {
        startMediaPickerWithParams(fromActivity, maxFileCount, confirmButtonText, confirmListener, requestCode, identify_param, has_search_sort);
    }

    /**
     * Type 5 shows videos only and needs just the video permission, plus partial visual access on
     * API 34+.
     */
    public static void startVideoPicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode) {
        Intent intent = buildPickerIntent(fromActivity, 5, maxFileCount, confirmButtonText, confirmListener);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Type 6 shows audio in a linear list without thumbnails and asks only for the audio
     * permission.
     */
    public static void startAudioPicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode) {
        Intent intent = buildPickerIntent(fromActivity, 6, maxFileCount, confirmButtonText, confirmListener);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Does not open this activity. It launches the system document chooser for any MIME type with
     * multiple selection, so maxFileCount, confirmButtonText and confirmListener are not passed
     * on, and the result reaches fromActivity in the chooser's format rather than as the
     * selected_files extra.
     */
    public static void startDocumentPicker(Activity fromActivity, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * The extra keys written here are the ones initListeners and initData read. The listener
     * travels as a Parcelable extra, which FileSelectionListener allows because it extends
     * Parcelable.
     */
    private static Intent buildPickerIntent(Activity fromActivity, int fileType, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener) {
        Intent intent = new Intent(fromActivity, FilePickerActivity.class);
        intent.putExtra("file_type", fileType);
        intent.putExtra("max_select_count", maxFileCount);
        intent.putExtra("confirm_button_name", confirmButtonText);
        intent.putExtra("confirm_button_event", confirmListener);
        return intent;
    }

    private static Intent buildPickerIntentWithParams(Activity fromActivity, int fileType, int maxFileCount, String confirmButtonText, FileSelectionListener confirmListener, String identify_param, boolean has_search_sort) {
        Intent intent = new Intent(fromActivity, FilePickerActivity.class);
        intent.putExtra("file_type", fileType);
        intent.putExtra("max_select_count", maxFileCount);
        intent.putExtra("confirm_button_name", confirmButtonText);
        intent.putExtra("confirm_button_event", confirmListener);
        intent.putExtra("identify_param", identify_param);
        intent.putExtra("has_search_sort", has_search_sort);
        return intent;
    }

    // Called from onRequestPermissionsResult(...) when SDK >= 34.
    private void handlePermissionResultApi34(int requestCode, String[] permissions, int[] grantResults) {
        // Example: the user grants only selected photos, so the results are [IMAGES denied,
        // VISUAL_USER_SELECTED granted]. visualUserSelected becomes true, and initListeners loads
        // the partial set instead of counting a denial.
        boolean visualUserSelected = false;
        boolean someOtherPermissionGranted = false;
        // Determine the results we need to handle:
        for (int i = 0; i < permissions.length; i++) {
            if (TextUtils.equals(permissions[i], Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                // If the partial-access permission appears more than once, the last entry decides;
                // all other permissions are OR-ed together, so a single grant is enough.
                visualUserSelected = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            } else {
                someOtherPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED || someOtherPermissionGranted;
            }
        }
        // If partial visual access or any other permission was granted,
        // load the content. Otherwise record the denials and
        // possibly finish.
        if (visualUserSelected || someOtherPermissionGranted)
            initListeners();
        else {
            countDeniedMediaPermissions(permissions, grantResults);
            // This returns early when the first result is a grant, so it only closes the activity
            // when the first listed permission was denied.
            finishIfPermissionsDenied(permissions, grantResults);
        }
    }

    /**
     * Path for API levels below 34. Entries are visited in order: a denied entry calls
     * finishIfPermissionsDenied, while the first granted entry is handed to
     * handleSingleMediaPermissionGranted and ends the loop.
     */
    private void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts denials first, so each denied permission is counted once even if a later entry
        // was granted.
        countDeniedMediaPermissions(permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                handleSingleMediaPermissionGranted(permission);
                return;
            }
            finishIfPermissionsDenied(permissions, grantResults);
        }
    }

    /**
     * Requests the permissions for requestedFileType again, so the user can widen a partial
     * selection. initListeners runs here only when the helper returns true; otherwise a grant
     * reloads through onRequestPermissionsResult.
     */
    private void onAllowMoreClick(View selectMoreButton) {
        if (PermissionUtil.requestPermissionsWithTip(this, null, R.string.permission_reject_tip_content, getPermissionsForType(requestedFileType)))
        initListeners();
    }

    private void onFolderIconClick(View folderIcon) {
        showFolderDialog();
    }

    private void onFolderNameClick(View folderNameButton) {
        showFolderDialog();
    }

    /**
     * Display folder selection dialog with folder list and selection index.
     */
    private void showFolderDialog() {
        // Thumbnails are shown for the visual types 3, 4 and 5; the audio picker lists folders
        // without them.
        boolean showThumbnails = requestedFileType == 3
                || requestedFileType == 4
                || requestedFileType == 5;
        // Passes folderList as it stands, which is null until loadFolderList has run after
        // permission was granted.
        folderDialog = FolderSelectionDialogFragment.newInstance(folderList, showThumbnails, currentFolderIndex);
        folderDialog.setSelectionListener((index, folder) -> onFolderSelected(index, folder));
        folderDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Apply selected folder to the UI and reload list and title.
     */
    private void selectFolder(MediaFolder folder, int index) {
        // Updates both folder labels, points the adapter's query at the folder's contents, and
        // remembers the index so the next dialog marks this folder.
        folderNameButton.setText(folder.name);
        fileAdapter.setQuery(folder);
        currentFolderIndex = index;
        currentFolderText.setText(folder.name);
    }

    /**
     * Apply folder selection result from the dialog.
     */
    private void onFolderSelected(int index, MediaFolder folder) {
        // Posting to the view queues the UI change on the main thread, to run after the dialog's
        // callback has returned.
        folderNameButton.post(() -> selectFolder(folder, index));
    }

    // Called when the user denied some permissions:
    private void finishIfPermissionsDenied(String[] permissions, int[] grantResults) {
        // Only acts while this activity is the one MirrorApplication reports as current, so a
        // result arriving after the user has moved away closes nothing.
        if (MirrorApplication.getInstance().getCurrentActivity() != this)
            return;
        // The first result being a grant is enough to keep the picker open.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            return;
        boolean shouldShowRationale = true;
        // Stays true only if every permission still allows a rationale. In that case the activity
        // finishes at once. Otherwise closing is deferred until the statusBarTinter popup is
        // dismissed; if statusBarTinter is null, the activity finishes at once.
        for (String permission : permissions)
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && shouldShowRationale;
        if (shouldShowRationale)
            finish();
        else {
            // The user denied permissions and chose "Never ask again":
            if (statusBarTinter != null)
                statusBarTinter.setOnDismissListener(
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Defers closing until the popup is gone, so it is not torn down
                                // together with the activity.
                                FilePickerActivity.this.finish();
                            }
                        }
                );
            else
                finish();
        }
    }


    /**
     * Continues loading only when the granted permission matches what fileType needs. For example,
     * with fileType 6, a grant of READ_MEDIA_IMAGES does nothing, while a grant of
     * READ_MEDIA_AUDIO calls initListeners.
     */
    private void handleSingleMediaPermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= 33) {
            switch (fileType) {
                case 1:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)
                    || TextUtils.equals(Manifest.permission.READ_MEDIA_VIDEO, permission)
                    || TextUtils.equals(Manifest.permission.READ_MEDIA_AUDIO, permission)) {
                        Log.d("onRequestPermissionsResult", "FILE_TYPE_IMAGE or FILE_TYPE_VIDEO or READ_MEDIA_AUDIO granted");
                        initListeners();
                    }
                    break;
                case 4:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)) {
                        Log.d("onRequestPermissionsResult", "FILE_TYPE_IMAGE granted");
                        initListeners();
                    }
                    break;
                case 5:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_VIDEO, permission)) {
                        Log.d("onRequestPermissionsResult", "FILE_TYPE_VIDEO granted");
                        initListeners();
                    }
                    break;
                case 3:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)
                            || TextUtils.equals(Manifest.permission.READ_MEDIA_VIDEO, permission)) {
                        Log.d("onRequestPermissionsResult", "FILE_TYPE_IMAGE or FILE_TYPE_VIDEO granted");
                        initListeners();
                    }
                    break;
                case 6:
                    if (TextUtils.equals(Manifest.permission.READ_MEDIA_AUDIO, permission)) {
                        Log.d("onRequestPermissionsResult", "FILE_TYPE_AUDIO granted");
                        initListeners();
                    }
                    break;
            }
        } else {
            // Below API 33 the only permission requested is WRITE_EXTERNAL_STORAGE (see
            // getPermissionsForType), so that is the only grant that counts.
            if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission)) {
                Log.d("onRequestPermissionsResult", "WRITE_EXTERNAL_STORAGE granted");
                initListeners();
            }
        }
    }

    /**
     * Re-entered after each matching permission grant and from the select-more button, so it must
     * work on repeated calls: the first permitted pass builds the layout and adapter, and later
     * passes reload them.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        Intent intent = getIntent();
        // Without an intent there are no picker options, so the activity closes.
        if (intent != null) {
            requestedFileType = intent.getIntExtra("file_type", 1);
            maxSelectCount = intent.getIntExtra("max_select_count", 0);
            confirmButtonName = intent.getStringExtra("confirm_button_name");
            // Stays null when the caller passed no listener; confirming then returns the files as
            // an activity result instead.
            confirmListener = intent.getParcelableExtra("confirm_button_event");
            identifyParam = intent.getStringExtra("identify_param");
        }
        else {
            finish();
            return;
        }

        // The request list is chosen by requestedFileType, while the check below uses fileType;
        // both come from the file_type extra, with defaults 1 and 0.
        String[] permissions = getPermissionsForType(requestedFileType);


        // Any type without a case, such as 0 when the extra is missing, counts as not permitted
        // and leads to a permission request.
        boolean hasPermission = switch (fileType) {
            case 1 -> PermissionUtil.hasMediaPermissions(this);
            case 3 -> PermissionUtil.hasImageAndVideoPermissions(this);
            case 4 -> PermissionUtil.hasImagePermission(this);
            case 5 -> PermissionUtil.hasVideoPermission(this);
            case 6 -> PermissionUtil.hasAudioPermission(this);
            default -> false;
        };
        // Returning here leaves the list empty until the grant arrives through
        // onRequestPermissionsResult and calls this method again.
        if (!hasPermission) {
            PermissionUtil.requestPermissionsWithTip(this, null, R.string.permission_reject_tip_content, permissions);
            return;
        }

        // Recomputed on every permitted pass, because a grant from select-more can turn partial
        // access into full access.
        updateSelectMoreVisibility();
        if (!adapterInitialized) {
            adapterInitialized = true;
            if (TextUtils.isEmpty(confirmButtonName))
                confirmButtonName = getString(R.string.action_add_files);
            confirmButton.setText(confirmButtonName);
            // Visual types get a 4-column grid; the audio list gets a linear layout with item
            // spacing instead.
            boolean useGrid = requestedFileType == 3
                    || requestedFileType == 4
                    || requestedFileType == 5;
            if (useGrid) {
                layoutManager = new GridLayoutManager(this, 4);
            } else {
                layoutManager = new LinearLayoutManager(this);
                recyclerView.addItemDecoration(new SpacingItemDecoration(10, 15, 50, 50));
            }

            // Maps the picker type to the adapter's mode code: 3→3, 4→0, 5→1, 6→2. loadFolderList
            // passes the same codes to MediaStoreQuery.queryMediaFolders.
            switch (requestedFileType) {
                case 3:
                    fileAdapter = new FileListAdapter(this, true, 3);
                    break;
                case 4:
                    fileAdapter = new FileListAdapter(this, true, 0);
                    break;
                case 5:
                    fileAdapter = new FileListAdapter(this, true, 1);
                    break;
                case 6:
                    fileAdapter = new FileListAdapter(this, false, 2);
                    break;
            }

            // Folders are loaded before the adapter is attached, so the labels show the first
            // folder's name.
            loadFolderList();
            fileAdapter.attachTo(recyclerView, layoutManager);
            fileAdapter.setListener(this);
            Log.d(logTag, "runOnUiThread set adapter for mPopListView:");
            Log.d(logTag, "runOnUiThread set adapter for mPopListView end");
        } else if (fileAdapter != null) {
            fileAdapter.reload();
            loadFolderList();
        }
    }

    /**
     * Loads folder lists based on the requested file type.
     */
    private void loadFolderList() {
        // Uses the same type-to-mode mapping as the adapter switch in initListeners; for any other
        // type folderList keeps its previous value.
        switch (requestedFileType) {
            case 3:
                folderList = MediaStoreQuery.queryMediaFolders(3);
                break;
            case 4:
                folderList = MediaStoreQuery.queryMediaFolders(0);
                break;
            case 5:
                folderList = MediaStoreQuery.queryMediaFolders(1);
                break;
            case 6:
                folderList = MediaStoreQuery.queryMediaFolders(2);
                break;
        }
        // A null or empty result leaves the labels as they were, for example the default title set
        // in initData.
        if (folderList != null && !folderList.isEmpty()) {
            folderNameButton.setText(((MediaFolder) folderList.get(0)).name);
            currentFolderText.setText(((MediaFolder) folderList.get(0)).name);
        }
    }

    /**
     * Shows/Hide the "Select more" text based on the granted permissions.
     * It is shown only on SDK >= 34 when READ_MEDIA_VISUAL_USER_SELECTED is
     * granted but full access to the images and/or videos of the current
     * file type is missing.
     */
    private void updateSelectMoreVisibility() {
        // Partial "selected photos and videos" access only exists from API 34 on, so below that
        // the prompt is hidden.
        if (Build.VERSION.SDK_INT < 34) {
            selectMoreButton.setVisibility(View.GONE);
            return;
        }

        boolean allowMoreVisible = false;
        switch (fileType) {
            case 3:
                boolean fullImages = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                boolean fullVideo = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
                boolean visualSelection = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                // Example: partial access granted, full images granted, full video not granted, so
                // the prompt is shown, letting the user ask for the rest.
                allowMoreVisible = visualSelection && (!fullImages || !fullVideo);
                break;
            case 4:
                boolean fullImages2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                boolean visualSelection2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                allowMoreVisible = visualSelection2 && !fullImages2;
                break;
            case 5:
                boolean fullVideo2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
                boolean visualSelection3 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                allowMoreVisible = visualSelection3 && !fullVideo2;
                break;
            // Audio and the all-media type have no partial-access option, so the prompt stays
            // hidden for them.
            case 1:
            case 6:
                break;
        }
        selectMoreButton.setVisibility(allowMoreVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the views and sets the default folder title from the file_type extra. initViews
     * dereferences the fields set here, so this has to run before it.
     */
    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setStatusBarColor(this, R.color.reserve_setup_popup_title_background);
        Intent intent = getIntent();
        if (intent != null) {
            boolean has_search_sort = intent.getBooleanExtra("has_search_sort", true);
        }

        confirmButton = findViewById(R.id.confirm_button);
        selectedInfoText = findViewById(R.id.selected_info);
        titleView = findViewById(R.id.title);
        recyclerView = findViewById(R.id.recycler_view);
        selectAllCheckBox = findViewById(R.id.select_all_checkbox);
        folderIcon = findViewById(R.id.folder_icon);
        closeButton = findViewById(R.id.close_button);
        currentFolderText = findViewById(R.id.current_folder);
        selectMoreButton = findViewById(R.id.select_more_button);
        folderNameButton = findViewById(R.id.folder_name);
        // Builds the select-more prompt as a hint followed by an underlined "allow more" link.
        setUnderlinedSuffix(selectMoreButton,
                getString(R.string.people_shared_files_hint0),
                getString(R.string.allow_more));

        // Default 0 has no case in initListeners' permission switch, so a missing extra always
        // triggers a permission request there.
        fileType = getIntent().getIntExtra("file_type", 0);
        // Type 3 has no case here, so it keeps the title from the layout until a folder is loaded.
        switch (fileType) {
            case 6:
                currentFolderText.setText(R.string.audios);
                break;
            case 5:
                currentFolderText.setText(R.string.videos);
                break;
            case 4:
                currentFolderText.setText(R.string.photos);
                break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.file_picker_activity;
    }

    @Override
    protected int getStatusBarViewId() {
        return R.id.container;
    }


    @Override
    protected void initViews() {
        super.initViews();

        // Checking or unchecking applies to the whole range from 0 to getItemCount() - 1. Any
        // exception from the adapter is printed, so a failure there does not propagate out of the
        // listener.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (!isChecked) {
                        if (fileAdapter != null) {
                            fileAdapter.setRangeSelected(0, fileAdapter.getItemCount() - 1, false);
                        }
                    } else {
                        if (fileAdapter != null) {
                            fileAdapter.setRangeSelected(0, fileAdapter.getItemCount() - 1, true);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a listener, it returns a copy of the selection under selected_files with
        // identify_param and closes. With a listener, it hands over a copy and the activity stays
        // open.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener == null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("selected_files", new ArrayList<>(selectedFiles));
                    resultIntent.putExtra("identify_param", identifyParam);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else {
                    confirmListener.onFilesSelected(new ArrayList<>(selectedFiles));
                }
            }
        });

        selectMoreButton.setOnClickListener(this::onAllowMoreClick);
        folderIcon.setOnClickListener(this::onFolderIconClick);
        folderNameButton.setOnClickListener(this::onFolderNameClick);

    }


    @Override
    public void onItemClick(int position, File file) {
        if (!file.isDirectory()) {
            if (confirmListener != null) {
                ArrayList<File> tappedFiles = new ArrayList<>();
                tappedFiles.add(file);
                confirmListener.onFilesSelected(tappedFiles);
            } else {
                if (FileUtils.isImage(file) || FileUtils.isVideo(file))
                    startActivityForResult(PreviewActivity.createIntent(this, fileAdapter.getCurrentItems(), position, selectedFiles), 1);
                else
                    FileUtils.openMediaFile(this, FileUtils.getUri(file.getAbsolutePath()), file.getAbsolutePath(), getPermissionsForType(requestedFileType));
            }
        }
    }

    @Override
    public boolean isFileSelected(File file) {
        if(file == null) {
            return false;
        }
        else {
            return selectedFiles.contains(file);
        }
    }

    @Override
    public void onSelectionChanged(int position, File file, boolean isSelected) {
        if (isSelected) {
            // Example: with a maximum of 9 and 9 files already chosen, checking a tenth only shows
            // a toast with [file_count] replaced by 9, and the set stays unchanged.
            if (maxSelectCount > 0 && selectedFiles.size() >= maxSelectCount) {
                ToastHelper.getInstance().showShortText(getResources().getString(R.string.selected_file_count_hint).replace("[file_count]", String.valueOf(maxSelectCount)));
            }
            else if(!selectedFiles.contains(file)){
                selectedFiles.add(file);
                selectedTotalSize += file.length();
            }
        } else {
            // Removes and subtracts only when the file was present, so unchecking an unknown file
            // leaves the total alone.
            if (selectedFiles.contains(file)) {
                selectedFiles.remove(file);
                selectedTotalSize -= file.length();
            }
        }

        int selectedCount = selectedFiles.size();
        if(selectedCount == 0) {
            confirmButton.setEnabled(false);
            selectedInfoText.setVisibility(View.GONE);
            // Resetting to zero when nothing is selected drops any difference left behind if file
            // lengths changed between add and remove.
            selectedTotalSize = 0;
        } else {
            selectedInfoText.setVisibility(View.VISIBLE);
            // Fills the [file_count] and [file_size] placeholders in the summary string, with the
            // size formatted by formatSizeDecimal.
            selectedInfoText.setText(getResources().getString(R.string.selected_file_size_hint)
                    .replace("[file_count]", String.valueOf(selectedCount))
                    .replace("[file_size]", FileSizeUtils.formatSizeDecimal(selectedTotalSize)));
            confirmButton.setEnabled(true);
        }
    }

    /**
     * Returns the runtime permissions to request for a picker type, chosen by API level. For
     * example, type 5 on API 34 gives READ_MEDIA_VIDEO plus READ_MEDIA_VISUAL_USER_SELECTED, on
     * API 33 only READ_MEDIA_VIDEO, and below that WRITE_EXTERNAL_STORAGE.
     */
    public String[] getPermissionsForType(int fileType) {
        if (Build.VERSION.SDK_INT >= 34) {
            switch (fileType) {
                case 1:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                case 4:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                case 5:
                    return new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                case 3:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                case 6:
                    return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
                // Unknown types fall back to the photo and video set.
                default:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
            }
        }
        if (Build.VERSION.SDK_INT == 33) {
            switch (fileType) {
                case 1:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO};
                case 4:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                case 5:
                    return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
                case 3:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                case 6:
                    return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
                default:
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            }
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Sets the text on the provided {@link TextView} to the concatenation of
     * {@code prefix} and {@code suffix}, applying an underline only to the
     * {@code suffix} portion.
     * <p>
     * For example:
     * input text = "Before the " + "move"
     * result     = "Before the " + "<u>move</u>"
     *
     * @param tv     the TextView to update
     * @param prefix the non-underlined text (e.g. "Before the ")
     * @param suffix the portion to render with underline (e.g. "move")
     */
    public void setUnderlinedSuffix(TextView tv, String prefix, String suffix) {
        // A missing view is ignored; null parts count as empty, so the concatenation never holds
        // the text "null".
        if (tv == null) return;
        if (prefix == null) prefix = "";
        if (suffix == null) suffix = "";

        String full = prefix + suffix;
        SpannableString span = new SpannableString(full);

        // Example: prefix "Before the " has length 11 and the full text has length 15, so the
        // underline covers 11 to 15.
        int start = prefix.length();
        int end = full.length();

        // apply underline only if suffix exists (to avoid end<start or no-op)
        if (start < end) {
            span.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(span);
    }

    @Override
    protected void onActivityResult(int requestCode , int  resultCode,  Intent data)  {
        super.onActivityResult(requestCode,resultCode, data);
        if (requestCode == 1) {
            boolean returnForUpdate = false;
            try {
                // If the preview returned no intent or a bad extra, the exception is logged,
                // returnForUpdate stays false, and the picker stays open.
                returnForUpdate = data.getBooleanExtra("return_for_update", false);
                selectedFiles = (HashSet) data.getSerializableExtra("selected_files");
                HashSet clickedItemPos = (HashSet) data.getSerializableExtra("return_clicked_item_position");
                // Tells the adapter which positions the preview changed, so their checked state
                // matches the returned set.
                fileAdapter.syncSelection(clickedItemPos);
            }
            catch (Exception e) {
                logger.info("onActivityResult " + e.getMessage());
            }

            // Builds the same result as the confirm button's no-listener branch, whether or not a
            // confirmListener was given.
            if (returnForUpdate) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("selected_files", new ArrayList<>(selectedFiles));
                resultIntent.putExtra("identify_param", identifyParam);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Empty arrays arrive when the request was interrupted, and mismatched lengths would break the
     * index-paired loops, so both cases are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int sdkApi = Build.VERSION.SDK_INT;
        if (permissions == null
                || permissions.length == 0
                || grantResults == null
                || grantResults.length == 0
                || permissions.length != grantResults.length) {
            return;
        }

        // From API 34 on, partial visual access counts as a grant, so results go through the
        // handler that checks it separately.
        if (sdkApi >= 34) {
            handlePermissionResultApi34(requestCode, permissions, grantResults);
        } else {
            handlePermissionResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        int selectedCount = selectedFiles.size();
        if(selectedCount == 0) {
            confirmButton.setEnabled(false);
            selectedInfoText.setVisibility(View.GONE);
            selectedTotalSize = 0;
        } else {
            selectedInfoText.setVisibility(View.VISIBLE);
            selectedTotalSize = 0;
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                for (Object selectedFile : selectedFiles) {
                    File file = (File) selectedFile;
                    selectedTotalSize += file.length();
                }
            }
            selectedInfoText.setText(getResources().getString(R.string.selected_file_size_hint)
                    .replace("[file_count]", String.valueOf(selectedCount))
                    .replace("[file_size]", FileSizeUtils.formatSizeDecimal(selectedTotalSize)));
            confirmButton.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)  {
        super.onSaveInstanceState(outState);
        // Clear the saved state so nothing is restored on re-creation.
        if (outState != null)
            outState.clear();
    }

    /**
     * Used to notify the listener when the user confirms his selected items.
     */
    public interface FileSelectionListener extends Parcelable {
        /**
         * Receives a new ArrayList of File: the whole selection from the confirm button, or a
         * single file from a tap in onItemClick.
         */
        void onFilesSelected(ArrayList files);
    }

}
