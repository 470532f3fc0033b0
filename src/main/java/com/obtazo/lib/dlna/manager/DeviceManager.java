/*
 * Tracks the UPnP devices found by the DlnaManager registry, keeps those that match the latest
 * search filter, and tells listeners about additions and removals. Call init to subscribe to
 * registry and router events, then one of the search overloads, because deviceAdded reports
 * nothing until a search header is set. destroy unsubscribes and drops all devices and listeners.
 * The device set and the listener list each have their own lock, and the selected device uses this
 * object's monitor. Network or hotspot shutdown and clearDevice empty the set and send listeners a
 * removal with a null device and rebootDevices true.
 */
package com.obtazo.lib.dlna.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import dlna.DlnaManager;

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

public class DeviceManager extends DefaultRegistryListener implements DlnaManager.RouterStateListener{

    /**
     * Insertion-ordered, so getDevices returns devices in the order they were reported. A device
     * already present (by equals) is not added twice.
     */
    private final LinkedHashSet<Device> mDeviceSet = new LinkedHashSet<Device>();
    private final ArrayList<DeviceChangeListener> mListeners
            = new ArrayList<DeviceManager.DeviceChangeListener>();

    /**
     * Filter used by deviceAdded. Every search call replaces it, and it is read without a lock. It
     * is null until the first search, so nothing is reported before then.
     */
    private UpnpHeader mSearchHeader;

    private Logger mLogger;
    public DeviceManager(){
        mLogger = Logger.getLogger(this.getClass());
    }

    /**
     * Clears first so listeners start from an empty list. If the registry is not available yet,
     * this manager gets no registry events.
     */
    public void init() {
        mLogger.info("init");
        clearDevice();
        DlnaManager.getInstance().addRouterListener(this);
        Registry registry = DlnaManager.getInstance().getRegistry();
        if(registry != null)registry.addListener(this);
    }

