/*
 * Drives the receiver through a LoopbackSender. The screen and audio track use the Display and
 * Speaker shadows, and an H.264 decoder is registered in the codec list before each ReceiverRig
 * starts. The first test follows one session from UPnP advertisement through ClientInfo exchange,
 * begin, drawn JPEG frames and played audio to leaving. The second walks the view-mode menu
 * through choose and checks each layout through assertView.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import dlna.DlnaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIns.Display.class, DeviceStandIns.Speaker.class})
public class ReceiveMirrorTest {
    private ReceiverRig rig;

    @Before
    public void setUp() throws Exception {
        // the phone's H.264 decoder, whose limits the receiver reports to the sender
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(false)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        rig = new ReceiverRig(true);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Advertised over UPnP, a sender connects, exchanges ClientInfo, begins; its frames are drawn and its sound played; back twice leaves. */
    @Test
    public void senderMirrorsOntoThisPhone() throws Exception {
        // Waits until the UPnP registry holds a local device of type 1001TVs with exactly two
        // services.
        ReceiverRig.waitFor(() -> DlnaManager.getInstance().getRegistry() != null && DlnaManager.getInstance().getRegistry().getLocalDevices().stream()
                .anyMatch(device -> "1001TVs".equals(device.getType().getType()) && device.getServices().length == 2));
        // The ScreenMirror first line alone is enough to move MirrorManager to Mirroring, before
        // any package is sent.
        try (LoopbackSender sender = new LoopbackSender(rig.port, "ScreenMirror:phone-1")) {
            ReceiverRig.waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Mirroring);
            MirrorActivity screen = Robolectric.buildActivity(MirrorActivity.class, rig.started(MirrorActivity.class)).setup().get();

            ByteString exchange = sender.send(PackageProto.EntityType.ExchangeClientInfo, ScreenMirrorProto.ClientInfo.newBuilder()
                    .setType(ScreenMirrorProto.ClientType.PC).setName("Laptop").setVersion("5.0.29.1")
                    .setScreenWidth(1080).setScreenHeight(1920)
                    .setVideoCapabilities(ScreenMirrorProto.VideoCapabilities.newBuilder().setFormat("video/avc")).build());
            // The receiver answers the exchange with Data feedback whose result is its own
            // ClientInfo: Android, audio supported, codec supported, and width up to the 1920
            // declared in setUp.
            PackageProto.FeedbackEntity info = sender.feedbackFor(exchange);
            assertEquals(PackageProto.FeedbackType.Data, info.getType());
            ScreenMirrorProto.ClientInfo self = ScreenMirrorProto.ClientInfo.parseFrom(info.getResult());
            assertEquals(ScreenMirrorProto.ClientType.Android, self.getType());
            assertTrue(self.getSupportAudio());
            assertFalse(self.getNotSupportCodec());
            assertEquals(1920, self.getVideoCapabilities().getMaxWidth());

            ByteString begin = sender.send(PackageProto.EntityType.ScreenMirrorBegin, ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                    .setScreenWidth(1920).setScreenHeight(1080).setMirrorSizePercent(1f).build());
            ReceiverRig.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.container_layout)).getChildCount() == 1);
            SurfaceView display = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.container_layout)).getChildAt(0);
            // Holder only stores callbacks and never calls them, so the test announces the surface
            // itself to every registered callback.
            for (SurfaceHolder.Callback callback : ((DeviceStandIns.Holder) display.getHolder()).callbacks) {
                callback.surfaceCreated(display.getHolder());
            }
            assertEquals(PackageProto.FeedbackType.Received, sender.feedbackFor(begin).getType());

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A blank 192 x 108 bitmap compressed at quality 80 gives a small JPEG. It is sent as
            // two frames of one package each, indices 0 and 1, whose totalLength is the whole
            // JPEG.
            Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            for (int i = 0; i < 2; i++) {
                sender.send(PackageProto.EntityType.ScreenMirrorData, ScreenMirrorProto.FrameDataEntity.newBuilder()
                        .setFrameIndex(i).setPackageIndex(0).setPackageTotal(1).setTotalLength(jpeg.size())
                        .setDataTypeValue(1).setData(ByteString.copyFrom(jpeg.toByteArray())).build());
            }
            // postedFrames grows on every unlockCanvasAndPost of Holder, so a value above 0 means
            // a frame reached the canvas.
            ReceiverRig.waitFor(() -> DeviceStandIns.postedFrames.get() > 0);
            ReceiverRig.waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);

            AtomicInteger played = new AtomicInteger();
            // Sums the bytes written to any AudioTrack, so played turns positive once audio
            // reaches a track.
            ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
            // A second connection, opened with an AudioMirror first line for the same phone-1,
            // carries the audio.
            try (LoopbackSender audio = new LoopbackSender(rig.port, "AudioMirror:phone-1:23")) {
                // sent at once after the channel's first line, as the phone side does
                audio.send(PackageProto.EntityType.EntityType_AppAudioData, ScreenMirrorProto.FrameDataEntity
                        .newBuilder().setDataTypeValue(1).setData(ByteString.copyFrom(new byte[3840])).build());
                ReceiverRig.waitFor(() -> played.get() > 0);
            }

            // The first back press leaves the screen open and only the second finishes it.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * The view modes, from the screen's menu: fit, fill and stretch resize the mirrored view; the fixed-screen
     * switch has the sender restart its codec and the view is laid out anew, turned when not fixed; a mode chosen
     * after that relayout sizes from the picture, whatever mode the view was laid out in.
     */
    @Test
    public void viewModesResizeTheMirror() throws Exception {
        try (LoopbackSender sender = new LoopbackSender(rig.port, "ScreenMirror:phone-1")) {
            ReceiverRig.waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Mirroring);
            MirrorActivity screen = Robolectric.buildActivity(MirrorActivity.class, rig.started(MirrorActivity.class)).setup().get();
            // The feedback is awaited so the exchange is complete before begin is sent.
            sender.feedbackFor(sender.send(PackageProto.EntityType.ExchangeClientInfo, ScreenMirrorProto.ClientInfo.newBuilder()
                    .setType(ScreenMirrorProto.ClientType.Android).setVersion("5.0.29.1").setScreenWidth(1080).setScreenHeight(1920).build()));
            // a phone held upright, on this 320 x 470 display
            ScreenMirrorProto.MirrorInfoEntity phone = ScreenMirrorProto.MirrorInfoEntity.newBuilder().setScreenWidth(1080).setScreenHeight(1920)
                    .setMirrorSizePercent(1f).setIsPortrait(true).setCodecInfo(ScreenMirrorProto.CodecInfoEntity.newBuilder()
                            .setFormat("video/avc").setBitRate(4000000).setFrameRate(30).setIFrameInterval(2)).build();
            sender.send(PackageProto.EntityType.ScreenMirrorBegin, phone);
            ViewGroup container = screen.findViewById(R.id.container_layout);
            ReceiverRig.waitFor(() -> container.getChildCount() == 1);
            // The 1080 x 1920 picture in 320 x 470 is limited by height: 470 * 1080 / 1920 =
            // 264.375, giving width 264.
            assertView(screen, TextureView.class, 264, 470); // fit, turned with the phone

            choose(screen, R.id.radio_shape_screen, true, sender, phone);
            // 470 * 1920 / 1080 is about 835.6, laid out as 836: the width is matched to 470 and
            // the height follows the picture's proportions.
            assertView(screen, SurfaceView.class, 470, 836); // fill, held to landscape
            choose(screen, R.id.radio_vertical_screen, true, null, null);
            // With the switch on, the view fills the display with its sides swapped, 470 x 320.
            assertView(screen, SurfaceView.class, 470, 320); // stretch
            choose(screen, R.id.radio_vertical_screen, false, sender, phone);
            // Turning the switch off relays out as a TextureView filling the display unturned, 320
            // x 470.
            assertView(screen, TextureView.class, 320, 470);
            choose(screen, R.id.radio_fill_screen, false, null, null);
            // radio_fill_screen now yields the same 264 x 470 as the first layout, and the chosen
            // mode is stored as 1.
            assertView(screen, TextureView.class, 264, 470);
            assertEquals(1, MirrorApplication.getInstance().getReceiveMirrorAdaptationMode());
        }
    }

    /** Opens the screen's menu, picks a mode and the fixed-screen switch, and confirms; a switch change has the sender begin anew. */
    private static void choose(MirrorActivity screen, int mode, boolean fixed, LoopbackSender sender,
                               ScreenMirrorProto.MirrorInfoEntity begin) throws Exception {
        // float_layout opens the menu. The switch is clicked only when it differs from fixed, so
        // an unchanged switch is not toggled.
        screen.findViewById(R.id.float_layout).performClick();
        screen.findViewById(mode).performClick();
        CompoundButton toggle = screen.findViewById(R.id.switchToggle);
        if (toggle.isChecked() != fixed) toggle.performClick();
        ViewGroup container = screen.findViewById(R.id.container_layout);
        // The current child is kept so a relayout can be told apart from the old view.
        View before = container.getChildAt(0);
        // An ACTION_UP on btn2 confirms the menu.
        screen.findViewById(R.id.btn2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // With a sender, the switch change must make the receiver ask for RestartVideoCodec; the
        // test then resends begin and waits for a new child. Without a sender, the resize must
        // take effect during the touch dispatch, since the caller asserts right away.
        if (sender != null) {
            sender.next(PackageProto.EntityType.EntityType_RestartVideoCodec);
            sender.send(PackageProto.EntityType.ScreenMirrorBegin, begin);
            ReceiverRig.waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0) != before);
        }
    }

    private static void assertView(MirrorActivity screen, Class<? extends View> kind, int width, int height) {
        View view = ((ViewGroup) screen.findViewById(R.id.container_layout)).getChildAt(0);
        assertEquals(kind, view.getClass());
        // Compares the exact class, not a subclass, and joins width and height into one string so
        // a failure shows both.
        assertEquals(width + " x " + height, view.getLayoutParams().width + " x " + view.getLayoutParams().height);
    }
}
