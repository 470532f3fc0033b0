/*
 * Runs the remote-control screens end to end against an AndroidTv server on the loopback address.
 * Before every test, setUp reports a connected Wi-Fi network, initialises the app, installs
 * AndroidKeyStoreProvider and starts the TV; tearDown closes any open remote screen and stops the
 * TV. The cast and resolve helpers feed NSD results to the device list. pairWithCode and
 * pairedRemote drive the code dialog and wait for the connected toast, after which tests read what
 * the TV received from its blocking queues. Socket work runs off the main thread and posts back,
 * so waits alternate idling the main looper with short sleeps.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirrorReceiverActivity;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.ui.Dialog.BaseDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.pair.PairManager;
import remote.command.CommandManager;
import remote.command.CommandMessageReceiver;
import standin.AndroidKeyStoreProvider;
import standin.AndroidTv;

/** The TV remote against the stand-in Android TV on 127.0.0.1 (pairing 6467, commands 6466, as the code dials). */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * This field is replaced by the certificate test, so tearDown always stops the TV that is
     * current at the end.
     */
    private AndroidTv tv;
    /**
     * Stays null until a test opens the remote screen. Tests that close the screen themselves set
     * it back to null, so tearDown does not destroy it twice.
     */
    private ActivityController<RemoteControlActivity> remote;

    @BeforeClass
    public static void freshEventBus() throws Exception {
        // A fresh bus, as a new process has: an earlier test class may have left the bus's main-thread
        // delivery waiting on a looper message that Robolectric's reset dropped (the receiver's pairing).
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // defaultInstance is EventBus's private static singleton field. Once it is null, the next
        // EventBus.getDefault() call builds a new bus.
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) MirrorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active network to anything that asks
        // ConnectivityManager during the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MirrorApplication.getInstance().initApp();
        AndroidKeyStoreProvider.install();
        tv = new AndroidTv();
        tv.start(6467, 6466);
    }

    @After
    public void tearDown() {
        if (remote != null) remote.pause().stop().destroy();
        tv.stop();
    }

    /**
     * Gives up after 10,000 ms with an AssertionError. Each round idles the main looper so posted
     * callbacks run, then sleeps 20 ms so socket threads can move on. An exception thrown by the
     * condition ends the wait at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Both the host and the host address list are set to loopback, so any of them the screen reads
     * yields 127.0.0.1. The tap test expects exactly that address as DEVICE_IP.
     */
    private static NsdServiceInfo cast(String name) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_googlecast._tcp.");
        info.setAttribute("fn", name);
        info.setAttribute("rs", "");
        info.setAttribute("ct", "1");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setHostAddresses(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        return info;
    }

    /** NSD answers a resolve: the listener is freed first, as the platform does before calling back. */
    private static void resolve(ShadowNsdManager nsd, NsdServiceInfo info) {
        // Takes the first resolve listener registered for this entry and removes it through
        // ReflectionHelpers before calling onServiceResolved.
        NsdManager.ResolveListener listener = nsd.getResolveListeners(info).get(0);
        ReflectionHelpers.callInstanceMethod(nsd, "removeResolveListener",
                ReflectionHelpers.ClassParameter.from(NsdManager.ResolveListener.class, listener));
        listener.onServiceResolved(info);
    }

    private Fragment dialog(String tag) throws Exception {
        // Dialog fragments are added through posted transactions, so the lookup waits until the
        // tag is present.
        waitFor(() -> remote.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return remote.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the remote screen on the TV and enters the code the TV shows, or one that differs in its last digit. */
    private RemoteControlActivity pairWithCode(boolean shownCode) throws Exception {
        Intent intent = new Intent(MirrorApplication.getInstance(), RemoteControlActivity.class)
                .putExtra("DEVICE_IP", "127.0.0.1").putExtra("DEVICE_NAME", "Living room");
        remote = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        View codeDialog = ((BaseDialog) dialog("InputPairCodeDialog")).requireView();
        String shown = tv.shownCode();
        // Text goes in through an InputConnection, as keyboard input does. The wrong code keeps
        // the first five characters and changes the sixth, so it always differs: a shown code
        // ending in "0" ends in "1" instead, and any other last character becomes "0".
        codeDialog.findViewById(R.id.code_input).onCreateInputConnection(new EditorInfo())
                .commitText(shownCode ? shown : shown.substring(0, 5) + (shown.endsWith("0") ? "1" : "0"), 1);
        codeDialog.findViewById(R.id.pair_code_confirm).performClick();
        // Runs the work the confirm click posted to the main looper before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return remote.get();
    }

    private RemoteControlActivity pairedRemote() throws Exception {
        RemoteControlActivity screen = pairWithCode(true);
        // The success message has a [device_name] placeholder, filled with the name passed in the
        // DEVICE_NAME extra.
        String connected = screen.getString(R.string.remote_connect_success_msg).replace("[device_name]", "Living room");
        waitFor(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
        return screen;
    }

    /** _googlecast._tcp. entries with the TXT keys are listed once; the app's own receiver is not. */
    @Test
    public void tvsFoundOverNsdAreListed() throws Exception {
        RemoteControlDeviceActivity screen = Robolectric.buildActivity(RemoteControlDeviceActivity.class).setup().get();
        ShadowNsdManager nsd = shadowOf((NsdManager) screen.getSystemService(Context.NSD_SERVICE));
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_googlecast._tcp.").get(0);
        NsdServiceInfo livingRoom = cast("Living room");
        NsdServiceInfo receiver = cast("Phone receiver");
        // This attribute is the only difference from the living-room entry, and it alone keeps the
        // entry out of the list.
        receiver.setAttribute("receiver_uid", "42");
        discovery.onServiceFound(livingRoom);
        discovery.onServiceFound(receiver);
        resolve(nsd, livingRoom);
        resolve(nsd, receiver);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.remote_device_list);
        // Both entries were found and resolved, yet the list holds one item. Its hidden
        // empty-state view confirms the screen treats the list as filled.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.not_list_cl).getVisibility());
    }

    /** Tapping a listed TV opens the remote screen on its address. */
    @Test
    public void tappingATvOpensItsRemote() throws Exception {
        RemoteControlDeviceActivity screen = Robolectric.buildActivity(RemoteControlDeviceActivity.class).setup().get();
        ShadowNsdManager nsd = shadowOf((NsdManager) screen.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo livingRoom = cast("Living room");
        nsd.getDiscoveryListeners("_googlecast._tcp.").get(0).onServiceFound(livingRoom);
        resolve(nsd, livingRoom);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.remote_device_list);
        // Exact measure specs and a layout pass make the RecyclerView bind position 0. Without
        // them findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap starts the remote screen for a result, so the intent is read from the next
        // started-for-result record.
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RemoteControlActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("127.0.0.1", opened.getStringExtra("DEVICE_IP"));
        assertEquals("Living room", opened.getStringExtra("DEVICE_NAME"));
    }

    /** The unpaired phone is refused, pairs with the shown code, connects; keys and a long press arrive. */
    @Test
    public void pairedByTheShownCodeTheKeysArrive() throws Exception {
        RemoteControlActivity screen = pairedRemote();
        screen.findViewById(R.id.path_up).performClick();
        // Each received entry is a key code name followed by a direction. A poll that times out
        // returns null and fails the assertEquals.
        assertEquals("KEYCODE_DPAD_UP SHORT", tv.received.poll(5, TimeUnit.SECONDS));
        screen.findViewById(R.id.btn_voiceUp).performClick();
        assertEquals("KEYCODE_VOLUME_UP SHORT", tv.received.poll(5, TimeUnit.SECONDS));
        // One long click gives two entries for the same key: START_LONG, then END_LONG.
        screen.findViewById(R.id.path_select).performLongClick();
        assertEquals("KEYCODE_DPAD_CENTER START_LONG", tv.received.poll(5, TimeUnit.SECONDS));
        assertEquals("KEYCODE_DPAD_CENTER END_LONG", tv.received.poll(5, TimeUnit.SECONDS));
    }

    /** Paired with the shown code, the remote connects; the TV later presenting another certificate is refused. */
    @Test
    public void aCertificateOtherThanPairedIsRefused() throws Exception {
        pairedRemote();
        remote.pause().stop().destroy();
        remote = null;
        tv.stop();
        AndroidTv renewed = new AndroidTv();
        // The new TV takes over the old one's pairings, so the only thing the remote meets
        // differently is the certificate the TV presents.
        renewed.keepPairings(tv);
        tv = renewed;
        tv.start(6467, 6466);
        BlockingQueue<Boolean> status = new LinkedBlockingQueue<>();
        // Connects through CommandManager directly, without a screen. The status callback adds
        // each result to the queue, and a first value of false means the connection was refused.
        CommandManager.getInstance().connect("127.0.0.1", MirrorApplication.getInstance(), status::add, null);
        assertEquals(false, status.poll(5, TimeUnit.SECONDS));
        // Zero sessions shows the refusal happened before any command session was opened on the
        // TV.
        assertEquals(0, tv.sessions());
    }

    /** A code the TV did not show is refused and the screen closes. */
    @Test
    public void aWrongCodeIsRefused() throws Exception {
        RemoteControlActivity screen = pairWithCode(false);
        // The screen closes asynchronously after the TV's refusal, so the wait is on isFinishing
        // before the toast is read.
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.pair_invalid_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tv.sessions());
    }

    /** Power asks first; only the confirmation sends the key. */
    @Test
    public void powerIsSentOnlyAfterConfirming() throws Exception {
        RemoteControlActivity screen = pairedRemote();
        screen.findViewById(R.id.btn_power).performClick();
        BaseDialog confirm = (BaseDialog) dialog("POWER_ACTION_CONFIRM");
        // Nothing may arrive during the 300 ms while the confirmation dialog is open. The key is
        // only expected after sendResult delivers the dialog's result.
        assertNull(tv.received.poll(300, TimeUnit.MILLISECONDS));
        confirm.sendResult(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("KEYCODE_POWER SHORT", tv.received.poll(5, TimeUnit.SECONDS));
    }

    /** An app link arrives, pings are answered, the TV's error is shown, a drop reconnects. */
    @Test
    public void appLinksPingsErrorsAndReconnect() throws Exception {
        // Only this link is installed on the TV. The second link is not, so the TV answers it with
        // an error, which shows as the TVSH_PIN_0010_Msg01 toast.
        tv.installApp("https://www.youtube.com");
        RemoteControlActivity screen = pairedRemote();
        screen.findViewById(R.id.btn_youtube).performClick();
        assertEquals("link https://www.youtube.com", tv.received.poll(5, TimeUnit.SECONDS));
        tv.ping(7);
        // The ping value comes back unchanged in the TV's answer queue, showing the remote
        // answered the ping with its own number.
        assertEquals(Integer.valueOf(7), tv.pingAnswers.poll(5, TimeUnit.SECONDS));
        screen.findViewById(R.id.btn_netflix).performClick();
        assertEquals("link https://www.netflix.com/deeplink", tv.received.poll(5, TimeUnit.SECONDS));
        String shown = screen.getString(R.string.TVSH_PIN_0010_Msg01);
        waitFor(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
        tv.dropConnections();
        // A session count of 2 means the remote opened a new command session after the TV dropped
        // the first one.
        waitFor(() -> tv.sessions() == 2);
    }

    /** The hand-off starts the TV app; without it the TV's error asks to install it. */
    @Test
    public void mirrorOnTheBigScreenAsksForTheTvApp() throws Exception {
        RemoteControlActivity screen = pairedRemote();
        screen.findViewById(R.id.btn_launch_big_screen_mirror).performClick();
        // No app is installed on the TV in this test, so the TV answers the link with an error,
        // shown as the install prompt with the product name filled in.
        assertEquals("link app://www.tvapp.example", tv.received.poll(5, TimeUnit.SECONDS));
        String install = screen.getString(R.string.remote_control_to_download_app)
                .replace("[PRODUCT_NAME]", screen.getString(R.string.connect_download_app_name));
        waitFor(() -> install.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** "Play video" starts the TV app (this app's receiver on 6001, silent pair mode), pairs over HTTP, then the purchase check. */
    @Test
    public void playVideoHandsOffBehindThePurchaseCheck() throws Exception {
        tv.installApp("app://www.tvapp.example");
        RemoteControlActivity screen = pairedRemote();
        MirrorApplication app = MirrorApplication.getInstance();
        // Silent pair mode is set before the receiver activity starts.
        app.setPairMode(TargetInfo.PAIR_MODE_SILENT);
        ServiceController<MirrorService> service = Robolectric.buildService(MirrorService.class).create();
        // Makes bindService for MirrorService on the application return this service's binder, so
        // the receiver activity can bind to it under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class), service.get().onBind(null));
        ActivityController<MirrorReceiverActivity> receiver = Robolectric.buildActivity(MirrorReceiverActivity.class,
                new Intent(app, MirrorReceiverActivity.class).putExtra("is_for_mirror", false)).setup();
        try {
            // The receiver must reach Prepared on port 6001 before the play-video click, so the
            // hand-off has a receiver to pair with.
            waitFor(() -> MirrorManager.getInstance().getMirrorState() == MirrorStatus.Prepared);
            assertEquals(6001, MirrorManager.getInstance().getConnectionInfo().getPort());
            screen.findViewById(R.id.btn_launch_big_screen_play_video).performClick();
            assertEquals("link app://www.tvapp.example", tv.received.poll(5, TimeUnit.SECONDS));
            // The click sends the app link, and then the purchase check opens the
            // BuyDialogBeforeFunction fragment.
            waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("BuyDialogBeforeFunction") != null);
        } finally {
            // The receiver activity and the service outlive the remote screen, so they are torn
            // down here even when an assertion fails.
            receiver.pause().stop().destroy();
            service.destroy();
        }
    }

    /** The light/dark style is kept in MirrorApplication and applied to the next remote screen. */
    @Test
    public void remoteStyleIsKept() throws Exception {
        RemoteControlActivity screen = pairedRemote();
        boolean before = MirrorApplication.getInstance().isRemotePageStyle();
        screen.findViewById(R.id.btn_change_style).performClick();
        assertEquals(!before, MirrorApplication.getInstance().isRemotePageStyle());
        remote.pause().stop().destroy();
        remote = Robolectric.buildActivity(RemoteControlActivity.class, screen.getIntent()).setup();
        int title = ((TextView) remote.get().findViewById(R.id.connect_title)).getCurrentTextColor();
        // The new screen is built from the same intent, so only the kept style differs. If before
        // was true, the style is now false and the title is expected in text_color_black; if
        // before was false, common_white.
        assertEquals(remote.get().getColor(before ? R.color.text_color_black : R.color.common_white), title);
    }

    /** Pairing rule: a code that is no hex string is refused before anything is sent; the shown code still pairs. */
    @Test
    public void aCodeThatIsNoHexIsRefusedBeforeSending() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // PairManager is used without any screen. onPairComplete is recorded as "code shown"
        // because it fires once the TV is showing its code.
        PairManager pairing = new PairManager();
        pairing.pair("127.0.0.1", MirrorApplication.getInstance(), new PairManager.PairListener() {
            public void onCodeAccepted() { heard.add("accepted"); }
            public void onCodeRejected() { heard.add("rejected"); }
            public void onPairError() { heard.add("error"); }
            public void onPairFailed() { heard.add("failed"); }
            public void onPairComplete() { heard.add("code shown"); }
        });
        assertEquals("code shown", heard.poll(5, TimeUnit.SECONDS));
        // X, Y and Z are not hex digits, so this code is rejected. The next line shows the pairing
        // still accepts the code the TV shows.
        pairing.handleCodeSecret("XYZ123");
        assertEquals("rejected", heard.poll(5, TimeUnit.SECONDS));
        pairing.handleCodeSecret(tv.shownCode());
        assertEquals("accepted", heard.poll(5, TimeUnit.SECONDS));
        // Closes the pairing connection, since no screen owns this PairManager.
        pairing.close();
    }

    /** The TV drops the link in the middle of a packet: the remote hears of the broken link once, not twice. */
    @Test
    public void aLinkDroppedMidPacketIsReportedOnce() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // run() is called on the test thread and returns once the three-byte stream ends, so heard
        // then holds every report the listener made.
        new CommandMessageReceiver(new ByteArrayInputStream(new byte[] {5, 1, 2}), new ByteArrayOutputStream(),
                new CommandManager.ConnectStatusListener() {
                    public void onImeAppPackage(String imeAppPackage) { }
                    public void onRemoteError(Remotemessage.RemoteMessage message) { }
                    public void onConnectBroken() { heard.add("broken"); }
                    public void onConnectSuccess() { }
                }).run();
        assertEquals(Collections.singletonList("broken"), new ArrayList<>(heard));
    }
}
