/*
 * Shared base for payment back ends: it holds the listener that receives purchase results and
 * purchased-item lists, flag pairs for product and purchased-data loading, and the startup
 * sequence in init. init checks service availability and calls the subclass's prepare. On success
 * it loads SKU details, refreshes purchased info and fetches historical orders, pushing the
 * results into PaymentManager, MirrorApplication and the listener. A failed prepare, an
 * unavailable service, a thrown exception and a failed purchased-data refresh each disable the
 * subscription VIP state. A volatile isRestoring flag stops a second restore-mode init from
 * starting while one is still running.
 */
package com.obtazo.swiftlink.mirror.pay;

import org.greenrobot.eventbus.EventBus;

import events.RestoreEvent;

import android.app.Activity;
import android.content.Context;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class AbsPaymentImpl implements Payment {
    /**
     * Each kind of data has an in-app flag and a subscription flag; the matching prepareFor method
     * clears the pair, and both flags must be true for the isGetting...Now check to return true.
     */
    protected boolean isInAppPurchasedDataGot = false;
    protected boolean isSubPurchasedDataGot = false;
    /**
     * Reset to null by prepareForPurchasedGetData, together with the two purchased-data flags.
     */
    protected PaymentResult isGetPurchasedDataSuccess = null;

    protected boolean isInAppProductDataGot = false;
    protected boolean isSubProductDataGot = false;
    protected PaymentResult isGetProductDataSuccess = null;
    /**
     * Class.toString puts "class " before the name, so for the Alipay subclass this is "class
     * com.obtazo.swiftlink.mirror.pay.AlipayPaymentImpl".
     */
    String TAG = getClass().toString();
    /**
     * The logger name is fixed, so every subclass logs under "AbsPaymentImpl" rather than under
     * its own class.
     */
    final Logger mLogger = Logger.getLogger("AbsPaymentImpl");
    boolean mPrepared = false;
    /**
     * Read by notifyPurchaseResult, so it must hold the product being bought before that
     * purchase's result is reported.
     */
    Product mProduct;
    final Context mContext;

    /**
     * Set when a restore-mode init starts and cleared when that restore ends; volatile because it
     * is cleared from callbacks that can run on other threads.
     */
    private volatile boolean isRestoring = false;
    /**
     * There is a single listener slot: setPaymentListener replaces any earlier listener, and while
     * it is null all notifications are dropped.
     */
    private InternalPaymentListener mPurchaseListener;

    AbsPaymentImpl(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when both the in-app and the subscription product flags are set, so it is
     * false right after prepareForGetProductData.
     */
    public boolean isGettingProductDataNow() {
        return isInAppProductDataGot && isSubProductDataGot;
    }

    public boolean isGettingPurchasedDataNow() {
        return isInAppPurchasedDataGot && isSubPurchasedDataGot;
    }

    /**
     * FREQUENT results are dropped here, so the listener never sees them; every other result is
     * sent together with the current mProduct.
     */
    void notifyPurchaseResult(PaymentResult result) {
        mLogger.debug("notifyPurchaseResult:" + result);
        if (result == PaymentResult.FREQUENT) {
            return;
        }
        if (mPurchaseListener != null) {
            mPurchaseListener.onPurchaseProductFinished(result, mProduct);
        }
    }

    /**
     * The list is passed on as given; init calls this with null when the service is unavailable,
     * so listeners must accept null.
     */
    void notifyPurchasedInfo(ArrayList<PurchasedData> purchasedInfo) {
        if (mPurchaseListener != null) {
            mPurchaseListener.onPurchasedInfoUpdated(purchasedInfo);
        }
    }

    /**
     * Call this before a new product-data load so that flags and a result left from an earlier
     * load are not read as belonging to the new one.
     */
    public void prepareForGetProductData() {
        isInAppProductDataGot = false;
        isSubProductDataGot = false;
        isGetProductDataSuccess = null;
    }

    public void prepareForPurchasedGetData() {
        isInAppPurchasedDataGot = false;
        isSubPurchasedDataGot = false;
        isGetPurchasedDataSuccess = null;
    }

    public void setPaymentListener(InternalPaymentListener listener) {
        mPurchaseListener = listener;
    }

    /**
     * Runs the startup sequence; isRestore marks a restore run, and hasJinestoreRestoreMessage
     * decides whether that run posts RestoreEvents.
     */
    public void init(final Activity activity, boolean isRestore, boolean hasJinestoreRestoreMessage) {
        try {
            // Guards against overlapping restores; non-restore calls skip this check and never
            // change isRestoring.
            if (isRestore && isRestoring) {
                return;
            }

            // The start event RestoreEvent(true, Unknown) is passed to EventBus.getDefault().l only when
            // hasJinestoreRestoreMessage is set. Each prepare outcome below sends
            // RestoreEvent(false, result) under the same check.
            if (isRestore) {
                if (hasJinestoreRestoreMessage) {
                    EventBus.getDefault().post(new RestoreEvent(true, PaymentResult.Unknown));
                }
                isRestoring = true;
            }
            // isServiceAvailable is passed a null Activity here, so an implementation must not
            // need one for this check.
            if (isServiceAvailable(null) == PaymentServiceAvailability.Available) {
                prepare(activity, false, new PrepareListener() {
                    @Override
                    public void onPrepared(final PaymentResult result) {
                        mLogger.info("initPayment result:" + result);
                        // On success the three loads below are started one after another without
                        // waiting; nothing here orders their callbacks.
                        if (result == PaymentResult.Successful) {
                            InitBuyAdDialog(activity);

                            refreshPurchasedInfo(activity, false, new PaymentActionListener() {
                                @Override
                                public void onPaymentActionResult(PaymentResult result, Object data) {
                                    // The purchased list is applied only when the device is not
                                    // excluded, the refresh succeeded and data is present. An
                                    // empty list turns VIP off instead of notifying, and every
                                    // other case also turns VIP off.
                                    if (MirrorApplication.getInstance().isNotExcludedDevice() && result == PaymentResult.Successful && data != null) {
                                        mLogger.info("Payment init onPaymentActionResult Successful   " + (((ArrayList) data).size()));
                                        ArrayList<PurchasedData> purchasedDataList = (ArrayList<PurchasedData>) data;
                                        if (purchasedDataList.isEmpty())
                                            PaymentManager.getInstance().disableSubsVip();
                                        else
                                            notifyPurchasedInfo(purchasedDataList);
                                    } else {
                                        mLogger.info("Payment init onPaymentActionResult error");
                                        PaymentManager.getInstance().disableSubsVip();
                                    }

                                    // The restore ends here, after the purchased data has been
                                    // applied, so the RestoreEvent carries the refresh result
                                    // rather than the prepare result.
                                    if (isRestore) {
                                        if (hasJinestoreRestoreMessage) {
                                            EventBus.getDefault().post(new RestoreEvent(false, result));
                                        }
                                        isRestoring = false;
                                    }
                                }
                            });

                            getHistoricalOrders(activity, new HistoricalOrdersListener() {
                                @Override
                                public void onHistoricalOrdersGot(boolean success, boolean isOldUser, boolean hasSpOfferPurchased, boolean hasThreeDayFreeTrialPurchased) {
                                    mLogger.info("Payment init  isOldUser : success->" + success
                                            + "  hasData->" + isOldUser + " spOfferPurchased->" + hasSpOfferPurchased + " ThreeDayFreeTrialPurchased->" + hasThreeDayFreeTrialPurchased);
                                    // On failure the app state is left as it was; isOldUser can
                                    // only set the old-user flag to true and never clears it.
                                    if (success) {
                                        if (isOldUser) {
                                            MirrorApplication.getInstance().setOldUser(true);
                                        }
                                        MirrorApplication.getInstance().setHistoryOrderFetched();
                                        MirrorApplication.getInstance().setSpOfferPurchased(hasSpOfferPurchased);
                                        MirrorApplication.getInstance().setThreeDayTrialPurchased(hasThreeDayFreeTrialPurchased);
                                    }
                                }
                            }, new PaymentActionListener() {
                                @Override
                                public void onPaymentActionResult(PaymentResult result, Object data) {
                                    // Only a successful result that comes with data reaches the
                                    // listener; any other result is ignored.
                                    if (result == PaymentResult.Successful && data != null) {
                                        mLogger.info("Payment init onPaymentActionResult Successful");
                                        ArrayList<PurchasedData> purchasedDataList = (ArrayList<PurchasedData>) data;
                                        notifyPurchasedInfo(purchasedDataList);
                                    }
                                }
                            });
                        } else if (result == PaymentResult.NotLogin) {
                            PaymentManager.getInstance().disableSubsVip();
                            if (isRestore) {
                                if (hasJinestoreRestoreMessage) {
                                    EventBus.getDefault().post(new RestoreEvent(false, result));
                                }
                                isRestoring = false;
                            }
                        } else if (result == PaymentResult.BillingNotSupport) {
                            PaymentManager.getInstance().disableSubsVip();
                            if (isRestore) {
                                if (hasJinestoreRestoreMessage) {
                                    EventBus.getDefault().post(new RestoreEvent(false, result));
                                }
                                isRestoring = false;
                            }
                        } else {
                            PaymentManager.getInstance().disableSubsVip();
                            if (isRestore) {
                                if (hasJinestoreRestoreMessage) {
                                    EventBus.getDefault().post(new RestoreEvent(false, result));
                                }
                                isRestoring = false;
                            }
                        }
                    }
                });
            } else {
                // When the service is unavailable, VIP is disabled and the listener is told with a
                // null list.
                PaymentManager.getInstance().disableSubsVip();
                mLogger.info("Payment init  isServiceAvailable = false");
                notifyPurchasedInfo(null);
            }
        } catch (Exception e) {
            // Only exceptions thrown on the calling thread reach this handler; callbacks that run
            // later on other threads are outside the try block.
            PaymentManager.getInstance().disableSubsVip();
            mLogger.error("Payment init Exception:" + e.toString());
        }
    }

    /**
     * Subclasses report readiness through the listener, and init acts only on the PaymentResult
     * passed to onPrepared.
     */
    abstract void prepare(Activity activity, boolean needToHandleUnusualPayment, PrepareListener listener);

    /**
     * On success this must deliver an ArrayList<PurchasedData> as data, because init casts the
     * data to that type.
     */
    abstract void refreshPurchasedInfo(Activity activity, boolean requestReAttemptIfLimited, PaymentActionListener listener);

    interface PrepareListener {
        void onPrepared(PaymentResult result);
    }
}
