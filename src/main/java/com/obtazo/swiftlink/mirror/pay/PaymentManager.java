/*
 * Keeps the app's purchase and VIP state in one lazily created instance that wraps a Payment
 * backend from PaymentFactory. It forwards purchase, restore, SKU, subscription-management and
 * activity-result calls to that backend. The backend reports back through the
 * InternalPaymentListener callbacks, whose products are mapped to integer subscribe-type codes,
 * posted to LiveData and persisted on MirrorApplication. Ad-free status is kept in three LiveData
 * flags (store subscription, account, combined), while two volatile fetched flags decide when
 * mHasFetchPurchasedInfo becomes true. init(Context) must run first, because most entry points do
 * nothing, or show a billing-not-supported result, while mPayment is null.
 */
package com.obtazo.swiftlink.mirror.pay;

import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import events.AuthStatus;
import events.ResultEvent;

import app.filetransfer.NetRequestResult;
import app.filetransfer.ApiClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The backend delivers onPurchaseProductFinished and onPurchasedInfoUpdated here once
 * setPaymentListener(this) has been called in init or buyProduct.
 */
public class PaymentManager implements InternalPaymentListener {
    /**
     * Integer codes written to mSubscribeType and MirrorApplication.setSubscribeType;
     * clearAccountInfo resets to 0, the free code.
     */
    public static final int SUBSCRIBE_TYPE_FREE = 0;
    public static final int SUBSCRIBE_TYPE_MONTHLY = 1;
    public static final int SUBSCRIBE_TYPE_YEARLY = 2;
    public static final int SUBSCRIBE_TYPE_WEEKLY = 3;
    public static final int SUBSCRIBE_TYPE_PERMANENT = 4;
    public static final int SUBSCRIBE_TYPE_YEARLY3FT = 5;

    public static final int SUBSCRIBE_TYPE_ONE_WEEK = 6;
    public static final int SUBSCRIBE_TYPE_DAILY_7_DAY_VIP = 7;
    public static final int SUBSCRIBE_TYPE_DAILY_30_DAY_VIP = 8;
    public static final int SUBSCRIBE_TYPE_DAILY_365_DAY_VIP = 9;
    public static final int SUBSCRIBE_TYPE_DAILY_LIFE_TIME_DAY_VIP = 10;

    public static final int SUBSCRIBE_TYPE_TEST_VIP_ONE_MIN = 11;
    /**
     * Request codes 8001 to 8004 lie inside the window checked by isPaymentRequestCode, which
     * excludes both ends: 8003 passes, while 8000 and 8100 are rejected.
     */
    static final int REQUEST_CODE_HANDLE_ERROR = 8000 + 1;
    static final int REQUEST_CODE_LOGIN = 8000 + 2;
    static final int REQUEST_CODE_BUY = 8000 + 3;
    static final int REQUEST_CODE_SIGN_AGREEMENT = 8000 + 4;
    private static final int REQUEST_CODE_START = 8000;
    private static final int REQUEST_CODE_END = 8000 + 100;
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile PaymentManager sInstance;

    public boolean PaymentSupport = false;

