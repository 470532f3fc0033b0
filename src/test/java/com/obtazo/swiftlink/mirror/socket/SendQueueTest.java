/*
 * Checks three things: RequestRepository, fed through onFrame and drained through pollFrame;
 * MirrorFrameData's package splitting; and SocketThread's handling of a bad length header. The
 * repository is rebuilt before every test over a MirrorSocketCore on the Robolectric application,
 * so no queued frame carries over. The frame helper supplies zero-filled frames whose only varied
 * fields are flags, index, size and the chunked switch.
 */
package com.obtazo.swiftlink.mirror.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.mirror.ScreenMirrorFrame;

import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/** The rules the video send queue follows on a slow network, and how frames are cut into packages. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {
    private RequestRepository queue;

    @Before
    public void setUp() {
        queue = new RequestRepository(new MirrorSocketCore(RuntimeEnvironment.getApplication()));
    }

    private static MirrorFrameData frame(int flags, int index, int size, boolean chunked) {
        return new MirrorFrameData(ByteBuffer.wrap(new byte[size]), flags, index, 0, chunked);
    }

    @Test
    public void configFrameJumpsTheQueue() {
        queue.onFrame(frame(1, 5, 10, false));
        queue.onFrame(frame(2, 6, 10, false));
        // The flags-2 frame queued second comes out first, then the flags-1 frame, then null once
        // the queue is empty.
        assertEquals(6, queue.pollFrame().getFrameIndex());
        assertEquals(5, queue.pollFrame().getFrameIndex());
        assertNull(queue.pollFrame());
    }

    @Test
    public void staleFramesDroppedUntilKeyFrame() throws Exception {
        queue.onFrame(frame(0, 1, 10, false));
        // The 600 ms pause ages frame 1 so that it is not sent. Frame 2, with flags 0, is dropped
        // as well, and frame 3, the first with flags 1, is the only one sent.
        Thread.sleep(600);
        queue.onFrame(frame(0, 2, 10, false));
        queue.onFrame(frame(1, 3, 10, false));
        ScreenMirrorFrame sent = queue.pollFrame();
        assertEquals(3, sent.getFrameIndex());
        assertTrue(sent.isKeyFrame());
        assertFalse(queue.hasPending());
    }

    @Test
    public void largeFramesGoInChunksButConfigFramesWhole() {
        // 120000 chunked bytes with flags 1 give 3 packages; if packages are cut to a fixed size,
        // that size lies between 40000 and 59999 bytes.
        assertEquals(3, frame(1, 0, 120000, true).getFrameDataRequestList().size());
        assertEquals(1, frame(2, 0, 120000, true).getFrameDataRequestList().size());
        assertEquals(1, frame(1, 0, 120000, false).getFrameDataRequestList().size());
    }

    /** A frame header announcing less than its own 4 bytes ends the link instead of leaving it Connected with no reader. */
    @Test
    public void aBadFrameLengthEndsTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            SocketThread link = new SocketThread();
            assertEquals(ConnectionState.Connected, link.connect("127.0.0.1", server.getLocalPort(), 0, true));
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write(new byte[] {0, 0, 0, 2});
                peer.getOutputStream().flush();
                // Polls at most 50 times, 20 ms apart (about one second), for the reader to notice
                // the header.
                for (int i = 0; i < 50 && link.getState() == ConnectionState.Connected; i++) {
                    Thread.sleep(20);
                }
                assertEquals(ConnectionState.Disconnected, link.getState());
            } finally {
                link.disconnect();
            }
        }
    }
}
