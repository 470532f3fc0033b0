/*
 * Starts, binds and stops LocalVPNService to run a local VPN behind the VpnController interface.
 * connect starts the service and then binds it. The service reference arrives later, in
 * serviceConnection.onServiceConnected, and until then the connecting flag stops a second bind.
 * disconnect stops the VPN through the bound service, unbinds, and then stops the service.
 */
package com.obtazo.swiftlink.mirror.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import vpn.VpnController;

public class LocalVpnConnector implements VpnController {
  private Context context;
  private ArrayList listeners = new ArrayList();
  private LocalVPNService vpnService;
  private AtomicBoolean connecting = new AtomicBoolean(false);
  private Logger logger = Logger.getLogger(getClass());

  private boolean started = false;
  private boolean stopping = false;
  private boolean reconnecting = false;
  private String sessionName = "";
  private String tag = "";

  public LocalVpnConnector(Context context) {
    this.context = context;
  }

  @Override
  public void connect() {
    logger.debug("ConnectLocalVPNService:" + (vpnService == null) + " " + connecting.get());
    try {
      // A call that comes while a bind is still pending, or after the service is already held,
      // does nothing.
      if (vpnService == null && !connecting.get()) {
        connecting.set(true);
        Intent intent = new Intent(context, LocalVPNService.class);
        // A started service outlives its binding, so disconnect must also call stopService.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    } catch (Exception e) {
      logger.error("ConnectLocalVPNService:" + e);
      // Clearing the flag on failure lets a later connect try again.
      connecting.set(false);
    }
  }

  @Override
  public String getVirtualAddress() {
    // Returns this fixed address whether or not the VPN is connected.
    return "7.7.7.7";
  }

  @Override
  public void disconnect() {
    logger.debug("disconnectLocalVPNService:" + (vpnService != null));
    if (vpnService != null) {
      vpnService.stopVpn();
      vpnService = null;
      connecting.set(false);
      try {
        context.unbindService(serviceConnection);
      } catch (Exception e) {
        logger.error("disconnectService: +" + e.toString());
      }
    }
    // Runs even when vpnService is null, so a service that connect started but that is not yet
    // bound is still stopped.
    try {
      Intent intent = new Intent(context, LocalVPNService.class);
      context.stopService(intent);
    } catch (Exception e) {
      logger.error("disconnectService: +" + e.toString());
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      logger.debug("onLocalVPNServiceConnected");
      // The binder must be a LocalVPNService.LocalBinder, or this cast throws.
      vpnService = ((LocalVPNService.LocalBinder) service).getService();
      connecting.set(false);
    }

    @Override
    public void onServiceDisconnected(android.content.ComponentName name) {
      logger.debug("onLocalVPNServiceDisconnected");
      // Clearing the reference and the flag lets a later connect bind again.
      vpnService = null;
      connecting.set(false);
    }
  };
}