    public static boolean finish = false;
    /**
     * Set by setAccFetched and setSubsFetched and cleared by release; once both are true,
     * setFetched(true) marks purchase info as fetched.
     */
    private volatile boolean isAccFetched = false;
    private volatile boolean isSubsFetched = false;
    /**
     * Replaced wholesale by setHistoryOrderInfos, and the getter hands out the same list
     * reference.
     */
    private List<HistoryOrderInfo> mHistoryOrderInfos = new ArrayList<>();
    private Context mContext;
    private Logger mLogger = Logger.getLogger("PaymentManager");
    private Payment mPayment;
    /**
     * Ad-free flag from the store subscription, written by setSubsVip.
     */
    private volatile MutableLiveData<Boolean> mHasBoughtADRemoveSubs = new MutableLiveData<>(false);
    /**
     * Ad-free flag from the account, written by setAccVip.
     */
    private volatile MutableLiveData<Boolean> mHasBoughtADRemoveAcc = new MutableLiveData<>(false);
    /**
     * Combined flag: it turns true when either source turns true, and turns false only when both
     * sources are fetched and the other one is false.
     */
    private volatile MutableLiveData<Boolean> mHasBoughtADRemove = new MutableLiveData<>(false);
    /**
     * Becomes true through setFetched once the fetched flags line up; release posts false.
     */
    private volatile MutableLiveData<Boolean> mHasFetchPurchasedInfo = new MutableLiveData<>(false);
    /**
     * Makes initPayment run the backend init once until release() clears it.
     */
    private boolean mHasPaymentInited = false;
    /**
     * A HashSet, so registering the same listener twice still gives one callback per result.
     */
    private HashSet<PurchaseListener> mPurchaseListeners = new HashSet<>();
    /**
     * Holds no value until init copies in the persisted subscribe type.
     */
    private MutableLiveData<Integer> mSubscribeType = new MutableLiveData<>();
    private String mExpiredTime;
    private boolean isStartAPPSent = false;
    private boolean mIsGotBlackFriday = false;
    private boolean mIsBlackFridayOnHistory = false;
    /**
     * Package-visible and null by default; setBlackFriday checks for null before calling it.
     */
    BlackFridayListener mBlackFridayListener = null;

    private PaymentManager() {

    }


    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static PaymentManager getInstance() {
        if (sInstance == null) {
            synchronized (PaymentManager.class) {
                if (sInstance == null) {
                    sInstance = new PaymentManager();

                }
            }
        }
        return sInstance;
    }

