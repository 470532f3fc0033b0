package com.obtazo.swiftlink.mirror.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Entitlements start unpaid; only the test's own calls set them. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
    private final PaymentManager payment = PaymentManager.getInstance();

    @Before
    public void setUp() {
        payment.init(MirrorApplication.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        payment.onPurchasedInfoUpdated(null);
        payment.setAccVip(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unpaid from the start; a store purchase reported by the test's call sets paid and the subscribe type. */
    @Test
    public void unpaidUntilAPurchaseIsReported() {
        assertTrue(payment.isSupportPayment());
        assertFalse(payment.HasPurchasedAdRemove());
        assertFalse(MirrorApplication.getInstance().isVipOrAdFree());

        PurchasedData monthly = new PurchasedData();
        monthly.product = Product.ADRemoveOneMonth;
        ArrayList<PurchasedData> owned = new ArrayList<>();
        owned.add(monthly);
        payment.onPurchasedInfoUpdated(owned);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(payment.HasPurchasedAdRemove());
        assertEquals(PaymentManager.SUBSCRIBE_TYPE_MONTHLY, (int) payment.getSubscribeType().getValue());
        assertTrue(MirrorApplication.getInstance().isAdRemoveBought());
    }

    /** An empty store list or a failed purchase leaves the entitlement unpaid. */
    @Test
    public void emptyPurchasesAndFailedResultsStayUnpaid() {
        payment.onPurchasedInfoUpdated(new ArrayList<>());
        payment.onPurchaseProductFinished(PaymentResult.Canceled, Product.DailyVIP365Days);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(payment.HasPurchasedAdRemove());
    }

    /** Request codes 8001-8099 belong to payments; the bounds do not. */
    @Test
    public void paymentRequestCodesAreTheOpenRange() {
        assertFalse(PaymentManager.isPaymentRequestCode(8000));
        assertTrue(PaymentManager.isPaymentRequestCode(8001));
        assertTrue(PaymentManager.isPaymentRequestCode(8099));
        assertFalse(PaymentManager.isPaymentRequestCode(8100));
    }
}
