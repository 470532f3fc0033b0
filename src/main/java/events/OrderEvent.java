package events;

/**
 * Posted on EventBus when the request it answers ends.
 */
public class OrderEvent {
    public AuthStatus status;

    public OrderEvent(AuthStatus status) {
        this.status = status;
    }
}
