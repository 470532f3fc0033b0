/*
 * Checks rules beneath the album and send jobs against an AlbumRig that serves a photo album on a
 * local port. The test object itself subscribes to EventBus for MediaSentEvent and
 * GetTransferFilesEvent and collects them in order. Tests that need events register it before
 * starting the job and read the list afterwards, and tearDown stops the album and unregisters. The
 * three cases are: a list task keeping its own port, an empty file refused before any request, and
 * a send to a device that no longer knows this phone held pending until it is paired again.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.filetransfer.FileSendType;
import app.filetransfer.FileTransferUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferByTargetDevice;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.digitalgallery.GetDeviceTask;
import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileListTask;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rules the send and album jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferRulesTest {
    private AlbumRig tv;
    /**
     * CopyOnWriteArrayList because events may be added from job threads while waitFor reads the
     * list on the test thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Events.MediaSentEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(Events.GetTransferFilesEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        tv.album.stop();
        EventBus.getDefault().unregister(this);
    }

    /** Each album task keeps its own port: a task made later for another port does not redirect it. */
    @Test
    public void eachTaskKeepsItsPort() throws Exception {
        tv = new AlbumRig();
        tv.photo("a.jpg", 10);
        TargetDeviceInfo device = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, tv.target);
        EventBus.getDefault().register(this);
        GetRemoFileListTask list = new GetRemoFileListTask(device, tv.port);
        // This GetDeviceTask is built for port 1 and then dropped. Had it redirected the earlier
        // list task to port 1, the run would report an error instead of OK.
        new GetDeviceTask(device, 1);
        // run() executes on the test thread, so its event is already in the list when index 0 is
        // read.
        list.run();
        assertEquals(DigitalAlbumError.OK, ((Events.GetTransferFilesEvent) events.get(0)).errorCode);
    }

    /** An empty file is refused before any request is made. */
    @Test
    public void emptyFileIsNotSent() throws Exception {
        tv = new AlbumRig();
        File empty = Files.createTempFile("empty", ".txt").toFile();
        FileTransferUtil.UploadResult result = FileTransferUtil.uploadFile("k", "http://127.0.0.1:" + tv.port, empty,
                null, null, 0, 1, 0, 0, FileSendType.File);
        // The EmptyFile code, together with the album root still being empty, shows that the
        // zero-length file was turned away before any request reached the server.
        assertEquals(FileTransferUtil.ResultCode.EmptyFile, result.code);
        assertEquals(0, tv.root.list().length);
    }

    /** A device that no longer knows this phone keeps the send pending; once paired again, it goes out. */
    @Test
    public void unpairedSendWaitsForPairing() throws Exception {
        // The false flag gives the album no pairing for this phone, which the Unpaired wait below
        // relies on.
        tv = new AlbumRig(false);
        TargetDeviceInfo device = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, tv.target);
        FileTransferByTargetDevice transfer = FileTransferManager.getInstance().getOrCreateFileTransferByTargetDevice(device);
        EventBus.getDefault().register(this);
        File photo = AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "p.jpg"), 2000);
        FileTransferManager.getInstance().sendFiles(new ArrayList<>(Arrays.asList(photo)), device, false);
        // Waits for the Unpaired answer. The transfer must then report all tasks finished even
        // though nothing was sent, because the send is held pending rather than left running.
        AlbumRig.waitFor(() -> events.stream().anyMatch(e -> ((Events.MediaSentEvent) e).errorCode == DigitalAlbumError.Unpaired));
        assertTrue(transfer.isAllTasksFinished());
        File sent = new File(new File(tv.root, MirrorApplication.getInstance().getUuid()), "p.jpg");
        assertFalse(sent.exists());
        // Pairing the album with this phone's UUID and then calling startPendingTasks sends the
        // held file. The check waits for all 2000 bytes in the folder named by that UUID.
        tv.album.pair(MirrorApplication.getInstance().getUuid());
        transfer.startPendingTasks();
        AlbumRig.waitFor(() -> sent.length() == 2000);
    }
}
