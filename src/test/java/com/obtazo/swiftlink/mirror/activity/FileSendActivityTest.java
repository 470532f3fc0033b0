package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferManager2;
import com.obtazo.swiftlink.mirror.tv.mirror.ReceiverRig;
import com.obtazo.swiftlink.mirror.ui.Dialog.SelectFileDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import action.PairResultInfo;
import app.filetransfer.FileSendType;
import dlna.DlnaManager;

/** Files picked in FileSendActivity are uploaded (init + 1 MiB chunks) to this app's receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileSendActivityTest {
    /**
     * Application singleton holding the pair mode, this phone's UUID and device name, and the last
     * used send device that the tests read.
     */
    private final MirrorApplication app = MirrorApplication.getInstance();

    @After
    public void tearDown() throws Exception {
        AlbumRig.freshBus();
    }

    /**
     * The target travels in the key_targetInfo extra. setup() takes the activity through create,
     * start and resume, so its views and send page exist when this returns.
     */
    private static FileSendActivity open(TargetInfo target) {
        Intent intent = new Intent(MirrorApplication.getInstance(), FileSendActivity.class).putExtra("key_targetInfo", target);
        return Robolectric.buildActivity(FileSendActivity.class, intent).setup().get();
    }

    /**
     * Hands files back as a picker result under request code 8 with a selected_files list, calling
     * onActivityResult directly instead of opening a picker.
     */
    private static void pick(FileSendActivity screen, File... files) {
        screen.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("selected_files", new ArrayList<>(Arrays.asList(files))));
    }

    @Test
    public void twoPickedFilesArriveWithTheirNamesAndSizes() throws Exception {
        AlbumRig.freshBus();
        ReceiverRig receiver = new ReceiverRig(false);
        ExecutorService sender = Executors.newSingleThreadExecutor();
        try {
            // This phone pairs with the receiver (which accepts at once) the way the pair dialog does.
            app.setPairMode(1);
            TargetInfo target = new TargetInfo();
            target.setIp("127.0.0.1");
            target.setPort(receiver.port);
            // pairWithDevice blocks, so it runs on the sender thread while waitFor polls isDone,
            // and paired.get() then rethrows any failure from it. The callback fills in the
            // target's id and client info only when the result reports a successful pair.
            Future<?> paired = sender.submit(() -> DlnaManager.getInstance().pairWithDevice("127.0.0.1", receiver.port, app.getDeviceName(),
                    app.getUuid(), "0", (success, result, info) -> {
                        if (info instanceof PairResultInfo && ((PairResultInfo) info).isPaired()) {
                            target.setId(((PairResultInfo) info).getDeviceId());
                            target.setExtendTargetClientInfo(((PairResultInfo) info).getDeviceInfo());
                        }
                    }));
            AlbumRig.waitFor(paired::isDone);
            paired.get();
            // Confirms the pairing was recorded under this phone's UUID before any file is picked.
            assertTrue(app.isPairedDeviceId(app.getUuid(), true));

            // The receiver tells its screen of each saved file before it moves it on to shared storage.
            File inbox = new File(FileTransferManager2.getInstance().getDeviceDirectory(app.getDeviceNameById(app.getUuid(), true)));
            // Sizes are read inside the callback, while the file is still in the inbox. A
            // ConcurrentHashMap lets the receiver side write entries while waitFor reads them.
            Map<String, Long> arrived = new ConcurrentHashMap<>();
            MirrorReceiverActivity screen = receiver.receiver.get();
            FileTransferManager2.getInstance().setCallback((type, name) -> {
                arrived.put(name, new File(inbox, name).length());
                screen.onResult(type, name);
            });

            File dir = Files.createTempDirectory("picked").toFile();
            // 2,500,000 bytes spans three 1 MiB chunks (1,048,576 + 1,048,576 + 402,848), so the
            // large file checks that chunks are joined, while the 1,234-byte file fits in one.
            File big = AlbumRig.write(new File(dir, "holiday.mp4"), 2_500_000);
            File small = AlbumRig.write(new File(dir, "note.txt"), 1234);
            pick(open(target), big, small);
            AlbumRig.waitFor(() -> arrived.size() == 2);
            assertEquals(Long.valueOf(2_500_000), arrived.get("holiday.mp4"));
            assertEquals(Long.valueOf(1234), arrived.get("note.txt"));
        } finally {
            // shutdownNow interrupts a pairing still blocked if the test failed early, and close
            // stops the receiver so its port is freed.
            sender.shutdownNow();
            receiver.close();
        }
    }

    @Test
    public void aStoppedReceiverShowsTheRetry() throws Exception {
        AlbumRig.freshBus();
        TargetInfo target = new TargetInfo();
        target.setId("tv-stopped");
        target.setIp("127.0.0.1");
        // Binding to port 0 takes a free loopback port, and the try block closes the socket again.
        // That leaves a port nothing listens on, so the upload fails and the retry button has to
        // appear.
        try (ServerSocket stopped = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            target.setPort(stopped.getLocalPort());
        }
        FileSendActivity screen = open(target);
        pick(screen, AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "a.jpg"), 100));
        AlbumRig.waitFor(() -> screen.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
    }

    /** The send page still shows a send's progress after its view is rebuilt while the page stays. */
    @Test
    public void rebuiltSendPageShowsTheProgress() throws Exception {
        AlbumRig.freshBus();
        TargetInfo target = new TargetInfo();
        target.setId("tv-open");
        target.setIp("127.0.0.1");
        FileSendActivity screen = open(target);
        // Detaching and then reattaching destroys and recreates the fragment's view while the same
        // fragment instance stays, which is the rebuild under test. commitNow applies each step at
        // once.
        Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.file_send_container);
        screen.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // Posted only after the rebuild, for the page's own target id tv-open, so only the new
        // view can show it. idle() delivers it on the main looper before the check.
        EventBus.getDefault().post(new Events.MediaSentEvent(FileSendType.File, null, DigitalAlbumError.OK, 0, 1, 5, 10,
                SendFileTask.FileSendStatus.Sending, "tv-open", "127.0.0.1", "Open TV"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.progressContainer).getVisibility());
    }

    /** The sheet of picked files keeps its files when the phone is turned. */
    @Test
    public void pickedFilesSheetKeepsItsFilesWhenTurned() throws Exception {
        AlbumRig.freshBus();
        TargetInfo target = new TargetInfo();
        target.setId("tv-open");
        target.setIp("127.0.0.1");
        Intent intent = new Intent(app, FileSendActivity.class).putExtra("key_targetInfo", target);
        ActivityController<FileSendActivity> screen = Robolectric.buildActivity(FileSendActivity.class, intent).setup();
        File picked = AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "a.jpg"), 100);
        // Unlike pick, request code 9 returns one file as the Intent's data Uri rather than as a
        // selected_files list, and the test expects it to land in the SelectFileDialog sheet.
        screen.get().onActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() runs the destroy and rebuild that turning the phone causes. The sheet found
        // afterwards must still hold its one file, so its button reads the send label followed by
        // (1).
        FileSendActivity turned = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        SelectFileDialog sheet = (SelectFileDialog) turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SelectFileDialog).findFirst().get();
        assertEquals(app.getString(R.string.send) + " (1)", sheet.requireView().<Button>findViewById(R.id.send_button).getText().toString());
    }

    @Test
    public void anotherDevicesSendLeavesTheLastUsedDevice() throws Exception {
        AlbumRig.freshBus();
        TargetInfo target = new TargetInfo();
        target.setId("tv-open");
        target.setIp("127.0.0.1");
        open(target);
        EventBus.getDefault().post(new Events.MediaSentEvent(FileSendType.File, null, DigitalAlbumError.OK, 0, 1, 5, 10,
                SendFileTask.FileSendStatus.Sending, "tv-other", "127.0.0.2", "Other TV"));
        assertNotEquals("tv-open", app.getSendFilesLastUse());
    }
}
