package dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric hands bindService no binder until one is registered: the UPnP service is created and
 * its binder registered, as Android would bind it, and DlnaManager connects to it on 127.0.0.1.
 */
public class UpnpBinding {
    public static ServiceController<AndroidUpnpServiceImpl> connect() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        DlnaManager.getInstance().setContext(app);
        DlnaManager.getInstance().setIpAddress("127.0.0.1");
        DlnaManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();
        return upnp;
    }
}
