/*
 * Robolectric tests cover the media dashboard, its device bottom sheet, the file picker's list,
 * fragment page and permission handling, and the preview screen. Tests that build
 * MirrorMediaActivity first register the search-service binding, because the dashboard shows its
 * device sheet during setup under the fragment tag "tag". Work that finishes off the test thread
 * is polled with Waits.until, and its boolean is asserted. Posted main-thread work is run by
 * idling the main looper instead. The network test resets DlnaManager and tears down its
 * renderers, manager and UPnP service in a finally block, so later tests start without them.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceAdapter;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceBottomSheetDialog;
import com.obtazo.swiftlink.mirror.ui.filepicker.FileListAdapter;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilesFragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;


import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NetworkMonitor;

import dlna.DlnaManager;
import dlna.UpnpBinding;

import mediabrowser.SelectableFile;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.jupnp.android.AndroidUpnpServiceImpl;

import standin.DlnaRenderer;

/** The media dashboard opens with its device sheet, and the Video tile opens the video picker. */
@RunWith(RobolectricTestRunner.class)
public class MirrorMediaActivityTest {

    @Test
    public void dashboardShowsTheDeviceSheetAndVideoOpensThePicker() {
        // The three media read permissions are granted before the activity is built, so its setup
        // runs with media access already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        // The binding must be registered before setup, because the sheet binds the search service
        // while the activity starts.
        SearchServiceBinding.register();
        MirrorMediaActivity activity = Robolectric.buildActivity(MirrorMediaActivity.class).setup().get();
        // Idling runs the pending main-thread work, including the fragment transaction that shows
        // the sheet, so the lookup by tag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag") instanceof DeviceBottomSheetDialog);

        GridView tiles = activity.findViewById(R.id.media_grid);
        // An AdapterView creates its child views only during layout, so the grid is measured and
        // laid out by hand at 1000 by 2000; before that, getChildAt returns null.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1000, 2000);
        // Child 1 is the second tile in the grid.
        tiles.getChildAt(1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The default of 0 is returned when the extra is absent, so an intent sent without
        // "file_type" fails this check rather than passing by accident.
        assertEquals(5, picker.getIntExtra("file_type", 0));
    }

    /**
     * The first sheet binds the search service itself: two TVs on the network are listed by name, and
     * its scan button sends a new search.
     */
    @Test
    public void firstSheetListsTheTvsAndItsScanSearchesAgain() throws Exception {
        AlbumRig.freshBus();
        // DlnaManager's static "instance" field is set to null by reflection, so this test does
        // not carry over a manager from an earlier test in the same JVM.
        Field manager = DlnaManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        MirrorApplication.getInstance().initApp();
        SearchServiceBinding.register();
        // The controller is kept so that the finally block can destroy the UPnP service.
        ServiceController<AndroidUpnpServiceImpl> upnp = UpnpBinding.register();
        DlnaRenderer kitchen = new DlnaRenderer("Kitchen TV");
        DlnaRenderer study = new DlnaRenderer("Study TV");
        // The SSDP socket is bound to port 1900 before the activity starts, and try-with-resources
        // closes it even when an assertion fails.
        try (MulticastSocket ssdp = new MulticastSocket(1900)) {
            MirrorMediaActivity activity = Robolectric.buildActivity(MirrorMediaActivity.class).setup().get();
            assertTrue(Waits.until(() -> activity.getSupportFragmentManager().findFragmentByTag("tag") != null));
            // the sheet binds the search service, which connects the UPnP service; then the TVs announce themselves
            assertTrue(Waits.until(DlnaManager.getInstance()::isServiceConnected));
            kitchen.start();
            study.start();
            DeviceBottomSheetDialog sheet = (DeviceBottomSheetDialog) activity.getSupportFragmentManager().findFragmentByTag("tag");
            DeviceAdapter rows = (DeviceAdapter) sheet.requireView().<RecyclerView>findViewById(R.id.device_list).getAdapter();
            // The names are collected into a set, so row order and duplicate rows do not matter,
            // and containsAll tolerates other devices on the network.
            assertTrue(Waits.until(() -> IntStream.range(0, rows.getItemCount()).mapToObj(i -> rows.getDeviceAt(i).getName())
                    .collect(Collectors.toSet()).containsAll(Arrays.asList("Kitchen TV", "Study TV"))));

            // the scan button's search goes out on the network: an M-SEARCH with its 3 s window
            ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            // With a 10000 ms timeout, receive throws instead of blocking forever when no matching
            // search arrives, which fails the test.
            ssdp.setSoTimeout(10000);
            sheet.requireView().findViewById(R.id.scan_button).performClick();
            // The 2048-byte buffer holds the start line and the headers the loop checks; a longer
            // datagram is cut off at that length.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            String request;
            // The renderers' own announcements and other searches share the group, so packets are
            // read until one starts with M-SEARCH and carries "MX: 3".
            do {
                ssdp.receive(packet);
                request = new String(packet.getData(), 0, packet.getLength());
            } while (!(request.startsWith("M-SEARCH") && request.contains("MX: 3")));
        } finally {
            // These run even after a failure, so the renderers, the manager and the UPnP service
            // do not leak into later tests.
            kitchen.stop();
            study.stop();
            DlnaManager.getInstance().release();
            upnp.destroy();
        }
    }

    /** A dismissed device sheet no longer listens to the network monitor. */
    @Test
    public void dismissedSheetStopsListeningToTheNetwork() throws Exception {
        SearchServiceBinding.register();
        MirrorMediaActivity activity = Robolectric.buildActivity(MirrorMediaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceBottomSheetDialog sheet = (DeviceBottomSheetDialog) activity.getSupportFragmentManager().findFragmentByTag("tag");
        // Dismissing the sheet and then idling lets the dismissal and the fragment's teardown run
        // before the monitor's sets are read.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The network monitor keeps its listeners in two private sets, read here by reflection,
        // and the dismissed sheet must be absent from both.
        for (String name : new String[]{"mConnectivityListeners", "mApListeners"}) {
            Field listeners = NetworkMonitor.class.getDeclaredField(name);
            listeners.setAccessible(true);
            assertFalse(name, ((Set<?>) listeners.get(NetworkMonitor.getInstance())).contains(sheet));
        }
    }

    /** A folder page lists the folder's files, and its select-all selects them. */
    @Test
    public void folderPageListsItsFilesAndSelectsAll() throws Exception {
        // A real temporary folder holds two empty files, so the expected item count is exactly 2.
        File dir = Files.createTempDirectory("folder").toFile();
        assertTrue(new File(dir, "a.jpg").createNewFile() && new File(dir, "b.jpg").createNewFile());
        Bundle args = new Bundle();
        args.putSerializable("folder", dir);
        args.putBoolean("is_grid", true);
        FilesFragment page = new FilesFragment();
        page.setArguments(args);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the page synchronously, so requireView on the next line already has a
        // view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        FileListAdapter list = (FileListAdapter) page.requireView().<RecyclerView>findViewById(R.id.recyclerview).getAdapter();
        // The count is polled because the files reach the adapter after the page has been created.
        assertTrue(Waits.until(() -> list != null && list.getItemCount() == 2));
        page.selectAll();
        // Selection is also polled; the check passes once every item currently held reports itself
        // selected.
        assertTrue(Waits.until(() -> list.getCurrentItems().stream().allMatch(SelectableFile::isSelected)));
    }

    /** In the picker, a folder chosen while the list is still diffing an appended page shows that folder's files. */
    @Test
    public void folderPickedWhileAPageIsStillDiffingShowsItsFiles() throws Exception {
        FileListAdapter list = new FileListAdapter(RuntimeEnvironment.getApplication(), true, 3);
        // Tracing the counts with true meaning append: the first call gives 2 items, the append of
        // one item gives 3, and the replacing call with four items must leave 4. A result of 5 or
        // 3 would mean a stale diff overwrote the newer list.
        list.addData(files("a", 2), false);
        assertTrue(Waits.until(() -> list.getItemCount() == 2));
        // The replacing call below follows at once, without waiting, so it arrives while the
        // append is still being diffed.
        list.addData(files("b", 1), true);
        list.addData(files("c", 4), false);
        assertTrue(Waits.until(() -> list.getItemCount() == 4));
    }

    /** The picker closes when its media permission is denied for good, instead of staying open and empty. */
    @Test
    public void pickerClosesWhenItsPermissionIsDeniedForGood() {
        MirrorApplication.getInstance().initApp();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class).putExtra("file_type", 5);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, open).setup().get();
        // The denial is delivered straight to the callback, with no permission dialog, and the
        // picker must then be finishing.
        picker.onRequestPermissionsResult(99, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
    }

    /** The picker's select-all box selects every file the list shows. */
    @Test
    public void selectAllSelectsTheListedFiles() throws Exception {
        // Video access and user-selected visual access are granted, so the picker starts with
        // media permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        MirrorApplication.getInstance().initApp();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class).putExtra("file_type", 5);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, open).setup().get();
        // The private fileAdapter field is read by reflection, so the test can feed files to the
        // list directly.
        Field adapter = FilePickerActivity.class.getDeclaredField("fileAdapter");
        adapter.setAccessible(true);
        FileListAdapter list = (FileListAdapter) adapter.get(picker);
        list.addData(files("a", 2), false);
        assertTrue(Waits.until(() -> list.getItemCount() == 2));
        picker.findViewById(R.id.select_all_checkbox).performClick();
        // The paths checked here must match those that files("a", 2) builds: /sdcard/a/0.jpg and
        // /sdcard/a/1.jpg.
        assertTrue(picker.isFileSelected(new File("/sdcard/a", "0.jpg")) && picker.isFileSelected(new File("/sdcard/a", "1.jpg")));
    }

    /** The picker's preview stays open with its files when the phone is turned. */
    @Test
    public void previewKeepsItsFilesWhenTurned() {
        // The unstarted Activity serves only as a context for building the intent, which opens at
        // position 0 with an empty set.
        Intent open = PreviewActivity.createIntent(Robolectric.buildActivity(Activity.class).get(), files("a", 2), 0, new HashSet());
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, open).setup();
        // recreate destroys the activity and rebuilds it as a rotation would; the rebuilt preview
        // must not be finishing.
        assertFalse(preview.recreate().get().isFinishing());
    }

    /**
     * Builds count unselected entries named 0.jpg up to count-1.jpg under /sdcard/folder, without
     * creating any files; for example, files("c", 4) gives /sdcard/c/0.jpg through
     * /sdcard/c/3.jpg.
     */
    private static List<SelectableFile> files(String folder, int count) {
        List<SelectableFile> files = new ArrayList<>();
        for (int i = 0; i < count; i++) files.add(new SelectableFile(new File("/sdcard/" + folder, i + ".jpg"), false));
        return files;
    }
}
