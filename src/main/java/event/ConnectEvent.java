package event;

/**
 * Posted on the EventBus around a connection attempt: 1 when it starts, 2 when it is over.
 */
public class ConnectEvent {
    public final int status;

    public ConnectEvent(int status) {
        this.status = status;
    }
}
