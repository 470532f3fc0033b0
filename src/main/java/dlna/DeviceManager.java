/*
 * Relays device changes from a jUPnP registry to a list of DeviceListener callbacks and starts
 * background searches for devices. start() attaches this object to the registry that DlnaManager
 * supplies and clears the last-added time. stop() detaches it, sends onDevicesCleared to every
 * listener and then empties the list. Each registry addition records the current time, and
 * restartIfStale() compares that time against a 60-second window to decide whether to ask
 * DlnaManager to restart the service. The listener list is shared state guarded by its own
 * monitor, and search() runs on a new thread guarded by an atomic flag.
 */
package dlna;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class DeviceManager extends DefaultRegistryListener {

    /**
     * addListener, removeListener, stop and the notify methods synchronize on this list.
     */
    private final ArrayList<DeviceListener> listeners = new ArrayList<>();

    private Logger logger = Logger.getLogger("DeviceManager T");
    private String logTag = "DeviceManager d";

    private UpnpHeader searchHeader;
    /**
     * Wall-clock milliseconds of the latest deviceAdded callback; 0 means no device has been added
     * since start(), and in that case restartIfStale does nothing.
     */
    private long lastDeviceAddedTime = 0L;
    /**
     * Seconds that may pass since the last addition before a restart is requested; the elapsed
     * time must be strictly greater than this value.
     */
    final long restartIntervalSeconds = 60L;

    /**
     * Holds a Boolean; search() claims it with compareAndSet.
     */
    private AtomicReference searching = new AtomicReference(false);
    private AtomicReference registered = new AtomicReference(false);

    /**
     * Callbacks run while the list's monitor is held, so a callback must not add or remove
     * listeners on the same thread, or the loop's iterator fails; this method catches nothing, so
     * such a failure reaches stop().
     */
    private void notifyDevicesCleared() {
        Log.d(logTag, "reportClearDevice ");
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onDevicesCleared();
            }
        }
    }

    /**
     * A null device is ignored; any exception, including one thrown by a listener, is logged and
     * ends the loop, so listeners later in the list miss this device.
     */
    private void notifyDeviceAdded(Device device) {

        if (device == null) {
            return;
        }

        try {
            Log.d(logTag, "reportDeviceAdded:  " + device.getDetails().getFriendlyName());
            synchronized (listeners) {
                for (DeviceListener listener : listeners) {
                    listener.onDeviceAdded(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("reportDeviceAdded Exception:" + e.toString());
        }
    }

    /**
     * Works like notifyDeviceAdded: a null device is ignored, and an exception from any listener
     * stops delivery to the remaining ones.
     */
    private void notifyDeviceRemoved(Device device) {
        if (device == null) {
            return;
        }

        try {
            logger.info("reportDeviceRemoved :  " + device.getDetails().getFriendlyName());
            synchronized (listeners) {
                for (DeviceListener listener : listeners) {
                    listener.onDeviceRemoved(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("reportDeviceRemoved Exception:" + e.toString());
        }
    }

    public DeviceManager() {
    }

    /**
     * Called on whatever thread runs deviceAdded, deviceRemoved or stop(), while the listener list
     * is locked.
     */
    public interface DeviceListener {

        public void onDeviceRemoved(Device device);

        public void onDevicesCleared();

        public void onDeviceAdded(Device device);
    }

    /**
     * Example: if the last addition was at t and now is t+61000 ms, timeRange is 61 > 60 and a
     * restart is requested; at t+60999 ms the integer division gives 60 and nothing happens.
     */
    public void restartIfStale() {
        long lastAddedTime = lastDeviceAddedTime;
        Log.d(logTag, "CheckAndRestartUPNPService mLastDeviceAddedTime:" + lastAddedTime);
        if (lastAddedTime == 0L)
            return;

        long timeRange = (System.currentTimeMillis() - lastAddedTime) / 1000L;
        if (timeRange > restartIntervalSeconds) {
            DlnaManager.getInstance().restartService();
            Log.d(logTag, "CheckAndRestartUPNPService RestartService timeRange:" + timeRange);
        } else {
            Log.d(logTag, "CheckAndRestartUPNPService don't RestartService timeRange:" + timeRange);
        }
    }

    @Override
    public void deviceAdded(final Registry registry, final Device device) {
        // The time is stored before the try block, so it is updated even when logging or
        // notification throws.
        lastDeviceAddedTime = System.currentTimeMillis();
        try {
            super.deviceAdded(registry, device);
            if (device != null && device.getDetails() != null)
                Log.d(logTag, "device added name:" + device.getDetails().getFriendlyName());
            Log.d(logTag, "reportDeviceAdded  name :" + device.getDetails().getFriendlyName());
            notifyDeviceAdded(device);

        } catch (Exception e) {
            logger.error("deviceAdded Exception:" + e.toString());
        }
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        // A removal does not touch lastDeviceAddedTime, so only additions keep restartIfStale from
        // restarting.
        super.deviceRemoved(registry, device);

        if (device != null && device.getDetails() != null)
            Log.d(logTag, "deviceRemoved :" + device.getDetails().getFriendlyName());
        notifyDeviceRemoved(device);
    }

    /**
     * Detaches from the registry before clearing, so that no new registry callbacks are delivered
     * afterwards; once stop() returns, listeners must be added again to receive events.
     */
    public void stop() {
        logger.info("destroy unregisterOnLANStatusChangedListener removeListener");

        Registry registry = DlnaManager.getInstance().getRegistry();
        if (registry != null) {
            registry.removeListener(this);
        }

        notifyDevicesCleared();
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * When the registry is null, this object is not attached, but the timestamp is still reset to
     * 0, so restartIfStale stays idle until a device is added.
     */
    public void start() {
        Registry registry = DlnaManager.getInstance().getRegistry();
        if (registry != null) {
            logger.info("init, DLNAManager Registry, addListener");
            registry.addListener(this);
            registered.set(true);
        } else {
            logger.error("init, DLNAManager Registry is null, don't addListener");
        }

        lastDeviceAddedTime = 0L;
    }

    /**
     * A null listener is ignored; duplicates are not checked, so a listener added twice receives
     * every event twice.
     */
    public void addListener(DeviceListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A call made while an earlier search thread is still running returns at once. The thread
     * clears the flag after controlPoint.search returns or throws an Exception, and also when the
     * registry or control point is missing. maxWaitSeconds is passed to the control point as the
     * time devices may take to reply.
     */
    public void search(final int maxWaitSeconds) {
        boolean state = !searching.compareAndSet(false, true);
        if (state) {
            Log.d(logTag, "searching is running, ignore search request");
            return;
        }

        Log.d(logTag, "searching is running, ignore search request");

        Thread searchthread = new Thread(new Runnable() {
            @Override
            public void run() {
                searching.set(true);
                try {
                    Registry registry = DlnaManager.getInstance().getRegistry();
                    ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
                    if (registry != null && controlPoint != null) {
                        // An ssdp:all search target asks every UPnP device and service to respond.
                        searchHeader = new STAllHeader();
                        controlPoint.search(searchHeader, maxWaitSeconds);
                        logger.info("controlPoint search..." + searchHeader.toString());
                    } else {
                        if (controlPoint == null) {
                            logger.info("controlPoint is null");
                        }

                        if (registry == null) {
                            logger.info("registry is null");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("search exception:" + e.toString());
                }
                searching.set(false);
            }
        });
        searchthread.start();
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so a listener added twice stays
     * registered once.
     */
    public void removeListener(DeviceListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
