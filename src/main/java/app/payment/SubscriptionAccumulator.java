/*
 * Final step of the subscription refresh: it adds the type-2 results to the list that
 * SubscriptionQueryListener already filled, then passes the whole list to its callback with the
 * latest result, even when that result is a failure.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.util.List;

class SubscriptionAccumulator implements ProductQueryCallback {
    final SubscriptionQueryListener subscriptionQuery;

    SubscriptionAccumulator(SubscriptionQueryListener subscriptionQuery) {
        this.subscriptionQuery = subscriptionQuery;
    }

    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        if (data != null) {
            subscriptionQuery.purchases.addAll((List) data);
        }
        subscriptionQuery.callback.onResult(paymentResult, subscriptionQuery.purchases);
    }


}
