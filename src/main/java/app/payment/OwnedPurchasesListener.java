/*
 * Handles one successful page of an owned-purchases query. It checks each purchase string against
 * the signature at the same index, converts a fully verified page into the purchases list, and
 * reports through callback. A non-empty continuation token triggers the next page through
 * ContinuationTask, which reuses the same callback and result listener. A page without a token
 * instead hands purchases to resultListener, so callback sees every page and resultListener fires
 * once, at the end.
 */
package app.payment;

import android.app.Activity;

import com.hihonor.iap.sdk.bean.OwnedPurchasesResult;
import com.hihonor.iap.sdk.tasks.OnSuccessListener;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.security.PublicKey;
import java.util.List;

/**
 * 类描述: 查询已购商品成功后，校验签名并回传购买记录；若携带续页令牌，则继续查询。
 */
class OwnedPurchasesListener implements OnSuccessListener<OwnedPurchasesResult> {
    final ProductQueryCallback callback;
    final Activity activity;
    final List purchases;
    final int productType;
    final ResultCallback resultListener;
    final HonorPaymentChannel channel;

    OwnedPurchasesListener(HonorPaymentChannel channel, int productType, List list, ProductQueryCallback callback, Activity activity, ResultCallback resultListener) {
        this.channel = channel;
        this.productType = productType;
        this.purchases = list;
        this.callback = callback;
        this.activity = activity;
        this.resultListener = resultListener;
    }

    @Override
    public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
        // A null or empty token marks the last page.
        String newToken = ownedPurchasesResult.getContinueToken();
        channel.logger.info("Honor getHistory result productType:" + this.productType
                + "  size:" + ownedPurchasesResult.getPurchaseList().size()
                + " newToken:" + newToken);
        List<String> iapSigs = ownedPurchasesResult.getSigList();
        List<String> purchasedInfos = ownedPurchasesResult.getPurchaseList();

        // Only the RSA_V2 algorithm is handled; any other value skips verification and every
        // callback, leaving only the closing log line.
        if ("RSA_V2".equals(ownedPurchasesResult.getSigAlgorithm())) {
            try {
                PublicKey iapPublicKey;
                iapPublicKey = HonorPaymentChannel.parsePublicKey("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAr2eiDO8UvKWOqPiedOp12obfbNJ29xzYwhl5WfKGxQxivl/O0mo7t2Z+V/rljMMF9TdtmUl1j1H5eBrvDqv2QiOZY33HnKOzkeg97swdEJCqqFuZ5MEFGwjAs21Y/oz9QWZcW/wsJq14nXj3rvSlNGrllGLFCAqNnTcFINO+rWsKMURj2UTY81ULhXPoiHqjCkP3A+DE8Djd3AJVXUI/J/Qlu9H6vQ+BveHBU5WZrFbg4Tr3BDTIDIGk99zJ0YBK5Gmr9EQFaqvvPbPQAf6Fi2IIB/9KZXIyCAJmo+5vv48XBSpiYc58Ty+AGQDKRnBlDlMO9Chjyyez0kNoFUnzmyt84RnvmYo3m5uJFTK8EXAcsuGd67mQYOfUv8XNILA4vvCyeR4M+NWtDCYkPj1JSkc9ORramH5G3jZStSpWmR4z9jnXKFnsQY0XTUFsJ0/dG1PDPYFhSzLJtO0OK1JzDpJEhiVKf7Fb7mVhR1TtBN4sHFBUWpDzojcDON74KQ9RAgMBAAE=");
                boolean historySignOK = true;
                boolean verifyResult;
                // Signatures pair with purchases by index, so a shorter signature list throws and
                // the catch turns that into an Unknown result. Every entry is checked, even after
                // one has failed.
                for (int index = 0; index < purchasedInfos.size(); index++) {
                    verifyResult = HonorPaymentChannel.verifySignature(purchasedInfos.get(index), iapPublicKey, iapSigs.get(index));
                    if (!verifyResult) {
                        historySignOK = false;
                    }
                }
                // One bad signature rejects the whole page: callback gets Unknown with null data
                // and nothing is converted.
                if (historySignOK) {
                    channel.fillPurchasedData(purchasedInfos, purchases, true);
                    this.callback.onResult(PaymentResult.Successful, purchases);
                } else {
                    this.callback.onResult(PaymentResult.Unknown, null);
                }
                // The next page is requested whether or not this page verified.
                if (null != newToken && !newToken.isEmpty()) {
                    Runnable nextHistory = new ContinuationTask(this, newToken);
                    // run() is called directly on the Thread object, so the next page request
                    // executes synchronously on this thread before onSuccess returns.
                    new Thread(nextHistory).run();
                } else {
                    resultListener.onResult(PaymentResult.Successful, purchases);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from key parsing through the signature checks, reports Unknown;
                // if it happens before the token check, neither the next page nor resultListener
                // is reached.
                this.callback.onResult(PaymentResult.Unknown, null);
            }
        }
        channel.logger.info("Honor getHistory productType:" + this.productType + "---END---");
    }
}
