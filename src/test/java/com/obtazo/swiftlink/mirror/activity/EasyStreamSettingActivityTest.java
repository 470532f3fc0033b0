/*
 * Drives EasyStreamSettingActivity against an EasyStreamDongle served on a local port. The test
 * grants location, enables GPS and seeds one Wi-Fi scan result, then opens the activity with the
 * dongle's address and fires the scan broadcast so the list fills. Tapping the only row makes the
 * activity send a join request that the dongle records. The overscan panel then reads the dongle's
 * value into the seek bar and submits a new one. Each check goes through await, which pumps the
 * main looper and waits on the dongle's fields while the background requests finish, rather than
 * on fixed delays.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obtazo.swiftlink.mirror.R;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EasyStreamDongle;

/** The EasyStream settings: the dongle joins the Wi-Fi picked from the scan, and its overscan is read and set. */
@RunWith(RobolectricTestRunner.class)
public class EasyStreamSettingActivityTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own dongle, and stop()
     * after the test releases its port.
     */
    private final EasyStreamDongle dongle = new EasyStreamDongle();

    @After
    public void stop() {
        dongle.stop();
    }

    /**
     * Polls up to 100 times. Each round idles the main looper by 100 ms of virtual time, then
     * sleeps 50 ms of real time so network threads can run. The final assert fails the test if the
     * condition is still false after about 5 s of real waiting.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void joinsPickedWifiAndSetsOverscan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set before the activity starts, so
        // the activity has the location access that Wi-Fi scan results depend on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "02:00:00:00:00:01";
        home.capabilities = "[ESS]";
        home.frequency = 2412;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));

        Intent intent = new Intent(app, EasyStreamSettingActivity.class)
                .putExtra(EasyStreamSettingActivity.KEY_IP, "127.0.0.1:" + dongle.start(0))
                .putExtra(EasyStreamSettingActivity.KEY_NAME, "EasyStream-01")
                .putExtra(EasyStreamSettingActivity.KEY_SSID, "Office");
        EasyStreamSettingActivity activity = Robolectric.buildActivity(EasyStreamSettingActivity.class, intent).setup().get();
        // The broadcast is sent after setup, once the activity can receive it, and idle() delivers
        // it so the adapter holds the one seeded result before the list is read.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        ListView wifiList = activity.findViewById(R.id.wifi_list);
        assertEquals(1, wifiList.getAdapter().getCount());
        wifiList.getAdapter().getView(0, null, wifiList).performClick();
        await(() -> dongle.joined != null);
        assertEquals("Home", dongle.joined.get("ssid"));
        // The join must carry a Referer built from the activity's address and the picked network's
        // SSID, BSSID, frequency and flags, with the brackets of [ESS] percent-encoded as %5B and
        // %5D.
        assertEquals("http://" + intent.getStringExtra(EasyStreamSettingActivity.KEY_IP)
                + "/cgi-bin/dialog.cgi?ssid=Home&bssid=02:00:00:00:00:01&freq=2412&flags=%5BESS%5D", dongle.joinReferer);

        activity.findViewById(R.id.more).performClick();
        SeekBar overscan = activity.findViewById(R.id.seekBar);
        await(() -> overscan.getProgress() == 94);
        overscan.setProgress(39);
        activity.findViewById(R.id.submit_overscan).performClick();
        // The assertion expects 40 after the bar is set to 39, so the value the dongle records is
        // one above the bar's progress.
        await(() -> dongle.overscan == 40);
    }
}
