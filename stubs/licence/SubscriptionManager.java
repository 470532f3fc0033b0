/*
 * Stand-in for the licence server's serial-number activation client (not served). It always refuses:
 * every serial number is answered with a non-zero result code, so no start, setting or test can
 * pass the serial check.
 */
package licence;

public class SubscriptionManager {
    public static final int REFUSED = 403;
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    public interface SubscriptionCallback {
        void onSubscribeStatusChanged(SubscriptionStatus subscriptionStatus);
    }

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    public void activate(String serialNumber, SubscriptionCallback callback) {
        callback.onSubscribeStatusChanged(new SubscriptionStatus(REFUSED, "activation refused by the licence server"));
    }
}
