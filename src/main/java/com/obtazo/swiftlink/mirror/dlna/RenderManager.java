/*
 * Keeps the process-wide registry of discovered render devices and the render control currently in
 * use. List methods are synchronized on the singleton, so adds, removals and lookups don't
 * interleave. The current control is a plain field outside that lock.
 */
package com.obtazo.swiftlink.mirror.dlna;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RenderManager {
    private static Logger Log4j = Logger.getLogger(RenderManager.class);
    /**
     * Key names offered to callers; this class never reads them itself.
     */
    public static final String Key_LastDeviceId = "LastDeviceId";
    public static final String Key_DeviceName = "DeviceName";
    public static final String Key_DisplayType = "DisplayType";
    public static final String Key_Position = "Position";
    public static final String Key_PositionList = "PositionList";
    public static final String Key_ItemIndex = "ItemIndex";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RenderManager INSTANCE;

    private ArrayList<IDevice> devices = new ArrayList<>();
    private IRenderControl mCurrentRenderControl = null;

    public static RenderManager getInstance() {
        if (INSTANCE == null) {
            synchronized (RenderManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RenderManager();
                }
            }
        }
        return INSTANCE;
    }

    public IRenderControl getCurrentRenderControl() {
        return mCurrentRenderControl;
    }

    public void setCurrentRenderControl(IRenderControl control) {
        mCurrentRenderControl = control;
    }

    /**
     * Returns a fresh copy with null entries skipped, so callers can iterate or change it without
     * holding the lock.
     */
    public synchronized List<IDevice> getMediaRenderList(){
        List<IDevice> deviceList = new ArrayList<>(5);
        for(IDevice device : devices) {
            if (device instanceof IDevice && device != null) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }
    /**
     * Refuses null and any device whose id matches a stored one ignoring case. Returns true only
     * when the device is actually appended; for example, adding "UUID:A" after "uuid:a" returns
     * false.
     */
    public synchronized boolean addDevice(IDevice dlnaDevice) {

        if (dlnaDevice == null || devices == null) {
            return false;
        }

        boolean hadAdded = false;
        for (int i = 0; i < devices.size(); ++i) {
            IDevice device = devices.get(i);
            if(device != null) {
                if(device.getId().equalsIgnoreCase(dlnaDevice.getId())) {
                    hadAdded = true;
                    break;
                }
            }
        }

        if(!hadAdded) {
            devices.add(dlnaDevice);
            return true;
        }

        return false;
    }

    /**
     * Matches ids ignoring case and removes only the first hit, returning it, or null when none
     * matches.
     */
    public synchronized IDevice removeDevice(String deviceId){
        IDevice retDevice = null;
        Iterator<IDevice> iterator = devices.iterator();
        while (iterator.hasNext()) {
            IDevice device = iterator.next();
            if (device.getId().equalsIgnoreCase(deviceId)) {
                retDevice = device;
                break;
            }
        }
        if (retDevice != null) {
            devices.remove(retDevice);
        }

        return retDevice;
    }

    public synchronized void clearDevice() {
        devices.clear();
    }
    /**
     * Unlike add and remove, lookup compares ids case-sensitively. Null, empty and "-1" mean no
     * selection. A matching device that is not an IRenderControl yields null.
     */
    public synchronized IRenderControl getRender(String id) {
        if (id == null || id.isEmpty() || id.equals("-1")) {
            return null;
        }
        for (IDevice device : devices) {
            if (device.getId().equals(id)) {
                if (device instanceof IRenderControl){
                    return (IRenderControl) device;
                }
            }
        }
        return null;
    }

    /**
     * Also case-sensitive, so an id differing only in case from a stored one is reported absent.
     */
    public synchronized boolean containsDevice(String devId) {
        for (IDevice device : devices) {
            if (device.getId().equals(devId)) {
                return true;
            }
        }
        return false;
    }
}
