/*
 * Connects the app's payment layer to Huawei Mobile Services in-app purchases. It checks that the
 * services are present, prepares the purchase environment, loads product prices, starts purchases
 * and reads back owned purchases and order history. The product-detail and purchase paths first
 * call isServiceAvailable and then prepare, whose listener gates the real IAP request; a
 * successful prepare sets mPrepared so later calls skip the environment check. Product lists and
 * purchase records come from two parallel requests, price type 1 for in-app items and 2 for
 * subscriptions, whose callbacks share flags and report only after both have answered. A purchase
 * opens a resolution screen with request code 8003, and its outcome returns through
 * onActivityResult and notifyPurchaseResult.
 */
package com.obtazo.swiftlink.mirror.pay;

import billing.HuaweiProductCache;

import dialog.PurchaseDialogManager;

import app.util.JsonUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import analytics.AnalyticsManager;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.support.api.client.Status;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.obtazo.swiftlink.mirror.service.model.EventBuyProduct;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

import tasks.OnFailureListener;
import tasks.OnSuccessListener;

/**
 * Huawei backend of AbsPaymentImpl. Its fields hold the state of the current purchase
 * (mSkuDetailData and _page, read back in onActivityResult) and the scratch state that pairs the
 * two answers of the order-history query.
 */
class HuaweiPaymentImpl extends AbsPaymentImpl {

    /**
     * Receives the answer to the update check started in CheckAddUpdateClient. Only onUpdateInfo
     * acts on the answer; the market and store error callbacks just log it.
     */
    public static class HuaweiCheckUpdateCallBack implements CheckUpdateCallBack {
        /**
         * Held weakly so that a pending update answer does not keep the activity alive; if the
         * context has been collected, no update dialog is shown.
         */
        private WeakReference<Context> mContextWeakReference;
        private Logger mLogger;

        public HuaweiCheckUpdateCallBack(Context context) {
            this.mLogger = Logger.getLogger("HuaweiPaymentImpl");
            this.mContextWeakReference = new WeakReference<>(context);
        }

        @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
        public void onMarketInstallInfo(Intent intent) {
            this.mLogger.info("Huawei check update onMarketInstallInfo");
        }

        @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
        public void onMarketStoreError(int i) {
            this.mLogger.info("Huawei check update onMarketStoreError");
            Log.i("HuaweiPay", "onMarketStoreError(int i)");
        }

        @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
        public void onUpdateInfo(Intent intent) {
            // A null intent carries no update data and is ignored.
            if (intent != null) {
                intent.getIntExtra("status", -1);
                intent.getIntExtra("failcause", -1);
                intent.getStringExtra("failreason");
                boolean booleanExtra = intent.getBooleanExtra("compulsoryUpdateCancel", false);
                Serializable serializableExtra = intent.getSerializableExtra("updatesdk_update_info");
                // The update dialog is shown only when the extra really is an ApkUpgradeInfo and
                // the context is still reachable.
                if (serializableExtra instanceof ApkUpgradeInfo) {
                    Context context = this.mContextWeakReference.get();
                    if (context != null) {
                        JosApps.getAppUpdateClient(context).showUpdateDialog(context, (ApkUpgradeInfo) serializableExtra, true);
                    }
                }
                // The user cancelled a mandatory update
                if (booleanExtra) {
                    // Ends the whole process, so the app cannot be used after a compulsory update
                    // is declined; this also runs when no dialog could be shown.
                    System.exit(0);
                }
            }
        }

        @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
        public void onUpdateStoreError(int i) {
            this.mLogger.info("Huawei check update onUpdateStoreError");
            Log.i("HuaweiPay", "onUpdateStoreError(int i) ");
        }
    }

    /**
     * These match the literal price types passed to IAP requests in this class: 1 selects
     * non-subscription products and 2 selects subscriptions.
     */
    private static final int PRICE_TYPE_INAPP = 1;
    private static final int PRICE_TYPE_SUBSCRIPTION = 2;
    /**
     * Label of the screen that started the purchase, stored by purchase() and sent with the
     * analytics event after a successful purchase.
     */
    String _page;
    /**
     * The SKU being bought, set in purchase() before the purchase intent is created;
     * onActivityResult reads its price and currency for the analytics event.
     */
    private SkuDetailData mSkuDetailData;
    // Set once the first of the two history queries has answered
    private Boolean isGotAnotherHistoryResponse = Boolean.FALSE;
    /**
     * Raw purchase JSON strings from both history queries. They build up until the second answer
     * arrives, are then turned into history entries, and the list is cleared for the next call.
     */
    private List<String> finalList = new ArrayList<>();
    /**
     * Set when a subscription record mentions the special-offer product id, and passed to the
     * history listener. In this class it is only ever set to true.
     */
    private boolean spOfferPurchased = false;
    /**
     * Set when a subscription record mentions the three-day trial product id, and passed to the
     * history listener together with spOfferPurchased.
     */
    private boolean threeDayFreeTrialPurchased = false;

    HuaweiPaymentImpl(Context context) {
        super(context);
    }

