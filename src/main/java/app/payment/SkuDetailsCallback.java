/*
 * Callback for PaymentManager.querySkuDetails results, given a null list when no provider is set.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;

import java.util.List;

public interface SkuDetailsCallback {
    void onSkuDetailsResult(PaymentResult result, List<SkuDetailData> list);
}
