/*
 * Runs ShopActivity and HistoryOrderActivity against a new AccountServerRig for each test, with
 * initApp called after the rig is up. signIn logs in through AccountManager and waits until
 * account info exists and the purchased-info request has ended, so tests start from a settled
 * signed-in state. tearDown logs out before closing the server, so the AccountManager singleton
 * carries no account into the next test. Lists fill from server replies, so tests poll them with
 * AccountServerRig.waitFor.
 */
package com.obtazo.swiftlink.mirror.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;


import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.accountBody.LoginBody;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.HistoryOrderActivity;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.ui.Dialog.LoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shop and the order list against a loopback account/pay server. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private AccountServerRig server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServerRig();
        // as the launcher does once the agreement is given
        MirrorApplication.getInstance().initApp();
    }

    @After
    public void tearDown() {
        AccountManager.getInstance().logout();
        server.close();
    }

    /**
     * Both conditions matter: account info can arrive while the purchased-info request is still
     * running, and a test that started then would race that request.
     */
    private void signIn() throws InterruptedException {
        AccountManager.getInstance().login(new LoginBody("wechat-code"));
        AccountServerRig.waitFor(() -> AccountManager.getInstance().getAccountInfo() != null
                && !AccountManager.getInstance().isPurchasedInfoRequesting());
    }

    /** Shop lists the server's visible products; buying without an account asks for login. */
    @Test
    public void shopListsServerProductsAndBuyingAsksForLogin() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.recyclerview_product);
        // Two is the number of products the rig lists as visible. Until they arrive the adapter is
        // empty, so the click must wait.
        AccountServerRig.waitFor(() -> list.getAdapter().getItemCount() == 2);

        shop.findViewById(R.id.acitivity_shop_button).performClick();
        // The login dialog is added through a fragment transaction, so the wait polls the
        // "login_dialog" tag until a LoginDialog is found.
        AccountServerRig.waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag("login_dialog") instanceof LoginDialog);
        assertTrue(server.orders.isEmpty());
    }

    /** Signed in, buying creates an order for the chosen product; a refused order ends unpaid. */
    @Test
    public void signedInPurchaseCreatesAnOrderAndEndsUnpaid() throws Exception {
        signIn();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.recyclerview_product);
        AccountServerRig.waitFor(() -> list.getAdapter().getItemCount() == 2);

        shop.findViewById(R.id.acitivity_shop_button).performClick();
        // The wait ends only when an order is recorded and the account info is cleared, which is
        // the state a refused order leaves. The recorded entry holds the bearer token and the JSON
        // body naming the chosen product's Type.
        AccountServerRig.waitFor(() -> !server.orders.isEmpty() && AccountManager.getInstance().getAccountInfo() == null);
        assertEquals("Bearer r1 {\"Type\":3}", server.orders.get(0));
        assertFalse(PaymentManager.getInstance().HasPurchasedAdRemove());
        // The shop stays open after the refusal and does not finish.
        assertFalse(shop.isFinishing());
    }

    /** The order screen lists the signed-in account's orders from the server. */
    @Test
    public void orderScreenListsTheAccountsOrders() throws Exception {
        signIn();
        HistoryOrderActivity orders = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.history_order_list);
        AccountServerRig.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt(0)
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("T-7", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.order_trade_no)).getText().toString());
    }

    /** Without an account the server is not asked and the list stays empty. */
    @Test
    public void orderScreenWithoutAccountStaysEmpty() {
        HistoryOrderActivity orders = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        // Without an account getHistoryOrders stays null and the empty view is shown.
        assertNull(AccountManager.getInstance().getHistoryOrders());
        assertEquals(android.view.View.VISIBLE, orders.findViewById(R.id.history_empty_view).getVisibility());
    }
}
