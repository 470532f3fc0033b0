package events;

/**
 * Posted on EventBus by AccountManager; message is the server's text when there is one.
 */
public class PurchaseInfoEvent {
    public AuthStatus status;
    public String message;

    public PurchaseInfoEvent(AuthStatus status) {
        this.status = status;
    }

    public PurchaseInfoEvent(AuthStatus status, String message) {
        this.status = status;
        this.message = message;
    }
}
