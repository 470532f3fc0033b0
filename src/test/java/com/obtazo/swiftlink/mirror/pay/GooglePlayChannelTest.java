package com.obtazo.swiftlink.mirror.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Google Play channel against the billing stand-in: the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayChannelTest {

    /** As on a phone with Play services: only the device check is answered, the rest is the channel's own. */
    private static GooglePaymentImpl channelWithPlayServices(MirrorApplication app) {
        return new GooglePaymentImpl(app) {
            @Override
            public PaymentServiceAvailability isServiceAvailable(Activity activity) {
                return PaymentServiceAvailability.Available;
            }
        };
    }

    /** A restore asks the store for in-app and subscription purchases, finds none and stays unpaid; a purchase finds no item. */
    @Test
    public void restoreAnswersUnpaidAndAPurchaseEndsUnpaid() {
        MirrorApplication app = MirrorApplication.getInstance();
        app.initApp();
        PaymentManager manager = PaymentManager.getInstance();
        List<PaymentResult> results = new ArrayList<>();
        manager.addPurchaseListener((result, product) -> results.add(result));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePaymentImpl channel = channelWithPlayServices(app);
        channel.setPaymentListener(manager);
        channel.init(screen, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(channel.isGettingPurchasedDataNow());
        assertFalse(manager.HasPurchasedAdRemove());

        SkuDetailData forever = new SkuDetailData();
        forever.product = Product.ADRemoveForever;
        channel.purchaseProduct(screen, forever, "shop");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PaymentResult.Unknown), results);
        assertFalse(manager.HasPurchasedAdRemove());
        assertFalse(app.isVipOrAdFree());
    }

    /** On this machine there are no Play services: the channel says so and restores nothing. */
    @Test
    public void withoutPlayServicesTheChannelIsNotReady() {
        MirrorApplication app = MirrorApplication.getInstance();
        app.initApp();
        GooglePaymentImpl channel = new GooglePaymentImpl(app);
        channel.setPaymentListener(PaymentManager.getInstance());
        assertEquals(PaymentServiceAvailability.AvailableButInError, channel.isServiceAvailable(null));
        channel.init(null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(channel.isGettingPurchasedDataNow());
        assertFalse(PaymentManager.getInstance().HasPurchasedAdRemove());
    }
}
