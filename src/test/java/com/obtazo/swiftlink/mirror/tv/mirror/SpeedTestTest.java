/*
 * Runs the speed test over loopback port 5050: InternetSpeedTestService serves the data and
 * InternetSpeedActivity downloads it from the device set in TargetDeviceAdapter.chooseTarget. The
 * activity's start button follows each run. Its label names the chosen device once the screen has
 * read the target, and clicking it disables it while the run lasts. When the run ends it is
 * enabled again with the select_test_device text. ReceiverRig.waitFor idles the main looper so the
 * activity's background work can report back. Every test uses port 5050, so each releases it in
 * its finally block or try-with-resources.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.InternetSpeedActivity;
import com.obtazo.swiftlink.mirror.adapter.TargetDeviceAdapter;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    /** The receiver's speed-test service sends 20 MiB on port 5050 and the client screen measures it. */
    @Test
    public void clientMeasuresTheServedTwentyMebibytes() throws Exception {
        // startCommand with flags 0 and start id 1 makes the service begin listening, not just
        // exist.
        ServiceController<InternetSpeedTestService> server = Robolectric.buildService(InternetSpeedTestService.class).create().startCommand(0, 1);
        ActivityController<InternetSpeedActivity> client = Robolectric.buildActivity(InternetSpeedActivity.class).setup();
        try {
            TargetInfo receiver = new TargetInfo();
            receiver.setIp("127.0.0.1");
            receiver.setName("Receiver");
            // chooseTarget is static and is set after setup, so the test waits until the button
            // label shows the device name before clicking.
            TargetDeviceAdapter.chooseTarget = receiver;
            ReceiverRig.waitFor(() -> ((Button) client.get().findViewById(R.id.bt_start)).getText().toString().contains("Receiver"));
            client.get().findViewById(R.id.bt_start).performClick();
            Button start = client.get().findViewById(R.id.bt_start);
            // The button turns enabled again only when the run has ended, so this wait covers the
            // whole 20 MiB transfer.
            ReceiverRig.waitFor(() -> start.isEnabled());
            assertEquals(client.get().getString(R.string.select_test_device), start.getText().toString());
            // A speed other than "0 KB/s" shows that bytes were actually counted.
            assertNotEquals("0 KB/s", ((TextView) client.get().findViewById(R.id.internetSpeedView)).getText().toString());
        } finally {
            client.pause().stop().destroy();
            server.destroy();
        }
    }

    /** A client that leaves mid-transfer leaves the service serving the next client all 20 MiB. */
    @Test
    public void aClientThatLeavesEarlyLeavesTheServiceServing() throws Exception {
        ServiceController<InternetSpeedTestService> server = Robolectric.buildService(InternetSpeedTestService.class).create().startCommand(0, 1);
        try {
            // The first client reads one byte and closes, leaving the service partway through its
            // send.
            try (Socket first = new Socket("127.0.0.1", 5050)) {
                first.getInputStream().read();
            }
            // The pause gives the service time to hit the broken connection before the second
            // client connects.
            Thread.sleep(1500);
            try (Socket second = new Socket("127.0.0.1", 5050)) {
                InputStream in = second.getInputStream();
                byte[] buf = new byte[65536];
                long total = 0;
                // Reads until end of stream; the total must be exactly 20 × 1024 × 1024 = 20971520
                // bytes, so the service sends a full stream to each client and then closes it.
                for (int n; (n = in.read(buf)) != -1; ) total += n;
                assertEquals(20L * 1024 * 1024, total);
            }
        } finally {
            server.destroy();
        }
    }

    /** A device that takes the connection and closes it without sending ends the test, and another can start. */
    @Test
    public void aDeviceThatSendsNothingEndsTheTest() throws Exception {
        ActivityController<InternetSpeedActivity> client = Robolectric.buildActivity(InternetSpeedActivity.class).setup();
        // A listener on loopback port 5050, backlog 1, takes the receiver's place so the screen
        // connects to something that never sends.
        try (ServerSocket silent = new ServerSocket(5050, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepts a single connection and closes it at once.
            new Thread(() -> {
                try (Socket accepted = silent.accept()) {
                    // closes at once, sending nothing
                } catch (Exception ignored) {
                }
            }).start();
            TargetInfo receiver = new TargetInfo();
            receiver.setIp("127.0.0.1");
            receiver.setName("Silent");
            TargetDeviceAdapter.chooseTarget = receiver;
            Button start = client.get().findViewById(R.id.bt_start);
            ReceiverRig.waitFor(() -> start.getText().toString().contains("Silent"));
            start.performClick();
            // The button is disabled right after the click, which shows the run began before the
            // empty stream was seen.
            assertFalse(start.isEnabled());
            ReceiverRig.waitFor(() -> start.isEnabled());
            // An empty response must end the run and restore the default label rather than leaving
            // the screen waiting.
            assertEquals(client.get().getString(R.string.select_test_device), start.getText().toString());
        } finally {
            client.pause().stop().destroy();
        }
    }
}
