package dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import action.ActionResult;
import action.ResultCallback;

import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.gallery.SearchDeviceItem;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DlnaRenderer;
import standin.RokuDevice;

/** Casting a local file through DlnaManager to the renderer and Roku stand-ins on 127.0.0.1 (the Roku found by the search service). */
@RunWith(RobolectricTestRunner.class)
public class DlnaManagerCastTest {

    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private DlnaManager manager;
    private File video;

    /**
     * Callbacks may come on other threads, so the queue lets the test thread block until the next
     * report arrives.
     */
    static class Result implements ResultCallback {
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

        @Override
        public void onResult(boolean success, ActionResult actionResult, Object extra) {
            results.add(new Object[]{success, actionResult, extra});
        }

        Object[] next() throws InterruptedException {
            // Waits up to 10 seconds; a missing report fails with "no result" instead of hanging
            // the test.
            Object[] r = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result", r);
            return r;
        }
    }

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        manager = DlnaManager.getInstance();
        manager.setContext(app);
        manager.setIpAddress("127.0.0.1");
        manager.connectService();
        // Idling runs the bind callback, so isServiceConnected can be asserted right away.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isServiceConnected());
        // picked media lives on shared storage
        ShadowEnvironment.setStorageDirectory(Environment.getExternalStorageDirectory().toPath());
        // The space in the file name is kept so the DIDL title can be checked as "clip one.mp4".
        video = new File(Environment.getExternalStorageDirectory(), "clip one.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3});
    }

    @After
    public void release() {
        manager.release();
        upnp.destroy();
    }

