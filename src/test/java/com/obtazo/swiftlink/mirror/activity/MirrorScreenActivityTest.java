/*
 * Robolectric tests cover MirrorScreenActivity's device list, its pairing and its licence gate.
 * setUp creates a real MirrorService and registers its binder with the application shadow, so
 * MirrorController.connectRemoteService binds to it in-process. It then idles the main looper so
 * the connection is delivered, registers the search binding and starts a ReceiverAnswer on 6001.
 * Devices are pushed into the search service directly, not found on a network. tearDown stops the
 * receiver and disconnects the controller, in that order.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.net.ServerSocket;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.ReceiverAnswer;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import dlna.UpnpBinding;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mirror device list of the other version: a receiver found over UPnP is listed, a tap hands
 * it to MirrorController and pairs it; the licence gate keeps an unpaid user off the prepare page.
 * The receiver's answers are on 6001 (run under the port lock).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorScreenActivityTest {
    private ReceiverAnswer receiver;
    private DeviceSearchService search;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MirrorService mirror = Robolectric.buildService(MirrorService.class).create().get();
        // Mapping the MirrorService component to its binder makes bindService in the app hand back
        // this in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class), mirror.onBind(new Intent()));
        MirrorApplication.getInstance().initApp();
        MirrorController.getInstance().connectRemoteService();
        // Idling delivers the service connection, so the controller is connected before any test
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The returned search service is kept so tests can call onDeviceAdded themselves.
        search = SearchServiceBinding.register();
        receiver = new ReceiverAnswer(6001);
    }

    @After
    public void tearDown() {
        // Stopping the receiver frees port 6001 for the next test.
        receiver.stop();
        MirrorController.getInstance().disconnectRemoteService();
    }

    @Test
    public void foundReceiverIsListedAndATapConnectsAndPairsIt() throws Exception {
        MirrorScreenActivity screen = Robolectric.buildActivity(MirrorScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MirrorScreenActivity.class)).setup().get();
        search.onDeviceAdded(UpnpBinding.mirrorTv("tv-1", "Living Room"));

        RecyclerView list = screen.findViewById(R.id.device_listView);
        assertTrue(Waits.until(() -> list.getAdapter().getItemCount() == 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device_listLayout).getVisibility());
        // A RecyclerView creates view holders only during layout, so the list is laid out by hand;
        // without that, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // pairHeaders becomes non-null once the receiver has seen a pair request.
        assertTrue(Waits.until(() -> receiver.pairHeaders != null));
        // The tapped row's device became the controller's target, so its id is the "tv-1" given to
        // mirrorTv.
        assertEquals("tv-1", MirrorController.getInstance().getTargetInfo().getId());
        // The pair result reaches the screen before the dialog closes.
        assertTrue(Waits.until(() -> screen.getSupportFragmentManager().findFragmentByTag("PairDialog") == null));
        // With ad removal not set in this test, no screen is started after pairing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Once a device is ready, a user who bought the ad removal goes straight to the prepare page. */
    @Test
    public void paidUserGoesFromAReadyDeviceToThePreparePage() {
        MirrorScreenActivity screen = Robolectric.buildActivity(MirrorScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MirrorScreenActivity.class)).setup().get();
        // The flag is set after the screen is built but before onDeviceReady, so it is in place
        // when the device becomes ready.
        MirrorApplication.getInstance().setAdRemoveBought(true);
        TargetInfo target = new TargetInfo();
        target.setIp("127.0.0.1");
        // The target points at the receiver's own port on loopback.
        target.setPort(receiver.port());
        screen.onDeviceReady(new TargetDeviceInfo(target));
        assertEquals(MirrorPrepareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A scanned receiver with two addresses, neither answering: the pair fails to the connection
     * failure screen and the target keeps its addresses for the next try.
     */
    @Test
    public void unreachableAddressesFailThePairAndAreKept() throws Exception {
        MirrorScreenActivity screen = Robolectric.buildActivity(MirrorScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MirrorScreenActivity.class)).setup().get();
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening on it, so
        // connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TargetInfo target = new TargetInfo();
        // The two addresses are joined by "|" in one string.
        target.setIp("127.0.0.1|127.0.0.2");
        target.setPort(closedPort);
        screen.onPrepareMirror(true, target);

        // peek leaves the start in the queue, so getNextStartedActivity on the next line can still
        // read it.
        assertTrue(Waits.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(ConnectFailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The address string must be unchanged after both connection attempts fail.
        assertEquals("127.0.0.1|127.0.0.2", target.getIp());
    }
}
