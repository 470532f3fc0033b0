/*
 * Keeps one list of cast targets in step with device discovery for the activities built on it.
 * UPnP devices reported by DlnaManager2 and Chromecast routes reported by the MediaRouter callback
 * are wrapped as renderers, then added to both deviceAdapter and the RenderManager singleton and
 * removed from both when they go away. afterInit registers every listener and onDestroy
 * unregisters them. Network and access-point changes all lead to retryConnect, which restarts the
 * AV transport search and passes the current device to the application. deviceAdapter is
 * dereferenced without a null check, so a subclass must set it before any discovery callback
 * arrives.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.util.NetworkMonitor;

import app.adapter.DeviceAdapter;
import dlna.DlnaManager;
import dlna.DlnaManager2;
import render.CastRenderer;
import render.RenderManager;
import render.UpnpRenderer;

import org.jupnp.model.meta.Device;

/**
 * DLNA connection Activity
 */
public abstract class DlnaConnectionActivity extends ToolbarActivity
        implements DlnaManager.ConnectionListener,
        DlnaManager2.DlnaManagerListener,
        NetworkMonitor.ConnectionListener,
        NetworkMonitor.ApStateListener {

    /** Render device list adapter */
    protected DeviceAdapter deviceAdapter = null;
    /** Current connected device information */
    protected DeviceInfo deviceInfo = null;
    /**
     * Shared singleton, used here only for its connection events. dlnaManager2 is created per
     * activity and does the actual search.
     */
    private DlnaManager dlnaManager = null;
    protected DlnaManager2 dlnaManager2 = null;
    /**
     * Both Cast fields stay null when Play services are unavailable or their setup throws, which
     * is why onDestroy checks mediaRouter before using it.
     */
    private CastContext castContext = null;
    private MediaRouter mediaRouter = null;

    private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            baseLogger.debug("onRouteAdded: " + route.getName());
            CastRenderer renderer = (CastRenderer) RenderManager.getInstance().findControllable(route.getId());
            // A new route is stored in the adapter and in RenderManager, so a later removal by the
            // route id finds it in both. A route already known only gets its RouteInfo refreshed,
            // which avoids a duplicate list entry.
            if (renderer == null) {
                renderer = new CastRenderer(route);
                deviceAdapter.addDevice(renderer);
                RenderManager.getInstance().addTarget(renderer);
            } else {
                renderer.setRoute(route);
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            baseLogger.debug("onRouteChanged: route name:" + route.getName() + "route Id: " + route.getId());
            CastRenderer renderer = (CastRenderer) RenderManager.getInstance().findControllable(route.getId());
            // Same handling as onRouteAdded, so a change event for a route not yet seen still
            // registers it.
            if (renderer == null) {
                renderer = new CastRenderer(route);
                deviceAdapter.addDevice(renderer);
                RenderManager.getInstance().addTarget(renderer);
            } else {
                renderer.setRoute(route);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            baseLogger.debug("onRouteRemoved: " + route.getName());
            // Removes by route id from both collections, mirroring how the route was added.
            RenderManager.getInstance().removeTarget(route.getId());
            deviceAdapter.removeDeviceById(route.getId());
        }
    };

    private void registerChromeCast() {
        // Zero is the success result of the availability check. Only then are the Cast singletons
        // fetched, and any exception is logged and leaves them null.
        boolean hasGms = com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == 0;

        if (hasGms) {
            try {
                castContext = CastContext.getSharedInstance(getApplicationContext());
                mediaRouter = MediaRouter.getInstance(getApplicationContext());
            } catch (Exception e) {
                Log.e("registerChromeCast: ", e.toString());
            }
        }
    }

    /** Update current device */
    private void updateCurrentDevice(){
        // Hands the selected device to the application, or null when none is selected.
        if (deviceInfo != null) {
            MirrorApplication.getInstance().setCallback(deviceInfo.getDevice());
        } else {
            MirrorApplication.getInstance().setCallback(null);
        }
    }

    /**
     * Create a renderer from a UPnP device
     * @param device UPnP device
     * @return renderer for the device
     */
    protected UpnpRenderer createDeviceInfo(Device device) {
        UpnpRenderer renderer;
        // Devices the search service recognises carry an ip, port and app id taken from its
        // DeviceItem. Other UPnP devices get nulls for all three.
        if (DeviceSearchService.isAppDevice(device)) {
            DeviceItem item = DeviceSearchService.getDeviceItem(device);
            renderer = new UpnpRenderer(device, item.getDeviceIp(), item.getDevicePort(), item.getDeviceAppId());
        } else {
            renderer = new UpnpRenderer(device, null, null, null);
        }
        return renderer;
    }

    @Override
    public final void onDlnaConnectionChanged(boolean connect) {
        // The manager is initialised before the search starts. A disconnect does nothing here.
        if (connect) {
            dlnaManager2.init();
            dlnaManager2.searchServiceType(DlnaManager.avTransportType, 10);
        }
    }

    /**
     * Network connection status change callback
     */
    protected void retryConnect(boolean hasWifi, String ssid, String wifiIp) {
        // This base version ignores its arguments. It only re-runs the search and refreshes the
        // current device, and subclasses may override it.
        dlnaManager2.searchServiceType(DlnaManager.avTransportType, 10);
        updateCurrentDevice();
    }

    @Override
    protected void afterInit() {
        // dlnaManager2 is created before the network listeners are added, because their callbacks
        // reach retryConnect, which dereferences it.
        dlnaManager2 = new DlnaManager2();
        dlnaManager2.addListener(this);

        dlnaManager = DlnaManager.getInstance();
        dlnaManager.addConnectionListener(this);

        NetworkMonitor.getInstance().addConnectionListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
        Log.i("scanChromeCast", "Start");
        registerChromeCast();
        Log.i("scanChromeCast", "end");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters in roughly the reverse order of afterInit and destroys the per-activity
        // manager.
        if (null != mediaRouter)
            mediaRouter.removeCallback(routeCallback);
        dlnaManager2.removeListener(this);
        dlnaManager2.destroy();
        dlnaManager.removeConnectionListener(this);
        NetworkMonitor.getInstance().removeConnectionListener(this);
        NetworkMonitor.getInstance().removeApListener(this);
    }

    @Override
    public void onDeviceRemoved(final Device device, final boolean removeAll) {
        // Discovery callbacks may arrive off the main thread. The adapter is only changed inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a single device, a freshly built renderer is passed to the adapter for
                // matching, and RenderManager is keyed by the device UDN string. A removeAll flag
                // or a null device clears both collections.
                if (!removeAll && device != null) {
                    deviceAdapter.removeDevice(createDeviceInfo(device));
                    RenderManager.getInstance().removeTarget(device.getIdentity().getUdn().getIdentifierString());
                } else {
                    deviceAdapter.clear();
                    RenderManager.getInstance().clear();
                }
            }
        });
    }

    @Override
    public void onDeviceAdded(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpnpRenderer renderer = createDeviceInfo(device);
                deviceAdapter.addDevice(renderer);
                RenderManager.getInstance().addTarget(renderer);
            }
        });

    }

    @Override
    public final void onApStateChanged(boolean hasAP, String apName, String apIp) {
        retryConnect(hasAP, apName, apIp);
    }

    @Override
    public final void onConnectionChanged(boolean wsConnected, int wsCode, String wsText, String wsIp) {
        retryConnect(NetworkMonitor.getInstance().hasWifi(), wsText, wsIp);
    }
}