    /**
     * Polls every 50 ms, up to 200 times (about 10 s), then checks once more so that a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void discoversRendererAndCastsLocalVideo() throws Exception {
        DlnaRenderer renderer = new DlnaRenderer("Living Room TV");
        renderer.start();
        try {
            // The search of connectService finds the renderer
            await(() -> manager.getRegistry().getDevices(new UDADeviceType("MediaRenderer", 1)).size() == 1);
            Device tv = manager.getRegistry().getDevices(new UDADeviceType("MediaRenderer", 1)).iterator().next();
            assertEquals("Living Room TV", tv.getDetails().getFriendlyName());

            // SetAVTransportURI with metadata and the media server's URL, then Play
            Result played = new Result();
            // With host, port and app id all null, the cast is expected to go the UPnP way for
            // this device and report Ok.
            manager.castToRoku(tv, video, played, null, null, null);
            assertEquals(ActionResult.Ok, played.next()[1]);
            assertEquals(TransportState.PLAYING, renderer.state);
            assertTrue(renderer.uri, renderer.uri.startsWith("http://127.0.0.1:" + manager.getPort() + "/"));
            assertTrue(renderer.metadata, renderer.metadata.contains("<dc:title>clip one.mp4</dc:title>")
                    && renderer.metadata.contains("http-get:*:video/mp4:") && renderer.metadata.contains("object.item.videoItem"));
            // The renderer fetches the file on its own after Play, so the test waits before
            // comparing the fetched bytes with the file.
            await(() -> renderer.fetched != null);
            assertArrayEquals(Files.readAllBytes(video.toPath()), renderer.fetched);

            Result paused = new Result();
            manager.pause(tv, paused, null, null);
            assertTrue((Boolean) paused.next()[0]);
            assertEquals(TransportState.PAUSED_PLAYBACK, renderer.state);

            // a paused renderer takes no seek from the app: only playing or stopped ones do
            Result refused = new Result();
            manager.seek(tv, refused, "00:00:42", null, null);
            assertEquals(ActionResult.InvalidOperation, refused.next()[1]);

            // Play's result is not read here; the renderer's state is polled instead.
            manager.play(tv, new Result(), null, null);
            await(() -> renderer.state == TransportState.PLAYING);
            Result seeked = new Result();
            manager.seek(tv, seeked, "00:00:42", null, null);
            assertTrue((Boolean) seeked.next()[0]);

            Result position = new Result();
            manager.getPositionInfo(tv, position, null, null);
            PositionInfo info = (PositionInfo) position.next()[2];
            // The seek to 00:00:42 must leave at least 42 elapsed seconds.
            assertTrue(info.getRelTime(), info.getTrackElapsedSeconds() >= 42);

            // paused with the TV's own remote: the LastChange event reaches the app, which then takes no seek
            Thread.sleep(300); // a renderer sends LastChange at most every 200 ms
            renderer.pauseOnDevice();
            Result probe = new Result();
            Object probed = null;
            // Up to 40 probes, 50 ms apart, each a seek to 00:00:01, stopping at the first
            // InvalidOperation. Probes that run before the pause event arrives may still succeed.
            for (int i = 0; i < 40 && probed != ActionResult.InvalidOperation; i++) {
                Thread.sleep(50);
                manager.seek(tv, probe, "00:00:01", null, null);
                probed = probe.next()[1];
            }
            assertEquals(ActionResult.InvalidOperation, probed);

            Result stopped = new Result();
            manager.stop(tv, stopped, null, null);
            assertTrue((Boolean) stopped.next()[0]);
            assertEquals(TransportState.STOPPED, renderer.state);
        } finally {
            renderer.stop();
        }
    }

    @Test
    public void castsToRokuOverItsHttpCommands() throws Exception {
        RokuDevice roku = new RokuDevice("Roku Media Player");
        // The Roku holds two apps, 2213 and 593099; the first cast below asks for app 12, which it
        // does not hold.
        roku.apps.put("2213", "Roku Media Player");
        roku.apps.put("593099", "1001 TVs");
        // Port 0 lets the Roku take a free port, which start returns.
        int port = roku.start(0);
        try {
            // The Roku is described as a UPnP RemoteDevice whose descriptor URL points at its port
            // and which has no services.
            Device device = new RemoteDevice(new RemoteDeviceIdentity(new UDN("roku-1"), 1800,
                    new URL("http://127.0.0.1:" + port + "/"), null, null), new UDADeviceType("MediaRenderer", 1),
                    new DeviceDetails("Roku Express"), (RemoteService[]) null);
            String host = "127.0.0.1";
            // a launch of an app the Roku doesn't hold is refused, and reported as any failed launch
            Result refused = new Result();
            manager.castToRoku(device, video, refused, host, String.valueOf(port), "12");
            // A refused launch is reported as DeviceOffline, and nothing is recorded as launched.
            assertEquals(ActionResult.DeviceOffline, refused.next()[1]);
            assertNull(roku.launchedApp);

            // the search service reads the channel's id from /query/apps; the cast launches it
            Robolectric.setupService(DeviceSearchService.class).onDeviceAdded(device);
            SearchDeviceItem found = DeviceSearchService.findSearchDeviceItem(device);
            Result launched = new Result();
            // The IP, port and app id come from the search service's record; the expected app id
            // is 593099.
            manager.castToRoku(device, video, launched, found.getDeviceIp(), found.getDevicePort(), found.getDeviceAppId());
            assertTrue((Boolean) launched.next()[0]);
            assertEquals("593099", roku.launchedApp);
            assertEquals("video", roku.launchParams.get("mediaType"));
            assertEquals("clip one.mp4", roku.launchParams.get("title"));
            // Waits until the Roku has fetched the file; the byte count must then equal the file's
            // length.
            await(() -> roku.fetchedBytes >= 0);
            assertEquals(video.length(), roku.fetchedBytes);

            Result paused = new Result();
            manager.pause(device, paused, host, String.valueOf(port));
            assertTrue((Boolean) paused.next()[0]);
            assertEquals("pause", roku.state);

            Result position = new Result();
            manager.getPositionInfo(device, position, host, String.valueOf(port));
            // For a Roku, the position report is a string ending in " ms", not the PositionInfo a
            // UPnP renderer returns.
            assertTrue(((String) position.next()[2]).endsWith(" ms"));

            Result stopped = new Result();
            manager.stop(device, stopped, host, String.valueOf(port));
            assertTrue((Boolean) stopped.next()[0]);
            assertEquals("stop", roku.state);
        } finally {
            roku.stop();
        }
    }

    @Test
    public void mediaServerServesSharedStorageOnly() throws Exception {
        // This file sits in the app's private files directory, outside the shared storage root.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(own.toPath(), new byte[]{1, 2, 3});
        assertEquals(ActionResult.Ok, manager.startHttpServer());
        assertEquals(200, ((HttpURLConnection) new URL(manager.getFileUrl(video)).openConnection()).getResponseCode());
        // The server answers 200 for the shared-storage video and 404 for the private file.
        assertEquals(404, ((HttpURLConnection) new URL(manager.getFileUrl(own)).openConnection()).getResponseCode());
    }

    @Test
    public void rokuCommandsToAClosedPortReportTheDeviceOffline() throws Exception {
        // Port 0 takes a free port, and closing it leaves that port with no listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(closed.getLocalPort());
        closed.close();
        Result paused = new Result();
        // The device is null, so only the host and port are used; the refused connection is
        // expected to come back as DeviceOffline.
        manager.pause(null, paused, "127.0.0.1", port);
        assertEquals(ActionResult.DeviceOffline, paused.next()[1]);
    }
}