    public void destroy() {
        mLogger.info("destroy");
        DlnaManager.getInstance().removeRouterListener(this);
        Registry registry = DlnaManager.getInstance().getRegistry();
        if(registry != null)registry.removeListener(this);
        // Listeners are cleared only after clearDevice, so they still receive the final clear-all
        // removal.
        clearDevice();
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    public void registerDeviceChangeListener(DeviceChangeListener listener) {
        if(listener != null){
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }
    }


    public void unregisterDeviceChangeListener(DeviceChangeListener listener) {
        if(listener != null){
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }
    }


    /**
     * Listeners are called on the caller's thread while the list lock is held. A callback should
     * not register or unregister listeners, because the list is being iterated directly.
     */
    private void reportDeviceAdded(Device device){
        synchronized (mDeviceSet) {
            mDeviceSet.add(device);
        }
        synchronized (mListeners) {
            for(DeviceChangeListener listener : mListeners) {
                listener.onDeviceAdded(device);
            }
        }
    }

    /**
     * A null device or rebootDevices true empties the whole set; otherwise only that device is
     * removed. Listeners are told in both cases, even when the device was never in the set.
     */
    private void reportDeviceRemoved(Device device, boolean rebootDevices){
        synchronized (mDeviceSet) {
            if(rebootDevices || device == null) {
                mDeviceSet.clear();
            }else{
                mDeviceSet.remove(device);
            }
        }
        synchronized (mListeners) {
            for(DeviceChangeListener listener : mListeners) {
                listener.onDeviceRemoved(device, rebootDevices);
            }
        }
    }

    /**
     * Only a closed network clears devices. Reopening it adds nothing back by itself.
     */
    @Override
    public void onNetworkChanged(boolean lanOpen) {
       if(lanOpen == false){
            clearDevice();
       }
    }

    @Override
    public void onHotspotChanged(boolean apOpen) {
        if(apOpen == false){
            clearDevice();
        }
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {
        super.deviceAdded(registry, device);
        if(device != null && device.getDetails() != null){
            mLogger.info("find device  name :" + device.getDetails().getFriendlyName() + "   deviceID: " + device.getIdentity().getUdn().getIdentifierString());
        }
        // The header is copied once so a concurrent search cannot swap it mid-check. An
        // STAllHeader matches neither branch below and lets every device through.
        UpnpHeader header = mSearchHeader;
        if(header == null)return;
        if(header instanceof DeviceTypeHeader){
            if(!((DeviceTypeHeader) header).getValue().equals(device.getType()))return;
        }else if(header instanceof ServiceTypeHeader) {
            ServiceType deviceType = ((ServiceTypeHeader) header).getValue();
            boolean isMatch = false;
            Service[] services = device.getServices();
            if (null != services) {
                for (Service service : services) {
                    if (deviceType.equals(service.getServiceType())) {
                        isMatch = true;
                        break;
                    }
                }
            }
            if (!isMatch) {
                return;
            }
        }
        reportDeviceAdded(device);
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        super.deviceRemoved(registry, device);
        if(device != null && device.getDetails() != null) {
            mLogger.info("deviceRemoved :" + device.getDetails().getFriendlyName());
        }
        // Removals are not filtered by the search header, unlike additions.
        reportDeviceRemoved(device, false);
    }



    /**
     * Returns a snapshot copy, so callers can iterate it while discovery keeps changing the set.
     */
    public Collection<Device> getDevices(){
        synchronized (mDeviceSet) {
            return new ArrayList<Device>(mDeviceSet);
        }
    }

    public int getDeviceCount() {
        synchronized (mDeviceSet) {
            return mDeviceSet.size();
        }
    }

    public void clearDevice() {
        reportDeviceRemoved(null, true);
    }

    public boolean search(int mxSearchSecond){
        mLogger.info("search" + mxSearchSecond);
        return search(new STAllHeader(), mxSearchSecond);
    }

    /**
     * A null type falls back to an all-devices search.
     */
    public boolean search(DeviceType deviceType, int mxSearchSecond){
        if(deviceType != null){
            mLogger.info("search DeviceType:" + deviceType.getDisplayString());
            return search(new DeviceTypeHeader(deviceType), mxSearchSecond);
        }
        return search(mxSearchSecond);
    }

    public boolean search(ServiceType deviceType, int mxSearchSecond) {
        if (null != deviceType) {
            mLogger.info("search ServiceType:" + deviceType.getType());
            return search(new ServiceTypeHeader(deviceType), mxSearchSecond);
        }
        return search(mxSearchSecond);
    }

    /**
     * Returns false without touching the filter when DlnaManager has no registry or control point.
     * Devices the registry already knows but the set lacks go through deviceAdded first, so they
     * are reported under the new filter without waiting for replies. mxSearchSecond is passed to
     * the control point as the MX wait.
     */
    private boolean search(UpnpHeader header, int mxSearchSecond){
        Registry registry = DlnaManager.getInstance().getRegistry();
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
        if(registry == null || controlPoint == null)return false;
        mSearchHeader = header;
        for(Device device : registry.getDevices()){
            boolean known;
            synchronized (mDeviceSet) {
                known = mDeviceSet.contains(device);
            }
            if(!known)deviceAdded(registry, device);
        }
        controlPoint.search(header != null ? header : new STAllHeader(), mxSearchSecond);
        return true;
    }
    
    /**
     * Selection is separate from the device set: a selected device stays selected after it is
     * removed.
     */
    private Device mSelectedDevice;
    public void selectDevice(Device device) {
        synchronized (this) {
            mSelectedDevice = device;
        }
    }
    public boolean isDeviceSelected() {
        synchronized (this) {
            return mSelectedDevice != null;
        }
    }
    public Device getSelectedDevice() {
        synchronized (this) {
            return mSelectedDevice;
        }
    }
    /**
     * Online means the selected device is still in the current snapshot, compared with
     * Device.equals. Returns false when nothing is selected.
     */
    public boolean isSelectedDeviceOnline() {
        Device deivce = getSelectedDevice();
        if(deivce != null) {
            Collection<Device> deviceSet = getDevices();
            if(deviceSet.contains(deivce)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks run on whichever thread caused the change: a registry event, a search, or
     * clearDevice.
     */
    public interface DeviceChangeListener {
        void onDeviceAdded(Device device);

        /**
         * @param rebootDevices when true , means clear all
         */
        void onDeviceRemoved(Device device, boolean rebootDevices);
    }
}
