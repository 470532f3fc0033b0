/*
 * Callback that delivers a PaymentResult with the list of fetched SkuDetailData.
 */
package com.obtazo.swiftlink.mirror.pay;

import java.util.List;

public interface SkuDetailListener {
    void onSkuDetailUpdated(PaymentResult result, List<SkuDetailData> skuDetails);
}
