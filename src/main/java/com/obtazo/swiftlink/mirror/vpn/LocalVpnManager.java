/*
 * Starts and binds a local VPN service on connect, keeps the service instance Android hands back,
 * and on disconnect stops the VPN, unbinds and stops the service. The connect and disconnect
 * methods share the vpnService reference and the connecting flag with the ServiceConnection
 * callbacks: connect raises the flag, and either callback clears it.
 */
package com.obtazo.swiftlink.mirror.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import vpn.VpnController;

import com.obtazo.swiftlink.mirror.core.MirrorManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class LocalVpnManager implements VpnController {

    private Context context;
    private ArrayList<MirrorManager.MirrorConnectListener> listeners = new ArrayList<>();
    /**
     * Stays true from the bind request until a callback fires, disconnect runs or the start fails,
     * so repeated connect calls issue no second bind while one is pending.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private Logger logger = Logger.getLogger(getClass());
    private LocalVPNService vpnService;
    private boolean initialized = false;
    private boolean released = false;
    private boolean enabled = false;
    private String localAddress = "";
    private String remoteAddress = "";

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            logger.debug("onLocalVPNServiceConnected");
            // The cast requires the service's onBind to return a LocalVPNService.LocalBinder; any
            // other binder throws ClassCastException here.
            vpnService = ((LocalVPNService.LocalBinder)service).getService();
            connecting.set(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logger.debug("onLocalVPNServiceDisconnected");
            // Clearing both fields after the service is lost lets the next connect bind again.
            vpnService = null;
            connecting.set(false);
        }
    };

    public LocalVpnManager(Context context) {
        this.context = context;
    }

    @Override
    public void connect() {
        logger.debug("ConnectLocalVPNService:"+(vpnService == null) +" "+(connecting.get()));
        try {
            if(vpnService == null && !connecting.get()) {
                connecting.set(true);
                Intent intent = new Intent(context, LocalVPNService.class);
                // Starting before binding keeps the service alive after an unbind, which is why
                // disconnect also calls stopService.
                context.startService(intent);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){
            logger.error("ConnectLocalVPNService:"+e);
            // Resetting the flag after a failure lets a later connect retry.
            connecting.set(false);
        }
    }

    @Override
    public void disconnect() {
        logger.debug("disconnectLocalVPNService:"+(vpnService != null));
        if (vpnService != null) {
            vpnService.stopVpn();
            vpnService = null;
            connecting.set(false);
            try{
                context.unbindService(serviceConnection);
            }catch (Exception e){
                logger.error("disconnectService: +" + e.toString());
            }
        }
        // Runs even when no service is held, so a service whose bind has not yet completed is
        // still stopped.
        try{
            context.stopService(new Intent(context, LocalVPNService.class));
        } catch (Exception e) {
            logger.error("disconnectService: +" + e.toString());
        }
    }

    @Override
    public String getLocalAddress() {
        // A fixed value, independent of whether the service is connected.
        return "7.7.7.7";
    }
}
