package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.ReceiverAnswer;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.inputdialog.IpInputDialog;

import dlna.UpnpBinding;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Device picker: a receiver found over UPnP is listed and a tap pairs it; an IP typed in the IP
 * dialog is probed and paired through the pair dialog, then the page's target screen opens; an
 * unreachable IP opens the connect-fail page.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {
    private ReceiverAnswer receiver;
    /**
     * Kept so a test can hand devices to the service through onDeviceAdded instead of real
     * discovery.
     */
    private DeviceSearchService service;

    @Before
    public void start() throws Exception {
        // As after the launcher's consent: toasts and the network monitor are set up.
        MirrorApplication.getInstance().initApp();
        receiver = new ReceiverAnswer();
        service = SearchServiceBinding.register();
    }

    @After
    public void stop() {
        receiver.stop();
    }

    /**
     * Fills the dialog's four address parts and port, then confirms; the shadow is returned so
     * callers can read which screen was started.
     */
    private ShadowActivity typeIp(Intent page, int port) {
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class, page).setup().get();
        View dialog = IpInputDialog.show(activity.getSupportFragmentManager()).requireView();
        String[] parts = {"127", "0", "0", "1", String.valueOf(port)};
        int[] fields = {R.id.ip_part1, R.id.ip_part2, R.id.ip_part3, R.id.ip_part4, R.id.port};
        // parts and fields share an order, so index i pairs each text with its field.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(parts[i]);
        }
        // The outcome is not read at once; callers wait for it through next.
        dialog.findViewById(R.id.confirmButton).performClick();
        return shadowOf(activity);
    }

    /**
     * A one-element array lets the lambda keep the intent it polled, since getNextStartedActivity
     * removes the entry it returns and a second call would miss it.
     */
    private static Intent next(ShadowActivity shadow) throws InterruptedException {
        Intent[] next = new Intent[1];
        Waits.until(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void receiverFoundOverUpnpIsListedAndATapPairsIt() throws Exception {
        // The default receiver is swapped for one on port 6001, the port the listed UPnP device is
        // reached on in this test.
        receiver.stop();
        receiver = new ReceiverAnswer(6001);
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class,
                SelectDeviceActivity.createHomeIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The device is handed straight to the service, so no network discovery is involved.
        service.onDeviceAdded(UpnpBinding.mirrorTv("tv-1", "Living Room"));

        RecyclerView list = activity.findViewById(R.id.pairing_list);
        // The list fills after the device is added, so the test waits until exactly one row
        // exists.
        assertTrue(Waits.until(() -> list.getAdapter().getItemCount() == 1));
        // An explicit measure and layout at 1000 by 2000 makes the RecyclerView create its rows;
        // without it findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Living Room", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        row.performClick();
        assertEquals(DeviceHomeActivity.class.getName(), next(shadowOf(activity)).getComponent().getClassName());
        // A non-null pairHeaders shows the tap sent a pair request to the receiver.
        assertTrue(receiver.pairHeaders != null);
    }

    @Test
    public void typedIpPairsAndOpensTheDeviceHome() throws Exception {
        ShadowActivity shadow = typeIp(SelectDeviceActivity.createHomeIntent(RuntimeEnvironment.getApplication()), receiver.port());
        Intent opened = next(shadow);
        assertEquals(DeviceHomeActivity.class.getName(), opened.getComponent().getClassName());
        // The id "tv-1" is the one the receiver reports for itself, carried into the target info.
        assertEquals("tv-1", ((TargetInfo) opened.getSerializableExtra("KEY_TARGET_INFO")).getId());
        assertTrue(receiver.pairHeaders != null);
    }

    @Test
    public void firstTimeModeOpensAPairedPhoneWithoutAskingAndABusyReceiverIsLeft() throws Exception {
        // With paired set to 1, the home screen opens and pairHeaders stays null, so no pair
        // request was sent.
        receiver.paired = 1;
        ShadowActivity shadow = typeIp(SelectDeviceActivity.createHomeIntent(RuntimeEnvironment.getApplication()), receiver.port());
        assertEquals(DeviceHomeActivity.class.getName(), next(shadow).getComponent().getClassName());
        assertNull(receiver.pairHeaders);

        // With paired at 2 and busy at 1, the busy toast appears, no screen starts and again no
        // pair request is sent.
        receiver.paired = 2;
        receiver.busy = 1;
        shadow = typeIp(SelectDeviceActivity.createHomeIntent(RuntimeEnvironment.getApplication()), receiver.port());
        String busy = RuntimeEnvironment.getApplication().getString(R.string.target_is_busy);
        assertTrue(Waits.until(() -> busy.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadow.getNextStartedActivity());
        assertNull(receiver.pairHeaders);
    }

    @Test
    public void unreachableIpOpensConnectFail() throws Exception {
        // The port is read before the receiver stops, so the typed address points at a closed
        // port.
        int port = receiver.port();
        receiver.stop();
        // Reading the first-use flag spends it, so the mirror page skips its help video.
        MirrorApplication.getInstance().isFirstUseMirrorScreen();
        // The mirror intent is used here; an unreachable address leads to the connect-fail screen.
        ShadowActivity shadow = typeIp(SelectDeviceActivity.createMirrorIntent(RuntimeEnvironment.getApplication()), port);
        assertEquals(ConnectFailActivity.class.getName(), next(shadow).getComponent().getClassName());
    }
}
