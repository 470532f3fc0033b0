/*
 * Runs the phone side (MirrorService, MirrorController, MirroringActivity) and the receiver side
 * (ReceiverRig, MirrorManager, MirrorActivity) in one Robolectric process over 127.0.0.1. The
 * phone service is bound by hand, pointed at the receiver through the receiver's own QR string,
 * and granted screen capture. Encoded frames are then pushed straight into the service's onFrame.
 * A video/avc shadow decoder on the receiver records every input buffer so the test can match
 * bytes end to end. The receiver's fixed-screen switch and then the phone's stop button are
 * exercised last.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.mirror.MirrorState;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.core.LoopbackReceiver;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone side mirrors to this app's own receiver side, both in one process on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIns.Speaker.class, DeviceStandIns.Decoder.class})
public class PhoneToReceiverMirrorTest {

    /**
     * MirroringActivity to MirrorReceiverActivity's server: client info, begin, frames drawn; the receiver's
     * fixed-screen switch restarts the phone's codec; the phone's stop ends both.
     */
    @Test
    public void phoneMirrorsToOwnReceiver() throws Exception {
        LoopbackReceiver.registerVideoCodecs();
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // 1 << 16 is 65536. The callback copies each input buffer into decoded and echoes it
        // unchanged to the output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            decoded.add(data);
            out.put(data);
        }));
        ReceiverRig rig = new ReceiverRig(true);
        com.obtazo.swiftlink.mirror.core.MirrorService phoneService =
                Robolectric.buildService(com.obtazo.swiftlink.mirror.core.MirrorService.class).create().get();
        // Any bind to MirrorService from the app now receives phoneService's binder, so the
        // controller talks to this instance.
        shadowOf(rig.app).setComponentNameAndServiceForBindService(new ComponentName(rig.app,
                com.obtazo.swiftlink.mirror.core.MirrorService.class), phoneService.onBind(new Intent()));
        MirrorController controller = MirrorController.getInstance();
        controller.connectRemoteService();
        // Idling the main looper delivers the service-connection callback queued by the bind.
        shadowOf(Looper.getMainLooper()).idle();
        // the receiver's QR code as a USB start hands it on, at 127.0.0.1
        ConnectionInfo qr = MirrorManager.getInstance().getConnectionInfo();
        // The IP is rewritten before the QR string is built, so the phone dials the receiver on
        // loopback.
        qr.setIp("127.0.0.1");
        assertTrue(controller.applyTargetInfo(TargetInfo.fromString(qr.getQRCodeDownloadString(), rig.app)));

        MirroringActivity phone = Robolectric.buildActivity(MirroringActivity.class).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(phone).getNextStartedActivityForResult();
        // Answers the capture request MirroringActivity started with RESULT_OK and the grant
        // intent.
        shadowOf(phone).receiveResult(capture.intent, Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant());
        MirrorActivity screen = Robolectric.buildActivity(MirrorActivity.class, rig.started(MirrorActivity.class)).setup().get();
        ViewGroup container = screen.findViewById(R.id.container_layout);
        ReceiverRig.waitFor(() -> container.getChildCount() == 1);
        assertEquals(ScreenMirrorProto.ClientType.Android, MirrorManager.getInstance().getMirrorService().getClientInfo().getType());
        // the phone's portrait screen, not held to landscape: drawn turned, on a texture the display hands over
        TextureView display = (TextureView) container.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        display.setSurfaceTexture(texture);
        // The test calls the listener itself with the texture it just set, so the display's ready
        // path runs.
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, display.getWidth(), display.getHeight());
        ReceiverRig.waitFor(() -> controller.getMirrorState() == MirrorState.Mirroring);

        // the screen and its encoder are a device: their output enters where the encoder hands it on
        phoneService.onFrame(new MirrorFrameData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 103, 66}), 2, 0, 0, false));
        byte[] key = {0, 0, 0, 1, 101, 1, 2, 3};
        phoneService.onFrame(new MirrorFrameData(ByteBuffer.wrap(key), 1, 1, 33000, false));
        // Passes only once the key frame's exact bytes were fed to the receiver's decoder.
        ReceiverRig.waitFor(() -> decoded.stream().anyMatch(data -> Arrays.equals(key, data)));
        ReceiverRig.waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);

        // the receiver's fixed-screen switch: the phone restarts its codec and begins anew, laid out held to landscape
        screen.findViewById(R.id.float_layout).performClick();
        screen.findViewById(R.id.switchToggle).performClick();
        // An ACTION_UP on btn2 confirms the menu. The view becomes a SurfaceView only after the
        // phone has restarted its codec and begun again.
        screen.findViewById(R.id.btn2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ReceiverRig.waitFor(() -> container.getChildAt(0) instanceof SurfaceView);

        phone.findViewById(R.id.cast_stop_button).performClick();
        ReceiverRig.waitFor(() -> screen.isFinishing() && phone.isFinishing());
        // After stop, the phone's controller reads Stopped while the receiver's manager is back to
        // Prepared.
        assertEquals(MirrorState.Stopped, controller.getMirrorState());
        assertEquals(MirrorStatus.Prepared, MirrorManager.getInstance().getMirrorState());
        controller.disconnectRemoteService();
        rig.close();
    }
}
