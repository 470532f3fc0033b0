package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.MirrorReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/**
 * The receiver as MainActivity's receiver card opens it, after the app's initApp: Wi-Fi up,
 * MirrorReceiverActivity started, its MirrorManager bound to a running MirrorService (Robolectric
 * binds only services it is given).
 */
public final class ReceiverRig {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MirrorService> service;
    public final ActivityController<MirrorReceiverActivity> receiver;
    public final int port;

    public ReceiverRig(boolean forMirror) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MirrorApplication.getInstance().initApp();
        service = Robolectric.buildService(MirrorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class),
                service.get().onBind(null));
        receiver = Robolectric.buildActivity(MirrorReceiverActivity.class,
                new Intent(app, MirrorReceiverActivity.class).putExtra("is_for_mirror", forMirror)).setup();
        waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Prepared);
        port = MirrorManager.getInstance().getConnectionInfo().getPort();
    }

    /** Runs the main looper until the condition holds (the receiver's threads report through it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the receiver screen started of the given class. */
    Intent started(Class<?> screen) {
        for (Intent next; (next = shadowOf(receiver.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    public void close() {
        receiver.pause().stop().destroy();
        service.destroy();
    }
}
