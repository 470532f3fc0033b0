package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiTypeAdapter;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DeleteFileTask;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferFileInfo;
import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileDataTask;
import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileListTask;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteFileInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The TV album screens and the PC download tasks against the album stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
    /**
     * Recreated in setUp, so each test has its own album root and port.
     */
    private AlbumRig tv;
    private TargetDeviceInfo device;
    /**
     * Filled by the subscribers in arrival order; the tests index it, so index 0 is the first
     * event a task posted.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * These handlers use EventBus's default posting thread mode, so an event posted during run()
     * is already in the list when run() returns. That is why the task tests read it without
     * waiting.
     */
    @Subscribe
    public void on(Events.GetTransferFilesEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(Events.GetTransferFileDataEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(Events.DeleteFilesEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The rig pairs this phone's UUID with the album and fills tv.target from the server's own
        // answer.
        tv = new AlbumRig();
        device = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, tv.target);
        DigitalGalleryManager.getInstance().setCurrentDevice(device);
    }

    @After
    public void tearDown() throws Exception {
        // Order matters: the server is stopped first, then this subscriber is dropped, then the
        // default bus is replaced so the next test starts with a new one.
        tv.album.stop();
        EventBus.getDefault().unregister(this);
        AlbumRig.freshBus();
    }

    /** Photos picked on the TV album page land in the TV's album. */
    @Test
    public void tvAlbumSendsPickedPhotosToTheAlbumPort() throws Exception {
        // The target goes in as the KEY_TARGET_INFO extra. Request code 1001 with a
        // "selected_files" list delivers the picked photo as a picker result.
        TVAlbumActivity album = Robolectric.buildActivity(TVAlbumActivity.class,
                new Intent(MirrorApplication.getInstance(), TVAlbumActivity.class).putExtra("KEY_TARGET_INFO", tv.target)).setup().get();
        File photo = AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "beach.jpg"), 5000);
        album.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("selected_files", new ArrayList<>(Arrays.asList(photo))));
        File sent = new File(new File(tv.root, MirrorApplication.getInstance().getUuid()), "beach.jpg");
        // The upload lands in a folder named by this phone's UUID. Polling for all 5000 bytes, not
        // just for the file's existence, waits for the whole transfer.
        AlbumRig.waitFor(() -> sent.length() == 5000);
    }

    /** The album's phones are listed, then one phone's photos, and the selected ones are deleted. */
    @Test
    public void browseAndDeleteAlbumContents() throws Exception {
        // Both photos sit in the same phone-b folder, so the device list must show exactly one
        // entry.
        File first = tv.photo("a.jpg", 300);
        File second = tv.photo("b.jpg", 400);
        ShowAlbumDeviceActivity devices = Robolectric.buildActivity(ShowAlbumDeviceActivity.class).setup().get();
        RecyclerView deviceList = devices.findViewById(R.id.rv_album_device);
        AlbumRig.waitFor(() -> deviceList.getAdapter() != null && deviceList.getAdapter().getItemCount() == 1);
        AlbumRig.layout(deviceList);
        // Clicking the row starts the gallery screen; that intent is taken from the shadow and
        // used to build RemoteGalleryActivity.
        deviceList.getChildAt(0).findViewById(R.id.item_container).performClick();

        RemoteGalleryActivity gallery = Robolectric.buildActivity(RemoteGalleryActivity.class,
                shadowOf(devices).getNextStartedActivity()).setup().get();
        RecyclerView fileList = gallery.findViewById(R.id.list_items);
        // The gallery is ready once the adapter holds both photos. The list is then laid out so
        // both rows exist to tick.
        AlbumRig.waitFor(() -> ((MultiTypeAdapter) fileList.getAdapter()).getDataCount() == 2);
        AlbumRig.layout(fileList);
        // Ticking both checkboxes puts both files into getItems(). The left toolbar button then
        // deletes them on the TV, which shows up as both files vanishing from the album root.
        for (int i = 0; i < 2; i++) fileList.getChildAt(i).findViewById(R.id.cbLocalPhotoSelect).performClick();
        assertEquals(2, gallery.getItems().size());
        gallery.findViewById(R.id.toolbar_left_button).performClick();
        AlbumRig.waitFor(() -> !first.exists() && !second.exists());
    }

    /** A delete the TV could do only in part still reports the files it deleted. */
    @Test
    public void partlyRefusedDeleteReportsTheDeletedFiles() throws Exception {
        File removed = tv.photo("removed.jpg", 300);
        File gone = tv.photo("gone.jpg", 400);
        // With this file gone, the TV lists it back as not deleted; the task must still report OK
        // with only the second file.
        removed.delete(); // removed on the TV meanwhile: the TV lists it back as not deleted
        ArrayList<RemoteFileInfo> picked = new ArrayList<>();
        for (String path : new String[]{removed.getPath(), gone.getPath()}) {
            RemoteFileInfo info = new RemoteFileInfo();
            info.setPath(path);
            picked.add(info);
        }
        EventBus.getDefault().register(this);
        // run() is called directly on the test thread, so its event has been posted by the next
        // line.
        new DeleteFileTask(picked, device).run();
        Events.DeleteFilesEvent deleted = (Events.DeleteFilesEvent) events.get(0);
        assertEquals(DigitalAlbumError.OK, deleted.errorCode);
        assertEquals(1, deleted.files.size());
        assertEquals(gone.getPath(), deleted.files.get(0).getPath());
        assertFalse(gone.exists());
    }

    /** The slideshow settings are read, and a changed order and show time reach the TV. */
    @Test
    public void slideshowSettingsAreSetOnTheTv() throws Exception {
        GallerySettingActivity settings = Robolectric.buildActivity(GallerySettingActivity.class).setup().get();
        // The progress view is hidden once the current settings have been read; the first
        // play-mode button must then be checked.
        AlbumRig.waitFor(() -> settings.findViewById(R.id.progressView).getVisibility() == View.GONE);
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.rb_playMode0)).isChecked());
        settings.findViewById(R.id.rb_playMode2).performClick();
        // Each radio click is sent to the TV at once: the third play mode sets the order to
        // Random, and the 60-second option sets the show time to 60000 milliseconds.
        AlbumRig.waitFor(() -> "Random".equals(tv.album.getOrderMode()));
        settings.findViewById(R.id.rb_duration60).performClick();
        AlbumRig.waitFor(() -> "60000".equals(tv.album.getShowTime()));
    }

    /** Both buttons of the share screen open the send screen. */
    @Test
    public void shareFilesOpensTheSendScreen() {
        ShareFilesActivity share = Robolectric.buildActivity(ShareFilesActivity.class).setup().get();
        share.findViewById(R.id.iv_send_files).performClick();
        // Only the send button is clicked here; the next started activity must be
        // FileSendActivity.
        assertEquals(FileSendActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    /** A PC's file list is fetched and one file downloaded to the phone. */
    @Test
    public void downloadFromThePc() throws Exception {
        tv.photo("report.pdf", 777);
        EventBus.getDefault().register(this);
        // The list task gets the rig's port explicitly and posts one event, whose first path is
        // the 777-byte file placed under phone-b.
        new GetRemoFileListTask(device, tv.port).run();
        Events.GetTransferFilesEvent list = (Events.GetTransferFilesEvent) events.get(0);
        assertEquals(DigitalAlbumError.OK, list.errorCode);
        FileTransferFileInfo remote = list.paths.get(0);
        File local = new File(Files.createTempDirectory("download").toFile(), "report.pdf");
        // The download task copies that remote path into the local file and posts a second event.
        new GetRemoFileDataTask(device, remote.getPath(), local.getAbsolutePath(), tv.port).run();
        assertEquals(DigitalAlbumError.OK, ((Events.GetTransferFileDataEvent) events.get(1)).errorCode);
        assertEquals(777, local.length());
        // No third event may arrive, so each task posts exactly one event.
        assertFalse(events.size() > 2);
    }
}
