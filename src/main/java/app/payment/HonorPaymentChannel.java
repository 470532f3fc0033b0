/*
 * Connects the app's payment service to the Honor IAP SDK. initialize starts the joint SDK, checks
 * login and creates the IAP client that later calls use. A purchase first goes through connect,
 * which checks the IAP environment once and caches success in initialized. It then opens the order
 * screen; the result comes back through onActivityResult and is consumed before success is
 * reported. Owned-purchase and purchase-record reads are signature-checked and turn JSON purchase
 * strings into PurchaseInfo entries, and product queries turn ProductInfo into SkuDetailData for
 * the buy screen and the static PromoBase fields. Nested listener classes carry the state of
 * chained asynchronous calls, including the flag array shared by checkUserStatus.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.hihonor.appmarketjointsdk.bean.init.AppParams;
import com.hihonor.appmarketjointsdk.callback.APICallback;
import com.hihonor.appmarketjointsdk.cons.ErrorCode;
import com.hihonor.appmarketjointsdk.sdk.AMJointSdk;
import com.hihonor.iap.framework.data.ApiException;
import com.hihonor.iap.framework.utils.JsonUtil;
import com.hihonor.iap.sdk.Iap;
import com.hihonor.iap.sdk.IapClient;
import com.hihonor.iap.sdk.bean.CancelSubscriptionResultReq;
import com.hihonor.iap.sdk.bean.ConsumeReq;
import com.hihonor.iap.sdk.bean.ConsumeResult;
import com.hihonor.iap.sdk.bean.IsEnvReadyResult;
import com.hihonor.iap.sdk.bean.OwnedPurchasesReq;
import com.hihonor.iap.sdk.bean.OwnedPurchasesResult;
import com.hihonor.iap.sdk.bean.ProductInfo;
import com.hihonor.iap.sdk.bean.ProductInfoReq;
import com.hihonor.iap.sdk.bean.ProductInfoResult;
import com.hihonor.iap.sdk.bean.ProductOrderIntentReq;
import com.hihonor.iap.sdk.bean.ProductOrderIntentResult;
import com.hihonor.iap.sdk.bean.PurchaseProductInfo;
import com.hihonor.iap.sdk.bean.PurchaseResultInfo;
import com.hihonor.iap.sdk.tasks.OnFailureListener;
import com.hihonor.iap.sdk.tasks.OnSuccessListener;
import com.hihonor.iap.sdk.tasks.Task;
import com.hihonor.iap.sdk.utils.IapUtil;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.PaymentServiceAvailability;
import com.obtazo.swiftlink.mirror.pay.Product;
import com.obtazo.swiftlink.mirror.pay.ProductType;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;
import com.obtazo.swiftlink.mirror.service.model.ProductInfo2;

import analytics.AnalyticsManager;
import app.promo.PromoBase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment service bound to one app id and cp id. iapClient stays null until the joint SDK init
 * succeeds or restore creates it, so connect, purchase, queries and cancellation depend on one of
 * those having run first.
 */
class HonorPaymentChannel extends AbstractPaymentService {
    HonorPaymentChannel(Context context) {
        super(context);
    }

    /**
     * Base64 text of an X.509 encoded RSA public key, which parsePublicKey turns into the key used
     * to check the signature of every purchase string.
     */
    private static final String IAP_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAr2eiDO8UvKWOqPiedOp12obfbNJ29xzYwhl5WfKGxQxivl/O0mo7t2Z+V/rljMMF9TdtmUl1j1H5eBrvDqv2QiOZY33HnKOzkeg97swdEJCqqFuZ5MEFGwjAs21Y/oz9QWZcW/wsJq14nXj3rvSlNGrllGLFCAqNnTcFINO+rWsKMURj2UTY81ULhXPoiHqjCkP3A+DE8Djd3AJVXUI/J/Qlu9H6vQ+BveHBU5WZrFbg4Tr3BDTIDIGk99zJ0YBK5Gmr9EQFaqvvPbPQAf6Fi2IIB/9KZXIyCAJmo+5vv48XBSpiYc58Ty+AGQDKRnBlDlMO9Chjyyez0kNoFUnzmyt84RnvmYo3m5uJFTK8EXAcsuGd67mQYOfUv8XNILA4vvCyeR4M+NWtDCYkPj1JSkc9ORramH5G3jZStSpWmR4z9jnXKFnsQY0XTUFsJ0/dG1PDPYFhSzLJtO0OK1JzDpJEhiVKf7Fb7mVhR1TtBN4sHFBUWpDzojcDON74KQ9RAgMBAAE=";

    /**
     * Read only when initialize builds AppParams, so setLoggingEnabled must be called before
     * initialize for the value to reach the SDK.
     */
    private boolean userPrivacyState = false;
    /**
     * When true, purchase sets the sandbox test flag to 1 on the order intent request; set by
     * setAutoConnect.
     */
    private boolean debugMode = false;
    private Boolean pendingFlag = false;

    /**
     * Set when a purchase connects successfully. onConsumeSuccess reads its price and currency for
     * the analytics event, so it must still describe the order being consumed.
     */
    private SkuDetailData skuDetail;
    private IapClient iapClient;
    private List<String> pendingPurchases = new ArrayList<>();
    /**
     * Payload of the latest purchase call, stored before connecting so the analytics event sent
     * after consumption can include it.
     */
    private String pendingPayload;

