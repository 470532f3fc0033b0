package dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric hands bindService no binder until one is registered: the UPnP service is created and
 * its binder registered, as Android would bind it, and DlnaManager is pointed at 127.0.0.1.
 */
public class UpnpBinding {
    public static ServiceController<AndroidUpnpServiceImpl> register() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidUpnpServiceImpl.class),
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        DlnaManager.getInstance().setContext(app);
        DlnaManager.getInstance().setIpAddress("127.0.0.1");
        return upnp;
    }

    /** Registers the service and connects DlnaManager to it, as the screens before a cast have. */
    public static ServiceController<AndroidUpnpServiceImpl> connect() {
        ServiceController<AndroidUpnpServiceImpl> upnp = register();
        DlnaManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();
        return upnp;
    }

    /** A mirror receiver as UPnP reports it at 127.0.0.1, with the app's TV service; the search service then probes it. */
    public static RemoteDevice mirrorTv(String udn, String name) throws Exception {
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(UDN.valueOf(udn), 1800,
                new URL("http://127.0.0.1:49152/desc.xml"), null, InetAddress.getLoopbackAddress());
        RemoteService tvs = new RemoteService(DlnaManager.tvServiceType, new UDAServiceId(DlnaManager.tvServiceType.getType()),
                URI.create("/scpd.xml"), URI.create("/control"), URI.create("/event"));
        return new RemoteDevice(identity, new UDADeviceType("MirrorScreen", 1), new DeviceDetails(name), tvs);
    }
}
