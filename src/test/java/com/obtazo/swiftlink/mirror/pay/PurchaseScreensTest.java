/*
 * Drives the purchase screens under Robolectric: the buy dialog filled from server product data,
 * the gate fragment shown before a paid feature, the business membership WebView page and serial
 * activation on the VIP page. Each test gets a new AccountServerRig from setUp, and tearDown
 * closes it. PaymentManager and ToastHelper are initialised against the application before any
 * screen is built. The test instance registers on the default EventBus, so its two subscriber
 * methods collect LoginEvent and VerifyEvent posts into lists. Tests poll those lists with
 * AccountServerRig.waitFor rather than asserting at once, because the events can come after the
 * click returns.
 */
package com.obtazo.swiftlink.mirror.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.purchase.BuyAdDialog;
import app.purchase.PurchaseBase;
import app.util.ToastHelper;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BusinessMemberActivity;
import com.obtazo.swiftlink.mirror.activity.VIPMembershipActivity;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.BuyAdDialogs.BuyDialogBeforeUse;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import events.AuthStatus;
import events.DeviceType;
import events.VerifyEvent;
import nero.NeroServerStandIn;
import events.LoginEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The purchase dialog from home, the business page and serial activation. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Recreated for every test. Its orders list is checked to prove that a buy click sent no
     * order.
     */
    private AccountServerRig server;
    /**
     * Copy-on-write lists, so subscriber calls can append from the posting thread while waitFor
     * conditions read them from the test thread.
     */
    private final List<LoginEvent> logins = new CopyOnWriteArrayList<>();
    private final List<VerifyEvent> verifies = new CopyOnWriteArrayList<>();

    /**
     * With no thread mode given, EventBus calls this on the thread that posted the event. It only
     * records the event; the assertions happen in the tests.
     */
    @Subscribe
    public void on(LoginEvent event) {
        logins.add(event);
    }

    @Subscribe
    public void on(VerifyEvent event) {
        verifies.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new AccountServerRig();
        PaymentManager.getInstance().init(MirrorApplication.getInstance());
        ToastHelper.getInstance().init(MirrorApplication.getInstance());
        // Registered last in setUp, before any screen exists, so no LoginEvent or VerifyEvent
        // posted by a test action is missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared by every test in the process, so this finished instance must
        // stop receiving events.
        EventBus.getDefault().unregister(this);
        // BuyAdDialog is a singleton, so its dialog would otherwise stay shown into the next test.
        BuyAdDialog.getInstance().dismiss();
        server.close();
    }

    /** With the server's products loaded the buy dialog shows both plans; buying asks for login first. */
    @Test
    public void buyDialogShowsServerPlansAndBuyingAsksForLogin() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback passes the loaded SKUs to PurchaseBase.onSkuDetailsLoaded, and the buy
        // dialog reads its plans from there.
        PaymentManager.getInstance().getSkuDetailData(home, home.getSupportFragmentManager(), false,
                (result, skus) -> PurchaseBase.onSkuDetailsLoaded(skus));
        // Boolean.TRUE.equals treats a LiveData value that is still null the same as false, so the
        // wait simply continues.
        AccountServerRig.waitFor(() -> Boolean.TRUE.equals(PurchaseBase.hasSkus.getValue()));

        BuyAdDialog dialog = BuyAdDialog.getInstance();
        dialog.show(home, home.getSupportFragmentManager());
        assertTrue(dialog.dialog.isShowing());
        assertEquals("365 days", ((TextView) dialog.dialog.findViewById(R.id.title_plan_one)).getText().toString());
        assertEquals("￥98", ((TextView) dialog.dialog.findViewById(R.id.prices_plan_one)).getText().toString());
        assertEquals("￥6", ((TextView) dialog.dialog.findViewById(R.id.prices_plan_two)).getText().toString());

        // No account is signed in, so the buy click ends in a LoginEvent with UnLogin. The empty
        // orders list shows that no order request went out first.
        dialog.dialog.findViewById(R.id.payment_buy).performClick();
        AccountServerRig.waitFor(() -> !logins.isEmpty());
        assertEquals(AuthStatus.UnLogin, logins.get(0).status);
        assertTrue(server.orders.isEmpty());
    }

    /**
     * The gate before a paid feature shows its card: a free trial, or for a business TV the device check (which
     * answers unpaid); buying there also asks for login first.
     */
    @Test
    public void gateBeforeAPaidFeatureShowsAndBuyingAsksForLogin() throws Exception {
        FragmentActivity device = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BuyDialogBeforeUse gate = BuyDialogBeforeUse.newInstance(device.getSupportFragmentManager(), new TargetInfo(), 1);
        List<String> trials = new CopyOnWriteArrayList<>();
        gate.setActionListener(() -> trials.add("trial"));
        // Idling the main looper lets the fragment transaction from newInstance commit, so isAdded
        // and requireView work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(gate.isAdded());
        assertTrue(gate.requireView().findViewById(R.id.ad_remove_card).isShown());
        // A default TargetInfo is not a business device, so the card click runs the action
        // listener set above.
        gate.requireView().findViewById(R.id.ad_remove_card).performClick();
        assertEquals(List.of("trial"), trials);

        gate.requireView().findViewById(R.id.buyBtn).performClick();
        AccountServerRig.waitFor(() -> !logins.isEmpty());
        assertEquals(AuthStatus.UnLogin, logins.get(0).status);

        TargetInfo businessTv = new TargetInfo();
        // The extended client info marks this target as supporting business. Its card click then
        // ends in a VerifyEvent instead of the listener call checked for the first gate.
        businessTv.setExtendTargetClientInfo("{\"support_business\":\"1\",\"device_Id\":\"tv-1\"}");
        BuyDialogBeforeUse business = BuyDialogBeforeUse.newInstance(device.getSupportFragmentManager(), businessTv, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(business.requireView().findViewById(R.id.ad_remove_card).isShown());
        business.requireView().findViewById(R.id.ad_remove_card).performClick();
        AccountServerRig.waitFor(() -> !verifies.isEmpty());
        assertEquals(AuthStatus.Failed, verifies.get(0).status);
        assertEquals(DeviceType.Mirroring, verifies.get(0).deviceType);
    }

    /** The business membership page opens the vendor's page in the screen's WebView. */
    @Test
    public void businessMemberOpensTheVendorPage() {
        BusinessMemberActivity page = Robolectric.buildActivity(BusinessMemberActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // Only the page name is checked, so the base address of the loaded URL is not fixed by
        // this test.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/business_member.html"));
    }

    /** Serial activation needs a number, and the licence server (its stand-in) refuses every one. */
    @Test
    public void serialActivationIsRefused() throws Exception {
        NeroServerStandIn licence = new NeroServerStandIn(0);
        // Set before NeroServiceManager.init and before the activity is built, so the licence
        // calls go to the local server. The finally block clears the property and stops the server
        // even when an assertion fails.
        System.setProperty("nero.server", licence.address());
        try {
            NeroServiceManager.getInstance().init(MirrorApplication.getInstance().getClientId(), "");
            VIPMembershipActivity vip = Robolectric.buildActivity(VIPMembershipActivity.class).setup().get();
            vip.findViewById(R.id.btn_activate_serial_number).performClick();
            // The empty-field toast is posted, so the looper is idled before the latest toast text
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(vip.getString(R.string.enter_activation_number), ShadowToast.getTextOfLatestToast());

            ((EditText) vip.findViewById(R.id.et_serial_number)).setText("WXCP-YTHM-N592");
            vip.findViewById(R.id.btn_activate_serial_number).performClick();
            // The refusal arrives from the server asynchronously, so this waits for the
            // invalid-serial toast. Step 3 staying unchecked shows that no activation was
            // recorded.
            AccountServerRig.waitFor(() -> vip.getString(R.string.serial_number_invalid).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(((CheckBox) vip.findViewById(R.id.checkbox_step_3)).isChecked());
        } finally {
            System.clearProperty("nero.server");
            licence.stop();
        }
    }
}
