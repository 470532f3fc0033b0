/*
 * The interface is created by startVpn on a start command and closed by stopVpn on revoke, on
 * destroy, or when a bound caller asks. Both methods are synchronized on the service, so a start
 * and a stop cannot interleave. The null check on vpnInterface makes a repeated start keep the one
 * interface and a repeated stop do nothing.
 */
package com.obtazo.swiftlink.mirror.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import org.apache.log4j.Logger;

/**
 * The local VPN: an interface holding the address 7.7.7.7 (LocalVpnConnector.getVirtualAddress), so
 * a browser on the other end reaches the browser mirror server at 7.7.7.7:8000. Bound in-process
 * through LocalBinder; the system binds it through VpnService's own interface.
 */
public class LocalVPNService extends VpnService {
    private static final String VIRTUAL_ADDRESS = "7.7.7.7";
    private final Logger logger = Logger.getLogger("LocalVPNService");
    /**
     * Null while no interface is up; non-null means established and not yet closed.
     */
    private ParcelFileDescriptor vpnInterface;

    public class LocalBinder extends Binder {
        public LocalVPNService getService() {
            return LocalVPNService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startVpn();
        // Not sticky: after killing the service, the system does not restart it by itself, so the
        // VPN comes back only when the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // bind, including a null intent, gets the in-process LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new LocalBinder();
    }

    synchronized void startVpn() {
        if (vpnInterface == null) {
            try {
                vpnInterface = new Builder().setSession("Screen Mirror").addAddress(VIRTUAL_ADDRESS, 32)
                        .addRoute(VIRTUAL_ADDRESS, 32).establish();
                logger.info("local vpn started: " + (vpnInterface != null));
            } catch (Exception e) {
                logger.error("local vpn start failed: " + e);
            }
        }
    }

    public synchronized void stopVpn() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (Exception e) {
                logger.error("local vpn stop failed: " + e);
            }
            // Cleared even when close throws, so a later startVpn builds a new interface.
            vpnInterface = null;
        }
    }

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
