package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.ByteString;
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

    /** Job 1: advertised over UPnP, a sender connects, exchanges ClientInfo, begins; its frames are drawn and its sound played; back twice leaves. */
    @Test
    public void senderMirrorsOntoThisPhone() throws Exception {
        ReceiverRig.waitFor(() -> DlnaManager.getInstance().getRegistry() != null && DlnaManager.getInstance().getRegistry().getLocalDevices().stream()
                .anyMatch(device -> "1001TVs".equals(device.getType().getType()) && device.getServices().length == 2));
        try (LoopbackSender sender = new LoopbackSender(rig.port, "ScreenMirror:phone-1")) {
            ReceiverRig.waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Mirroring);
            MirrorActivity screen = Robolectric.buildActivity(MirrorActivity.class, rig.started(MirrorActivity.class)).setup().get();

            ByteString exchange = sender.send(PackageProto.EntityType.ExchangeClientInfo, ScreenMirrorProto.ClientInfo.newBuilder()
                    .setType(ScreenMirrorProto.ClientType.PC).setName("Laptop").setVersion("5.0.29.1")
                    .setScreenWidth(1080).setScreenHeight(1920)
                    .setVideoCapabilities(ScreenMirrorProto.VideoCapabilities.newBuilder().setFormat("video/avc")).build());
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
            for (SurfaceHolder.Callback callback : ((DeviceStandIns.Holder) display.getHolder()).callbacks) {
                callback.surfaceCreated(display.getHolder());
            }
            assertEquals(PackageProto.FeedbackType.Received, sender.feedbackFor(begin).getType());

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            for (int i = 0; i < 2; i++) {
                sender.send(PackageProto.EntityType.ScreenMirrorData, ScreenMirrorProto.FrameDataEntity.newBuilder()
                        .setFrameIndex(i).setPackageIndex(0).setPackageTotal(1).setTotalLength(jpeg.size())
                        .setDataTypeValue(1).setData(ByteString.copyFrom(jpeg.toByteArray())).build());
            }
            ReceiverRig.waitFor(() -> DeviceStandIns.postedFrames.get() > 0);
            ReceiverRig.waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);

            AtomicInteger played = new AtomicInteger();
            ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
            try (LoopbackSender audio = new LoopbackSender(rig.port, "AudioMirror:phone-1:23")) {
                // sent at once after the channel's first line, as the phone side does
                audio.send(PackageProto.EntityType.EntityType_AppAudioData, ScreenMirrorProto.FrameDataEntity
                        .newBuilder().setDataTypeValue(1).setData(ByteString.copyFrom(new byte[3840])).build());
                ReceiverRig.waitFor(() -> played.get() > 0);
            }

            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }
}
