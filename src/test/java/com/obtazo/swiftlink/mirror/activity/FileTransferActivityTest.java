package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.adapter.FileTransferDeviceAdapter;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferManager2;
import com.obtazo.swiftlink.mirror.tv.mirror.ReceiverRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import action.PairResultInfo;
import dlna.DlnaManager;
import dlna.UpnpBinding;

/** The older send screen, started as Android would, sends a picked file to this app's receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferActivityTest {
    private final MirrorApplication app = MirrorApplication.getInstance();

    @After
    public void tearDown() throws Exception {
        AlbumRig.freshBus();
    }

    @Test
    public void aPickedFileArrivesAtThePairedReceiver() throws Exception {
        ReceiverRig receiver = new ReceiverRig(false);
        ExecutorService sender = Executors.newSingleThreadExecutor();
        try {
            // This phone paired with the receiver earlier (it accepts at once) and keeps it among its paired devices.
            app.setPairMode(1);
            TargetInfo target = new TargetInfo();
            target.setIp("127.0.0.1");
            target.setPort(receiver.port);
            // Pairing blocks, so it runs on a single-thread executor while waitFor polls isDone,
            // and get() then rethrows any failure. The callback copies the receiver's id and name
            // into the target.
            Future<?> paired = sender.submit(() -> DlnaManager.getInstance().pairWithDevice("127.0.0.1", receiver.port, app.getDeviceName(),
                    app.getUuid(), "0", (success, result, info) -> {
                        target.setId(((PairResultInfo) info).getDeviceId());
                        target.setName(((PairResultInfo) info).getDeviceName());
                    }));
            AlbumRig.waitFor(paired::isDone);
            paired.get();
            // This runs before the activity is built, so the receiver is already among the paired
            // devices when the screen fills its list at setup.
            app.setPairedDevice(new TargetDeviceInfo(target));

            // The inbox folder is named by the device name stored for this phone's UUID. Each
            // arrival's size is read there inside the callback, before screen.onResult passes the
            // file on.
            File inbox = new File(FileTransferManager2.getInstance().getDeviceDirectory(app.getDeviceNameById(app.getUuid(), true)));
            Map<String, Long> arrived = new ConcurrentHashMap<>();
            MirrorReceiverActivity screen = receiver.receiver.get();
            FileTransferManager2.getInstance().setCallback((type, name) -> {
                arrived.put(name, new File(inbox, name).length());
                screen.onResult(type, name);
            });

            // The paired receiver is listed; tapping it opens the send page.
            FileTransferActivity transfer = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
            RecyclerView devices = transfer.findViewById(R.id.fileTransferDevices);
            // An explicit 480 by 800 measure and layout makes the RecyclerView create its row
            // views, so getChildAt(0) returns the listed receiver to click.
            devices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            devices.layout(0, 0, 480, 800);
            devices.getChildAt(0).performClick();
            // idle() runs the work the click posted, and the send area has to be visible before a
            // file is picked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, transfer.findViewById(R.id.sendAndReceiveLayout).getVisibility());

            File photo = AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "beach.jpg"), 1_300_000);
            transfer.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("selected_files", new ArrayList<>(Collections.singletonList(photo))));
            // The wait only checks that the name has arrived. The size must then match 1,300,000
            // exactly, so a partly written file fails the assertion.
            AlbumRig.waitFor(() -> arrived.containsKey("beach.jpg"));
            assertEquals(Long.valueOf(1_300_000), arrived.get("beach.jpg"));
        } finally {
            sender.shutdownNow();
            receiver.close();
        }
    }

    @Test
    public void aReceiverFoundBeforeTheScreenOpensIsListed() throws Exception {
        // The start's own search already put the receiver in the registry; the screen's search lists it.
        ServiceController<AndroidUpnpServiceImpl> upnp = UpnpBinding.connect();
        try {
            // The identity gives the UDN office-pc, a max age of 1800 s and a description URL on
            // loopback. The only service uses DlnaManager.fileTransferType, the type the screen
            // looks for.
            RemoteDeviceIdentity identity = new RemoteDeviceIdentity(UDN.valueOf("office-pc"), 1800,
                    new URL("http://127.0.0.1:49153/desc.xml"), null, InetAddress.getLoopbackAddress());
            RemoteService files = new RemoteService(DlnaManager.fileTransferType, new UDAServiceId("FileTransfer"),
                    URI.create("/scpd.xml"), URI.create("/control"), URI.create("/event"));
            // The device goes straight into the registry before the activity exists. It can only
            // be listed if the screen also reads devices already known, not just those announced
            // later.
            DlnaManager.getInstance().getRegistry().addDevice(
                    new RemoteDevice(identity, new UDADeviceType("MirrorScreen", 1), new DeviceDetails("Office PC"), files));

            FileTransferActivity transfer = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView devices = transfer.findViewById(R.id.fileTransferDevices);
            // The adapter is expected to hold the device under its UDN identifier, office-pc.
            assertNotNull(((FileTransferDeviceAdapter) devices.getAdapter()).getDeviceById("office-pc"));
        } finally {
            // Runs in finally, so the UPnP stack and its bound service stop even when the
            // assertion fails.
            DlnaManager.getInstance().release();
            upnp.destroy();
        }
    }
}
