/*
 * Connect callback for restore. On success it clears the channel's busy state and queries type-1
 * SKU information into a fresh list through MergeListener, which then queries type 2 and lets
 * FinalMergeListener pass the merged list to callback. A failed connection goes straight to
 * callback with null data.
 */
package app.payment;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.util.ArrayList;

/**
 * 连接结果监听器，实现 AbstractPaymentService.ConnectListener 接口，连接成功后依次查询两类商品信息。
 */
class RestoreListener implements AbstractPaymentService.ConnectListener {
    final HonorPaymentChannel connector;
    final Activity activity;
    final ProductQueryCallback callback;

    RestoreListener(HonorPaymentChannel connector, Activity activity, ProductQueryCallback productQueryCallback) {
        this.connector = connector;
        this.activity = activity;
        this.callback = productQueryCallback;
    }


    @Override
    public void onResult(PaymentResult paymentResult) {
        if (paymentResult == PaymentResult.Successful) {

            this.connector.reset();
            ArrayList<PurchaseInfo> skuDetails = new ArrayList<>();

            this.connector.getSkuInformation(1, activity, new MergeListener(this, skuDetails));
        } else {
            callback.onResult(paymentResult, null);

        }
    }
}
