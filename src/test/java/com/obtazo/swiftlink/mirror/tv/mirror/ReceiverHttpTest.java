/*
 * Exercises the receiver's HTTP answers on its mirror port; each test starts a fresh
 * ReceiverRig(false) and closes it afterwards. Requests that wait on a pairing prompt run on the
 * single sender thread, while the test thread waits in ReceiverRig.waitFor for the ConnectDialog
 * and clicks it. answered collects the reply, and body parses the JSON after the header block.
 * Requests that need no prompt go straight through LoopbackSender.http on the test thread.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.tv.ui.ConnectDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The receiver's HTTP side on its mirror port: pairing, files, stop, pair cancel and device info. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverHttpTest {
    /**
     * Device-Id phone-7, Type 0 and a Name whose %20 is a URL-encoded space; the blank line ends
     * the headers and there is no body.
     */
    private static final String PAIR = "GET /pair HTTP/1.1\r\nDevice-Id: phone-7\r\nType: 0\r\nName: Phone%207\r\n\r\n";
    /**
     * One background thread lets a pair request block on the prompt while the test thread clicks
     * it.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private ReceiverRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ReceiverRig(false);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any request still waiting before the rig is closed.
        sender.shutdownNow();
        rig.close();
    }

    private Future<String> pairRequest() {
        return sender.submit(() -> LoopbackSender.http(rig.port, PAIR, null));
    }

    /** The answer to a request, running the main looper meanwhile (the receiver's screens answer through it). */
    private static String answered(Future<String> answer) throws Exception {
        ReceiverRig.waitFor(answer::isDone);
        // get returns at once here, rethrowing any failure of the request wrapped in an
        // ExecutionException.
        return answer.get();
    }

    private Dialog waitForPrompt() throws Exception {
        // Requires the newest dialog to be a ConnectDialog that is showing, not just created.
        ReceiverRig.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConnectDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static JSONObject body(String http) throws Exception {
        // Skips to the text after the first blank line. With no blank line, indexOf gives -1, so
        // parsing starts at index 3 and fails.
        return new JSONObject(http.substring(http.indexOf("\r\n\r\n") + 4));
    }

    /** GET /pair prompts on this phone; accepting answers the sender and saves it as paired. */
    @Test
    public void pairRequestIsPromptedAndAccepted() throws Exception {
        Future<String> answer = pairRequest();
        waitForPrompt().findViewById(R.id.accept).performClick();
        JSONObject result = body(answered(answer)).getJSONObject("result");
        assertEquals(1, result.getInt("pair_result"));
        assertTrue(MirrorApplication.getInstance().isPairedDeviceId("phone-7", true));
    }

    /** A pair request whose headers come in a later segment than its first line is prompted too. */
    @Test
    public void pairRequestWithLateHeadersIsPrompted() throws Exception {
        Future<String> answer = sender.submit(() -> {
            try (Socket s = new Socket("127.0.0.1", rig.port)) {
                s.setSoTimeout(10000);
                // indexOf finds the CRLF after "GET /pair HTTP/1.1" at 18, so split is 20 and only
                // the request line goes first.
                int split = PAIR.indexOf("\r\n") + 2;
                s.getOutputStream().write(PAIR.substring(0, split).getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // The 300 ms pause makes it likely that the headers arrive in a later TCP segment;
                // nothing guarantees it.
                Thread.sleep(300);
                s.getOutputStream().write(PAIR.substring(split).getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // readAllBytes returns only when the receiver closes the connection.
                return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        waitForPrompt().findViewById(R.id.accept).performClick();
        assertEquals(1, body(answered(answer)).getJSONObject("result").getInt("pair_result"));
    }

    /** Pair mode 2 answers an already paired phone without a prompt. */
    @Test
    public void pairedPhoneIsAnsweredWithoutPrompt() throws Exception {
        Future<String> first = pairRequest();
        waitForPrompt().findViewById(R.id.accept).performClick();
        answered(first);
        // The dialog from the first request is kept so the second request can be shown not to open
        // a new one.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(1, body(answered(pairRequest())).getJSONObject("result").getInt("pair_result"));
        // Identity, not equality: the latest dialog is still the accepted one, so no prompt
        // appeared.
        assertTrue(prompt == ShadowDialog.getLatestDialog());
    }

    /** POST /paircancelled closes the prompt and refuses the pending request; GET / gives the device info. */
    @Test
    public void pairCancelClosesPromptAndInfoIsServed() throws Exception {
        Future<String> answer = pairRequest();
        Dialog prompt = waitForPrompt();
        // Sent from the test thread on its own connection while the pair request still waits on
        // the sender thread.
        LoopbackSender.http(rig.port, "POST /paircancelled HTTP/1.1\r\nContent-Length: 0\r\n\r\n", null);
        ReceiverRig.waitFor(() -> !prompt.isShowing());
        assertEquals(0, body(answered(answer)).getJSONObject("result").getInt("pair_result"));

        JSONObject info = body(LoopbackSender.http(rig.port, "GET / HTTP/1.1\r\nDevice-Id: phone-7\r\n\r\n", null));
        assertEquals(0, info.getInt("code"));
        assertEquals(MirrorApplication.getInstance().getDeviceUuid(), info.getJSONObject("result").getString("device_Id"));
        // phone-7's request was refused, and is_paired reads 2 for it.
        assertEquals(2, info.getJSONObject("result").getInt("is_paired"));
    }

    /** POST /stop naming the mirroring phone ends the mirror screen. */
    @Test
    public void stopRequestEndsTheMirror() throws Exception {
        try (LoopbackSender mirror = new LoopbackSender(rig.port, "ScreenMirror:phone-9")) {
            ReceiverRig.waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Mirroring);
            MirrorActivity screen = Robolectric.buildActivity(MirrorActivity.class, rig.started(MirrorActivity.class)).setup().get();
            // Content-Length 7 covers phone-8, which is not the mirroring phone-9. The looper is
            // idled so a wrongful finish would already show.
            LoopbackSender.http(rig.port, "POST /stop HTTP/1.1\r\nContent-Length: 7\r\n\r\nphone-8", null);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isFinishing());
            LoopbackSender.http(rig.port, "POST /stop HTTP/1.1\r\nContent-Length: 7\r\n\r\nphone-9", null);
            ReceiverRig.waitFor(screen::isFinishing);
        }
    }

    /** A paired phone uploads a file in init + chunk requests; it lands in the app's storage. */
    @Test
    public void pairedPhoneUploadsFile() throws Exception {
        // With pair mode 1, the pair request completes without anyone pressing accept, so phone-7
        // is paired before the upload.
        MirrorApplication.getInstance().setPairMode(1);
        answered(pairRequest());
        byte[] content = "hello receiver".getBytes(StandardCharsets.UTF_8);
        // The init JSON is ASCII, so init.length() used for Content-Length equals its byte count;
        // length is the 14 bytes of hello receiver.
        String init = "{\"name\":\"note.txt\",\"mime_type\":\"text/plain\",\"length\":" + content.length + ",\"send_file_type\":1}";
        String uploadId = body(LoopbackSender.http(rig.port, "POST /file/upload/init HTTP/1.1\r\nDevice-Id: phone-7\r\nContent-Length: "
                + init.length() + "\r\n\r\n" + init, null)).getJSONObject("result").getString("upload_id");
        // Content-Range ends inclusively at length - 1: bytes 0-13/14 for the 14-byte file, sent
        // whole as one chunk.
        JSONObject saved = body(LoopbackSender.http(rig.port, "POST /file/upload/chunk?upload_id=" + uploadId + " HTTP/1.1\r\nDevice-Id: phone-7\r\n"
                + "Content-Range: bytes 0-" + (content.length - 1) + "/" + content.length + "\r\nContent-Length: " + content.length + "\r\n\r\n", content));
        File file = new File(saved.getJSONObject("result").getString("save_path"));
        assertEquals("note.txt", file.getName());
        // The saved path must lie under the app's external files directory.
        assertTrue(file.getPath().startsWith(rig.app.getExternalFilesDir(null).getPath()));
        assertEquals("hello receiver", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** A one-byte file is one chunk whose range ends where it starts ("bytes 0-0/1"); it is saved. */
    @Test
    public void pairedPhoneUploadsOneByteFile() throws Exception {
        MirrorApplication.getInstance().setPairMode(1);
        answered(pairRequest());
        String init = "{\"name\":\"one.txt\",\"mime_type\":\"text/plain\",\"length\":1,\"send_file_type\":1}";
        String uploadId = body(LoopbackSender.http(rig.port, "POST /file/upload/init HTTP/1.1\r\nDevice-Id: phone-7\r\nContent-Length: "
                + init.length() + "\r\n\r\n" + init, null)).getJSONObject("result").getString("upload_id");
        JSONObject saved = body(LoopbackSender.http(rig.port, "POST /file/upload/chunk?upload_id=" + uploadId + " HTTP/1.1\r\nDevice-Id: phone-7\r\n"
                + "Content-Range: bytes 0-0/1\r\nContent-Length: 1\r\n\r\n", new byte[]{'x'}));
        // Code 0 is required, the same value the device-info answer carries.
        assertEquals(0, saved.getInt("code"));
        assertEquals("x", new String(Files.readAllBytes(new File(saved.getJSONObject("result").getString("save_path")).toPath()), StandardCharsets.UTF_8));
    }

    /** An unpaired phone's upload is refused. */
    @Test
    public void unpairedPhoneCannotUpload() throws Exception {
        // No pair request precedes this init, and a non-zero code with no result field is
        // expected.
        String init = "{\"name\":\"note.txt\",\"length\":5}";
        JSONObject refused = body(LoopbackSender.http(rig.port, "POST /file/upload/init HTTP/1.1\r\nDevice-Id: stranger\r\nContent-Length: "
                + init.length() + "\r\n\r\n" + init, null));
        assertTrue(refused.getInt("code") != 0);
        assertFalse(refused.has("result"));
    }
}