    /**
     * Returns whether the product grants ad removal and, as a side effect, posts the matching
     * subscribe-type code. Example: VIPYearly2025 posts 2 (yearly) and returns true. A null
     * product returns true without posting anything. An unlisted product is logged and returns
     * false. Any exception falls through to the final true.
     */
    private boolean isADRemove(Product pintInfo) {
        try {
            // The switch would throw on a null enum, so null is handled before it.
            if (pintInfo == null) return true;
            switch (pintInfo) {
                case ADRemoveOneWeek:
                case ADRemoveOneWeekPlanA:
                case ADRemoveOneWeekPlanB:
                case ADRemoveOneWeekForHuawei:
                case VIPWeekly:
                case VIPWeekly2025:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_WEEKLY);
                    return true;
                case ADRemoveOneWeekNonAuto:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_ONE_WEEK);
                    return true;
                case ADRemoveOneMonth:
                case VIPMonthly:
                case ADRemoveOneMonthForHuawei:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_MONTHLY);
                    return true;
                // 1 year VIP
                case VIPYearly2025:
                case ADRemoveOneYear:
                case ADRemoveOneYearPlanA:
                case ADRemoveOneYearPlanB:
                case VIPYearly:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_YEARLY);
                    return true;
                case VIPOneYearSpecialOffer:
                case ADRemoveOneYear3ft:
                case ADRemoveOneYear3ftForHuawei:
                case ADRemoveOneYearSpecialOffer:
                case VIPYear3ft:
                case ADRemoveOneYearSpecialOfferForHuawei:
                case ADRemoveOneYearBlackFriday:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_YEARLY3FT);
                    return true;
                case VIPLifetime:
                case ADRemoveForever:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_PERMANENT);
                    return true;
                case ADRemoveSixMonth:
                    // counts as ad removal without changing the subscribe type
                    return true;
                case TestVIPOneMin:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_TEST_VIP_ONE_MIN);
                    return true;
                case DailyVIP7Days:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_7_DAY_VIP);
                    return true;
                case DailyVIP30Days:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_30_DAY_VIP);
                    return true;
                case DailyVIP365Days:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_365_DAY_VIP);
                    return true;
                case DailyVIPLifeTime:
                    mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_LIFE_TIME_DAY_VIP);
                    return true;

                // Unmapped products do not count as ad removal, so callers skip notifyADRemove for
                // them.
                default:

                    Log.e("paymentmanager skuInfo", "setSubscribeType:" + pintInfo);

                    return false;

            }
        } catch (Exception e) {
            // After the log the method still returns true below, so a failure here counts as ad
            // removal.
            mLogger.error("paymentmanager isADRemove:" + e.toString());
        }
        //means adremove
        return true;
    }

    /**
     * Writes the subscribe type to both the LiveData and MirrorApplication. With vip true and a
     * null type it falls back to permanent. With vip false it only clears the subscription flag
     * and leaves the subscribe type as it was.
     */
    private void notifyADRemove(boolean vip, SubscriptionType subscriptionType) {
        if (vip) {
            if (subscriptionType == null) {
                mSubscribeType.postValue(SUBSCRIBE_TYPE_PERMANENT);
                MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_PERMANENT);
                setSubsVip(vip);
            } else {
                switch (subscriptionType) {
                    case OneMonth: {
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_MONTHLY);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_MONTHLY);
                        setSubsVip(vip);
                        break;
                    }
                    case OneYear: {
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_YEARLY);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_YEARLY);
                        setSubsVip(vip);
                        break;
                    }
                    case OneWeek: {
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_WEEKLY);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_WEEKLY);
                        setSubsVip(vip);
                        break;
                    }
                    case WeekNonAuto: {
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_ONE_WEEK);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_ONE_WEEK);
                        setSubsVip(vip);
                        break;
                    }
                    case Permanent: {
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_PERMANENT);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_PERMANENT);
                        setSubsVip(vip);
                        break;
                    }
                    case OneYear3ft:
                    case OneYearSpOffer:
                    case BlackFriday:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_YEARLY3FT);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_YEARLY3FT);
                        setSubsVip(vip);
                        break;
                    // The test and daily cases do not call setSubsVip. Instead they are handed to
                    // AccountManager.onPurchasedProduct below.
                    case TestVipOneMin:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_TEST_VIP_ONE_MIN);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_TEST_VIP_ONE_MIN);
                        break;
                    case Daily7Day:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_7_DAY_VIP);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_DAILY_7_DAY_VIP);
                        break;
                    case Daily30Day:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_30_DAY_VIP);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_DAILY_30_DAY_VIP);
                        break;
                    case Daily365Day:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_365_DAY_VIP);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_DAILY_365_DAY_VIP);
                        break;
                    case DailyLifetime:
                        mSubscribeType.postValue(SUBSCRIBE_TYPE_DAILY_LIFE_TIME_DAY_VIP);
                        MirrorApplication.getInstance().setSubscribeType(SUBSCRIBE_TYPE_DAILY_LIFE_TIME_DAY_VIP);
                        break;
                }

                // These five types are exactly the switch cases that skip setSubsVip, so each type
                // takes exactly one of the two routes.
                if (subscriptionType == SubscriptionType.DailyLifetime || subscriptionType == SubscriptionType.Daily365Day
                        || subscriptionType == SubscriptionType.Daily30Day || subscriptionType == SubscriptionType.Daily7Day || subscriptionType == SubscriptionType.TestVipOneMin) {
                    AccountManager.getInstance().onPurchasedProduct(subscriptionType);
                }
                Log.e("paymentmanager skuInfo", "setSubscribeType:" + subscriptionType);
            }
        } else {
            setSubsVip(vip);
        }


    }

    /**
     * Listeners are called on whatever thread the backend uses to report the result.
     */
    private void notifyPurchaseResult(PaymentResult result, Product product) {
        Iterator<PurchaseListener> iterator = mPurchaseListeners.iterator();
        while (iterator.hasNext()) {
            PurchaseListener purchaseListener = iterator.next();
            purchaseListener.onProductPurchased(result, product);
        }
    }

    /**
     * Maps each result to a string resource. FREQUENT, PendingOrder, Unknown and any unlisted
     * value share the unknown-payment text, and only BillingNotSupport uses a long toast.
     */
    private void showErrorToast(PaymentResult result) {
        switch (result) {
            case ServiceNotAvailable:
                ToastHelper.getInstance().showShortResId(R.string.payment_service_not_available);
                break;
            case BillingNotSupport:
                ToastHelper.getInstance().showLongResId(R.string.payment_billing_not_support);
                break;
            case NetError:
                ToastHelper.getInstance().showShortResId(R.string.payment_net_error);
                break;
            case Canceled:
                ToastHelper.getInstance().showShortResId(R.string.payment_canceled);
                break;
            case NeedHandlerError:
                ToastHelper.getInstance().showShortResId(R.string.payment_need_handler_error);
                break;
            case Successful:
                ToastHelper.getInstance().showShortResId(R.string.payment_payment_successful);
                break;
            case Unknown:
                ToastHelper.getInstance().showShortResId(R.string.payment_payment_unknown);
                break;
            case NotLogin:
                ToastHelper.getInstance().showShortResId(R.string.payment_not_login);
                break;
            case NotSignAgreement:
                ToastHelper.getInstance().showShortResId(R.string.payment_not_sign_agreement);
                break;
            case FREQUENT:
                ToastHelper.getInstance().showShortResId(R.string.payment_payment_unknown);
                break;
            case PendingOrder:
                ToastHelper.getInstance().showShortResId(R.string.payment_payment_unknown);
                break;
            default:
                ToastHelper.getInstance().showShortResId(R.string.payment_payment_unknown);
                break;

        }
    }

    /**
     * Passes a null listener to the backend, and does nothing when there is no backend.
     */
    public void CancelSubscription() {
        if (mPayment != null) {
            mPayment.CancelSubscription(null);
        }
    }

    /**
     * Reads the combined flag's current value; a value posted from a background thread is not seen
     * until the main thread has delivered it.
     */
    public boolean HasPurchasedAdRemove() {
        if (mHasBoughtADRemove == null) {
            return false;
        }
        if (mHasBoughtADRemove.getValue() == null) {
            return false;
        }
        try {
            return (boolean) mHasBoughtADRemove.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void addPurchaseListener(PurchaseListener purchaseListener) {
        mPurchaseListeners.add(purchaseListener);
    }

    /**
     * On non-China builds the user must pass checkLogin(true) first. A fresh backend replaces
     * mPayment only if it reports the service as available; otherwise the earlier mPayment is
     * used. If mPayment is still null, the call below throws and the catch shows the
     * unknown-payment toast.
     */
    public void buyProduct(final Activity activity, SkuDetailData product, String userTag) {
        if (!MirrorApplication.getInstance().isChinaBuild() &&
                !AccountManager.getInstance().checkLogin(true)) return;

        mLogger.info("buyProduct:" + product);
        Payment payment = PaymentFactory.createPayment(activity);
        if (payment != null && isPaymentSupport(payment)) {
            mPayment = payment;
            mPayment.setPaymentListener(this);
        }


        try {
            mPayment.purchaseProduct(activity, product, userTag);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastHelper.getInstance().showLongResId(R.string.payment_payment_unknown);
        }

    }

    /**
     * Returns early for a finishing activity. Non-China builds need a login. China builds with a
     * login also ask AccountManager to verify account purchases before the backend is initialised
     * with true, false.
     */
    public void checkRight(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        if (!MirrorApplication.getInstance().isChinaBuild() &&
                !AccountManager.getInstance().checkLogin(false)) return;

        if (MirrorApplication.getInstance().isChinaBuild() &&
                AccountManager.getInstance().checkLogin(false)) {
            AccountManager.getInstance().verifyPurchasedInfo(null);
        }
        if (mPayment != null) {

            mPayment.init(activity, true, false);
        }
    }

    public void checkUpdateForHuawei(final Activity activity) {
        isSupportPayment();
    }

    /**
     * The combined flag and subscribe type are reset to 0 only when the subscription flag is
     * false, so an active store subscription keeps the user VIP after the account is cleared.
     */
    public void clearAccountInfo() {
        mHasBoughtADRemoveAcc.postValue(false);
        if (!mHasBoughtADRemoveSubs.getValue()) {
            mHasBoughtADRemove.postValue(false);
            mSubscribeType.postValue(0);
        }
    }

    /**
     * Only on China builds. setSubsVip(false) runs here, and then onPurchasedInfoUpdated(null)
     * reaches notifyADRemove(false, null), which calls setSubsVip(false) again. Each pass also
     * goes through setSubsFetched(true).
     */
    public void disableSubsVip() {
        if (MirrorApplication.getInstance().isChinaBuild()) {
            MirrorApplication.getInstance().setAdRemoveBought(false);
            getInstance().setSubsVip(false);
            onPurchasedInfoUpdated(null);
        }
    }

    /**
     * Only logs the result, and logs details only when both netError and serverResponse are
     * non-null.
     */
    public void getCountryOnSaleList() {
        NetRequestResult result = ApiClient.fetchAdsRemoteConfig();
        if (result != null && result.netError != null && result.serverResponse != null) {
            mLogger.debug("getOnSaleLocation() result.mNetErrorCode" + result.netError.toString());
            mLogger.debug("getOnSaleLocation() result.mServerResponse" + result.serverResponse.toString());
        } else
            mLogger.debug("getOnSaleLocation() result sth. null");
    }

    public String getExpiredTime() {
        return this.mExpiredTime;
    }

    /**
     * A null holder or a null value counts as not fetched.
     */
    public boolean getHasFetchedPayment() {
        if (mHasFetchPurchasedInfo == null) {
            return false;
        }
        if (mHasFetchPurchasedInfo.getValue() == null) {
            return false;
        }
        return (boolean) mHasFetchPurchasedInfo.getValue();
    }

    public List<HistoryOrderInfo> getHistoryOrderInfos() {
        return mHistoryOrderInfos;
    }

    public boolean getIsBlackFridayOnHistory() {
        return mIsBlackFridayOnHistory;
    }

    public boolean getIsGotBlackFriday() {
        return mIsGotBlackFriday;
    }

    /**
     * Posts the persisted VIP-or-ad-free state, then returns 1 or 0 from the value held at call
     * time. The posted value reaches getValue only after the main thread has processed it.
     */
    public int getPaymentInfo() {
        mHasBoughtADRemove.postValue(MirrorApplication.getInstance().isVipOrAdFree());
        if (mHasBoughtADRemove == null) {
            return 0;
        }
        if (mHasBoughtADRemove.getValue() == null) {
            return 0;
        }
        return (boolean) mHasBoughtADRemove.getValue() ? 1 : 0;
    }

    /**
     * With a backend, the result is moved to the UI thread before showing toasts and calling the
     * listener. Without one, a BillingNotSupport toast is shown regardless of showToast, and the
     * listener gets a null list on the calling thread.
     */
    public void getSkuDetailData(final Activity activity, FragmentManager fragmentManager, final boolean showToast, final SkuDetailListener listener) {
        if (isSupportPayment()) {
            mPayment.getSkuDetail(activity, new PaymentActionListener() {
                @Override
                public void onPaymentActionResult(final PaymentResult result, Object extra) {
                    mLogger.info("onPaymentActionResult  result:" + result.name());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (result != PaymentResult.Successful) {
                                // BillingNotSupport is never shown as a toast here, and other
                                // failures only when showToast is set.
                                if (result != PaymentResult.BillingNotSupport && showToast) {
                                    showErrorToast(result);
                                }
                                mLogger.info(result);
                            }
                            // The listener is called for every result, with extra cast to a list
                            // of SkuDetailData, even when the call failed.
                            listener.onSkuDetailUpdated(result, (List<SkuDetailData>) extra);

                        }
                    });

                }
            });
        } else {
            mLogger.info("Not support payment");
            PaymentResult result = PaymentResult.BillingNotSupport;
            showErrorToast(result);
            listener.onSkuDetailUpdated(result, null);
        }
    }

    /**
     * Exposed as read-only LiveData, so only this class can change the code.
     */
    public LiveData<Integer> getSubscribeType() {
        mLogger.debug("getSubscribeType:" + mSubscribeType.getValue());
        return mSubscribeType;
    }


    public LiveData hasBoughtADRemove() {
        return mHasBoughtADRemove;
    }

    public MutableLiveData<Boolean> hasFetchPurchasedInfo() {
        return mHasFetchPurchasedInfo;
    }

    /**
     * Only the first call does anything, because later calls find mContext set, even if they pass
     * a different context. It seeds the three flags and the subscribe type from the values
     * persisted on MirrorApplication.
     */
    public void init(Context context) {
        if (mContext == null) {
            mContext = context;

            boolean hasBoughtADRemoveSubs = MirrorApplication.getInstance().isAdRemoveBought();
            mHasBoughtADRemoveSubs.postValue(hasBoughtADRemoveSubs);

            boolean hasBoughtADRemoveAcc = MirrorApplication.getInstance().isAccountVip();
            mHasBoughtADRemoveAcc.postValue(hasBoughtADRemoveAcc);

            boolean hasBoughtADRemove = MirrorApplication.getInstance().isVipOrAdFree();
            mHasBoughtADRemove.postValue(hasBoughtADRemove);

            // setValue rather than postValue, so the subscribe type is readable at once;
            // LiveData.setValue must be called on the main thread.
            mSubscribeType.setValue(MirrorApplication.getInstance().getSubscribeType());
            Payment payment = PaymentFactory.createPayment(context);
            if (payment != null && isPaymentSupport(payment)) {
                mPayment = payment;
                mPayment.setPaymentListener(this);
                // A supported backend clears the temporary-free state persisted on
                // MirrorApplication.
                MirrorApplication.getInstance().setTempFree(false);
                mLogger.info("init isPaymentSupport");
            }
        }
    }

    /**
     * The inited flag is set before the temp-free check, so an early return still counts as
     * inited. Without a backend, or on a repeat call before release(), the else branch runs
     * disableSubsVip.
     */
    public void initPayment(Activity activity) {
        if (isSupportPayment() && !mHasPaymentInited) {
            mHasPaymentInited = true;

            if (MirrorApplication.getInstance().isTempFree()) return;

            MirrorApplication.getInstance().setCheckRightTime();

            mPayment.init(activity, false, false);
        } else {
            disableSubsVip();
            mLogger.info("initPayment error");
        }
    }

    /**
     * Without a backend the call throws, the exception is caught and the method returns false.
     */
    public boolean isGettingDataNow() {
        try {
            return mPayment.isGettingPurchasedDataNow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Any availability other than NotAvailable counts as supported; the availability check is
     * passed a null argument.
     */
    public boolean isPaymentSupport(Payment payment) {
        return payment.isServiceAvailable(null) != PaymentServiceAvailability.NotAvailable;
    }

    public boolean isPlanA() {
        return true;
    }

    public boolean isSupportPayment() {
        return mPayment != null;
    }

    /**
     * Only request codes 8001 to 8099 are forwarded to the backend; others are left for the
     * caller's own handling.
     */
    public void onActivityPaymentResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mPayment != null && isPaymentRequestCode(requestCode)) {
            mPayment.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Only a successful result with an ad-removal product updates VIP state and marks an old user.
     * The history-fetched mark, listener notification and error toast follow for every result. If
     * anything throws earlier, the exception is only logged and listeners are not told.
     */
    @Override
    public void onPurchaseProductFinished(PaymentResult result, Product product) {
        try {
            mLogger.info("onPurchaseProductFinished:" + result + " Product:" + product);
            // only process success result
            if (result == PaymentResult.Successful) {
                if (isADRemove(product)) {
                    notifyADRemove(true, product.getSubscriptionType());
                    MirrorApplication.getInstance().setOldUser(true);
                }
            }
            MirrorApplication.getInstance().setHistoryOrderFetched();
            notifyPurchaseResult(result, product);
            if (result != PaymentResult.Successful) showErrorToast(result);
        } catch (Exception ex) {
            mLogger.info("onPurchaseProductFinished Exception:" + ex);
        }
    }

    /**
     * Scans all purchases; any ad-removal product makes the user VIP. The product type chosen is
     * the last matching one: an InApp product maps to Permanent, otherwise its own subscription
     * type is used. Example: [lifetime InApp, monthly subscription] ends with OneMonth, while the
     * reverse order ends with Permanent. Each isADRemove call also posts a subscribe type, but
     * notifyADRemove posts last, and LiveData delivers only the latest pending post.
     */
    @Override
    public void onPurchasedInfoUpdated(ArrayList<PurchasedData> purchasedData) {
        mLogger.info("onPurchasedInfoUpdated: start update");
        boolean hasBoughtADRemoveByNet = false;
        SubscriptionType subscriptionType = null;
        if (purchasedData != null && !purchasedData.isEmpty()) {
            Iterator<PurchasedData> iterator = purchasedData.iterator();
            while (iterator.hasNext()) {
                PurchasedData purchased = iterator.next();
                mLogger.info("onPurchasedInfoUpdated: " + purchased.product);
                if (isADRemove(purchased.product)) {
                    hasBoughtADRemoveByNet = true;
                    if (purchased.product.getProductType() == NeroProductType.InApp)
                        subscriptionType = SubscriptionType.Permanent;
                    else if (purchased.product.getSubscriptionType() != null) {
                        subscriptionType = purchased.product.getSubscriptionType();
                    }
                }
            }
        }
        mLogger.info("onPurchasedInfoUpdated: hasBoughtADRemoveByNet " + hasBoughtADRemoveByNet);
        // Resolves to false for a null or empty list, and to hasBoughtADRemoveByNet otherwise, so
        // an empty reply clears the subscription VIP.
        notifyADRemove(purchasedData == null ? false : ((!purchasedData.isEmpty()) ? hasBoughtADRemoveByNet : false), subscriptionType);
    }

    /**
     * Lets initPayment run again and restarts the two-source fetch tracking from scratch.
     */
    public void release() {
        mHasPaymentInited = false;
        mHasFetchPurchasedInfo.postValue(false);
        isSubsFetched = false;
        isAccFetched = false;
    }

    public void removePurchaseListener(PurchaseListener purchaseListener) {
        mPurchaseListeners.remove(purchaseListener);
    }

    /**
     * Restores without forcing the backend to refresh.
     */
    public void restore(final Activity activity) {
        restore(activity, false);
    }

    /**
     * On China builds, purchase info counts as fetched when both sources have reported, or when
     * the account alone reports VIP. Other builds do not wait for the account source: they mark
     * the subscription side done and finish at once.
     */
    public void setAccFetched(boolean isFetched) {
        isAccFetched = isFetched;
        if (MirrorApplication.getInstance().isChinaBuild()) {
            if (isAccFetched && isSubsFetched)
                setFetched(true);
            else if (isAccFetched && mHasBoughtADRemoveAcc.getValue()) {
                isSubsFetched = true;
                setFetched(true);
            }
        } else {
            isSubsFetched = true;
            setFetched(true);
        }
    }

    /**
     * Every branch ends in setAccFetched(true). A false vip clears the combined flag only when
     * both sources are fetched and the subscription flag is false.
     */
    public void setAccVip(boolean vip) {
        mHasBoughtADRemoveAcc.postValue(vip);
        MirrorApplication.getInstance().setAccountVip(vip);

        if (vip) {
            mHasBoughtADRemove.postValue(vip);
            setAccFetched(true);
        } else {
            if (isAccFetched && isSubsFetched && !mHasBoughtADRemoveSubs.getValue()) {
                mHasBoughtADRemove.postValue(vip);
                setAccFetched(true);
            } else {
                setAccFetched(true);
            }
        }
    }

    /**
     * Records the result in memory, notifies the listener with changed set to true, and persists
     * whether the offer is in history.
     */
    public void setBlackFriday(boolean isOnHistory) {
        mIsBlackFridayOnHistory = isOnHistory;
        mIsGotBlackFriday = true;
        if (mBlackFridayListener != null) {
            mBlackFridayListener.onBlackFridayValueChanged(true, isOnHistory);
        }
        MirrorApplication.getInstance().setBlackFridayPurchased(mIsBlackFridayOnHistory);
    }

    public void setDebugMode(boolean enable) {
        if (mPayment != null)
            mPayment.setDebugMode(enable);
    }

    /**
     * Posts only on a real change; a null current value counts as false. Example: with a null
     * value, false is not posted, but true is.
     */
    public void setFetched(boolean isFetched) {
        boolean isChanged = Boolean.TRUE.equals(mHasFetchPurchasedInfo.getValue()) != isFetched;
        if (isChanged) {
            mLogger.info("setFetched isFetched");
            mHasFetchPurchasedInfo.postValue(isFetched);
        }
    }

    /**
     * Replaces the list, then signals success on the default EventBus for subscribers waiting on
     * order history.
     */
    public void setHistoryOrderInfos(List<HistoryOrderInfo> infos) {
        mHistoryOrderInfos = infos;
        EventBus.getDefault().post(new ResultEvent(AuthStatus.Success));
    }

    /**
     * The subscription source can complete the fetch on its own in three cases: the subscription
     * is VIP, WeChat is not installed, or the user is logged in. Each case also marks the account
     * source as done.
     */
    public void setSubsFetched(boolean isFetched) {
        isSubsFetched = isFetched;
        if (isAccFetched && isSubsFetched)
            setFetched(true);
        else if (isSubsFetched && mHasBoughtADRemoveSubs.getValue()) {
            isAccFetched = true;
            setFetched(true);
        } else if (isSubsFetched && !MirrorApplication.getInstance().isWeChatInstalled()) {
            isAccFetched = true;
            mHasBoughtADRemove.postValue(false);
            setFetched(true);
        } else if (isSubsFetched && AccountManager.getInstance().checkLogin(false)) {
            isAccFetched = true;
            setFetched(true);
        }
    }

    /**
     * On the main thread setValue updates the flag at once, so code that reads it right after sees
     * the new value; other threads must use postValue.
     */
    public void setSubsVip(boolean vip) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mHasBoughtADRemoveSubs.setValue(vip);
        } else {
            mHasBoughtADRemoveSubs.postValue(vip);
        }
        MirrorApplication.getInstance().setAdRemoveBought(vip);

        if (vip) {
            mHasBoughtADRemove.postValue(vip);
            setSubsFetched(true);
        } else {
            // A false vip clears the combined flag only when both sources are fetched and the
            // account is not VIP; each branch ends in setSubsFetched(true).
            if (isAccFetched && isSubsFetched && !mHasBoughtADRemoveAcc.getValue()) {
                mHasBoughtADRemove.postValue(vip);
                setSubsFetched(true);
            } else {
                setSubsFetched(true);
            }
        }
    }

    public void setUserPrivacyState(boolean result) {
        if (mPayment != null) {
            mPayment.setUserPrivacyState(result);
        }
    }

    /**
     * Without a backend, the billing-not-supported toast is shown instead.
     */
    public void showManageSubscription(Activity activity, int skuType) {
        if (isSupportPayment()) {
            mPayment.showManageSubscription(activity, skuType);
        } else {
            showErrorToast(PaymentResult.BillingNotSupport);
        }
    }

    /**
     * Requires a backend, since mPayment is used without a null check; both callbacks ignore their
     * results.
     */
    public void updateHistoryOrderInfo(Activity activity) {
        mPayment.getHistoricalOrders(
                activity,
                new HistoricalOrdersListener() {
                    @Override
                    public void onHistoricalOrdersGot(
                            boolean showBlackFriday, boolean ishVip, boolean isHistoryVip,
                            boolean fetchOnce) {
                    }
                },
                new PaymentActionListener() {
                    @Override
                    public void onPaymentActionResult(PaymentResult result, Object o) {
                    }
                });
    }

    /**
     * forceUpdate is passed to the backend's init; the rest follows checkRight, except that the
     * login check uses true.
     */
    public void restore(final Activity activity, boolean forceUpdate) {
        if (activity.isFinishing()) {
            return;
        }

        if (!MirrorApplication.getInstance().isChinaBuild() &&
                !AccountManager.getInstance().checkLogin(true)) return;

        if (mPayment != null) {
            MirrorApplication.getInstance().setCheckRightTime();
            mPayment.init(activity, true, forceUpdate);
        }
    }

    public interface BlackFridayListener {
        void onBlackFridayValueChanged(boolean isChanged, boolean isOnHistory);
    }

    /**
     * Accepts only codes strictly between 8000 and 8100.
     */
    public static boolean isPaymentRequestCode(int requestCode) {
        return requestCode > REQUEST_CODE_START && requestCode < REQUEST_CODE_END;
    }


}