    @Override
    public void initialize(final Activity activity) {
        // The try covers only exceptions thrown while building the params or calling init
        // directly. Failures reported later through the callbacks are only logged inside them.
        try {
            // SDK初始化参数
            AppParams appParams = new AppParams.Builder()
                    .appId("YOUR_HONOR_APP_ID")
                    // 设置用户隐私声明是否同意
                    .setUserPrivacyState(userPrivacyState)
                    .build();
            logger.info("HONOR AMJointSdk init");
            // The IAP client and the base initialize are set up only from this success callback.
            // If init fails, iapClient stays null until restore creates one.
            AMJointSdk.init(appParams, new APICallback() {
                @Override
                public void onSuccess(String params) {
                    logger.info("HONOR AMJointSdk init onSuccess");
                    logger.info("HONOR AMJointSdk call isLogin API");
                    // 判断用户是否已经登录
                    AMJointSdk.isLogin(new APICallback() {
                        @Override
                        public void onSuccess(@Nullable String s) {
                            // parseBoolean gives false for null or any text other than true (any
                            // case), so a null reply is treated as not logged in and leads to the
                            // account check.
                            boolean isLogin = Boolean.parseBoolean(s);
                            logger.info("HONOR AMJointSdk isLogin onSuccess isLogin:" + isLogin);
                            if (!isLogin) {
                                // 如果用户未登录，则调用doAccountInfo API检测用户帐号信息
                                logger.info("HONOR AMJointSdk call doAccountInfo API");
                                AMJointSdk.doAccountInfo(new APICallback() {
                                    @Override
                                    public void onFailure(int resultCode, @Nullable String resultMessage) {
                                        logger.info("HONOR AMJointSdk doAccountInfo onFailure resultCode:" + resultCode + " resultMessage = " + resultMessage);
                                        // Only the not-logged-in error code leads to a login
                                        // prompt; any other account failure is just logged.
                                        if (resultCode == ErrorCode.USER_ACCOUNT_NOT_LOGIN.getCode()) {
                                            logger.info("HONOR AMJointSdk call doLogin API");
                                            // 用户未登录，调用登录
                                            AMJointSdk.doLogin(new APICallback() {
                                                @Override
                                                public void onSuccess(@Nullable String s) {
                                                    logger.info("HONOR AMJointSdk doLogin onSuccess resultMessage = " + s);
                                                }

                                                @Override
                                                public void onFailure(int i, @Nullable String s) {
                                                    logger.info("HONOR AMJointSdk doLogin onFailure: resultCode = " + i + " ,resultMessage = " + s);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onSuccess(@Nullable String s) {
                                        logger.info("HONOR AMJointSdk doAccountInfo onSuccess resultMessage = " + s);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int i, @Nullable String s) {
                            logger.info("HONOR AMJointSdk isLogin onFailure resultCode:" + i + " resultMessage:" + s);
                        }
                    });
                    logger.info("Honor initClient");
                    iapClient = Iap.getIapClient(activity, "YOUR_HONOR_APP_ID", "YOUR_HONOR_CP_ID");
                    // The base initialize runs after iapClient is assigned, so anything it starts
                    // can already use the client.
                    HonorPaymentChannel.super.initialize(activity);
                }

                @Override
                public void onFailure(int errorcode, String s1) {
                    logger.info("HONOR AMJointSdk init onFailure errorCode:" + errorcode + "  message:" + s1);
                }
            });
        } catch (Exception e) {
            logger.error("HONOR AMJointSdk init Exception:" + e.toString());
        }
    }

    @Override
    public void restore(Activity activity) {
        try {
            // Creates the client when initialize has not yet succeeded, so restore can still check
            // the environment after a failed joint SDK init.
            if (iapClient == null) {
                iapClient = Iap.getIapClient(activity, "YOUR_HONOR_APP_ID", "YOUR_HONOR_CP_ID");
            }
            iapClient.checkEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                @Override
                public void onSuccess(IsEnvReadyResult result) {
                    // Payments are enabled, and subscription prices are loaded, only when the
                    // environment check succeeds; a failed check disables payments.
                    PaymentManager.getInstance().enabled = true;
                    updateBuyAdDialog();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(ApiException e) {
                    PaymentManager.getInstance().enabled = false;
                }
            });
        } catch (Exception e) {
            logger.error("Honor InitBuyAdDialog:" + e.toString());
        }
    }

    @Override
    public void setLoggingEnabled(boolean userPrivacyState) {
        logger.info("HONOR AMJointSdk setUserPrivacyState:" + userPrivacyState);
        // Stored as the privacy consent that the next initialize passes to AppParams; an SDK that
        // is already initialized is not updated.
        this.userPrivacyState = userPrivacyState;
    }

    @Override
    public void setAutoConnect(boolean debug) {
        logger.info("HONOR setDebugMode" + debug);
        // Requests cancellation for the qualifying subscriptions in purchasedRecords before
        // storing the sandbox flag that later purchases use.
        cancelSubscriptions(null);
        debugMode = debug;
    }

    @Override
    public void purchase(final Activity activity, final SkuDetailData detail, final String payload) {
        logger.info("purchaseProduct");
        pendingPayload = payload;
        connect(activity, true, new ConnectListener() {
            @Override
            public void onResult(PaymentResult result) {
                // Any result other than Successful from connect goes straight to the purchase
                // listeners, and no order is created.
                if (result == PaymentResult.Successful) {
                    try {
                        // Both fields must be set before the order screen opens, because
                        // onConsumeSuccess reads them once the result comes back.
                        skuDetail = detail;
                        pendingProduct = detail.product;
                        ProductOrderIntentReq productOrderIntentReq = new ProductOrderIntentReq();
                        // The SDK product type is 2 for subscriptions and 1 for anything else. The
                        // query methods use the same codes, for example queryPurchases reads 1
                        // then 2.
                        productOrderIntentReq.setProductType(pendingProduct.isSubscription() ? 2 : 1);
                        productOrderIntentReq.setProductId(pendingProduct.getProductId());
                        // 是否是沙箱测试请求 0：否， 1：是
                        if (debugMode) {
                            productOrderIntentReq.setNeedSandboxTest(1);
                        }
                        iapClient.createProductOrderIntent(productOrderIntentReq)
                                .addOnSuccessListener(new OnSuccessListener<ProductOrderIntentResult>() {
                                    @Override
                                    public void onSuccess(ProductOrderIntentResult productOrderIntentResult) {
                                        launchOrderIntent(activity, productOrderIntentResult);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(ApiException apiException) {

                                        logger.error("createProductOrderIntent  errorCode:" + apiException.errorCode + " message:" + apiException.message);
                                        // Maps the SDK error code to a PaymentResult through
                                        // toPaymentResult; an unlisted code becomes Unknown.
                                        notifyPurchaseResult(toPaymentResult(activity, apiException, true));
                                    }
                                });
                    } catch (Exception e) {
                        logger.error("onPrepared : " + e.toString());
                    }
                } else {
                    notifyPurchaseResult(result);
                }
            }

            private static void launchOrderIntent(Activity activity, ProductOrderIntentResult result) {
                final Intent intent = result.getIntent();
                if (intent != null) {
                    // 8003 is the request code that onActivityResult matches, so changing one
                    // requires changing the other.
                    activity.startActivityForResult(intent, 8003);
                }
            }
        });
    }

    private void onConsumeSuccess(final ConsumeResult result) {
        // Reports success first, then sends analytics event type 14. The event is built from
        // pendingProduct, skuDetail and pendingPayload as set by the last purchase call.
        logger.info("HONOR comsumeResp:" + result.getConsumeData());
        notifyPurchaseResult(PaymentResult.Successful);
        AnalyticsManager.getInstance().sendEvent(new ProductInfo2(pendingProduct.getProductType().name(), pendingProduct.getProductId(), skuDetail.price, skuDetail.currency, pendingPayload, "HONOR").toJson(), 14);
    }

    private void onConsumeFailure(ApiException e) {
        // A failed consume is only logged; the purchase listeners are not notified.
        logger.error("HONOR comsumeResp error:" + e.getErrorCode() + " Message:" + e.getMessage());
    }

    @Override
    void queryPurchases(final Activity activity, final boolean fromCheck, final ActionCallback2 callback) {
        final ArrayList<PurchaseInfo> purchaseInfos = new ArrayList<>();
        // Reads owned non-subscription purchases (type 1) first. SubscriptionQueryListener then
        // reads subscriptions (type 2) and reports both in one list.
        refreshSubscriptionOrAppPurchase(1, activity, fromCheck, new SubscriptionQueryListener(this, purchaseInfos, activity, fromCheck, callback));
    }

    @Override
    void connect(final Activity activity, final boolean fromCheck, final ConnectListener listener) {
        // The environment check runs until it succeeds once; after that, initialized makes every
        // call report Successful at once. A failure leaves initialized false, so the next call
        // checks again.
        if (!initialized) {
            logger.info("Honor prepare ");
            iapClient.checkEnvReady()
                    .addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                        @Override
                        public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                            logger.info("Honor checkEnvReady  onSuccess");
                            initialized = true;
                            listener.onResult(PaymentResult.Successful);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException apiException) {
                            logger.info("Honor checkEnvReady  onFailure");
                            listener.onResult(toPaymentResult(activity, apiException, fromCheck));
                        }
                    });
        } else {
            listener.onResult(PaymentResult.Successful);
        }
    }

    @Override
    public void queryHistory(final Activity activity, final ActionCallback2 callback) {
        logger.info("Honor getSkuDetail");
        // After a successful connect, RestoreListener loads details of active non-subscription
        // products (type 1) and passes them to callback.
        connect(activity, true, new RestoreListener(this, activity, callback));
    }

    private void onSkuInformationSuccess(List<SkuDetailData> datas, ActionCallback2 callback, ProductInfoResult result) {
        // Appends to the caller's list and reports it. A null or empty product list still reports
        // Successful, with an empty list.
        convertProductInfos(result.getProductInfos(), datas);
        callback.onResult(PaymentResult.Successful, datas);
        logger.info("Honor getSkuInformation ...");
    }

    private void onSkuInformationFailure(ActionCallback2 callback, Activity activity, ApiException apiException) {
        logger.error("Honor getSkuInformation getProductInfo errorCode:" + apiException.errorCode + "message:" + apiException.message);
        // Failures are reported with null data; the complete flag passed here does not change the
        // mapping in toPaymentResult.
        callback.onResult(toPaymentResult(activity, apiException, true), null);
    }

    private void onBuyAdProductsLoaded(PaymentManager paymentManager, ProductInfoResult result) {
        final List<SkuDetailData> skuDetails = new LinkedList<>();
        // Payments and promos are enabled before any parsing, so a result with no products still
        // leaves both enabled.
        paymentManager.enabled = true;
        PromoBase.isEnabled = true;
        convertProductInfos(result.getProductInfos(), skuDetails);
        // Each loaded product whose id matches one of four catalog products copies its price and
        // detail into the static PromoBase fields; ids that match none are ignored. For example,
        // the VIPMonthly entry sets monthlyPrice and yearlySku.
        for (final SkuDetailData data : skuDetails) {
            if (data.product.getProductId().equals(Product.VIPWeekly.getProductId())) {
                PromoBase.lifetimePrice = data.price;
                PromoBase.lifetimeSku = data;
            }
            if (data.product.getProductId().equals(Product.VIPMonthly.getProductId())) {
                PromoBase.monthlyPrice = data.price;
                PromoBase.yearlySku = data;
            }
            if (data.product.getProductId().equals(Product.VIPYear3ft.getProductId())) {
                PromoBase.yearlyPrice = data.price;
                PromoBase.sku = data;
                PromoBase.discountPrice = data.price;
                PromoBase.monthlySku = data;
            }
            if (data.product.getProductId().equals(Product.VIPOneYearSpecialOffer.getProductId())) {
                PromoBase.discountSku = data;
            }
        }

        logger.info("Honor updateBuyAdDialog ...");
    }

    private void onBuyAdProductsFailed(PaymentManager paymentManager, ApiException apiException) {
        logger.error("Honor updateBuyAdDialog getProductInfo errorCode:" + apiException.errorCode + "message:" + apiException.message);
        // A failed price load disables payments, and the PromoBase fields keep their earlier
        // values.
        paymentManager.enabled = false;
    }

    @Override
    public void checkUserStatus(final Activity activity, final StatusCallback statusCallback, final ActionCallback2 callback) {
        // One-element-style flag array shared with HistoryQueryListener. Slot 0 becomes true only
        // when the history callback below receives Successful.
        final boolean[] historyFlags = {false, false};
        getHistory(1, activity, new ActionCallback2() {
            @Override
            public void onResult(PaymentResult result, Object data) {
                if (result == PaymentResult.Successful) {
                    if (data != null) {
                        // purchasedRecords is the list cancelSubscriptions walks, so only
                        // purchases loaded here can be cancelled.
                        purchasedRecords.addAll((List<PurchaseInfo>) data);
                    }
                    historyFlags[0] = true;
                }
            }
        }, new HistoryQueryListener(this, activity, historyFlags, callback, statusCallback), null);
    }

    boolean loaded = false;

    void updateBuyAdDialog() {
        logger.info("Honor updateBuyAdDialog");
        final PaymentManager paymentManager = PaymentManager.getInstance();
        try {
            ProductInfoReq productInfoReq = new ProductInfoReq();
            // Only subscriptions (type 2) are requested, and only catalog products that are both
            // active and subscriptions.
            productInfoReq.setProductType(2);
            final List<String> productIds = new ArrayList<>();
            for (Product product : Product.values()) {
                if (product.isActive() && product.isSubscription()) {
                    productIds.add(product.getProductId());
                }
            }
            productInfoReq.setProductIds(productIds);
            // The result is handled through onBuyAdProductsLoaded on success and
            // onBuyAdProductsFailed on failure.
            iapClient.getProductInfo(productInfoReq)
                    .addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                        @Override
                        public void onSuccess(ProductInfoResult result) {
                            onBuyAdProductsLoaded(paymentManager, result);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException apiException) {
                            onBuyAdProductsFailed(paymentManager, apiException);
                        }
                    });
        } catch (Exception e) {
            logger.error("Honor updateBuyAdDialog:" + e.toString());
            // A synchronous exception, such as one from a null iapClient, disables payments just
            // like a failed request.
            paymentManager.enabled = false;
        }
    }

    /**
     * Reads owned purchases of one product type, and reports them only when every entry's
     * signature verifies against IAP_PUBLIC_KEY.
     */
    final void refreshSubscriptionOrAppPurchase(final int productType, final Activity activity, final boolean fromCheck, final ActionCallback2 callback) {
        logger.info("Honor refreshSubscriptionOrAppPurchase productType:" + productType + "-------Start-----");
        try {
            final List<PurchaseInfo> purchaseInfos = new ArrayList<>();
            // Held in an array so the anonymous listener can write back the token returned with
            // the result.
            final String[] continueToken = {null};
            OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setContinuationToken(continueToken[0]);
            ownedPurchasesReq.setProductType(productType);
            iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                    .addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                        @Override
                        public void onSuccess(OwnedPurchasesResult result) {
                            continueToken[0] = result.getContinueToken();
                            logger.info("Honor refreshSubscriptionOrAppPurchase productType:" + productType + " size:" + result.getPurchaseList().size());
                            List<String> sigList = result.getSigList();
                            List<String> dataList = result.getPurchaseList();
                            // The purchase and signature lists are checked only when the result
                            // reports the RSA_V2 algorithm.
                            if ("RSA_V2".equals(result.getSigAlgorithm())) {
                                try {
                                    boolean verified = true;
                                    PublicKey publicKey = parsePublicKey(IAP_PUBLIC_KEY);
                                    // Every purchase must carry a valid signature before the list is used
                                    for (int i = 0; i < dataList.size(); i++) {
                                        // The loop keeps going after a failure, but a single
                                        // failed entry makes verified false for the whole list.
                                        boolean result2 = verifySignature(dataList.get(i), publicKey, sigList.get(i));
                                        if (!result2) {
                                            verified = false;
                                        }
                                    }
                                    if (verified) {
                                        // complete is false here, so fillPurchaseData drops
                                        // entries whose sandboxFlag is 1.
                                        fillPurchaseData(dataList, purchaseInfos, false);
                                        callback.onResult(PaymentResult.Successful, purchaseInfos);

                                    } else {
                                        callback.onResult(PaymentResult.Unknown, null);

                                    }
                                } catch (Exception e) {
                                    // Any exception during parsing or verification, including a
                                    // signature list shorter than the purchase list, is reported
                                    // as Unknown with null data.
                                    e.printStackTrace();
                                    callback.onResult(PaymentResult.Unknown, null);
                                }
                            }
                            logger.info("Honor refreshSubscriptionOrAppPurchase productType:" + productType + "-------END--");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException apiException) {
                            logger.error("Honor refreshSubscriptionOrAppPurchase productType:" + productType + " errorCode:" + apiException.errorCode + " message:" + apiException.message);
                            callback.onResult(toPaymentResult(activity, apiException, fromCheck), null);
                        }
                    });
        } catch (Exception e) {
            logger.error("Honor refreshSubscriptionOrAppPurchase productType:" + productType + ":" + e.toString());
        }
    }

    /**
     * Base64-decodes the text and builds an RSA key from the X.509 bytes. On any failure it logs
     * and returns null, so callers must check for null before use.
     */
    public static PublicKey parsePublicKey(String string) {
        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] buffer = Base64.decode(string.getBytes(), Base64.DEFAULT);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
        } catch (Exception e) {
            Log.e("TAG", "Exception: ", e);
        }

        return publicKey;
    }


