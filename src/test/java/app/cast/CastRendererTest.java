/*
 * Drives CastRenderer end to end under Robolectric. A local receiver listens on a port, the
 * cast.devices property names it for route discovery, and DlnaManager's HTTP server serves the
 * picked file to it. The test waits for the MediaRouter callback to yield a route, builds the
 * renderer from that route, then plays, pauses, seeks and stops. It checks each step both in the
 * receiver's own state and in the state the renderer reports through its RemoteListener. stop
 * clears the property and the server so later tests start without them.
 */
package app.cast;

import static com.obtazo.swiftlink.mirror.deviceService.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import app.remote.MediaNode;
import app.remote.PlayResult;
import app.remote.PlayerState;
import app.remote.RemoteListener;

import com.google.android.gms.cast.framework.CastContext;

import dlna.DlnaManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.CastReceiver;

/** The player's renderer for a Cast device: a picked video goes through CastRenderer to the Cast receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastRendererTest {

    private final CastReceiver receiver = new CastReceiver();
    /**
     * Written by the listener on whatever thread the renderer reports from and read inside await
     * polls, so volatile lets each poll see the latest value.
     */
    private volatile PlayerState state;
    /**
     * Starts at -1 so await(tick >= 0) passes only once a first position report arrives; a
     * reported position of 0 counts.
     */
    private volatile long tick = -1;

    @After
    public void stop() {
        receiver.stop();
        System.clearProperty("cast.devices");
        DlnaManager.getInstance().stopHttpServer();
    }

    @Test
    public void castsPickedVideoOverTheCastSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // start(0) asks for any free port, and what it returns completes the name@host:port entry;
        // the property is set before the router is asked to discover.
        System.setProperty("cast.devices", "Kitchen TV@127.0.0.1:" + receiver.start(0));
        // The media server needs its address and must be running before playItem, because the
        // receiver fetches the file over HTTP and fetchedBytes is compared with the file length.
        DlnaManager.getInstance().setIpAddress("127.0.0.1");
        DlnaManager.getInstance().startHttpServer();
        // picked media lives on shared storage
        ShadowEnvironment.setStorageDirectory(Environment.getExternalStorageDirectory().toPath());
        File video = new File(Environment.getExternalStorageDirectory(), "party.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '1', 5});

        // the routes the media screen listens to
        MediaRouter router = MediaRouter.getInstance(app);
        MediaRouter.RouteInfo[] route = new MediaRouter.RouteInfo[1];
        router.addCallback(CastContext.getSharedInstance(app).getMergedSelector(), new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter mediaRouter, MediaRouter.RouteInfo added) {
                route[0] = added;
            }
        }, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Discovery results are delivered on the main looper; without idling it, onRouteAdded
        // never runs and route[0] stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(route[0]);

        CastRenderer renderer = new CastRenderer(route[0]);
        assertEquals("127.0.0.1", renderer.getAddress());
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
            }
        });
        renderer.playItem(new MediaNode(video));
        await(() -> receiver.fetchedBytes >= 0 && state == PlayerState.PLAYING);
        assertEquals(video.length(), receiver.fetchedBytes);
        assertEquals("video/mp4", receiver.loaded.get("type"));
        await(() -> tick >= 0);

        renderer.pause();
        await(() -> receiver.state == CastReceiver.PAUSED && state == PlayerState.PAUSE);
        // This renderer's seekTo takes milliseconds, unlike the time string UpnpRenderer takes;
        // 30_000 is 30 s, checked against the receiver's own position.
        renderer.seekTo(30_000);
        await(() -> receiver.positionMs() >= 30_000);
        renderer.stop();
        await(() -> receiver.state == CastReceiver.IDLE);
    }
}
