package com.obtazo.swiftlink.mirror.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.EasyStreamActivity;
import com.obtazo.swiftlink.mirror.activity.EasyStreamSettingActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import dlna.DlnaManager;
import dlna.UpnpBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import standin.DlnaRenderer;

/** The EasyStream page, hosted by EasyStreamActivity: a dongle found over Wi-Fi Direct, then over UPnP, opens its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyStreamFragmentTest.WifiDirectRadio.class)
public class EasyStreamFragmentTest {

    /** The phone's Wi-Fi Direct radio: takes the calls Robolectric's platform leaves unanswered; the peers it finds are the test's broadcast. */
    @Implements(WifiP2pManager.class)
    public static class WifiDirectRadio extends ShadowWifiP2pManager {
        /**
         * Reports success at once; a null listener is allowed and is simply skipped.
         */
        private static void done(WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        /**
         * Each stub below completes the call with success without touching the peer list; peers
         * reach the page only through the test's broadcast.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            done(listener);
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            done(listener);
        }

        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            done(listener);
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            done(listener);
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            done(listener);
        }
    }

    /**
     * Controller of the running UPnP service, kept so that teardown can destroy it.
     */
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    /**
     * Set only once the test reaches the UPnP step, so it stays null if the test fails earlier.
     */
    private DlnaRenderer dongle;

    @Before
    public void connect() {
        // The application's setup runs first; UpnpBinding.connect then returns a controller for a
        // running UPnP service.
        MirrorApplication.getInstance().initApp();
        upnp = UpnpBinding.connect();
    }

    @After
    public void release() {
        if (dongle != null) {
            dongle.stop();
        }
        // DlnaManager is a singleton, so it is released here to stop its state from reaching later
        // tests.
        DlnaManager.getInstance().release();
        upnp.destroy();
    }

    /**
     * Each round runs all due main-looper tasks and sleeps 50 ms so UPnP threads can answer, for
     * at most 100 rounds, and then fails the test if the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void foundDongleOpensItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EasyStreamActivity page = Robolectric.buildActivity(EasyStreamActivity.class).setup().get();
        // Before any peer is reported, the page shows its "no device" state.
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_device).getVisibility());

        // "I have one": the peers Wi-Fi Direct reports, one of them the dongle
        page.findViewById(R.id.already_buy).performClick();
        // Two peers are reported: one with an unrelated name and one named like the dongle.
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Pixel";
        phone.deviceAddress = "02:00:00:00:00:01";
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Nero-Easy-Stream-01";
        device.deviceAddress = "02:00:00:00:00:02";
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        peers.add(phone);
        peers.add(device);
        // The WifiP2pDeviceList constructor that takes a list is not public, so it is called by
        // reflection.
        WifiP2pDeviceList list = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, peers));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list));
        // The broadcast receiver runs on the main looper, so the looper is idled before the views
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.has_device).getVisibility());
        assertTrue(MirrorApplication.getInstance().hasEasyStream());
        assertEquals(View.VISIBLE, page.findViewById(R.id.operator_container).getVisibility());

        // settings: the UPnP search finds the dongle's renderer by its name and opens its settings page
        page.findViewById(R.id.settings).performClick();
        dongle = new DlnaRenderer("Nero-Easy-Stream-01 (DLNA)");
        dongle.start();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it afterwards.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EasyStreamSettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("key_ip"));
        assertEquals("Nero-Easy-Stream-01", started.getStringExtra("key_name"));
    }
}
