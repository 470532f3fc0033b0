/*
 * Base for a payment provider that keeps connection and busy flags and forwards outcomes to a
 * single observer. initialize checks availability and connects; on success it starts both a
 * purchase query and a user-status check, and the product callbacks of each push records through
 * notifyProducts. An unavailable service or a NotLogin connect result reports null products
 * instead. Subclasses supply connect and queryPurchases, and purchase outcomes reach the observer
 * through notifyPurchaseResult together with pendingProduct. setObserver must be called before
 * results arrive, because notifications made with no observer are dropped.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.PaymentServiceAvailability;
import com.obtazo.swiftlink.mirror.pay.Product;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class AbstractPaymentService
        implements PaymentProvider {

    /**
     * Product of the purchase in progress; it is handed to the observer with each purchase result.
     */
    Product pendingProduct;

    String tag;

    final Logger logger = Logger.getLogger("AbsPaymentImpl");

    final Context context;
    boolean initialized = false;
    protected boolean serviceConnected = false;

    protected boolean billingReady = false;

    protected PaymentResult purchaseResult = null;

    protected boolean querying = false;

    protected boolean purchasing = false;

    protected PaymentResult pendingResult = null;

    /**
     * Single observer; a later setObserver replaces it, and setting null silences all
     * notifications.
     */
    private PaymentCallback observer;

    AbstractPaymentService(Context context) {
        // Holds the runtime class string, which is "class " followed by the fully qualified name.
        this.tag     = getClass().toString();
        this.context = context;
    }

    @Override
    public void initialize(Activity activity) {
        // Availability is queried with a null activity, and only the exact Available value leads
        // on to connecting.
        PaymentServiceAvailability availability = checkAvailability(null);

        if (availability == PaymentServiceAvailability.Available) {
            // Connects with autoConnect false; everything below runs inside the connect result
            // callback.
            connect(activity, false,
                    new ConnectListener() {
                        @Override
                        public void onResult(PaymentResult result) {
                            if (result == PaymentResult.Successful) {
                                // The purchase query and the status check start one after the
                                // other without waiting. Both callbacks may call notifyProducts,
                                // so the observer can receive records twice, in either order.
                                queryPurchases(activity, false, new ProductQueryCallback() {
                                    @Override
                                    public void onResult(PaymentResult paymentResult, Object data) {
                                        if (paymentResult == PaymentResult.Successful && data != null) {
                                            logger.info("Payment init onPaymentActionResult Successful");
                                            // data must be an ArrayList of PurchaseInfo, or the
                                            // cast fails at runtime. Failed results and results
                                            // with null data are ignored without notifying.
                                            notifyProducts((ArrayList<PurchaseInfo>) data);
                                        }
                                    }
                                });

                                checkUserStatus(activity,
                                        new StatusCallback() {
                                            @Override
                                            public void onStatus(boolean b, boolean b1, boolean b2) {
                                                logger.info("Payment init  isOldUser : success->" + b + "  hasData->" + b1 + " spOfferPurchased->" + b2);
                                                // Only a successful status check updates the
                                                // application flags.
                                                if (b) {
                                                    // The old-user flag only moves from false to the
                                                    // reported hasData value; once it is true it is
                                                    // never reset here.
                                                    if (!MirrorApplication.getInstance().isOldUser()) {

                                                        MirrorApplication.getInstance().setOldUser(b1);
                                                    }
                                                    // The special-offer flag is overwritten on every
                                                    // successful check, whether the value is true or
                                                    // false.
                                                    MirrorApplication.getInstance().setSpOfferPurchased(b2);
                                                }
                                            }
                                        },
                                        new ProductQueryCallback() {
                                            @Override
                                            public void onResult(PaymentResult paymentResult, Object data) {
                                                if (paymentResult == PaymentResult.Successful && data != null) {
                                                    logger.info("Payment init onPaymentActionResult Successful");
                                                    notifyProducts((ArrayList<PurchaseInfo>) data);
                                                }
                                            }
                                        }
                                );
                            } else if (result == PaymentResult.NotLogin) {
                                // Only NotLogin produces an empty notification; other failed
                                // connect results notify nothing.
                                notifyProducts(null);
                            }
                        }
                    });
        } else {
            logger.info("Payment init  isServiceAvailable = false");
            notifyProducts(null);
        }
    }

    void notifyPurchaseResult(PaymentResult result) {
        logger.debug("notifyPurchaseResult:" + result);
        //频率过快拦截
        if (result == PaymentResult.FREQUENT) {

            return;
        }
        if (null != observer) {
            // The current pendingProduct goes with the result, so it must be set before the
            // purchase outcome arrives.
            observer.onPurchaseResult(result, pendingProduct);
        }
    }

    void notifyProducts(ArrayList<PurchaseInfo> productDetails) {
        if (null != observer) {
            observer.onProductsLoaded(productDetails);
        }
    }

    /**
     * Clears the busy flags and the pending result without touching connection state, so isReady
     * is unchanged.
     */
    public void reset() {
        querying = false;
        purchasing = false;
        pendingResult = null;
    }

    @Override
    public void setObserver(PaymentCallback listener) {
        observer = listener;
    }

    @Override
    public boolean isReady() {
        // Both the service connection and billing must be up; either flag alone gives false.
        return serviceConnected && billingReady;
    }


    /**
     * Implementations report the connection outcome through callback, and initialize only proceeds
     * on Successful.
     */
    abstract void connect(Activity activity, boolean autoConnect, ConnectListener callback);

    /**
     * On success this must deliver an ArrayList of PurchaseInfo as data, because initialize casts
     * to that type.
     */
    abstract void queryPurchases(Activity activity, boolean autoPurchase, ProductQueryCallback callback);

    interface ConnectListener {
        void onResult(PaymentResult result);
    }
}
