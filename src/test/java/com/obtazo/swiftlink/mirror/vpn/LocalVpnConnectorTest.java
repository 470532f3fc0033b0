package com.obtazo.swiftlink.mirror.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalVpnConnectorTest {

    /** The car-browser mirror's VPN: started and bound, reached at 7.7.7.7, stopped again. */
    @Test
    public void startsAndStopsLocalVpn() {
        Application app = RuntimeEnvironment.getApplication();
        LocalVPNService vpnService = Robolectric.buildService(LocalVPNService.class).create().get();
        // The created service's binder is registered by component name, so the connector's bind
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVPNService.class), vpnService.onBind(new Intent()));
        LocalVpnConnector vpn = new LocalVpnConnector(app);
        vpn.connect();
        // Idling delivers the connected callback; the address is read only after that.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService and stopService calls, and the test reads them back in
        // order.
        assertEquals(LocalVPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("7.7.7.7", vpn.getVirtualAddress());
        vpn.disconnect();
        assertEquals(LocalVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
