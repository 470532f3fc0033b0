/*
 * Contract for a payment back end. It covers listener setup, availability and startup, product and
 * order-history loading, purchasing, subscription management and handling of activity results. The
 * Alipay implementation leaves several of these methods as no-ops.
 */
package com.obtazo.swiftlink.mirror.pay;

import android.app.Activity;
import android.content.Intent;

public interface Payment {
    void setPaymentListener(InternalPaymentListener internalRestListener);
    PaymentServiceAvailability isServiceAvailable(Activity activity);

    void purchaseProduct(Activity activity, SkuDetailData skuDetailData, String androidTraceInfo);


    boolean isGettingProductDataNow();
    boolean isGettingPurchasedDataNow();

    void CheckAddUpdateClient(Activity activity);

    /**
     * With isRestore set, the base implementation ignores a new restore while one is running, and
     * it posts RestoreEvents only when hasJinestoreRestoreMessage is set.
     */
    void init(Activity activity, boolean isRestore, boolean hasJinestoreRestoreMessage);

    void setDebugMode(boolean debugMode);

    void setUserPrivacyState(boolean agreed);

    void showManageSubscription(Activity activity, int actionrequestcode);
    void InitBuyAdDialog(Activity act);
    void getSkuDetail(Activity act, PaymentActionListener listener);

    void getHistoricalOrders(Activity act, HistoricalOrdersListener historicalOrdersListener, PaymentActionListener listener);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    boolean CancelSubscription(Product product);

}
