/*
 * Runs whole mirroring sessions against a LoopbackReceiver posing as a TV. setUp registers fake
 * H.264 codecs, binds a real MirrorService in process through MirrorController, and sets the
 * receiver's QR code as the target. Tests start either from MirroringActivity and its capture
 * result or from startFromController. They then read what the phone sent from the receiver's
 * queues, and inject encoder or audio output through the service's onFrame and onAudioFrame.
 * tearDown stops the service, resets and disconnects the controller, closes the receiver and
 * clears the codec list, because the controller and the codec list outlive each test.
 */
package com.obtazo.swiftlink.mirror.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.view.View;

import app.mirror.MirrorState;
import app.mirror.PeerType;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Mirroring to a receiver on 127.0.0.1 through MirrorController and MirrorService, the target taken
 * from the receiver's QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {
    private LoopbackReceiver receiver;
    private MirrorController controller;
    private MirrorService service;

    @Before
    public void setUp() throws Exception {
        // Codecs must be registered before mirroring starts; the begin message must then report
        // video/avc.
        LoopbackReceiver.registerVideoCodecs();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MirrorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class), service.onBind(new Intent()));
        controller = MirrorController.getInstance();
        controller.init(app);
        controller.connectRemoteService();
        shadowOf(Looper.getMainLooper()).idle();
        receiver = new LoopbackReceiver(ScreenMirrorProto.ClientType.SamsungTV);

        // Every test depends on the controller accepting the target parsed from the receiver's QR
        // code.
        assertTrue(controller.applyTargetInfo(TargetInfo.fromString(receiver.qrCode(), app)));
    }

    /** What the mirroring screen does once the capture is granted. */
    private void startFromController() throws Exception {
        // Display metrics are set before the grant is handed over, then tryStartMirror must report
        // a start.
        controller.setDisplayMetrics(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
        controller.onActivityResult(Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant(), PeerType.Client);
        assertTrue(controller.tryStartMirror());
    }

    @After
    public void tearDown() throws Exception {
        // Stopping comes first, so the phone ends its channels while the receiver is still open;
        // the receiver is closed only after that.
        controller.stopMirrorService("test end");
        controller.resetMirror();
        controller.disconnectRemoteService();
        receiver.close();
        ShadowMediaCodecList.reset();
    }

    /** From the mirroring screen and its capture grant: handshake, client info, begin, frames with the codec config first; its stop button ends both ends. */
    @Test
    public void mirrorsScreenToReceiver() throws Exception {
        MirroringActivity screen = Robolectric.buildActivity(MirroringActivity.class).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant());
        // The first line of the video channel; firstLines also receives the audio channel's line,
        // but the video one is expected first.
        assertTrue(receiver.firstLines.poll(20, TimeUnit.SECONDS).startsWith("ScreenMirror:"));
        ScreenMirrorProto.ClientInfo phone = ScreenMirrorProto.ClientInfo.parseFrom(
                LoopbackReceiver.next(receiver.video, PackageProto.EntityType.ExchangeClientInfo).getContent());
        assertEquals(ScreenMirrorProto.ClientType.Android, phone.getType());
        ScreenMirrorProto.MirrorInfoEntity begin = ScreenMirrorProto.MirrorInfoEntity.parseFrom(
                LoopbackReceiver.next(receiver.video, PackageProto.EntityType.ScreenMirrorBegin).getContent());
        assertEquals("video/avc", begin.getCodecInfo().getFormat());
        // waitFor does not fail on timeout, so the state is asserted after it.
        LoopbackReceiver.waitFor(() -> controller.getMirrorState() == MirrorState.Mirroring);
        assertEquals(MirrorState.Mirroring, controller.getMirrorState());
        View connected = screen.findViewById(R.id.connection_done_mirror_container);
        // View changes are posted to the main looper, which runs here only when the test idles it,
        // so each check idles it first.
        LoopbackReceiver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return connected.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, connected.getVisibility());

        // the screen and its encoder are a device: their output enters where the encoder hands it on
        byte[] config = {0, 0, 0, 1, 103, 66};
        byte[] key = {0, 0, 0, 1, 101, 1, 2, 3};
        // The buffer sent with 2 as the second argument must come out first as a Config part; the
        // key frame must keep its bytes and frame index 1.
        service.onFrame(new MirrorFrameData(ByteBuffer.wrap(config), 2, 0, 0, false));
        service.onFrame(new MirrorFrameData(ByteBuffer.wrap(key), 1, 1, 33000, false));
        ScreenMirrorProto.FrameDataEntity first = ScreenMirrorProto.FrameDataEntity.parseFrom(
                LoopbackReceiver.next(receiver.video, PackageProto.EntityType.ScreenMirrorData).getContent());
        ScreenMirrorProto.FrameDataEntity second = ScreenMirrorProto.FrameDataEntity.parseFrom(
                LoopbackReceiver.next(receiver.video, PackageProto.EntityType.ScreenMirrorData).getContent());
        assertEquals(ScreenMirrorProto.FrameDataType.Config, first.getDataType());
        assertArrayEquals(key, second.getData().toByteArray());
        assertEquals(1, second.getFrameIndex());

        // The stop button must close the video channel, finish the screen and leave the controller
        // in Stopped.
        screen.findViewById(R.id.cast_stop_button).performClick();
        assertTrue(receiver.videoClosed.await(20, TimeUnit.SECONDS));
        LoopbackReceiver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.isFinishing();
        });
        assertTrue(screen.isFinishing());
        assertEquals(MirrorState.Stopped, controller.getMirrorState());
    }

    /** A QR code scanned on the open mirroring screen prepares mirroring again: the screen capture is asked for anew. */
    @Test
    public void preparedMirrorOnTheOpenScreenAsksForCaptureAgain() {
        MirroringActivity screen = Robolectric.buildActivity(MirroringActivity.class).setup().get();
        // The first capture request is consumed here, so the next check sees only a request made
        // by onPrepareMirror.
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
        screen.onPrepareMirror(true, controller.getTargetInfo());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** The audio channel opens with its line and format; the sound switch and captured sound reach the receiver. */
    @Test
    public void mirrorsSound() throws Exception {
        startFromController();
        LoopbackReceiver.waitFor(() -> controller.getMirrorState() == MirrorState.Mirroring);
        // Waits for the audio channel's first line, which must end in ":23", then for its format
        // package at 44100 Hz.
        LoopbackReceiver.waitFor(() -> receiver.firstLines.stream().anyMatch(l -> l.startsWith("AudioMirror:")));
        assertTrue(receiver.firstLines.stream().anyMatch(l -> l.matches("AudioMirror:.+:23")));
        ScreenMirrorProto.AudioInfoEntity format = ScreenMirrorProto.AudioInfoEntity.parseFrom(
                LoopbackReceiver.next(receiver.audio, PackageProto.EntityType.EntityType_AudioFormatData).getContent());
        assertEquals(44100, format.getSampleRate());

        // Turning sound on is announced on the video channel, while the sound itself travels on
        // the audio channel.
        controller.setSoundEnabled(true);
        assertNotNull(LoopbackReceiver.next(receiver.video, PackageProto.EntityType.EntityType_EnableAudio));
        byte[] pcm = new byte[]{1, 2, 3, 4};
        // Four PCM bytes must arrive unchanged as an AppAudioData package.
        service.onAudioFrame(new MirrorAudioFrameData(ByteBuffer.wrap(pcm), 1, 0, -1, false));
        ScreenMirrorProto.FrameDataEntity sound = ScreenMirrorProto.FrameDataEntity.parseFrom(
                LoopbackReceiver.next(receiver.audio, PackageProto.EntityType.EntityType_AppAudioData).getContent());
        assertArrayEquals(pcm, sound.getData().toByteArray());
    }

    /** The receiver's requests: a resize sends a new begin at that size and is acknowledged; a stop ends mirroring. */
    @Test
    public void followsReceiverRequests() throws Exception {
        startFromController();
        LoopbackReceiver.next(receiver.video, PackageProto.EntityType.ScreenMirrorBegin);
        LoopbackReceiver.waitFor(() -> controller.getMirrorState() == MirrorState.Mirroring);

        // The phone answers with feedback and a new begin, in either order, so both are gathered
        // from the video queue while other packages are skipped.
        receiver.send(PackageProto.EntityType.ResizeScreenMirror, ScreenMirrorProto.MirrorSizeEntity.newBuilder().setMirrorSizePercent(0.5f).build());
        PackageProto.FeedbackEntity answer = null;
        ScreenMirrorProto.MirrorInfoEntity resized = null;
        while (answer == null || resized == null) {
            PackageProto.PackageEntity sent = receiver.video.poll(20, TimeUnit.SECONDS);
            if (sent.getType() == PackageProto.EntityType.Feedback) {
                answer = PackageProto.FeedbackEntity.parseFrom(sent.getContent());
            } else if (sent.getType() == PackageProto.EntityType.ScreenMirrorBegin) {
                resized = ScreenMirrorProto.MirrorInfoEntity.parseFrom(sent.getContent());
            }
        }
        assertEquals(PackageProto.FeedbackError.Ok, answer.getError());
        assertEquals(0.5f, resized.getMirrorSizePercent(), 0f);

        // A stop with no content must close the video channel and bring the controller to Stopped.
        receiver.send(PackageProto.EntityType.StopScreenMirror, null);
        assertTrue(receiver.videoClosed.await(20, TimeUnit.SECONDS));
        LoopbackReceiver.waitFor(() -> controller.getMirrorState() == MirrorState.Stopped);
        assertEquals(MirrorState.Stopped, controller.getMirrorState());
    }
}
