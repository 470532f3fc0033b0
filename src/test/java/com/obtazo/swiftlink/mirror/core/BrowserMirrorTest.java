/*
 * Exercises browser mirroring: BrowserMirrorCore serves a page, an icon and an MJPEG stream over
 * HTTP on the fixed port 8000. It also covers how BrowserMirrorActivity asks for screen capture
 * and how its tips dialog opens. Every test that starts a core stops it in a finally block,
 * because all tests in the run share that port. takePort8000 waits out the delay before a stopped
 * server lets the port go. Projections are built from LoopbackReceiver's fake consent result, and
 * get and readUntil are small blocking readers with 20-second timeouts.
 */
package com.obtazo.swiftlink.mirror.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.koushikdutta.async.AsyncServer;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.ui.BrowserScreenTipsDialog;
import com.obtazo.swiftlink.mirror.ui.BrowserScreenTipsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BrowserMirrorTest {

    /** The phone's page, icon and MJPEG stream on port 8000; each captured frame is a JPEG part. */
    @Test
    public void servesPageAndStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MirrorService service = Robolectric.buildService(MirrorService.class).create().get();
        // The platform's projection manager turns the fake consent intent into a MediaProjection;
        // startMirror returns true here only if serving starts.
        MediaProjection projection = ((MediaProjectionManager) app.getSystemService(Application.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant());
        BrowserMirrorCore core = new BrowserMirrorCore(service);
        core.setDisplayMetrics(app.getResources().getDisplayMetrics());
        assertTrue(core.startMirror(projection));
        try {
            // The served page must carry the app_name string as its title.
            assertTrue(new String(get("/"), StandardCharsets.UTF_8).contains("<title>" + app.getString(R.string.app_name) + "</title>"));
            byte[] icon = get("/favicon.ico");
            // 0x89 followed by 'P' are the first two bytes of the PNG signature, so the icon comes
            // back as PNG data.
            assertEquals((byte) 0x89, icon[0]);
            assertEquals('P', icon[1]);

            // A raw socket is used because the MJPEG response never ends, and HttpURLConnection's
            // stream would block waiting for it; the test reads only the header and one part.
            try (Socket viewer = new Socket("127.0.0.1", 8000)) {
                viewer.getOutputStream().write("GET /screen_image.mjpeg HTTP/1.1\r\nHost: phone\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                viewer.setSoTimeout(20000);
                InputStream in = viewer.getInputStream();
                // readUntil stops at the blank line, giving just the response header with its
                // multipart boundary.
                String head = readUntil(in, "\r\n\r\n");
                assertTrue(head.contains("multipart/x-mixed-replace; boundary=y5exa7CYPPqoASFONZJMz4Ky"));
                // Waits until the core counts this viewer, so the frame below is pushed after the
                // viewer is registered.
                LoopbackReceiver.waitFor(() -> core.getClientCount() == 1);
                // Seven bytes that start with the JPEG start marker FF D8 and end with the end
                // marker FF D9; the part header must therefore say Content-Length: 7.
                byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
                core.onFrame(new MirrorFrameData(ByteBuffer.wrap(jpeg), 1, 0, 0, false));
                String part = readUntil(in, "\r\n\r\n");
                assertTrue(part.contains("--y5exa7CYPPqoASFONZJMz4Ky"));
                assertTrue(part.contains("Content-Type: image/jpeg"));
                assertTrue(part.contains("Content-Length: " + jpeg.length));
            }
        } finally {
            // Stopping in finally frees port 8000 for the tests that follow, even when an
            // assertion failed.
            core.stopMirror();
        }
    }

    /** A refused screen capture closes the browser mirror screen; the next start asks for the capture again. */
    @Test
    public void refusedCaptureIsAskedAgainOnTheNextStart() {
        ActivityController<BrowserMirrorActivity> first = Robolectric.buildActivity(BrowserMirrorActivity.class).setup();
        // The capture request is expected only after window focus, so focus is given before
        // looking for the started activity.
        first.windowFocusChanged(true);
        ShadowActivity.IntentForResult asked = shadowOf(first.get()).getNextStartedActivityForResult();
        assertEquals(110, asked.requestCode);
        // A cancelled result makes the activity show the refusal dialog; confirming it must finish
        // the activity.
        shadowOf(first.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment refused = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("DIALOG_MIRROR_PERMISSION");
        refused.getDialog().findViewById(R.id.info_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        // A fresh activity asks again with the same request code, so the refusal is not remembered
        // across screens.
        ActivityController<BrowserMirrorActivity> second = Robolectric.buildActivity(BrowserMirrorActivity.class).setup();
        second.windowFocusChanged(true);
        assertEquals(110, shadowOf(second.get()).getNextStartedActivityForResult().requestCode);
        second.pause().stop().destroy();
    }

    /** A tips sheet made for two pages opens with two pages. */
    @Test
    public void tipsSheetOpensWithTwoPages() {
        ActivityController<BrowserMirrorActivity> screen = Robolectric.buildActivity(BrowserMirrorActivity.class).setup();
        // The second constructor argument is the page count the test expects back from the view.
        BrowserScreenTipsDialog tips = new BrowserScreenTipsDialog(screen.get(), 2);
        tips.show();
        assertEquals(2, ((BrowserScreenTipsView) tips.findViewById(R.id.tipsview)).getPageCount());
        tips.dismiss();
        screen.pause().stop().destroy();
    }

    /** A start without a projection leaves the page server off, so the next start with one serves. */
    @Test
    public void startsAfterAStartWithoutProjection() throws Exception {
        BrowserMirrorCore core = newCore();
        // Without a projection the start fails; the next start with one must still succeed and
        // serve the page.
        assertFalse(core.startMirror(null));
        assertTrue(core.startMirror(projection()));
        try {
            assertTrue(get("/").length > 0);
        } finally {
            core.stopMirror();
        }
    }

    /** A start while port 8000 is taken fails; once the port is free the next start serves. */
    @Test
    public void startsOnceThePortIsFree() throws Exception {
        BrowserMirrorCore core = newCore();
        // Holding port 8000 makes the start fail; try-with-resources closes the socket before the
        // second start.
        try (ServerSocket busy = takePort8000()) {
            assertFalse(core.startMirror(projection()));
        }
        assertTrue(core.startMirror(projection()));
        try {
            assertTrue(get("/").length > 0);
        } finally {
            core.stopMirror();
        }
    }

    /**
     * Port 8000, once an earlier server in this run has let it go: a stopped server's socket is
     * closed only when the AsyncServer loop wakes, so a no-op is posted to it.
     */
    private static ServerSocket takePort8000() throws Exception {
        // Retries every 50 ms for up to 20 seconds, then rethrows the last BindException.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Posting an empty task wakes the AsyncServer loop, so a closed server's socket is
            // actually released and the bind can succeed.
            AsyncServer.getDefault().post(() -> { });
            try {
                return new ServerSocket(8000);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * A service and core ready to start, without a projection; each call builds a new service.
     */
    private static BrowserMirrorCore newCore() {
        MirrorService service = Robolectric.buildService(MirrorService.class).create().get();
        BrowserMirrorCore core = new BrowserMirrorCore(service);
        core.setDisplayMetrics(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
        return core;
    }

    private static MediaProjection projection() throws Exception {
        return ((MediaProjectionManager) RuntimeEnvironment.getApplication().getSystemService(Application.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant());
    }

    private static byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8000" + path).openConnection();
        connection.setReadTimeout(20000);
        // Fails unless the status is 200; the body is then read until read reports end of stream.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads one byte at a time and casts it to a char, so only ASCII text comes out right. The end
     * marker is included in the result; if the stream ends first, whatever was read is returned.
     */
    private static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.indexOf(end) < 0) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            text.append((char) c);
        }
        return text.toString();
    }
}
