/*
 * Checks receiver rules one at a time under Robolectric: how MirrorFramePool joins packaged frames
 * and passes them to a MirrorService's listener, how MirrorManager reports a dropped service
 * binding, how ScreenMirrorBeginProcessor answers a begin request with a zero codec value, and
 * that ToastSender's toast is shown. The three pool tests share preparedPool, which wires a
 * listener that appends each delivered frame to a list. Each pool test then feeds packages before
 * or after start() and asserts on that list. The main looper is idled wherever the code under test
 * posts work to the main thread.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.util.ToastSender;

import frame.FrameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {

    /**
     * Builds one package of a frame: the frame index, the raw data type value, this package's
     * position and the frame's package count. The payload is UTF-8 text so joined output can be
     * compared as a string. In these tests type 2 acts as the config frame and type 1 as an
     * ordinary frame.
     */
    private static ScreenMirrorProto.FrameDataEntity part(int frame, int type, int index, int total, String data) {
        return ScreenMirrorProto.FrameDataEntity.newBuilder().setFrameIndex(frame).setDataTypeValue(type)
                .setPackageIndex(index).setPackageTotal(total).setData(ByteString.copyFromUtf8(data)).build();
    }

    /** A live pool of a new MirrorService whose frames are collected in shown. */
    private static MirrorFramePool preparedPool(List<FrameData> shown) {
        // get() without create(), so none of the service's lifecycle callbacks run; the instance
        // is only a target for listeners.
        MirrorService service = Robolectric.buildService(MirrorService.class).get();
        service.addMirrorInfoListener(new MirrorService.MirrorInfoListener() {
            // The tests assert right after putFrameData with no waiting, so they rely on frames
            // reaching this listener on the calling thread.
            @Override public void onFrame(FrameData frameData) { shown.add(frameData); }
            @Override public void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity info) { }
        });
        MirrorFramePool pool = new MirrorFramePool(service);
        // The pool must be prepared before it accepts packages; start() is left to each test so it
        // can feed packages on either side of it.
        pool.prepare(true);
        return pool;
    }

    /** Before the renderer starts only a config frame opens the pool; afterwards frames leave whole and in order. */
    @Test
    public void framePoolJoinsPackagesAndStartsAtConfig() {
        List<FrameData> shown = new ArrayList<>();
        MirrorFramePool pool = preparedPool(shown);
        // An ordinary frame that arrives before start is expected never to appear, since only a
        // config frame may open the pool.
        pool.putFrameData(part(0, 1, 0, 1, "lost"));
        // The config frame arrives before start, is held, and is the first frame shown once start
        // runs.
        pool.putFrameData(part(1, 2, 0, 1, "C"));
        pool.start();
        // Frame 2's packages arrive in reverse order, so the pool has to join by package index:
        // the result must be "AB", not "BA".
        pool.putFrameData(part(2, 1, 1, 2, "B"));
        pool.putFrameData(part(2, 1, 0, 2, "A"));

        assertEquals(2, shown.size());
        assertEquals(2, shown.get(0).type);
        assertEquals("C", new String(shown.get(0).data));
        assertEquals(1, shown.get(1).type);
        assertEquals("AB", new String(shown.get(1).data));
        assertEquals(1, shown.get(1).frameCount);
    }

    /** A config frame split in two packages before start is joined, and a frame behind it leaves with it. */
    @Test
    public void framePoolJoinsConfigPackagesBeforeStart() {
        List<FrameData> shown = new ArrayList<>();
        MirrorFramePool pool = preparedPool(shown);
        // Both packages of config frame 1 arrive before start and must be joined into "CD" while
        // the pool is still closed.
        pool.putFrameData(part(1, 2, 0, 2, "C"));
        pool.putFrameData(part(1, 2, 1, 2, "D"));
        pool.start();
        // This frame comes after start and must follow the config frame, so the list holds "CD"
        // then "A".
        pool.putFrameData(part(2, 1, 0, 1, "A"));

        assertEquals(2, shown.size());
        assertEquals("CD", new String(shown.get(0).data));
        assertEquals("A", new String(shown.get(1).data));
    }

    /** A frame that lost a package is dropped once the frames behind it are more than two ahead. */
    @Test
    public void framePoolDropsAFrameThatLostAPackage() {
        List<FrameData> shown = new ArrayList<>();
        MirrorFramePool pool = preparedPool(shown);
        pool.start();
        // Frame 0 announces two packages but only package 0 ever comes.
        pool.putFrameData(part(0, 1, 0, 2, "A"));
        // After frame 3 arrives the newest frame is 3 ahead of frame 0, which is more than two, so
        // frame 0 is given up. Frames 1 to 3 then leave in order: 3 frames shown, starting with
        // F1.
        for (int frame = 1; frame <= 3; frame++) {
            pool.putFrameData(part(frame, 1, 0, 1, "F" + frame));
        }

        assertEquals(3, shown.size());
        assertEquals("F1", new String(shown.get(0).data));
    }

    /** Disconnecting the bound mirror service tells the state listeners that it is gone. */
    @Test
    public void disconnectServiceTellsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // The created service's binder is registered for the MirrorService intent, so
        // connectService's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MirrorService.class),
                new ComponentName(app, MirrorService.class), Robolectric.buildService(MirrorService.class).get().onBind(null));
        MirrorManager manager = MirrorManager.getInstance();
        manager.setContext(app);
        manager.connectService();
        // The bind's connected callback comes through the main looper; idling finishes the
        // connection before the listener is added.
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> states = new ArrayList<>();
        // The listener is added only after connecting, yet the expected list starts with true. The
        // test therefore expects the current state on registration, then false on disconnect.
        manager.addListener(states::add);
        manager.disconnectService();

        assertEquals(Arrays.asList(true, false), states);
    }

    /** A begin whose codec parameters hold a zero is refused with InvalidOperation. */
    @Test
    public void beginWithZeroCodecParameterIsRefused() throws Exception {
        // Only the bit rate is zero; frame rate and I-frame interval are nonzero, so one zero
        // value is enough to be refused.
        ScreenMirrorProto.MirrorInfoEntity begin = ScreenMirrorProto.MirrorInfoEntity.newBuilder().setScreenWidth(1080).setScreenHeight(1920)
                .setCodecInfo(ScreenMirrorProto.CodecInfoEntity.newBuilder().setBitRate(0).setFrameRate(30).setIFrameInterval(1)).build();
        PackageProto.PackageEntity request = PackageProto.PackageEntity.newBuilder().setId(ByteString.copyFromUtf8("begin-request-01"))
                .setType(PackageProto.EntityType.ScreenMirrorBegin).setContent(begin.toByteString()).build();
        // The processor is called directly. The reply message is a PackageEntity whose content
        // parses as a FeedbackEntity that echoes the request id.
        PackageProto.PackageEntity reply = (PackageProto.PackageEntity) new ScreenMirrorBeginProcessor().process(request, true).getMessage();
        PackageProto.FeedbackEntity feedback = PackageProto.FeedbackEntity.parseFrom(reply.getContent());
        assertEquals(PackageProto.FeedbackType.Refuse, feedback.getType());
        assertEquals(PackageProto.FeedbackError.InvalidOperation, feedback.getError());
        assertEquals(request.getId(), feedback.getRequestId());
    }

    /** A toast sent through the receiver's toast sender is shown. */
    @Test
    public void toastSenderShowsTheToast() {
        ToastSender.getInstance().showToast(R.string.app_name);
        // The looper is idled before reading, so a toast posted to the main thread is counted too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }
}
