/*
 * Exercises UpnpRenderer against a local DLNA renderer found through the jupnp registry. connect
 * binds the UPnP service and starts the TV, and each test plays a file through the play helper.
 * The helper's listener records the last state, the last position and a count of ticks. release
 * stops the TV, releases DlnaManager and destroys the service in that order. The tests cover
 * transport commands mirrored on the TV, a track reported with zero duration staying in PLAYING,
 * and a second play call not doubling the position polling.
 */
package app.cast;

import static com.obtazo.swiftlink.mirror.deviceService.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.os.Environment;
import android.os.Looper;

import app.remote.MediaNode;
import app.remote.PlayResult;
import app.remote.PlayerState;
import app.remote.RemoteListener;

import dlna.DlnaManager;
import dlna.UpnpBinding;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DlnaRenderer;

/** The player's renderer for a UPnP TV: a picked video goes through UpnpRenderer to the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRendererTest {

    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private DlnaRenderer tv;
    private volatile PlayerState state;
    private volatile long tick = -1;
    /**
     * Counts onTick calls so the polling rate can be measured; atomic because ticks may arrive on
     * another thread while the test thread reads and resets it.
     */
    private final AtomicInteger ticks = new AtomicInteger();

    @Before
    public void connect() throws Exception {
        upnp = UpnpBinding.connect();
        tv = new DlnaRenderer("Bedroom TV");
        tv.start();
        // picked media lives on shared storage
        ShadowEnvironment.setStorageDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void release() {
        tv.stop();
        DlnaManager.getInstance().release();
        upnp.destroy();
    }

    @Test
    public void castsPickedVideoAndFollowsTheRenderer() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "holiday.mp4");
        UpnpRenderer renderer = play(video);
        // fetched is set once the TV has downloaded the file, so requiring both means the file was
        // really served, not only that PLAYING was reported.
        await(() -> state == PlayerState.PLAYING && tv.fetched != null);
        assertEquals(TransportState.PLAYING, tv.state);
        assertTrue(tv.metadata, tv.metadata.contains("holiday.mp4") && tv.metadata.contains("video/mp4"));
        // The fetched bytes must equal the file on disk exactly, which shows the picked file is
        // served unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), tv.fetched);

        // the position the renderer reports reaches the player
        await(() -> tick >= 0);

        renderer.pause();
        await(() -> tv.state == TransportState.PAUSED_PLAYBACK);
        renderer.play();
        await(() -> tv.state == TransportState.PLAYING);
        // This renderer's seekTo takes an hh:mm:ss target; "00:01:30" is 90 s, hence the 90_000 ms
        // check on the TV's position.
        renderer.seekTo("00:01:30");
        await(() -> tv.positionMs() >= 90_000);
        renderer.stop();
        await(() -> tv.state == TransportState.STOPPED);
    }

    @Test
    public void trackOfUnknownDurationIsNotEndedAtStart() throws Exception {
        // the TV knows no duration, and its first report, right after play, is 0 elapsed
        tv.trackDuration = "00:00:00";
        play(new File(Environment.getExternalStorageDirectory(), "stream.mp4"));
        await(() -> state == PlayerState.PLAYING);

        // several position polls come back; none of them ends the track
        for (int i = 0; i < 20; i++) {
            // Each pass advances the main looper's clock by 500 ms so scheduled polls fire, then
            // sleeps briefly so replies from the network side arrive; 20 passes cover about 10 s
            // of polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals(PlayerState.PLAYING, state);
        assertEquals(TransportState.PLAYING, tv.state);
    }

    @Test
    public void playWhilePlayingKeepsOnePollPerSecond() throws Exception {
        UpnpRenderer renderer = play(new File(Environment.getExternalStorageDirectory(), "clip.mp4"));
        await(() -> state == PlayerState.PLAYING && tick >= 0);
        // play pressed again while the position is being polled
        state = null;
        renderer.play();
        await(() -> state == PlayerState.PLAYING);

        // Reset after the second play so only ticks inside the measured window are counted.
        ticks.set(0);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        // 5 s of polling at one query a second
        assertTrue("ticks " + ticks.get(), ticks.get() <= 6);
    }

    /** Writes a small MP4 to the file, finds the TV and plays the file on it; the listener follows state and ticks. */
    private UpnpRenderer play(File video) throws Exception {
        // The TV announces itself asynchronously; waiting until exactly one MediaRenderer is
        // registered makes iterator().next() on the next line pick the started TV.
        await(() -> DlnaManager.getInstance().getRegistry().getDevices(new UDADeviceType("MediaRenderer", 1)).size() == 1);
        Device device = DlnaManager.getInstance().getRegistry().getDevices(new UDADeviceType("MediaRenderer", 1)).iterator().next();
        // Written after discovery and before playItem, so every test plays the same bytes whatever
        // its file name.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 7, 7});

        UpnpRenderer renderer = new UpnpRenderer(device, null, null, null);
        renderer.setListener(new RemoteListener() {
            @Override
            public void onStatusChanged(PlayerState playerState, PlayResult playResult) {
                state = playerState;
            }

            @Override
            public void onDurationChanged(long duration) {
            }

            @Override
            public void onTick(long position) {
                tick = position;
                ticks.incrementAndGet();
            }
        });
        renderer.playItem(new MediaNode(video));
        return renderer;
    }
}