    /**
     * Turns the exception of a failed IAP task into a PaymentResult and, when allowed, starts the
     * resolution screen that the status offers. For an IapApiException the status code picks both
     * the result and the request code used for the resolution. Any other exception is logged and
     * reported as Unknown. Example: status 60050 gives NotLogin with request code 8002, 60055
     * gives NotSignAgreement with 8004, and 60000 gives Canceled with the default code 8001.
     */
    private PaymentResult handleFailure(Activity activity, Exception exc, boolean z) {
        int i;
        if (exc instanceof IapApiException) {
            Status status = ((IapApiException) exc).getStatus();
            switch (status.getStatusCode()) {
                case 60050:
                    i = 8002;
                    break;
                case 60055:
                    i = 8004;
                    break;
                default:
                    i = 8001;
                    break;
            }
            PaymentResult paymentResult = status.getStatusCode() == 60050 ? PaymentResult.NotLogin : status.getStatusCode() == 60000 ? PaymentResult.Canceled : status.getStatusCode() == 60054 ? PaymentResult.BillingNotSupport : status.getStatusCode() == 60005 ? PaymentResult.NetError : status.getStatusCode() == 60055 ? PaymentResult.NotSignAgreement : status.getStatusCode() == 60004 ? PaymentResult.FREQUENT : PaymentResult.Unknown;
            // The resolution is started only when z is true, an activity is present and the result
            // is not FREQUENT. If sending the intent fails, the error is logged and the mapped
            // result is still returned.
            if (status.hasResolution() && z && activity != null && paymentResult != PaymentResult.FREQUENT) {
                try {
                    status.startResolutionForResult(activity, i);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    this.mLogger.debug(e.getMessage());
                }
            }
            return paymentResult;
        }
        Log.e("handleFailure: ", exc.toString());
        return PaymentResult.Unknown;
    }

