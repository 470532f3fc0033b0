/*
 * Keeps a set of discovered UPnP devices and tells registered listeners when devices appear or
 * disappear. init() clears the set and subscribes to router state from DlnaManager and to the
 * jUPnP registry; destroy() undoes both, clears the set and drops all listeners. Each search
 * records its header, and deviceAdded reports only devices matching that header, so nothing is
 * reported before the first search. Losing the network or hotspot clears the set and tells
 * listeners with the remove-all flag.
 */
package dlna;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class DlnaManager2 extends DefaultRegistryListener implements  DlnaManager.RouterStateListener
{
    public interface DlnaManagerListener
    {
        void onDeviceAdded(Device device);

        void onDeviceRemoved(Device device, boolean bRemoveAll);
    }

    /**
     * Insertion-ordered and free of duplicates, so a device passed in twice is stored once, though
     * listeners hear of it each time.
     */
    private final LinkedHashSet<Device> devices = new LinkedHashSet<>();
    private final ArrayList<DlnaManagerListener> listeners = new ArrayList<>();
    private Logger logger= Logger.getLogger("DLNAManager");
    /**
     * Written by search and read in deviceAdded; while it is null, added devices are not reported
     * at all.
     */
    private volatile UpnpHeader pendingSearchHeader;

    private void notifyDeviceAdded(Device device)
    {
        synchronized (this.devices)
        {
            this.devices.add(device);
        }

        // Listeners are called while holding the listeners lock, which is taken only after the
        // devices lock is released.
        synchronized (this.listeners)
        {
            for (DlnaManagerListener listener : this.listeners)
            {
                listener.onDeviceAdded(device);
            }
        }
    }

    private void notifyDeviceRemoved(Device device, boolean bRemoveAll)
    {
        synchronized (this.devices)
        {
            // A null device is also treated as remove-all, so the whole set is cleared.
            if (bRemoveAll || device == null)
            {
                this.devices.clear();
            }
            else
            {
                this.devices.remove(device);
            }
        }

        synchronized (this.listeners)
        {
            for (DlnaManagerListener listener : this.listeners)
            {
                listener.onDeviceRemoved(device, bRemoveAll);
            }
        }
    }

    private boolean search(UpnpHeader header, int second)
    {
        Registry registry = DlnaManager.getInstance().getRegistry();
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();

        if ((registry == null) || (controlPoint == null))
        {
            // No search is sent while DlnaManager lacks a registry or a control point.
            return false;
        }

        // Stored before the search goes out so that devices answering it are filtered against this
        // header.
        this.pendingSearchHeader = header;

        // 未指定搜索头时搜索全部设备
        controlPoint.search(header == null ? new STAllHeader() : header, second);

        return true;
    }

    public void destroy()
    {
        logger.info("destroy");

        DlnaManager.getInstance().removeRouterListener(this);

        Registry registry = DlnaManager.getInstance().getRegistry();
        if (registry != null)
        {
            registry.removeListener(this);
        }

        resetDevices();

        synchronized (this.listeners)
        {
            this.listeners.clear();
        }
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {

        try {
            super.deviceAdded(registry, device);

            if (device != null) {
                device.getDetails();
            }

            // Read once into a local so that a concurrent search cannot swap the header partway
            // through the match.
            UpnpHeader header = this.pendingSearchHeader;
            if (header == null) {
                return;
            }

            boolean matched = true;

            // Any other header type, such as STAllHeader, matches every device. A DeviceTypeHeader
            // needs an equal device type, and a ServiceTypeHeader needs at least one service of
            // that type; a device with no services array never matches it.
            if (header instanceof DeviceTypeHeader) {
                if (!((DeviceTypeHeader)header).getValue().equals(device.getType())) {
                    matched = false;
                }
            } else if (header instanceof ServiceTypeHeader) {
                matched = false;
                ServiceType serviceType = ((ServiceTypeHeader)header).getValue();
                Service[] services = device.getServices();
                if (services != null) {
                    int count = services.length;
                    int index = 0;

                    while(true) {
                        matched = false;
                        if (index >= count) {
                            break;
                        }

                        if (serviceType.equals(services[index].getServiceType())) {
                            matched = true;
                            break;
                        }

                        ++index;
                    }
                }
            }

            if (matched) {
                this.notifyDeviceAdded(device);
                return;
            }
        } catch (Exception e) {
            // On an exception the device is only logged and is neither stored nor reported.
            logger.error("deviceAdded Exception:" + e.toString());
        }

    }

    @Override
    public void deviceRemoved(Registry paramRegistry, Device device)
    {
        super.deviceRemoved(paramRegistry, device);

        if (device != null)
        {
            device.getDetails();
        }

        // The removal is reported even for devices that were never added or were filtered out by
        // the search header.
        notifyDeviceRemoved(device, false);
    }

    public void init()
    {
        logger.info("init");

        // Starts from an empty set, and listeners are told so before the subscriptions are made.
        resetDevices();

        DlnaManager.getInstance().addRouterListener(this);

        Registry registry = DlnaManager.getInstance().getRegistry();
        if (registry != null)
        {
            // If the registry is absent, no registry listener is added by this call.
            registry.addListener(this);
        }
    }

    public void addListener(DlnaManagerListener dlnaManagerListener)
    {
        if (dlnaManagerListener == null)
        {
            return;
        }

        synchronized (this.listeners)
        {
            this.listeners.add(dlnaManagerListener);
        }
    }

    public boolean searchAll(int second)
    {
        logger.info("search"+second);
        return search(new STAllHeader(), second);
    }

    public boolean searchDeviceType(DeviceType deviceType, int second)
    {
        if (deviceType != null)
        {
            logger.info("search DeviceType:"+deviceType.getDisplayString());
            return search(new DeviceTypeHeader(deviceType), second);
        }
        // A null type falls back to searching for all devices.
        return searchAll(second);
    }

    public boolean searchServiceType(ServiceType serviceType, int second)
    {
        if (serviceType != null)
        {
            logger.info("search ServiceType:"+serviceType.getType());
            return search(new ServiceTypeHeader(serviceType), second);
        }

        return searchAll(second);
    }

    public void removeListener(DlnaManagerListener dlnaManagerListener)
    {
        if (dlnaManagerListener == null)
        {
            return;
        }

        synchronized (this.listeners)
        {
            this.listeners.remove(dlnaManagerListener);
        }
    }

    @Override
    public void onNetworkChanged(boolean available)
    {
        // Only a loss matters here; regaining connectivity leaves the set as it is until devices
        // are added again.
        if (!available)
            resetDevices();
    }

    @Override
    public void onHotspotChanged(boolean available)
    {
        if (!available)
            resetDevices();
    }

    public void resetDevices()
    {
        // Passing a null device with the remove-all flag clears the set and tells listeners to
        // drop everything.
        notifyDeviceRemoved(null, true);
    }
}
