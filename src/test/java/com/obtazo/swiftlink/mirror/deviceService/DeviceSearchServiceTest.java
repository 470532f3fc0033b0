/*
 * Each test here drives DeviceSearchService by calling its UPnP callbacks, onDeviceAdded and
 * onDeviceRemoved, by hand. The devices come from renderer(), and a Found listener records what is
 * reported. Only the first test reaches the service through SearchServiceBinding and the
 * DeviceSearchServiceManager singleton; the others create the service directly with Robolectric.
 * The last test reads the private listener sets of the DlnaManager and NetworkMonitor singletons
 * by reflection. Those singletons outlive a single test, which is why a destroyed service must
 * leave both sets.
 */
package com.obtazo.swiftlink.mirror.deviceService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;

import app.util.NetworkMonitor;

import dlna.DlnaManager;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Finding devices: the search service, bound through its manager, turns UPnP renderers into
 * search items and tells its listener once per device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchServiceTest {

    /**
     * Records found and lost devices in the order they arrive, so a test can count reports and
     * check duplicates; every other callback is ignored.
     */
    static class Found implements DeviceSearchService.DeviceListener {
        final List<Device> found = new ArrayList<>();
        final List<Device> lost = new ArrayList<>();

        public void onDeviceFound(Device device) { found.add(device); }
        public void onDeviceLost(Device device) { lost.add(device); }
        public void onClearAll() { }
        public void onIpChanged(String ip) { }
        public void onTvAdded(RemoteTvInfo tvInfo) { }
        public void onTvRemoved(RemoteTvInfo tvInfo) { }
        public void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo deviceInfo) { }
        public void onTargetDeviceInfo(TargetDeviceInfo deviceInfo) { }
    }

    private static RemoteDevice renderer(String name, String host) throws Exception {
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(UDN.valueOf("uuid-" + name), 1800,
                new URL("http://" + host + ":49152/desc.xml"), null, InetAddress.getLoopbackAddress());
        RemoteService avTransport = new RemoteService(DlnaManager.avTransportType, new UDAServiceId("AVTransport"),
                URI.create("/scpd.xml"), URI.create("/control"), URI.create("/event"));
        return new RemoteDevice(identity, new UDADeviceType("MediaRenderer", 1), new DeviceDetails(name), avTransport);
    }

    @Test
    public void findsRenderersThroughTheBoundService() throws Exception {
        // The service's binder must be registered before connect, or Robolectric's bindService has
        // nothing to hand the manager.
        DeviceSearchService service = SearchServiceBinding.register();
        DeviceSearchServiceManager.getInstance().connect();
        // The service-connection callback is posted to the main looper, so it has to run before
        // getService can return the bound service.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, DeviceSearchServiceManager.getInstance().getService());

        Found listener = new Found();
        service.bind(listener, DlnaManager.avTransportType);
        RemoteDevice tv = renderer("Kitchen TV", "127.0.0.2");
        // The same device is added twice, and the listener must hear of it only once.
        service.onDeviceAdded(tv);
        service.onDeviceAdded(tv);
        assertEquals(1, listener.found.size());
        // The search item's name is taken from the device's DeviceDetails friendly name.
        assertEquals("Kitchen TV", DeviceSearchService.findSearchDeviceItem(tv).getDeviceName());

        // Removing the device makes the service forget it, so adding it again is reported a second
        // time and the count reaches 2.
        service.onDeviceRemoved(tv);
        service.onDeviceAdded(tv);
        assertEquals(2, listener.found.size());
    }

    /** A renderer that leaves the network is reported lost, so the list drops it. */
    @Test
    public void rendererThatLeavesIsReportedLost() throws Exception {
        // This instance is created directly, without the manager binding it.
        DeviceSearchService service = Robolectric.setupService(DeviceSearchService.class);
        Found listener = new Found();
        service.bind(listener, DlnaManager.avTransportType);
        RemoteDevice tv = renderer("Bedroom TV", "127.0.0.5");
        service.onDeviceAdded(tv);
        service.onDeviceRemoved(tv);
        // Exactly one loss is reported, and it is the same device object that was added.
        assertEquals(Arrays.asList(tv), listener.lost);
    }

    @Test
    public void unboundOrReplacedListenersHearNothing() throws Exception {
        DeviceSearchService service = Robolectric.setupService(DeviceSearchService.class);
        Found first = new Found();
        Found second = new Found();
        service.bind(first, DlnaManager.avTransportType);
        // After the second listener is bound and the first is unbound, only the second hears about
        // Den TV.
        service.bind(second, DlnaManager.avTransportType);
        service.unbind(first);
        service.onDeviceAdded(renderer("Den TV", "127.0.0.3"));
        assertEquals(0, first.found.size());
        assertEquals(1, second.found.size());

        // With no listener bound, Hall TV reaches no one, so the second listener's count stays at
        // 1.
        service.unbind(second);
        service.onDeviceAdded(renderer("Hall TV", "127.0.0.4"));
        assertEquals(1, second.found.size());
        // The Den TV search item can still be looked up after the unbind, and a null device gives
        // no item.
        assertNotNull(DeviceSearchService.findSearchDeviceItem(second.found.get(0)));
        assertNull(DeviceSearchService.findSearchDeviceItem(null));
    }

    /** A destroyed search service no longer listens to the DLNA manager or the hotspot state. */
    @Test
    public void destroyedServiceStopsListening() {
        // Only onCreate runs, so destroy can be checked on a service that registered its listeners
        // but was never bound.
        ServiceController<DeviceSearchService> controller = Robolectric.buildService(DeviceSearchService.class).create();
        DeviceSearchService service = controller.get();
        controller.destroy();
        assertFalse(((Set<?>) ReflectionHelpers.getField(DlnaManager.getInstance(), "listeners")).contains(service));
        assertFalse(((Set<?>) ReflectionHelpers.getField(NetworkMonitor.getInstance(), "mApListeners")).contains(service));
    }
}