    /**
     * Rebuilds the RSA key from its encoded form, then verifies the Base64 signature over the
     * data's default-charset bytes using SHA256withRSA/PSS. Any exception, such as a null key or
     * signature, returns false.
     */
    public static boolean verifySignature(String data, PublicKey publicKey, String signature) {
        boolean verify = false;
        try {
            byte[] enc = publicKey.getEncoded();
            X509EncodedKeySpec publickeySpec = new X509EncodedKeySpec(enc);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(publickeySpec);
            Signature sig = Signature.getInstance("SHA256withRSA/PSS");
            sig.initVerify(publicKey);
            // Concatenating with an empty string turns a null data value into the text null
            // instead of throwing.
            sig.update(("" + data).getBytes());
            verify = sig.verify(Base64.decode(signature.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("TAG", "Exception: ", e);
        }

        return verify;
    }

    /**
     * Check used for purchase records. An empty or null list passes. A non-RSA_V2 algorithm, a
     * signature list of another length, a key that fails to parse, or any bad signature fails.
     * Example: three purchases with two signatures return false before any verification runs.
     */
    private boolean hasValidSignatures(OwnedPurchasesResult result) {
        List<String> dataList = result.getPurchaseList();
        if (dataList == null || dataList.isEmpty()) {
            return true;
        }
        if (!"RSA_V2".equals(result.getSigAlgorithm())) {
            return false;
        }
        List<String> sigList = result.getSigList();
        if (sigList == null || sigList.size() != dataList.size()) {
            return false;
        }
        PublicKey publicKey = parsePublicKey(IAP_PUBLIC_KEY);
        if (publicKey == null) {
            return false;
        }
        for (int i = 0; i < dataList.size(); i++) {
            if (!verifySignature(dataList.get(i), publicKey, sigList.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void onCancelSuccess(PurchaseInfo purchase, String purchaseToken, Object result) {
        logger.info("cancel success:" + purchase.product.getProductId() + " " + purchaseToken);
    }

    private void onCancelFailure(PurchaseInfo purchase, ApiException e) {
        logger.info("cancel fail:" + purchase.product.getProductId() + "Code:" + e.getErrorCode() + " Message:" + e.getMessage());
    }

    /**
     * Parses each JSON purchase string into a PurchaseInfo and keeps the whole JSON as
     * purchaseToken. An entry that fails to parse, or lacks a required key, is logged and skipped
     * without stopping the rest.
     */
    void fillPurchaseData(List<String> paramsList, List<PurchaseInfo> purchases, boolean complete) {
        if (paramsList != null && !paramsList.isEmpty()) {
            for (String params : paramsList) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    PurchaseInfo purchase = new PurchaseInfo();
                    purchase.purchaseToken = params;
                    purchase.product = Product.fromProductId(jsonObject.getString("productId"));
                    int sandboxFlag = 0;
                    // purchaseState, sandboxFlag, purchaseToken and purchaseTime are required
                    // keys; a missing one throws and skips the entry.
                    int purchaseState = jsonObject.getInt("purchaseState");
                    int subscriptionType = jsonObject.getInt("sandboxFlag");
                    if (jsonObject.has("subscription")) {
                        JSONObject subscription = jsonObject.getJSONObject("subscription");
                        // The subscription state goes into the local named sandboxFlag, and stays
                        // 0 when there is no subscription object.
                        sandboxFlag = subscription.getInt("subscriptionState");
                        if (subscription.has("subEndTime")) {
                            // signature holds the subscription end time text when present, and
                            // otherwise keeps its default.
                            purchase.signature = subscription.getString("subEndTime");
                        }
                    }
                    purchase.purchaseState = purchaseState;
                    // orderId is filled from the JSON purchaseToken key, while purchaseToken above
                    // holds the full JSON.
                    purchase.orderId = jsonObject.getString("purchaseToken");
                    purchase.purchaseTime = jsonObject.getLong("purchaseTime");
                    // quantity receives the subscription state and acknowledged receives the JSON
                    // sandboxFlag. cancelSubscriptions later tests quantity == 1.
                    purchase.quantity = sandboxFlag;
                    purchase.acknowledged = subscriptionType;
                    logger.info("Honor ProductId:" + purchase.product.getProductId() + " purchaseState:" + purchase.purchaseState + " purchaseTime:" + purchase.purchaseTime + " subscriptionState:" + sandboxFlag + " sandboxFlag:" + subscriptionType + " subscriptionEndTime:" + purchase.signature);
                    // Keeps only purchases in state 0, and drops sandboxFlag 1 entries unless
                    // complete is true. Example: state 0 with sandboxFlag 1 is kept by history
                    // reads (complete true) but dropped by owned-purchase reads (complete false).
                    if (purchaseState == 0 && (subscriptionType != 1 || complete)) {
                        purchases.add(purchase);
                    }
                } catch (Exception e) {
                    logger.debug("Honor fillPurchasedData Exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * The product argument is not read. It requests cancellation of each recorded subscription
     * whose quantity, the stored subscription state, is 1. Results arrive asynchronously and are
     * only logged, and the method returns true whatever happens.
     */
    public boolean cancelSubscriptions(Product product) {
        for (final PurchaseInfo purchaseInfo : purchasedRecords) {
            logger.info("cancel:" + purchaseInfo.product.getProductId());
            if (purchaseInfo.product.getProductType() == ProductType.Subscription && purchaseInfo.quantity == 1) {
                final String purchaseToken = purchaseInfo.purchaseToken;
                try {
                    // The stored purchaseToken is the full purchase JSON written by
                    // fillPurchaseData, so the order and agreement numbers are read back from it.
                    JSONObject jsonObject = new JSONObject(purchaseToken);
                    // Stays empty when the stored JSON has no subscription object.
                    String agreementNo = "";
                    if (jsonObject.has("subscription")) {
                        JSONObject subscription = jsonObject.getJSONObject("subscription");
                        agreementNo = subscription.getString("agreementNo");
                    }
                    CancelSubscriptionResultReq req = new CancelSubscriptionResultReq();
                    // The request uses cancel type 2 with the agreement number and the JSON
                    // orderId.
                    req.setCancelType(2);
                    req.setAgreementNo(agreementNo);
                    req.setIapOrderNo(jsonObject.getString("orderId"));
                    Task task = iapClient.cancelSubscriptionProduct(req);
                    task.addOnSuccessListener(new OnSuccessListener<Object>() {
                        @Override
                        public void onSuccess(Object cancelSubscriptionResult) {
                            onCancelSuccess(purchaseInfo, purchaseToken, cancelSubscriptionResult);
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException e) {
                            onCancelFailure(purchaseInfo, e);
                        }
                    });
                } catch (JSONException e) {
                    // Malformed stored JSON, or a missing orderId or agreementNo, skips only this
                    // record; the loop continues.
                    logger.info("cancel fail:" + purchaseInfo.product.getProductId() + " " + e.toString());
                }
            }
        }

        return true;
    }

    /**
     * Filled by checkUserStatus and read by cancelSubscriptions.
     */
    final List<PurchaseInfo> purchasedRecords = new ArrayList<>();

    final void getSkuInformation(final int productType, final Activity activity, final ActionCallback2 callback) {
        final List<SkuDetailData> datas = new ArrayList<>();
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setProductType(productType);
        List<String> productIds = new ArrayList<>();
        for (Product product : Product.values()) {
            if (product.isActive()) {
                // Type 1 selects active non-subscription products and type 2 active subscriptions;
                // any other type selects no ids.
                if (productType == 1 && !product.isSubscription()) {
                    productIds.add(product.getProductId());
                } else if (productType == 2 && product.isSubscription()) {
                    productIds.add(product.getProductId());
                }
            }
        }
        productInfoReq.setProductIds(productIds);
        // No request is sent when no product ids were selected.
        if (!productInfoReq.getProductIds().isEmpty()) {
            iapClient.getProductInfo(productInfoReq)
                    .addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                        @Override
                        public void onSuccess(ProductInfoResult result) {
                            onSkuInformationSuccess(datas, callback, result);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException apiException) {
                            onSkuInformationFailure(callback, activity, apiException);
                        }
                    });
        }
    }

    /**
     * Reads purchase records one page at a time. OwnedPurchasesListener calls getHistory again
     * with the returned continuation token until none is left. A null or empty token starts from
     * the first page.
     */
    final void getHistory(final int productType, final Activity activity, final ActionCallback2 callback, final ResultCallback resultCallback, String continueTokenRecord) {
        logger.info("Honor getHistory productType:" + productType + " continueTokenRecord:" + continueTokenRecord + "----Start---");
        try {
            final ArrayList<PurchaseInfo> purchaseInfos = new ArrayList<>();
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            if (continueTokenRecord != null && !continueTokenRecord.isEmpty()) {
                req.setContinuationToken(continueTokenRecord);
            }
            req.setProductType(productType);
            iapClient.obtainOwnedPurchaseRecord(req).addOnSuccessListener(new OwnedPurchasesListener(this, productType, purchaseInfos, callback, activity, resultCallback))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(ApiException apiException) {
                            logger.error("Honor getHistory productType:" + productType + " getErrorCode:" + apiException.getErrorCode() + " message:" + apiException.getMessage());
                            // Failures are reported with null data; the complete flag does not
                            // change the mapping.
                            callback.onResult(toPaymentResult(activity, apiException, false), null);
                        }
                    });
        } catch (Exception e) {
            logger.error("Honor getHistory productType:" + productType + " Exception:" + e.toString());
        }
    }

    @Override
    public PaymentServiceAvailability checkAvailability(Activity activity) {
        // Reports the service as available without checking the device or the SDK; the real check
        // happens in connect.
        return PaymentServiceAvailability.Available;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 解析申请购买结果
        if (requestCode == 8003) {
            // Any result code other than RESULT_OK is reported as Canceled.
            if (resultCode == Activity.RESULT_OK) {
                // A null parse result reports nothing to the purchase listeners.
                PurchaseResultInfo result = IapUtil.parsePurchaseResultInfoFromIntent(data);
                if (result != null) {
                    String inappPurchaseData = result.getPurchaseProductInfo();
                    logger.info("HONOR purchase onActivityResult:" + inappPurchaseData);
                    try {
                        // 解析商品支付信息
                        PurchaseProductInfo purchaseProductInfo = JsonUtil.parse(inappPurchaseData, PurchaseProductInfo.class);
                        int purchaseState = purchaseProductInfo.getPurchaseState();
                        switch (purchaseState) {
                            case 0:
                                // 消耗型商品需要调用消耗接口
                                ConsumeReq consumeReq = new ConsumeReq();
                                // Success is reported only after the consume call succeeds,
                                // through onConsumeSuccess; a failed consume only logs.
                                consumeReq.setPurchaseToken(purchaseProductInfo.getPurchaseToken());
                                iapClient.consumeProduct(consumeReq)
                                        .addOnSuccessListener(new OnSuccessListener<ConsumeResult>() {
                                            @Override
                                            public void onSuccess(ConsumeResult result) {
                                                onConsumeSuccess(result);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(ApiException e) {
                                        onConsumeFailure(e);
                                    }
                                });
                                break;
                            // States -1 and 1 through 5 report Unknown. Any other state reports
                            // nothing.
                            case -1:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                notifyPurchaseResult(PaymentResult.Unknown);
                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                    }
                }
            } else {
                notifyPurchaseResult(PaymentResult.Canceled);
            }
        }
    }

    /**
     * Builds one SkuDetailData per ProductInfo and appends it to datas; null or empty input adds
     * nothing.
     */
    private void convertProductInfos(List<ProductInfo> infos, List<SkuDetailData> datas) {
        if (infos != null && !infos.isEmpty()) {
            for (ProductInfo info : infos) {
                SkuDetailData skuDetailData = new SkuDetailData();
                skuDetailData.product = Product.fromProductId(info.getProductId());
                // price is assigned inside the condition, and originalPrice gets the same value
                // only when it is non-empty. Example: a price of 9.99 sets both fields to 9.99,
                // while an empty price leaves originalPrice unset.
                if (!TextUtils.isEmpty(skuDetailData.price = info.getPrice())) {
                    skuDetailData.originalPrice = info.getPrice();
                } else {
                    skuDetailData.price = info.getPrice();
                }
                skuDetailData.currency = info.getCurrency();
                skuDetailData.productName = info.getProductName();
                skuDetailData.productDesc = info.getProductDesc();
                datas.add(skuDetailData);
            }
        }
    }

    /**
     * Maps known SDK error codes to PaymentResult and any other code to Unknown; activity and
     * complete are not read.
     */
    private PaymentResult toPaymentResult(Activity activity, ApiException apiException, boolean complete) {

        int errorCode = apiException.errorCode;
        PaymentResult result = PaymentResult.Unknown;
        switch (errorCode) {
            case 80101:
                result = PaymentResult.BillingNotSupport;
                break;
            case 80109: // Network error
                result = PaymentResult.NetError;
                break;
            case 80110: // Frequently request error
                result = PaymentResult.FREQUENT;
                break;
            case 80005:
                result = PaymentResult.NotLogin;
                break;
            // Code 10418 maps to Successful, so a caller handles it the same as a successful call.
            case 10418:
                result = PaymentResult.Successful;
                break;
            case 10301:
                result = PaymentResult.NotSignAgreement;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Connect listener for queryHistory. On success it loads type 1 product details; otherwise it
     * forwards the connect result with null data.
     */
    static class RestoreListener implements ConnectListener {
        private final Activity activity;
        private final ActionCallback2 callback;
        private final HonorPaymentChannel channel;

        RestoreListener(HonorPaymentChannel channel, Activity activity, ActionCallback2 callback) {
            this.channel = channel;
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(PaymentResult result) {
            HonorPaymentChannel sThis = this.channel;
            Activity activity = this.activity;
            ActionCallback2 callback = this.callback;

            if (result == PaymentResult.Successful) {
                sThis.getSkuInformation(1, activity, callback);
            } else {
                callback.onResult(result, null);
            }
        }
    }
    /**
     * Second step of queryPurchases. It appends the type 1 purchases, reads type 2, and reports
     * the combined list. A failure at either step reports that result with null data.
     */
    static class SubscriptionQueryListener implements ActionCallback2 {
        private final ArrayList<PurchaseInfo> purchaseInfos;
        private final Activity activity;
        private final boolean fromCheck;
        private final ActionCallback2 callback;
        private final HonorPaymentChannel channel;

        SubscriptionQueryListener(HonorPaymentChannel channel, ArrayList<PurchaseInfo> purchaseInfos, Activity activity, boolean fromCheck, ActionCallback2 callback) {
            this.channel = channel;
            this.purchaseInfos = purchaseInfos;
            this.activity = activity;
            this.fromCheck = fromCheck;
            this.callback = callback;
        }

        @Override
        public void onResult(PaymentResult result, Object data) {
            HonorPaymentChannel sThis = this.channel;
            final ArrayList<PurchaseInfo> purchaseInfos = this.purchaseInfos;
            Activity activity = this.activity;
            boolean fromCheck = this.fromCheck;
            final ActionCallback2 callback = this.callback;

            if (result == PaymentResult.Successful) {
                if (data != null) {
                    purchaseInfos.addAll((List<PurchaseInfo>) data);
                }
                // The list is shared with the inner callback, so type 2 entries are appended after
                // the type 1 entries.
                sThis.refreshSubscriptionOrAppPurchase(2, activity, fromCheck, new ActionCallback2() {
                    @Override
                    public void onResult(PaymentResult result, Object data) {
                        if (result == PaymentResult.Successful) {
                            if (data != null) {
                                purchaseInfos.addAll((List<PurchaseInfo>) data);
                            }
                            callback.onResult(PaymentResult.Successful, purchaseInfos);
                        } else {
                            callback.onResult(result, null);
                        }
                    }
                });
            } else {
                callback.onResult(result, null);
            }
        }
    }

    /**
     * Reads the flag array that checkUserStatus's history callback sets. When slot 0 is true, it
     * applies the in-app state through PaymentUtil, enables payments and reports Successful.
     */
    static class HistoryQueryListener implements ActionCallback2 {
        private final Activity activity;
        private final boolean[] historyFlags;
        private final ActionCallback2 callback;
        private final StatusCallback statusCallback;
        private final HonorPaymentChannel channel;

        HistoryQueryListener(HonorPaymentChannel channel, Activity activity, boolean[] historyFlags, ActionCallback2 callback, StatusCallback statusCallback) {
            this.channel = channel;
            this.activity = activity;
            this.historyFlags = historyFlags;
            this.callback = callback;
            this.statusCallback = statusCallback;
        }

        @Override
        public void onResult(PaymentResult result, Object o) {
            HonorPaymentChannel sThis = this.channel;
            Activity activity = this.activity;
            boolean[] historyFlags = this.historyFlags;
            ActionCallback2 callback = this.callback;
            StatusCallback statusCallback = this.statusCallback;

            if (historyFlags[0]) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                PaymentUtil.setInApp(statusCallback, paymentManager);
                paymentManager.enabled = true;
                callback.onResult(PaymentResult.Successful, null);
            } else {
                // Without history, a Canceled result is swallowed and any other result is
                // forwarded with null data.
                if (result != PaymentResult.Canceled) {
                    callback.onResult(result, null);
                }
            }
        }
    }

    /**
     * Handles one page of purchase records. It rejects the page with Unknown if signatures fail,
     * appends the parsed entries, then either reports the list or requests the next page.
     */
    static class OwnedPurchasesListener implements OnSuccessListener<OwnedPurchasesResult> {
        private final HonorPaymentChannel channel;
        private final int productType;
        private final ArrayList<PurchaseInfo> purchaseInfos;
        private final ActionCallback2 callback;
        private final Activity activity;
        private final ResultCallback resultCallback;

        OwnedPurchasesListener(HonorPaymentChannel channel, int productType, ArrayList<PurchaseInfo> purchaseInfos, ActionCallback2 callback, Activity activity, ResultCallback resultCallback) {
            this.channel = channel;
            this.productType = productType;
            this.purchaseInfos = purchaseInfos;
            this.callback = callback;
            this.activity = activity;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            HonorPaymentChannel sThis = this.channel;
            int productType = this.productType;
            ArrayList<PurchaseInfo> purchaseInfos = this.purchaseInfos;
            ActionCallback2 callback = this.callback;
            Activity activity = this.activity;
            ResultCallback resultCallback = this.resultCallback;

            List<String> purchaseList = result.getPurchaseList();
            sThis.logger.info("Honor getHistory productType:" + productType + " Size:" + purchaseList.size());
            // Signatures are checked before any parsing, so a page with one bad entry adds
            // nothing.
            if (!sThis.hasValidSignatures(result)) {
                sThis.logger.error("Honor getHistory productType:" + productType + " signature verification failed");
                callback.onResult(PaymentResult.Unknown, null);
                return;
            }
            // complete is true, so entries with sandboxFlag 1 are kept, unlike in the
            // owned-purchase read.
            sThis.fillPurchaseData(purchaseList, purchaseInfos, true);
            String continueToken = result.getContinueToken();
            if (TextUtils.isEmpty(continueToken)) {
                sThis.logger.info("Honor getHistory productType:" + productType + " size:" + purchaseInfos.size());
                callback.onResult(PaymentResult.Successful, purchaseInfos);
            } else {
                // The next page reuses the same callback, so the caller gets one report, sent when
                // the last page arrives.
                sThis.getHistory(productType, activity, callback, resultCallback, continueToken);
            }
            sThis.logger.info("Honor getHistory-----END---");
        }
    }
}
