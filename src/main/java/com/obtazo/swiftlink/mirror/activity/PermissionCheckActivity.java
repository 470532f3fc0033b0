/*
 * Shows a six-row checklist of app permissions and lets the user grant each one from its row. Rows
 * are built in a fixed order in initData, and each row's list index doubles as its request code,
 * so clicks, permission results and refreshes all look rows up by position: 0 storage, 1 camera, 2
 * location, 3 audio, 4 notifications, 5 overlay. A click dispatches by row title to a request
 * helper. That helper either shows the system dialog or, when MirrorApplication reports the dialog
 * may not be shown, opens the app's settings page. onRequestPermissionsResult marks granted rows,
 * and onResume re-reads every permission so changes made in system settings appear on return.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.adapters.PermissionListAdapter;

import app.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.PermissionListInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionCheckActivity extends BaseToolbarActivity {

    private RecyclerView recyclerView;

    /**
     * Raw list of PermissionListInfo rows, cast on each read; its order is fixed by initData and
     * the positions are hard-coded in the result and refresh methods.
     */
    private ArrayList permissionList = new ArrayList();
    private PermissionListAdapter adapter;

    /**
     * Entry i is checked against row i in refreshPermissionStates, so this order must match the
     * first five rows; rows 0 and 4 are then overwritten there by the storage and notification
     * checks.
     */
    private String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE"
    };

    /**
     * Cached grant flags, set in initData, requestStoragePermission and the storage branch of
     * onRequestPermissionsResult, and read by those last two.
     */
    private boolean hasReadMediaImages;
    private boolean hasReadMediaAudio;
    private boolean hasReadMediaVideo;
    private boolean hasWriteExternalStorage;

    /**
     * The row position is the request code, so the result can be mapped back to the storage row.
     */
    private void requestStoragePermission(int position) {

        // From API 33 (TIRAMISU) the three READ_MEDIA permissions take the place of external
        // storage, and nothing is asked when all three are already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasReadMediaImages = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_IMAGES");
            hasReadMediaAudio = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_AUDIO");
            hasReadMediaVideo = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_VIDEO");
            hasWriteExternalStorage = PermissionUtil.hasPermission(PermissionCheckActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReadMediaVideo && hasReadMediaAudio && hasReadMediaImages) {
                Log.i("Permissions", "StoragePermission  is  true");
            } else {
                // When no media dialog may be shown any more, the app's settings page is the only
                // route left to grant access.
                if (canShowStoragePermissionDialog()) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO
                    }, position);
                } else {
                    openAppSettings();
                }
            }
        } else {
            // Older releases ask for READ_EXTERNAL_STORAGE directly without the dialog check; any
            // exception is only printed.
            try {
                if (PermissionUtil.hasPermission(PermissionCheckActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.i("Permissions", "StoragePermission  is  true");
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when at least one ungranted media permission still passes its own
     * MirrorApplication check, tried as images, video, audio. For example, with images granted and
     * video denied, the answer comes from canShowVideoPermissionDialog.
     */
    private boolean canShowStoragePermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isImagesGranted = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_IMAGES");
            boolean isAudioGranted = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_AUDIO");
            boolean isVideoGranted = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_VIDEO");

            if (!isImagesGranted && MirrorApplication.getInstance().canShowDialogOn(PermissionCheckActivity.this)) {
                return true;
            }
            if (!isVideoGranted && MirrorApplication.getInstance().canShowVideoPermissionDialog(PermissionCheckActivity.this)) {
                return true;
            }
            if (!isAudioGranted && MirrorApplication.getInstance().canShowAudioPermissionDialog(PermissionCheckActivity.this)) {
                return true;
            }
            return false;
        } else {
            // Before API 33 the method returns true in every case; the two values computed here
            // are only logged.
            boolean isAskPermissionOneTime = false;
            Log.i("permission", "canShowStoragePermissionDialog - isAskPermissionOneTime:" + isAskPermissionOneTime);
            boolean isPermissionRequest = MirrorApplication.getInstance().isPermissionRequested("android.permission.READ_EXTERNAL_STORAGE");
            Log.i("permission", "canShowStoragePermissionDialog - isPermissionRequest:" + isPermissionRequest);
            return true;
        }
    }

    /**
     * Opens the system app-details page for this package; if AppUtil returns no PackageInfo the
     * URI carries an empty package name.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");  // 设置动作
        PackageInfo packageInfo = AppUtil.getPackageInfo(this);
        String packageName = packageInfo != null ? packageInfo.packageName : "";
        intent.setData(Uri.fromParts("package", packageName, null));
        startActivity(intent);  // 跳转到应用信息页面
    }

    /**
     * Shows the camera dialog while MirrorApplication allows it, otherwise opens the app's
     * settings; the position request code routes the result back to this row.
     */
    private void requestCameraPermission(int position) {
        if (MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(PermissionCheckActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    position);
        } else {
            openAppSettings();
        }
    }

    /**
     * Same pattern as the camera helper, for fine location on row 2.
     */
    private void requestLocationPermission(int position) {
        if (MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(PermissionCheckActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    position);
        } else {
            openAppSettings();
        }
    }

    /**
     * Same pattern as the camera helper, for audio recording on row 3.
     */
    private void requestAudioPermission(int position) {
        if (MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(PermissionCheckActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    position);
        } else {
            openAppSettings();
        }
    }

    /**
     * Notifications have no runtime dialog here, so the row opens the system notification screen;
     * its state is read back in onRestart and onResume.
     */
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");  // 设置动作
            // Package and uid are passed under both the platform extra names and the plain
            // app_package and app_uid keys.
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(intent);
        } catch (Exception e) {
            // If the notification screen cannot be launched, the app-details page is tried; a
            // failure there is ignored, so a click can end with no screen shown.
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Builds the page: layout, title, six unchecked rows, adapter and click listener. The real
     * states are filled in later by refreshPermissionStates from onResume.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        setContentLayout(R.layout.activity_permiision_check_layout);
        setTitle(R.string.permission_check);

        recyclerView = findViewById(R.id.recycle_view);

        hasReadMediaImages = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_IMAGES");
        hasReadMediaAudio = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_AUDIO");
        hasReadMediaVideo = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_VIDEO");
        hasWriteExternalStorage = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // Rows are added in the order the hard-coded indexes expect; reordering or inserting a row
        // shifts request codes and breaks those lookups.
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_storage),
                getResources().getString(R.string.permission_storage_sub), false));
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_camera),
                getResources().getString(R.string.permission_camera_sub), false));
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_fine_location),
                getResources().getString(R.string.permission_fine_location_sub), false));
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_audio),
                getResources().getString(R.string.permission_audio_sub), false));
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_notification),
                getResources().getString(R.string.permission_notification_sub), false));
        permissionList.add(new PermissionListInfo(getResources().getString(R.string.permission_background),
                getResources().getString(R.string.permission_background_sub), false));

        adapter = new PermissionListAdapter(this, permissionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Clicks are routed by comparing the row title with localized strings, so each row title
        // must stay unique.
        adapter.setListener(new PermissionListAdapter.OnPermissionActionListener() {
            @Override
            public void onActionClick(int position) {
                // position is both the list index and the request code used for this row.
                PermissionListInfo permissionListInfo = (PermissionListInfo) permissionList.get(position);
                Log.d("Permissions", "onItemClick:" + permissionListInfo.getName() + "||position:" + position);
                if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_storage))) {
                    requestStoragePermission(position);
                } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_camera))) {
                    requestCameraPermission(position);
                } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_fine_location))) {
                    requestLocationPermission(position);
                } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_audio))) {
                    requestAudioPermission(position);
                } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_background))) {
                    // The overlay row has no runtime permission: when overlays are not yet allowed
                    // the system overlay screen opens, and the row updates from
                    // Settings.canDrawOverlays when the activity returns to the foreground. When
                    // overlays are already allowed, the click does nothing.
                    if (!Settings.canDrawOverlays(PermissionCheckActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, position);
                    }
                } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_notification))) {
                    openNotificationSettings();
                }
            }
        });

    }

    /**
     * Counts denials of each media permission on MirrorApplication, only for the storage row on
     * API 33 and later. permissions and grantResults are parallel arrays, so index i pairs a name
     * with its result. For example, [IMAGES, AUDIO, VIDEO] with [GRANTED, DENIED, DENIED]
     * increments the audio and video counters once each.
     */
    private void handleMediaPermissionResult(PermissionListInfo permissionListInfo, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, skips all counting.
        if (grantResults.length > 0 && permissionListInfo.getName().equals(getResources().getString(R.string.permission_storage)) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Each index is judged on its own, so walking backwards gives the same counts as
            // walking forwards.
            for (int i = permissions.length - 1; i >= 0; i--) {
                if (permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    MirrorApplication.getInstance().incrementDenyImage();
                }
                if (permissions[i].equals(Manifest.permission.READ_MEDIA_VIDEO) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    MirrorApplication.getInstance().incrementDenyVideo();
                }
                if (permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    MirrorApplication.getInstance().incrementDenyAudio();
                }
            }
        }
    }

    /**
     * Maps the result back to its row through requestCode, records media denials, then marks the
     * row granted. Only grantResults[0] is tested, which for the API 33 storage request is the
     * images result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("Permissions", "onRequestPermissionsResult:" + Arrays.toString(permissions) + "||requestCode:" + requestCode);
        // the request code is the item's position in the list
        PermissionListInfo permissionListInfo = (PermissionListInfo) permissionList.get(requestCode);
        // Called before the grant test, so denials are counted even when the first result was
        // granted.
        handleMediaPermissionResult(permissionListInfo, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_fine_location))) {
                // Reads the next row (index 3, the audio row) only to log its state.
                PermissionListInfo coarseLocationInfo = (PermissionListInfo) permissionList.get(requestCode + 1);
                permissionListInfo.setState(true);
                adapter.updateItem(requestCode);
                Log.d("Permissions", "coarseLocationInfo.isState():" + coarseLocationInfo.isState());
            } else if (permissionListInfo.getName().equals(getResources().getString(R.string.permission_storage))) {
                // The storage row is checked only when all three media permissions are held or the
                // older read-storage permission is; with images granted but video denied, it stays
                // unchecked.
                hasReadMediaImages = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_IMAGES");
                hasReadMediaAudio = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_AUDIO");
                hasReadMediaVideo = PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_VIDEO");
                hasWriteExternalStorage = PermissionUtil.hasPermission(PermissionCheckActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if ((hasReadMediaVideo && hasReadMediaAudio && hasReadMediaImages) || hasWriteExternalStorage) {
                    Log.d("Permissions", "permission_storage is true");
                    permissionListInfo.setState(true);
                    adapter.updateItem(requestCode);
                }
            } else {
                // Camera and audio results land here, and the row is checked from the first result
                // alone.
                Log.d("Permissions", "No permission_fine_location");
                permissionListInfo.setState(true);
                adapter.updateItem(requestCode);
            }
        } else {
            // A denied or cancelled request leaves the row as it was; onResume re-reads it anyway.
            Log.d("Permissions", "Permission denied: " + Arrays.toString(permissions) + "||requestCode:" + requestCode
                    + "||grantResults:" + Arrays.toString(grantResults));
            PermissionListInfo coarseLocationInfo = (PermissionListInfo) permissionList.get(requestCode);

        }
    }

    /**
     * Re-reads overlay (row 5) and notification (row 4) state when the user comes back from a
     * settings screen. onResume runs afterwards and repeats these checks.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Settings.canDrawOverlays(this)) {
            PermissionListInfo overLayInfo = (PermissionListInfo) permissionList.get(5);
            overLayInfo.setState(true);
            adapter.updateItem(5);
        } else {
            PermissionListInfo overLayInfo = (PermissionListInfo) permissionList.get(5);
            // A row is cleared and redrawn only if it was checked, which avoids redrawing
            // unchanged rows; the granted case redraws every time.
            if (overLayInfo.isState()) {
                overLayInfo.setState(false);
                adapter.updateItem(5);
            }
        }
        boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

        Log.d("Permissions", "areNotificationsEnabled:" + areNotificationsEnabled);
        if (areNotificationsEnabled) {
            PermissionListInfo notificationInfo = (PermissionListInfo) permissionList.get(4);
            notificationInfo.setState(true);
            adapter.updateItem(4);
        } else {
            PermissionListInfo notificationInfo = (PermissionListInfo) permissionList.get(4);
            if (notificationInfo.isState()) {
                notificationInfo.setState(false);
                adapter.updateItem(4);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPermissionStates();
    }

    /**
     * Syncs every row with live state and must run after initData has created the adapter. Rows 0
     * to 4 are first matched to the permissions array by index, and a row is redrawn only when its
     * state flips. Row 0 is then recomputed from the media or read-storage permissions, and row 4
     * from the notification setting; those later checks decide the final state of both rows.
     */
    public void refreshPermissionStates() {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            PermissionListInfo permissionListInfo = (PermissionListInfo) permissionList.get(i);
            if (ContextCompat.checkSelfPermission(PermissionCheckActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                if (!permissionListInfo.isState()) {
                    permissionListInfo.setState(true);
                    adapter.updateItem(i);
                }
            } else {
                if (permissionListInfo.isState()) {
                    permissionListInfo.setState(false);
                    adapter.updateItem(i);
                }
            }
        }
        // On API 33 and later, storage counts as granted only when images, audio and video are all
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_IMAGES")
                    && PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_AUDIO")
                    && PermissionUtil.hasPermission(PermissionCheckActivity.this, "android.permission.READ_MEDIA_VIDEO")) {
                PermissionListInfo storageInfo = (PermissionListInfo) permissionList.get(0);
                storageInfo.setState(true);
                adapter.updateItem(0);
            } else {
                PermissionListInfo storageInfo = (PermissionListInfo) permissionList.get(0);
                if (storageInfo.isState()) {
                    storageInfo.setState(false);
                    adapter.updateItem(0);
                }
            }
        } else {
            // Older releases judge storage by READ_EXTERNAL_STORAGE alone.
            if (PermissionUtil.hasPermission(PermissionCheckActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionListInfo storageInfo = (PermissionListInfo) permissionList.get(0);
                storageInfo.setState(true);
                adapter.updateItem(0);
            } else {
                PermissionListInfo storageInfo = (PermissionListInfo) permissionList.get(0);
                if (storageInfo.isState()) {
                    storageInfo.setState(false);
                    adapter.updateItem(0);
                }
            }
        }
        // Row 5 follows whether drawing over other apps is allowed.
        if (Settings.canDrawOverlays(this)) {
            PermissionListInfo overLayInfo = (PermissionListInfo) permissionList.get(5);
            overLayInfo.setState(true);
            adapter.updateItem(5);
        } else {
            PermissionListInfo overLayInfo = (PermissionListInfo) permissionList.get(5);
            if (overLayInfo.isState()) {
                overLayInfo.setState(false);
                adapter.updateItem(5);
            }
        }
        // Row 4 follows the app-level notification switch, replacing the state set for it by the
        // loop above.
        boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

        Log.d("Permissions", "areNotificationsEnabled:" + areNotificationsEnabled);
        if (areNotificationsEnabled) {
            PermissionListInfo notificationInfo = (PermissionListInfo) permissionList.get(4);
            notificationInfo.setState(true);
            adapter.updateItem(4);
        } else {
            PermissionListInfo notificationInfo = (PermissionListInfo) permissionList.get(4);
            if (notificationInfo.isState()) {
                notificationInfo.setState(false);
                adapter.updateItem(4);
            }
        }

    }
}
