/*
 * Keeps the app's single view of whether the user has paid to remove ads and which plan they hold,
 * fed by a payment service chosen in init or purchase. Once a provider is set, this object
 * registers as its observer: onProductsLoaded and onPurchaseResult map products to a numeric plan
 * code through handleProduct and applySubscription, which write both LiveData fields and the
 * matching MirrorApplication flags. UI code reads the state through the LiveData getters and
 * isSubscribed, and receives raw purchase outcomes through registered listeners. init must run
 * first so the cached state is seeded and a provider exists before checkAndShowPayment,
 * querySkuDetails or restorePurchase are used. An app-start analytics event is sent at most once
 * per instance.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.PaymentServiceAvailability;
import com.obtazo.swiftlink.mirror.pay.Product;
import com.obtazo.swiftlink.mirror.pay.ProductType;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;
import com.obtazo.swiftlink.mirror.pay.SubscriptionType;
import com.obtazo.swiftlink.mirror.service.model.EventAppStart;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import analytics.Analytics;
import analytics.AnalyticsManager;

public class PaymentManager implements PurchaseObserver {
    private static volatile PaymentManager instance;
    public boolean enabled = false;
    private Context context;
    private Logger logger = Logger.getLogger("PaymentManager");
    private PaymentService provider;
    /**
     * null represents not fetch yet
     */
    private MutableLiveData<Boolean> subscribedLiveData = new MutableLiveData<>();
    /**
     * Set by the first checkAndShowPayment call that gets past the provider check and never reset
     * here, so provider.initialize runs from that method at most once per instance.
     */
    private boolean flowStarted = false;
    /**
     * A set, so adding the same listener twice notifies it only once, and the order in which
     * listeners are notified is not defined.
     */
    private HashSet<PaymentResultListener> listeners = new HashSet<>();
    /**
     * Numeric plan code as assigned by handleProduct and applySubscription: 1 monthly, 2 yearly, 3
     * weekly, 4 lifetime or permanent, 5 the 3ft and special-offer yearly products.
     */
    private MutableLiveData<Integer> subscribeTypeLiveData = new MutableLiveData<>();
    /**
     * Guards the EventAppStart analytics event, so only the first of init, purchase or
     * onProductsLoaded to reach it sends one.
     */
    private boolean startEventSent = false;

    private PaymentManager() {
    }


    /**
     * Double-checked locking: the volatile field lets the unsynchronised first read skip the lock
     * once the instance exists, and the second check inside the lock stops two threads that both
     * saw null from each building an instance.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns whether a product counts as ad-removing, and for known products sets the plan code
     * as a side effect; for example VIPWeekly sets 3 and returns true. A null product, or an
     * exception thrown while setting the value, also yields true, while an unknown product yields
     * false and leaves the code untouched.
     */
    private boolean handleProduct(Product product) {
        if (product == null) {
            return true;
        }
        try {
            switch (product) {
                case ADRemoveOneWeek:
                case VIPWeekly:
                case ADRemoveOneWeekForHuawei:
                    subscribeTypeLiveData.setValue(3);
                    break;
                case ADRemoveOneMonth:
                case VIPMonthly:
                case ADRemoveOneMonthForHuawei:
                    subscribeTypeLiveData.setValue(1);
                    break;
                // Counted as ad-removing, but the current plan code is left unchanged.
                case ADRemoveSixMonth:
                    break;
                case ADRemoveOneYear:
                case VIPYearly:
                    subscribeTypeLiveData.setValue(2);
                    break;
                case ADRemoveForever:
                case VIPLifetime:
                    subscribeTypeLiveData.setValue(4);
                    break;
                case ADRemoveOneYear3ft:
                case ADRemoveOneYear3ftForHuawei:
                case VIPYear3ft:
                case VIPOneYearSpecialOffer:
                case ADRemoveOneYearSpecialOffer:
                case ADRemoveOneYearSpecialOfferForHuawei:
                    subscribeTypeLiveData.setValue(5);
                    break;
                default:
                    // Unknown products do not remove ads
                    Log.e("paymentmanager skuInfo", "setSubscribeType:" + product);
                    return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("paymentmanager isADRemove:" + e.toString());
        }

        return true;
    }

    /**
     * Marks the subscription as fetched and stores the flag; only when subscribed is the plan code
     * also updated, with a null type treated as permanent (4). When unsubscribed, or for a type
     * outside the listed cases, the previous plan code is kept.
     */
    private void applySubscription(boolean subscribed, SubscriptionType subscriptionType) {
        MirrorApplication.getInstance().setSubscriptionFetched(true);
        subscribedLiveData.setValue(subscribed);
        MirrorApplication.getInstance().setAdRemoveBought(subscribed);
        if (subscribedLiveData.getValue()) {
            if (subscriptionType == null) {
                subscribeTypeLiveData.setValue(4);
                MirrorApplication.getInstance().setSubscribeType(4);
            } else {
                switch (subscriptionType) {
                    case OneWeek:
                        subscribeTypeLiveData.setValue(3);
                        MirrorApplication.getInstance().setSubscribeType(3);
                        break;
                    case OneMonth:
                        subscribeTypeLiveData.setValue(1);
                        MirrorApplication.getInstance().setSubscribeType(1);
                        break;
                    case OneYear:
                        subscribeTypeLiveData.setValue(2);
                        MirrorApplication.getInstance().setSubscribeType(2);
                        break;
                    case Permanent:
                        subscribeTypeLiveData.setValue(4);
                        MirrorApplication.getInstance().setSubscribeType(4);
                        break;
                    case OneYear3ft:
                    case OneYearSpOffer:
                        subscribeTypeLiveData.setValue(5);
                        MirrorApplication.getInstance().setSubscribeType(5);
                        break;
                }
                Log.e("paymentmanager skuInfo", "setSubscribeType:" + subscriptionType);
            }
        }
    }

    private void notifyListeners(PaymentResult result, Product product) {
        for (PaymentResultListener listener : listeners) {
            listener.onPaymentResult(result, product);
        }
    }

    /**
     * Forwards the flag to the provider's setAutoConnect; ignored while no provider is set.
     */
    public void setAutoRenewal(boolean enabled) {
        if (provider != null) {
            provider.setAutoConnect(enabled);
        }
    }

    /**
     * Forwards the flag to the provider's setLoggingEnabled; ignored while no provider is set.
     */
    public void setBackgroundSync(boolean enabled) {
        if (provider != null) {
            provider.setLoggingEnabled(enabled);
        }
    }

    /**
     * Rebuilds the subscription state from the provider's list of active purchases. Each
     * ad-removing purchase sets hasBoughtADRemoveByNet, and the last one in the list decides
     * subscriptionType: in-app products become Permanent, while subscriptions use their own type
     * when it is non-null.
     */
    @Override
    public void onProductsLoaded(ArrayList<PurchaseInfo> activePurchaseList) {
        logger.info("onPurchasedInfoUpdated: start update");
        MirrorApplication.getInstance().isAdRemoveBought();
        boolean hasBoughtADRemoveByNet = false;
        SubscriptionType subscriptionType = null;
        if (activePurchaseList != null && !activePurchaseList.isEmpty()) {
            for (PurchaseInfo purchase : activePurchaseList) {
                logger.info("onPurchasedInfoUpdated: " + purchase.product);
                if (handleProduct(purchase.product)) {
                    if (purchase.product.getProductType() == ProductType.InApp) {
                        subscriptionType = SubscriptionType.Permanent;
                    } else if (purchase.product.getSubscriptionType() != null) {
                        subscriptionType = purchase.product.getSubscriptionType();
                    }
                    hasBoughtADRemoveByNet = true;
                }
            }
        }
        logger.info("onPurchasedInfoUpdated: hasBoughtADRemoveByNet " + hasBoughtADRemoveByNet);
        // Subscribed only when an ad-removing purchase was found; an empty or null list leaves the
        // flag false. Example: a list with one ad-removing subscription of type OneMonth gives
        // applySubscription(true, OneMonth) and plan code 1.
        applySubscription(!(activePurchaseList != null && activePurchaseList.isEmpty()) && hasBoughtADRemoveByNet, subscriptionType);

        if (!startEventSent) {
            int type = 0;
            // The event carries the SubscriptionType ordinal, or 0 when nothing ad-removing was
            // found.
            if (subscriptionType != null) {
                type = subscriptionType.ordinal();
            }
            AnalyticsManager.getInstance().sendEvent(new EventAppStart(type).toJson(), 12);
            startEventSent = true;
        }
    }

    /**
     * Listeners hear the raw result first, before the state below changes, so isSubscribed read
     * inside a listener still shows the old value. A success only updates state when handleProduct
     * accepts the product, and every non-success result shows a toast.
     */
    @Override
    public void onPurchaseResult(PaymentResult result, Product product) {
        logger.info("onPurchaseProductFinished:" + result + " Product:" + product);

        notifyListeners(result, product);

        if (result == PaymentResult.Successful) {
            if (handleProduct(product)) {
                applySubscription(true, product.getSubscriptionType());
            }
        }

        Analytics.logPaymentDetail(result.name());
        if (result != PaymentResult.Successful) {
            showResultToast(result);
        }
    }

    /**
     * Returns false while the value has not been fetched yet (null), otherwise the stored flag.
     */
    public boolean isSubscribed() {
        if (subscribedLiveData == null) {
            return false;
        }
        if (subscribedLiveData.getValue() == null) {
            return false;
        }
        try {
            return subscribedLiveData.getValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes the provider from PaymentServiceProvider for this activity and registers as its
     * observer when it is available; otherwise the previous provider stays and the app-start event
     * is sent with type 0 if none was sent yet. Any exception from the purchase call is caught and
     * printed.
     */
    public void purchase(Activity activity, SkuDetailData skuDetailData, String sourceMark) {
        PaymentService paymentService = PaymentServiceProvider.getInstance(activity);

        if (paymentService != null && isProviderAvailable(paymentService)) {
            provider = paymentService;

            provider.setObserver(this);
        }else {
            if (!startEventSent) {
                AnalyticsManager.getInstance().sendEvent(new EventAppStart(0).toJson(), 12);
                startEventSent = true;
            }
        }
        try {
            provider.purchase(activity, skuDetailData, sourceMark);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reduces the subscribed flag to 1 or 0; this is not the plan code held in
     * subscribeTypeLiveData.
     */
    public int getSubscribeTypeValue() {
        return subscribedLiveData != null && subscribedLiveData.getValue() ? 1 : 0;
    }

    /**
     * With no provider set, reports BillingNotSupport at once with a null list and a toast.
     * Otherwise the query result is posted to the UI thread, so the toast and the callback run on
     * the main thread whatever thread the provider answers on; data is cast to List<SkuDetailData>
     * without a check.
     */
    public void querySkuDetails(final Activity activity, final SkuDetailsCallback callback) {
        if (!isProviderReady()) {
            logger.info("Not support payment");
            PaymentResult result = PaymentResult.BillingNotSupport;
            showResultToast(result);
            callback.onSkuDetailsResult(result, null);
            return;
        }

        provider.queryHistory(activity, new ActionCallback2() {
            @Override
            public void onResult(PaymentResult result, Object data) {
                logger.info("getSkuDetailDatacall result:" + result.name());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != PaymentResult.Successful) {
                            showResultToast(result);
                        }

                        callback.onSkuDetailsResult(result, (List<SkuDetailData>) data);
                    }
                });
            }
        });
    }

    public LiveData<Integer> getSubscribeType() {
        logger.debug("getSubscribeType:" + subscribeTypeLiveData.getValue() + "");
        return subscribeTypeLiveData;
    }


    /**
     * Only the first call takes effect, because context is set here and checked on entry. Both
     * LiveData values are seeded from MirrorApplication's stored flags, so observers see the last
     * known state before any provider answer; then a provider is chosen and the temp-free flag is
     * cleared when one is available.
     */
    public void init(final Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context;
        boolean isSubscribed = MirrorApplication.getInstance().isAdRemoveBought();
        // Reads the current subscribedLiveData value, which is false if none has been set yet.
        boolean isAdRemoved = isAdRemovedByNet();
        boolean isAdRemovedValue = isSubscribed || isAdRemoved;
        subscribedLiveData.setValue(isAdRemovedValue);
        subscribeTypeLiveData.setValue(MirrorApplication.getInstance().getSubscribeType());
        PaymentService paymentService = PaymentServiceProvider.getInstance(context);

        if (paymentService != null && isProviderAvailable(paymentService)) {
            provider = paymentService;
            provider.setObserver(this);

            MirrorApplication.getInstance().setTempFree(false);

            logger.info("init isPaymentSupport");
        }else {
            if (!startEventSent) {
                AnalyticsManager.getInstance().sendEvent(new EventAppStart(0).toJson(), 12);
                startEventSent = true;
            }
        }
    }

    /**
     * flowStarted is set before the temp-free check, so a call made while temp-free still uses up
     * the single attempt and provider.initialize will not run from here later.
     */
    public void checkAndShowPayment(Activity activity) {
        if (!isProviderReady()) {
            return;
        }

        if (flowStarted) {
            return;
        }
        flowStarted = true;

        if (MirrorApplication.getInstance().isTempFree()) {
            return;
        }
        provider.initialize(activity);
    }


    /**
     * Returns false whenever the provider call throws.
     */
    public boolean isPaymentReady() {
        try {
            return provider.isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only results whose request code falls in the payment range are passed on to the provider.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (provider == null || !isPaymentRequestCode(requestCode)) {
            return;
        }

        provider.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Both ends are exclusive: 8001 to 8099 match, while 8000 and 8100 do not.
     */
    public static boolean isPaymentRequestCode(int requestCode) {
        return requestCode > 8_000 && requestCode < 8100;
    }

    public void addListener(PaymentResultListener listener) {
        listeners.add(listener);
    }

    public void refreshState(final Activity activity) {
        if (!isProviderReady()) {
            return;
        }
    }

    public LiveData<Boolean> getSubscribedLiveData() {
        return subscribedLiveData;
    }

    public boolean isAdRemovedByNet() {
        return isSubscribed();
    }

    /**
     * Any answer other than NotAvailable counts as available; the check is made with a null
     * argument.
     */
    public boolean isProviderAvailable(PaymentService provider) {
        PaymentServiceAvailability availability = provider.checkAvailability(null);
        return availability != PaymentServiceAvailability.NotAvailable;
    }

    public boolean isProviderReady() {
        return provider != null;
    }

    public void removeListener(PaymentResultListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the same provider.initialize call as checkAndShowPayment, without its flowStarted or
     * temp-free checks.
     */
    public void restorePurchase(Activity activity) {
        provider.initialize(activity);
    }

    /**
     * Maps each result to a short toast string resource; results not listed fall back to the
     * server-access message.
     */
    private void showResultToast(PaymentResult result) {
        switch (result) {
            case ServiceNotAvailable:
                ToastUtil.getInstance().showShortResource(R.string.error_service_not_available);
                break;
            case BillingNotSupport:
                ToastUtil.getInstance().showShortResource(R.string.error_not_support_billing);
                break;
            case NetError:
                ToastUtil.getInstance().showShortResource(R.string.net_disconnect);
                break;
            case Canceled:
                ToastUtil.getInstance().showShortResource(R.string.canceled);
                break;
            case NeedHandlerError:
                ToastUtil.getInstance().showShortResource(R.string.success);
                break;
            case Successful:
                ToastUtil.getInstance().showShortResource(R.string.purchase_succeed);
                break;
            case Unknown:
                ToastUtil.getInstance().showShortResource(R.string.purchase_failed);
                break;
            case NotLogin:
                ToastUtil.getInstance().showShortResource(R.string.error_not_login);
                break;
            case NotSignAgreement:
                ToastUtil.getInstance().showShortResource(R.string.error_not_sign_agreement);
                break;
            default:
                ToastUtil.getInstance().showShortResource(R.string.server_access_failed);
                break;
        }
    }
}
