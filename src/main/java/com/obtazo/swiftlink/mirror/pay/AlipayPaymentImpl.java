/*
 * Alipay back end for the payment layer. The service check and prepare always succeed at once, so
 * the base init always goes on to load SKU details, refresh purchased info through AccountManager
 * and fetch order history. Product details come from AccountManager and are filtered and mapped to
 * Product values before PurchaseBase receives them. A purchase first asks the server for an order
 * string, then passes it to the Alipay PayTask on a thread of its own. The returned status becomes
 * a listener call, an EventBus event or a toast. Network and account work runs on a shared cached
 * thread pool.
 */
package com.obtazo.swiftlink.mirror.pay;

import app.util.NetworkMonitor;
import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import events.AuthStatus;
import events.LoginEvent;
import events.PayResultEvent;

import app.filetransfer.ApiClient;
import com.obtazo.swiftlink.mirror.http.ContentType;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;

import api.HttpClient;

import app.purchase.PurchaseBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.model.NeroProductDetail;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlipayPaymentImpl extends AbsPaymentImpl {

    /**
     * The cached pool is shared by the history, SKU and purchase requests; listener callbacks from
     * those requests run on its threads, not on the caller's thread.
     */
    private ExecutorService es = Executors.newCachedThreadPool();

    AlipayPaymentImpl(Context context) {
        super(context);
    }

    /**
     * Appends to skuDetailDataList in input order. It skips entries that are not visible
     * (getVisible() != 1), whose type has no mapping, or whose Product is inactive. For example,
     * type "5" matches no case, so product stays null and the entry is dropped.
     */
    private void fillSkuDetailData(List<NeroProductDetail> productDetailList, List<SkuDetailData> skuDetailDataList){
        for (NeroProductDetail productDetail:productDetailList){
            //判断可见性
            if(productDetail.getVisible() != 1){
                continue;
            }

            SkuDetailData skuDetailData = new SkuDetailData();

            Product product = null;
            switch(productDetail.getType()){
                case "1": //周订阅
                    product = Product.DailyVIP7Days;
                    break;
                case "2": //月订阅
                    product = Product.DailyVIP30Days;
                    break;
                case "3": //年订阅
                    product = Product.DailyVIP365Days;
                    break;
                case "4": //永久
                    product = Product.DailyVIPLifeTime;
                    break;
                case "6": //测试
                    product = Product.TestVIPOneMin;
                    break;
            }
            if(product == null || !product.isActive()){
                continue;
            }
            skuDetailData.product = product;

            skuDetailData.price = productDetail.getPrice();
            skuDetailData.productName = productDetail.getName();
            skuDetailData.productDesc = productDetail.getDescription();
            // productType keeps the raw type string, and purchaseProduct puts it into the order
            // request body.
            skuDetailData.productType = productDetail.getType();

            skuDetailDataList.add(skuDetailData);
        }
    }

    @Override
    public void InitBuyAdDialog(Activity act) {
        getSkuDetail(act, new PaymentActionListener() {
            @Override
            public void onPaymentActionResult(PaymentResult result, Object data) {
                if(result == PaymentResult.Successful){
                    List<SkuDetailData> detailDataList = (List<SkuDetailData>)data;
                    PurchaseBase.onSkuDetailsLoaded(detailDataList);
                }
            }
        });
    }

    @Override
    public void getHistoricalOrders(Activity activity, final HistoricalOrdersListener listener, PaymentActionListener actionListener) {
        es.execute(new Runnable() {
            @Override
            public void run() {
                // The lookup is started from a pool thread, and the listener runs wherever
                // getHistoryPayOrderAsync delivers its callback.
                AccountManager.getInstance().getHistoryPayOrderAsync(v -> {
                    if(v == null){
                        listener.onHistoricalOrdersGot(false, false,
                                true, true);
                    }
                    else if(v.isEmpty()){
                        listener.onHistoricalOrdersGot(true, false,
                                true, true);
                    }
                    else{
                        listener.onHistoricalOrdersGot(true, true,
                                true, true);
                    }
                });
            }
        });
    }

    @Override
    public void getSkuDetail(Activity activity, PaymentActionListener actionListener) {
        es.execute(new Runnable() {
            @Override
            public void run() {
                List<SkuDetailData> detailDataList = new ArrayList<>();
                if(AccountManager.getInstance().getNeroProductDetails() == null) {
                    AccountManager.getInstance().getSkuDetail();
                }
                List<NeroProductDetail> productDetault = AccountManager.getInstance().getNeroProductDetails();
                if(productDetault != null) {
                    fillSkuDetailData(productDetault, detailDataList);
                    actionListener.onPaymentActionResult(PaymentResult.Successful, detailDataList);
                }
                else {
                    actionListener.onPaymentActionResult(PaymentResult.NetError, null);
                    mLogger.info("VivoPaymentImpl getSkuDetail fail ->  NeroProductDetail list == null");
                }
            }
        });
    }

    @Override
    public boolean CancelSubscription(Product product) {
        return false;
    }

    @Override
    public void setDebugMode(boolean debugMode) {

    }

    @Override
    public void setUserPrivacyState(boolean agreed) {

    }

    @Override
    public void CheckAddUpdateClient(Activity activity) {

    }

    @Override
    public void init(Activity activity, boolean isRestore, boolean hasJinestoreRestoreMessage) {
        super.init(activity, isRestore, hasJinestoreRestoreMessage);
    }

    @Override
    public void showManageSubscription(Activity activity, int productType) {

    }

    @Override
    public PaymentServiceAvailability isServiceAvailable(Activity activity) {
        return PaymentServiceAvailability.Available;
    }

    @Override
    void prepare(Activity activity, boolean needToHandleUnusualPayment, PrepareListener listener) {
        listener.onPrepared(PaymentResult.Successful);
    }

    @Override
    void refreshPurchasedInfo(Activity activity, boolean requestReAttemptIfLimited, PaymentActionListener listener) {
        AccountManager.getInstance().verifyPurchasedInfo(listener);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void purchaseProduct(Activity activity, SkuDetailData skuDetailData, String orderNumberHuawei) {
        if(AccountManager.getInstance().isPurchasedInfoRequesting()){
            ToastHelper.getInstance().showLongResId(R.string.key_please_wait);
            return;
        }
        if(!MirrorApplication.getInstance().isNotExcludedDevice()){
            return;
        }

        if(!NetworkMonitor.getInstance().isConnected()){
            ToastHelper.getInstance().showLongResId(R.string.key_net_error);
            return;
        }

        //purchase product
        if(skuDetailData != null && skuDetailData.product != null) {
            es.execute(new Runnable() {
                @Override
                public void run() {
                    // Set before the order request so that notifyPurchaseResult reports this
                    // product when the Alipay result comes back.
                    mProduct = skuDetailData.product;
                    // productType is inserted without quotes, so type "2" gives the body
                    // {"Type":2}.
                    String postBody = "{\"Type\":" + skuDetailData.productType + "}";
                    Map<String, String> headers = ApiClient.clientHeaders();
                    // The account's refresh token is sent in the Authorization header as a Bearer
                    // value.
                    headers.put("Authorization",
                            "Bearer " + AccountManager.getInstance().getAccountInfo().getRefreshToken());
                    // 60 * 1000 = 60000 is passed as the timeout value.
                    NetRequestResult netRequestResult = NetRequestUtil.postStringWithTimeout(
                            HttpClient.getPayOrderUrl(), headers,
                            postBody, ContentType.App_Json,
                            3, false, false, 60 * 1000);
                    if (netRequestResult.netError == NetErrorType.Ok) {
                        // The raw server response is used unchanged as the Alipay order string.
                        final String orderInfo = netRequestResult.serverResponse.rawResponse;
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(activity);
                                Map<String, String> result = alipay.payV2(orderInfo, false);
                                String resultStatus = result.get("resultStatus");
                                // The status string decides the outcome. Only "9000" reaches the
                                // purchase listener; "8000" and "6004" are posted as a
                                // PayResultEvent; "6001" shows nothing; "4000", "5000", "6002" and
                                // unknown codes show toasts.
                                if (resultStatus.equals("9000")) {
                                    notifyPurchaseResult(PaymentResult.Successful);
                                } else if (resultStatus.equals("8000")) { // 正在处理中
                                    EventBus.getDefault().post(new PayResultEvent(8000));
                                } else if (resultStatus.equals("6004")) {
                                    EventBus.getDefault().post(new PayResultEvent(6004));
                                } else if (resultStatus.equals("4000")) {
                                    ToastHelper.getInstance().showLongResId(R.string.key_pay_failed);
                                } else if (resultStatus.equals("5000")) {
                                    ToastHelper.getInstance().showLongResId(R.string.key_pay_repeated);
                                } else if (resultStatus.equals("6001")) {
                                    // no message for this status
                                } else if (resultStatus.equals("6002")) {
                                    ToastHelper.getInstance().showLongResId(R.string.key_net_error);
                                } else {
                                    ToastHelper.getInstance().showLongResId(R.string.key_pay_failed);
                                }
                            }
                        };
                        // payV2 and the status handling run on a new thread made for this payment,
                        // not on the pool thread that sent the order request.
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else if (netRequestResult.netError == NetErrorType.AuthorizationError) {
                        AccountManager.getInstance().logout();
                        EventBus.getDefault().post(new LoginEvent(AuthStatus.Authorization_Failed));
                    } else {
                        ToastHelper.getInstance().showLongResId(R.string.key_net_error_please_retry);
                    }
                }
            });
        }
        else{
            ToastHelper.getInstance().showLongResId(R.string.key_net_error_please_retry);
        }



    }


}