    @Override
    public void CheckAddUpdateClient(Activity activity) {
        this.mLogger.info("CheckAddUpdateHuaweiClient: Checking");
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new HuaweiCheckUpdateCallBack(activity));
    }

    @Override
    public void InitBuyAdDialog(Activity activity) {
        if (isServiceAvailable(activity) != PaymentServiceAvailability.Available) {
            this.mLogger.error("isServiceAvailable:not");
            return;
        }
        PaymentManager instance = PaymentManager.getInstance();
        try {
            ProductInfoReq productInfoReq = new ProductInfoReq();
            // Price type 2 limits the query to subscriptions, matching the isSubscription filter
            // below.
            productInfoReq.setPriceType(2);
            ArrayList arrayList = new ArrayList();
            Product[] values = Product.values();
            for (Product product : values) {
                if (product.isActive() && product.isSubscription()) {
                    arrayList.add(product.getProductId());
                }
            }
            productInfoReq.setProductIds(arrayList);
            if (!productInfoReq.getProductIds().isEmpty()) {
                Iap.getIapClient(activity).obtainProductInfo(productInfoReq).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {

                    @Override // tasks.OnSuccessListener
                    public void onSuccess(ProductInfoResult productInfoResult) {
                        // Return code 0 marks payment as supported. Each returned SKU is compared
                        // by product id with five known products and stored in the cache; for the
                        // special offer only the SKU is kept, not a separate price. A SKU that
                        // matches none of them is dropped.
                        if (productInfoResult.getReturnCode() == 0) {
                            List linkedList = new LinkedList();
                            instance.PaymentSupport = true;
                            HuaweiProductCache.supportChecked = Boolean.TRUE;
                            HuaweiPaymentImpl.this.fillSkuDetailData(productInfoResult.getProductInfoList(), linkedList);
                            Iterator it = linkedList.iterator();
                            while (it.hasNext()) {
                                SkuDetailData skuDetailData = (SkuDetailData) it.next();
                                if (skuDetailData.product.getProductId().equals(Product.ADRemoveOneWeekForHuawei.getProductId())) {
                                    HuaweiProductCache.oneWeekPrice = skuDetailData.price;
                                    HuaweiProductCache.oneWeekSku = skuDetailData;
                                }
                                if (skuDetailData.product.getProductId().equals(Product.ADRemoveOneMonthForHuawei.getProductId())) {
                                    HuaweiProductCache.oneMonthPrice = skuDetailData.price;
                                    HuaweiProductCache.oneMonthSku = skuDetailData;
                                }
                                if (skuDetailData.product.getProductId().equals(Product.ADRemoveOneYear3ftForHuawei.getProductId())) {
                                    HuaweiProductCache.threeDayPrice = skuDetailData.price;
                                    HuaweiProductCache.threeDaySku = skuDetailData;
                                }
                                if (skuDetailData.product.getProductId().equals(Product.ADRemoveOneYearSpecialOfferForHuawei.getProductId())) {
                                    HuaweiProductCache.specialOfferSku = skuDetailData;
                                }
                                if (skuDetailData.product.getProductId().equals(Product.ADRemoveOneYear.getProductId())) {
                                    HuaweiProductCache.yearPrice = skuDetailData.price;
                                    HuaweiProductCache.yearSku = skuDetailData;
                                }
                            }
                            return;
                        }
                        // A non-zero return code marks payment as unsupported and sets
                        // supportChecked to false.
                        instance.PaymentSupport = false;
                        HuaweiProductCache.supportChecked = Boolean.FALSE;
                    }
                }).addOnFailureListener(new OnFailureListener() {

                    @Override // tasks.OnFailureListener
                    public void onFailure(Exception exc) {
                        // A failed task also marks payment as unsupported, but sets supportChecked
                        // to true.
                        HuaweiPaymentImpl.this.mLogger.error("HuaweiPaymentImpl onFailure:" + exc);
                        instance.PaymentSupport = false;
                        HuaweiProductCache.supportChecked = Boolean.TRUE;
                    }
                });
            }
        } catch (Exception unused) {
            // An exception thrown while building or sending the request is treated like a failed
            // task.
            instance.PaymentSupport = false;
            HuaweiProductCache.supportChecked = Boolean.TRUE;
        }
    }

    @Override
    public void getHistoricalOrders(final Activity activity, final HistoricalOrdersListener historicalOrdersListener, PaymentActionListener paymentActionListener) {
        this.mLogger.info("getHistoricalOrders");
        // Subscription records and in-app purchases are queried separately; the listener is called once both have answered
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(2);
        // Subscriptions use the purchase-record query, while in-app items below use the
        // owned-purchases query.
        Iap.getIapClient(activity).obtainOwnedPurchaseRecord(ownedPurchasesReq).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {

            @Override // tasks.OnSuccessListener
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                // Scans the raw purchase JSON strings by substring match on product ids. The loop
                // stops at the first string that mentions either the special offer or the
                // three-day trial, so each response sets at most one of the two flags.
                Iterator<String> it = ownedPurchasesResult.getInAppPurchaseDataList().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String next = it.next();
                    if (next.contains(Product.ADRemoveOneYearSpecialOfferForHuawei.getProductId())) {
                        HuaweiPaymentImpl.this.spOfferPurchased = true;
                        break;
                    } else if (next.contains(Product.ADRemoveOneYear3ftForHuawei.getProductId())) {
                        HuaweiPaymentImpl.this.threeDayFreeTrialPurchased = true;
                        break;
                    }
                }
                HuaweiPaymentImpl.this.finalList.addAll(ownedPurchasesResult.getInAppPurchaseDataList());
                // The second argument is true when the combined list from both queries holds at
                // least one entry. Example: 2 subscription records and 0 in-app purchases give
                // true.
                if (HuaweiPaymentImpl.this.isGotAnotherHistoryResponse.booleanValue()) {
                    boolean z = true;
                    if (HuaweiPaymentImpl.this.finalList.size() <= 0) {
                        z = false;
                    }
                    historicalOrdersListener.onHistoricalOrdersGot(true, z, HuaweiPaymentImpl.this.spOfferPurchased, HuaweiPaymentImpl.this.threeDayFreeTrialPurchased);
                    // The flag is reset so that the next getHistoricalOrders call can pair its two
                    // answers again.
                    HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.FALSE;
                    HuaweiPaymentImpl.this.extractOrderInformation(HuaweiPaymentImpl.this.finalList);
                    HuaweiPaymentImpl.this.finalList.clear();
                    return;
                }
                // First answer to arrive: wait for the other query.
                HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.TRUE;
            }
        }).addOnFailureListener(new OnFailureListener() {

            @Override // tasks.OnFailureListener
            public void onFailure(Exception exc) {
                exc.printStackTrace();
                // If the other query answered first, the listener gets false for both success and
                // has-orders. Whatever the other query already added to finalList is still turned
                // into history.
                if (HuaweiPaymentImpl.this.isGotAnotherHistoryResponse.booleanValue()) {
                    historicalOrdersListener.onHistoricalOrdersGot(false, false, HuaweiPaymentImpl.this.spOfferPurchased, HuaweiPaymentImpl.this.threeDayFreeTrialPurchased);
                    HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.FALSE;
                    HuaweiPaymentImpl.this.extractOrderInformation(HuaweiPaymentImpl.this.finalList);
                    HuaweiPaymentImpl.this.finalList.clear();
                    return;
                }
                HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.TRUE;
            }
        });
        OwnedPurchasesReq ownedPurchasesReq2 = new OwnedPurchasesReq();
        ownedPurchasesReq2.setPriceType(1);
        // In-app items use price type 1. Unlike the subscription callback, this one does not look
        // for the special-offer or trial products.
        Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq2).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {

            @Override // tasks.OnSuccessListener
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                HuaweiPaymentImpl.this.finalList.addAll(ownedPurchasesResult.getInAppPurchaseDataList());
                // Same pairing as the subscription callback: whichever of the two queries answers
                // second reports, resets the flag and clears the list.
                if (HuaweiPaymentImpl.this.isGotAnotherHistoryResponse.booleanValue()) {
                    boolean z = true;
                    if (HuaweiPaymentImpl.this.finalList.size() <= 0) {
                        z = false;
                    }
                    historicalOrdersListener.onHistoricalOrdersGot(true, z, HuaweiPaymentImpl.this.spOfferPurchased, HuaweiPaymentImpl.this.threeDayFreeTrialPurchased);
                    HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.FALSE;
                    HuaweiPaymentImpl.this.extractOrderInformation(HuaweiPaymentImpl.this.finalList);
                    HuaweiPaymentImpl.this.finalList.clear();
                    return;
                }
                HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.TRUE;
            }
        }).addOnFailureListener(new OnFailureListener() {

            @Override // tasks.OnFailureListener
            public void onFailure(Exception exc) {
                exc.printStackTrace();
                // Failure after the other query has answered: report failure, but keep the data
                // the other query collected.
                if (HuaweiPaymentImpl.this.isGotAnotherHistoryResponse.booleanValue()) {
                    historicalOrdersListener.onHistoricalOrdersGot(false, false, HuaweiPaymentImpl.this.spOfferPurchased, HuaweiPaymentImpl.this.threeDayFreeTrialPurchased);
                    HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.FALSE;
                    HuaweiPaymentImpl.this.extractOrderInformation(HuaweiPaymentImpl.this.finalList);
                    HuaweiPaymentImpl.this.finalList.clear();
                    return;
                }
                HuaweiPaymentImpl.this.isGotAnotherHistoryResponse = Boolean.TRUE;
            }
        });
    }

    @Override
    public void getSkuDetail(final Activity activity, final PaymentActionListener paymentActionListener) {
        this.mLogger.info("getSkuDetail");
        switch (isServiceAvailable(activity)) {
            case Available:
                prepare(activity, true, new AbsPaymentImpl.PrepareListener() {

                    @Override // com.obtazo.swiftlink.mirror.pay.AbsPaymentImpl.PrepareListener
                    public void onPrepared(PaymentResult paymentResult) {
                        if (paymentResult == PaymentResult.Successful) {
                            HuaweiPaymentImpl.this.prepareForGetProductData();
                            final List finalResult = new ArrayList();
                            // In-app products and subscriptions are fetched separately; report once both have arrived
                            HuaweiPaymentImpl.this.getSkuDetail(1, activity, new PaymentActionListener() {

                                @Override
                                public void onPaymentActionResult(PaymentResult paymentResult, Object obj) {
                                    if (obj != null) {
                                        finalResult.addAll((List) obj);
                                    }
                                    // The first answer's result is kept in isGetProductDataSuccess
                                    // so that the second answer can combine both.
                                    if (HuaweiPaymentImpl.this.isGetProductDataSuccess == null) {
                                        HuaweiPaymentImpl.this.isGetProductDataSuccess = paymentResult;
                                    }
                                    // Marks this half as done; only the half that finds the other
                                    // flag already set reports to the caller.
                                    HuaweiPaymentImpl.this.isInAppProductDataGot = true;
                                    if (HuaweiPaymentImpl.this.isSubProductDataGot) {
                                        PaymentResult paymentResult2 = PaymentResult.Successful;
                                        // The result is the first answer's result when this answer
                                        // is Successful and the first was not; otherwise it is
                                        // this answer's result. Example: in-app Unknown first,
                                        // then subscriptions Successful gives Unknown; in-app
                                        // Successful first, then subscriptions NetError gives
                                        // NetError.
                                        PaymentResult combinedResult = (paymentResult != paymentResult2 || HuaweiPaymentImpl.this.isGetProductDataSuccess != paymentResult2) && paymentResult == paymentResult2 ? HuaweiPaymentImpl.this.isGetProductDataSuccess : paymentResult;
                                        paymentActionListener.onPaymentActionResult(combinedResult, finalResult);
                                    }
                                }
                            });
                            HuaweiPaymentImpl.this.getSkuDetail(2, activity, new PaymentActionListener() {

                                @Override
                                public void onPaymentActionResult(PaymentResult paymentResult, Object obj) {
                                    if (obj != null) {
                                        finalResult.addAll((List) obj);
                                    }
                                    if (HuaweiPaymentImpl.this.isGetProductDataSuccess == null) {
                                        HuaweiPaymentImpl.this.isGetProductDataSuccess = paymentResult;
                                    }
                                    HuaweiPaymentImpl.this.isSubProductDataGot = true;
                                    if (HuaweiPaymentImpl.this.isInAppProductDataGot) {
                                        PaymentResult paymentResult2 = PaymentResult.Successful;
                                        // Same combination as the in-app half, with the roles of
                                        // the two answers swapped.
                                        PaymentResult combinedResult = (paymentResult != paymentResult2 || HuaweiPaymentImpl.this.isGetProductDataSuccess != paymentResult2) && paymentResult == paymentResult2 ? HuaweiPaymentImpl.this.isGetProductDataSuccess : paymentResult;
                                        paymentActionListener.onPaymentActionResult(combinedResult, finalResult);
                                    }
                                }
                            });
                        } else {
                            paymentActionListener.onPaymentActionResult(paymentResult, null);
                        }
                    }
                });
                break;
            case NotAvailable:
                paymentActionListener.onPaymentActionResult(PaymentResult.BillingNotSupport, null);
                break;
            case AvailableButInError:
                paymentActionListener.onPaymentActionResult(PaymentResult.NeedHandlerError, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void init(Activity activity, boolean z) {
        // The update check is started before the base class initialisation runs.
        CheckAddUpdateClient(activity);
        super.init(activity, z);
    }

    @Override
    public PaymentServiceAvailability isServiceAvailable(final Activity activity) {
        final HuaweiApiAvailability instance = HuaweiApiAvailability.getInstance();
        int isHuaweiMobileServicesAvailable = instance.isHuaweiMobileServicesAvailable(this.mContext);
        if (isHuaweiMobileServicesAvailable != 0) {
            if (1 == isHuaweiMobileServicesAvailable || !instance.isUserResolvableError(isHuaweiMobileServicesAvailable)) {
                return PaymentServiceAvailability.NotAvailable;
            }
            this.mLogger.info("isServiceAvailable result: " + isHuaweiMobileServicesAvailable);
            if (activity != null) {
                this.mLogger.info("isServiceAvailable result if activity is null : " + isHuaweiMobileServicesAvailable);
                instance.showErrorDialogFragment(activity, isHuaweiMobileServicesAvailable, 8001);
            }
            this.mLogger.info("HuaweiMobileServices AvailableButInError");
            return PaymentServiceAvailability.AvailableButInError;
        }
        this.mLogger.info("HuaweiMobileServices Available");
        return PaymentServiceAvailability.Available;
    }

    @Override
    public void onActivityResult(Activity activity, int i, int i2, Intent intent) {
        this.mLogger.debug("Huawei onActivityResult, requestCode:" + i + " resultCode:" + i2);
        if (i != 8003) {
            return;
        }
        // A missing result intent is reported as Unknown.
        if (intent == null) {
            this.mLogger.debug("data is null");
            notifyPurchaseResult(PaymentResult.Unknown);
            return;
        }
        // The IAP client reads the purchase outcome from the returned intent; its return code
        // selects the result reported below.
        int returnCode = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(intent).getReturnCode();
        this.mLogger.debug("Huawei onActivityResult, returnCode:" + returnCode);
        if (returnCode != 0) {
            if (returnCode == 60000) {
                this.mLogger.info("Huawei ORDER_STATE_CANCEL");
                notifyPurchaseResult(PaymentResult.Canceled);
            } else if (returnCode == 60005) {
                notifyPurchaseResult(PaymentResult.NetError);
                this.mLogger.info("Huawei Display a message to users, asking them to check the network.");
            } else if (returnCode == 60051) {
                notifyPurchaseResult(PaymentResult.Successful);
            } else {
                notifyPurchaseResult(PaymentResult.Unknown);
            }
        } else {
            notifyPurchaseResult(PaymentResult.Successful);
            // The analytics event uses mProduct and mSkuDetailData as set in purchase(), together
            // with the stored _page and a fixed store label.
            AnalyticsManager.getInstance().sendEvent(new EventBuyProduct(this.mProduct.getProductType().name(), this.mProduct.getProductId(), this.mSkuDetailData.price, this.mSkuDetailData.currency, this._page, "HUAWEI").toJson(), 14);
            this.mLogger.info("Huawei ORDER_STATE_SUCCESS");
        }
    }

    @Override
    void prepare(final Activity activity, final boolean z, final AbsPaymentImpl.PrepareListener prepareListener) {
        if (this.mPrepared) {
            prepareListener.onPrepared(PaymentResult.Successful);
            return;
        }
        this.mLogger.info("prepare");
        try {
            Iap.getIapClient(activity).isSandboxActivated(new IsSandboxActivatedReq() {
            }).addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {

                @Override // tasks.OnSuccessListener
                public void onSuccess(IsSandboxActivatedResult isSandboxActivatedResult) {
                    HuaweiPaymentImpl.this.mLogger.info("isSandboxActivatedResult  IsSandboxApk:" + isSandboxActivatedResult.getIsSandboxApk() + " ReturnCode:" + isSandboxActivatedResult.getReturnCode() + " ErrMsg:" + isSandboxActivatedResult.getErrMsg() + " IsSandboxUser:" + isSandboxActivatedResult.getIsSandboxUser() + " VersionFrMarket:" + isSandboxActivatedResult.getVersionFrMarket());
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override // tasks.OnFailureListener
                public void onFailure(Exception exc) {
                    HuaweiPaymentImpl.this.mLogger.info("isSandboxActivatedResult Exception:" + exc.getMessage());
                }
            });
            Iap.getIapClient(activity).isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {

                @Override // tasks.OnSuccessListener
                public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                    if (isEnvReadyResult.getReturnCode() == 0) {
                        HuaweiPaymentImpl.this.mPrepared = true;
                        prepareListener.onPrepared(PaymentResult.Successful);
                        HuaweiPaymentImpl.this.mLogger.info("isEnvReady onSuccess");
                        return;
                    }
                    prepareListener.onPrepared(PaymentResult.BillingNotSupport);
                    HuaweiPaymentImpl.this.mLogger.info("isEnvReady onSuccess BillingNotSupport");
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override // tasks.OnFailureListener
                public void onFailure(Exception exc) {
                    HuaweiPaymentImpl.this.mLogger.info("isEnvReady onFailure:" + exc);
                    prepareListener.onPrepared(HuaweiPaymentImpl.this.handleFailure(activity, exc, z));
                }
            });
        } catch (Exception e) {
            // An exception thrown while sending the checks is reported as Unknown.
            this.mLogger.info("prepare Exception:" + e.toString());
            prepareListener.onPrepared(PaymentResult.Unknown);
        }
    }

    @Override
    public void purchaseProduct(final Activity activity, final SkuDetailData skuDetailData, final String str) {
        // The three-day free trial product asks for confirmation first
        if (skuDetailData.product.getProductId().equalsIgnoreCase(Product.ADRemoveOneYear3ftForHuawei.getProductId())) {
            PurchaseDialogManager.getInstance().showConfirmDialog(activity, skuDetailData.productName, skuDetailData.price, new View.OnClickListener() {

                public void onClick(View view) {
                    HuaweiPaymentImpl.this.purchase(activity, skuDetailData, str);
                }
            });
        } else {
            purchase(activity, skuDetailData, str);
        }
    }

    @Override
    void refreshPurchasedInfo(final Activity activity, final boolean z, final PaymentActionListener paymentActionListener) {
        prepareForPurchasedGetData();
        final List finalResult = new ArrayList();
        refreshSubscriptionOrAppPurchase(1, activity, z, new PaymentActionListener() {

            @Override
            public void onPaymentActionResult(PaymentResult paymentResult, Object obj) {
                if (obj != null) {
                    finalResult.addAll((List) obj);
                }
                if (HuaweiPaymentImpl.this.isGetPurchasedDataSuccess == null) {
                    HuaweiPaymentImpl.this.isGetPurchasedDataSuccess = paymentResult;
                }
                HuaweiPaymentImpl.this.isInAppPurchasedDataGot = true;
                if (HuaweiPaymentImpl.this.isSubPurchasedDataGot) {
                    PaymentResult paymentResult2 = PaymentResult.Successful;
                    // If either answer was not Successful, any collected purchase still makes the
                    // combined result Successful. With an empty list and this answer Successful,
                    // the result is taken from isGetProductDataSuccess; otherwise this answer's
                    // failure is reported. Example: in-app Unknown first, then subscriptions
                    // Successful with 1 purchase gives Successful.
                    if (paymentResult != paymentResult2 || HuaweiPaymentImpl.this.isGetPurchasedDataSuccess != paymentResult2) {
                        if (finalResult.size() != 0) {
                            paymentResult = PaymentResult.Successful;
                        } else if (paymentResult == paymentResult2) {
                            paymentResult = HuaweiPaymentImpl.this.isGetProductDataSuccess;
                        }
                    } else {
                        paymentResult = PaymentResult.Successful;
                    }
                    paymentActionListener.onPaymentActionResult(paymentResult, finalResult);
                }
            }
        });
        refreshSubscriptionOrAppPurchase(2, activity, z, new PaymentActionListener() {

            @Override
            public void onPaymentActionResult(PaymentResult paymentResult, Object obj) {
                if (obj != null) {
                    finalResult.addAll((List) obj);
                }
                if (HuaweiPaymentImpl.this.isGetPurchasedDataSuccess == null) {
                    HuaweiPaymentImpl.this.isGetPurchasedDataSuccess = paymentResult;
                }
                HuaweiPaymentImpl.this.isSubPurchasedDataGot = true;
                if (HuaweiPaymentImpl.this.isInAppPurchasedDataGot) {
                    PaymentResult paymentResult2 = PaymentResult.Successful;
                    // Same combination as the in-app half, run when the subscription answer is the
                    // second to arrive.
                    if (paymentResult != paymentResult2 || HuaweiPaymentImpl.this.isGetPurchasedDataSuccess != paymentResult2) {
                        if (finalResult.size() != 0) {
                            paymentResult = PaymentResult.Successful;
                        } else if (paymentResult == paymentResult2) {
                            paymentResult = HuaweiPaymentImpl.this.isGetProductDataSuccess;
                        }
                    } else {
                        paymentResult = PaymentResult.Successful;
                    }
                    paymentActionListener.onPaymentActionResult(paymentResult, finalResult);
                }
            }
        });
    }

    @Override
    public void setDebugMode(boolean z) {
    }

    @Override
    public void showManageSubscription(Activity activity, int i) {
        Intent intent = new Intent("android.intent.action.VIEW");
        StringBuilder sb = new StringBuilder("pay://");
        sb.append("com.huawei.hwid.external");
        sb.append("/subscriptions");
        sb.append("?package=");
        sb.append(activity.getPackageName());
        sb.append("&appid=");
        sb.append("YOUR_APP_ID");
        intent.setData(Uri.parse(sb.toString()));
        activity.startActivityForResult(intent, i);
    }

    @Override
    public void setUserPrivacyState(boolean z) {
    }

    /**
     * Fetches product info for one price type. Type 1 collects active non-subscription products,
     * type 2 active subscriptions, and any other value yields an empty id list. With no ids, no
     * request is sent and Successful is reported with an empty list, so the combining caller can
     * still finish. A non-zero return code reports Unknown with null data; a failed task is mapped
     * by handleFailure with resolution allowed.
     */
    private void getSkuDetail(final int i, final Activity activity, final PaymentActionListener paymentActionListener) {
        final List arrayList = new ArrayList();
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setPriceType(i);
        ArrayList arrayList2 = new ArrayList();
        Product[] values = Product.values();
        for (Product product : values) {
            if (product.isActive()) {
                if (i == 1) {
                    if (!product.isSubscription()) {
                        arrayList2.add(product.getProductId());
                    }
                } else if (i == 2 && product.isSubscription()) {
                    arrayList2.add(product.getProductId());
                }
            }
        }
        productInfoReq.setProductIds(arrayList2);
        if (!productInfoReq.getProductIds().isEmpty()) {
            Iap.getIapClient(activity).obtainProductInfo(productInfoReq).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {

                @Override // tasks.OnSuccessListener
                public void onSuccess(ProductInfoResult productInfoResult) {
                    if (productInfoResult.getReturnCode() == 0) {
                        HuaweiPaymentImpl.this.fillSkuDetailData(productInfoResult.getProductInfoList(), arrayList);
                        paymentActionListener.onPaymentActionResult(PaymentResult.Successful, arrayList);
                        return;
                    }
                    paymentActionListener.onPaymentActionResult(PaymentResult.Unknown, null);
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override // tasks.OnFailureListener
                public void onFailure(Exception exc) {
                    paymentActionListener.onPaymentActionResult(HuaweiPaymentImpl.this.handleFailure(activity, exc, true), null);
                }
            });
        } else {
            paymentActionListener.onPaymentActionResult(PaymentResult.Successful, arrayList);
        }
    }

    /**
     * Turns raw purchase JSON strings into HistoryOrderInfo entries, sorts them by
     * HistoryOrderInfo's own comparison and hands the list to PaymentManager. Each entry reads
     * payOrderId, productName, currency, price, purchaseTime and purchaseState from the map built
     * by JsonUtil.
     */
    private void extractOrderInformation(List<String> list) {
        ArrayList arrayList = new ArrayList();
        for (String str : list) {
            Map stringToMap = JsonUtil.jsonToMap(str);
            HistoryOrderInfo historyOrderInfo = new HistoryOrderInfo();
            historyOrderInfo.setOrderId((String) stringToMap.get("payOrderId"));
            historyOrderInfo.setProductName((String) stringToMap.get("productName"));
            // The price is given in hundredths of the currency unit
            historyOrderInfo.setPrice(((String) stringToMap.get("currency")) + (((Integer) stringToMap.get("price")).intValue() * 1.0 / 100.0));
            historyOrderInfo.setPurchaseTime(((Long) stringToMap.get("purchaseTime")).longValue());
            historyOrderInfo.setStatus((Integer) stringToMap.get("purchaseState"));
            arrayList.add(historyOrderInfo);
        }
        Collections.sort(arrayList);
        PaymentManager.getInstance().setHistoryOrderInfos(arrayList);
    }

    @Override
    public boolean CancelSubscription(Product product) {
        return true;
    }

    /**
     * Converts IAP ProductInfo entries into SkuDetailData and appends them to list2; a null or
     * empty input adds nothing. When a subscription special price is present, it becomes price and
     * the regular price is kept as originalPrice. Otherwise price is the regular price and
     * originalPrice is left unset.
     */
    private void fillSkuDetailData(List<ProductInfo> list, List<SkuDetailData> list2) {
        if (list != null && !list.isEmpty()) {
            for (ProductInfo productInfo : list) {
                SkuDetailData skuDetailData = new SkuDetailData();
                skuDetailData.product = Product.fromProductId(productInfo.getProductId());
                skuDetailData.price = productInfo.getSubSpecialPrice();
                if (TextUtils.isEmpty(skuDetailData.price)) {
                    skuDetailData.price = productInfo.getPrice();
                } else {
                    skuDetailData.originalPrice = productInfo.getPrice();
                }
                skuDetailData.currency = productInfo.getCurrency();
                skuDetailData.productName = productInfo.getProductName();
                skuDetailData.productDesc = productInfo.getProductDesc();
                list2.add(skuDetailData);
            }
        }
    }

    /**
     * Parses each purchase JSON string into PurchasedData and appends it to list2. productId is
     * required: org.json getString throws when it is absent, and the catch then drops that entry.
     * The other fields fall back to false, -1, null, 0, -1 and null when absent.
     */
    private void fillPurchasedData(List<String> list, List<PurchasedData> list2) {
        this.mLogger.info("fillPurchasedData:");
        if (list != null && !list.isEmpty()) {
            for (String str : list) {
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    PurchasedData purchasedData = new PurchasedData();
                    purchasedData.product = Product.fromProductId(jSONObject.getString("productId"));
                    boolean z = jSONObject.has("subIsvalid") ? jSONObject.getBoolean("subIsvalid") : false;
                    int i = jSONObject.has("purchaseState") ? jSONObject.getInt("purchaseState") : -1;
                    String string = jSONObject.has("purchaseToken") ? jSONObject.getString("purchaseToken") : null;
                    long j = jSONObject.has("purchaseTime") ? jSONObject.getLong("purchaseTime") : 0;
                    int i2 = jSONObject.has("purchaseType") ? jSONObject.getInt("purchaseType") : -1;
                    String string2 = jSONObject.has("payOrderId") ? jSONObject.getString("payOrderId") : null;
                    this.mLogger.info("Huawei ProductId:" + purchasedData.product.getProductId() + " purchaseState:" + i + " purchaseTime:" + j + " purchaseType:" + i2 + " subIsvalid:" + z + " payOrderId:" + string2);
                    // Sandbox test orders older than 12 hours are skipped
                    if (string2.toLowerCase().startsWith("sandbox")) {
                        // 43200000 ms is 12 hours. Example: a sandbox order bought 13 hours ago
                        // falls below the cutoff and is skipped, while one bought 2 hours ago is
                        // kept.
                        if (j < System.currentTimeMillis() - 43200000) {
                            this.mLogger.info("test order before 24 hours, ignore it");
                            continue;
                        }
                        this.mLogger.info("test order in 24 hours, don't ignore it");
                    }
                    // Non-subscription purchases are kept whenever they get this far; a
                    // subscription is kept only while subIsvalid is true.
                    if (!purchasedData.product.isSubscription() || z) {
                        purchasedData.purchaseState = i;
                        purchasedData.purchaseToken = string;
                        purchasedData.purchaseTime = j;
                        list2.add(purchasedData);
                    }
                } catch (Exception e) {
                    this.mLogger.debug("fillPurchasedData:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Queries owned purchases for one price type and reports the filtered PurchasedData list. The
     * listener is called only when the result and its data list are non-null. Return code 0 gives
     * Successful with the parsed list, and any other code gives Unknown with null. A failed task
     * goes through handleFailure, with z deciding whether a resolution screen may be opened.
     */
    private void refreshSubscriptionOrAppPurchase(final int i, final Activity activity, final boolean z, final PaymentActionListener paymentActionListener) {
        this.mLogger.info("refreshSubscriptionOrAppPurchase priceType:" + i);
        final List finalResult = new ArrayList();
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(i);
        Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {

            @Override // tasks.OnSuccessListener
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                if (!(ownedPurchasesResult == null || ownedPurchasesResult.getInAppPurchaseDataList() == null)) {
                    if (ownedPurchasesResult.getReturnCode() == 0) {
                        HuaweiPaymentImpl.this.fillPurchasedData(ownedPurchasesResult.getInAppPurchaseDataList(), finalResult);
                        HuaweiPaymentImpl.this.mLogger.info("refreshSubscriptionOrAppPurchase priceType:" + i + " get result size:" + ownedPurchasesResult.getInAppPurchaseDataList().size());
                        paymentActionListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                    } else {
                        paymentActionListener.onPaymentActionResult(PaymentResult.Unknown, null);
                    }
                    HuaweiPaymentImpl.this.mLogger.info("refreshSubscriptionOrAppPurchase priceType:" + i + "---Finish");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {

            @Override // tasks.OnFailureListener
            public void onFailure(Exception exc) {
                paymentActionListener.onPaymentActionResult(HuaweiPaymentImpl.this.handleFailure(activity, exc, z), null);
            }
        });
    }

    /**
     * Starts the purchase of one SKU. After availability and prepare succeed, it stores the SKU
     * and product for onActivityResult, creates a purchase intent with price type 2 for
     * subscriptions and 1 otherwise, and opens the IAP payment screen. Unavailable HMS is reported
     * as BillingNotSupport, a resolvable HMS error as NeedHandlerError, and a failed prepare
     * passes its own result to notifyPurchaseResult.
     */
    private void purchase(final Activity activity, final SkuDetailData skuDetailData, String str) {
        this.mLogger.info("purchase:" + skuDetailData.product.getProductId());
        // _page is stored before the availability check, so it belongs to this call even if the
        // purchase fails early.
        this._page = str;
        switch (isServiceAvailable(activity)) {
            case Available:
                prepare(activity, true, new AbsPaymentImpl.PrepareListener() {

                    @Override // com.obtazo.swiftlink.mirror.pay.AbsPaymentImpl.PrepareListener
                    public void onPrepared(PaymentResult paymentResult) {
                        if (paymentResult == PaymentResult.Successful) {
                            try {
                                // These must be set before the intent is launched, because
                                // onActivityResult reads them for the analytics event.
                                HuaweiPaymentImpl.this.mSkuDetailData = skuDetailData;
                                HuaweiPaymentImpl.this.mProduct = skuDetailData.product;
                                PurchaseIntentReq purchaseIntentReq = new PurchaseIntentReq();
                                purchaseIntentReq.setProductId(HuaweiPaymentImpl.this.mProduct.getProductId());
                                purchaseIntentReq.setPriceType(HuaweiPaymentImpl.this.mProduct.isSubscription() ? 2 : 1);
                                HuaweiPaymentImpl.this.mLogger.info("createPurchaseIntent");
                                Iap.getIapClient(activity).createPurchaseIntent(purchaseIntentReq).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {

                                    @Override // tasks.OnSuccessListener
                                    public void onSuccess(PurchaseIntentResult purchaseIntentResult) {
                                        // A non-zero return code means no payment screen can be
                                        // shown and is reported as Unknown.
                                        if (purchaseIntentResult.getReturnCode() == 0) {
                                            try {
                                                // The result arrives in onActivityResult with request code 8003
                                                purchaseIntentResult.getStatus().startResolutionForResult(activity, 8003);
                                            } catch (IntentSender.SendIntentException e) {
                                                HuaweiPaymentImpl.this.mLogger.debug("start but exception:" + e.getMessage());
                                                HuaweiPaymentImpl.this.notifyPurchaseResult(PaymentResult.Unknown);
                                            }
                                        } else {
                                            HuaweiPaymentImpl.this.notifyPurchaseResult(PaymentResult.Unknown);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {

                                    @Override // tasks.OnFailureListener
                                    public void onFailure(Exception exc) {
                                        HuaweiPaymentImpl.this.mLogger.debug("buy onFailure:" + exc.getMessage());
                                        // handleFailure may open the resolution screen the status
                                        // offers, for example for a status mapped to NotLogin,
                                        // before the mapped result is reported.
                                        HuaweiPaymentImpl.this.notifyPurchaseResult(HuaweiPaymentImpl.this.handleFailure(activity, exc, true));
                                    }
                                });
                            } catch (Exception e) {
                                HuaweiPaymentImpl.this.mLogger.error("onPrepared : " + e.toString());
                            }
                        } else {
                            HuaweiPaymentImpl.this.notifyPurchaseResult(paymentResult);
                        }
                    }
                });
                break;
            case NotAvailable:
                notifyPurchaseResult(PaymentResult.BillingNotSupport);
                break;
            case AvailableButInError:
                notifyPurchaseResult(PaymentResult.NeedHandlerError);
                break;
            default:
                break;
        }
    }
}
