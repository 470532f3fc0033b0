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

import org.greenrobot.eventbus.EventBus;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The receiver as MainActivity's receiver card opens it, after the app's initApp: Wi-Fi up,
 * MirrorReceiverActivity started, its MirrorManager bound to a running MirrorService and DlnaManager
 * to the UPnP service (Robolectric binds only services it is given).
 */
public final class ReceiverRig {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MirrorService> service;
    final ServiceController<AndroidUpnpServiceImpl> upnp;
    public final ActivityController<MirrorReceiverActivity> receiver;
    public final int port;

    public ReceiverRig(boolean forMirror) throws Exception {
        // A fresh bus, as a new process has: an earlier test may have left the bus's main-thread
        // delivery waiting on a looper message that Robolectric's reset dropped.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MirrorApplication.getInstance().initApp();
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidUpnpServiceImpl.class),
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        service = Robolectric.buildService(MirrorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MirrorService.class),
                new ComponentName(app, MirrorService.class), service.get().onBind(null));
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

    /** The next activity the receiver screen starts of the given class (its status reaches the screen through the main looper). */
    Intent started(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(receiver.get()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public void close() {
        receiver.pause().stop().destroy();
        service.destroy();
        upnp.destroy();
    }
}
