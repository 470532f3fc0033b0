/*
 * Requests the next page of purchase history by repeating the owning listener's getHistory call
 * with the same product type, activity, callback and result listener, plus the continuation token.
 */
package app.payment;

/**
 * 类描述: 使用续页令牌继续查询历史购买记录。
 */
class ContinuationTask implements Runnable {
    final OwnedPurchasesListener owned;
    final String continueToken;

    ContinuationTask(OwnedPurchasesListener owned, String continueToken) {
        this.owned = owned;
        this.continueToken = continueToken;
    }

    @Override
    public void run() {
        owned.channel.getHistory(owned.productType, owned.activity, this.owned.callback, this.owned.resultListener, continueToken);
    }
}
