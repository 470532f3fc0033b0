package events;

/**
 * Posted on EventBus when the request it answers ends.
 */
public class LinkedDeviceEvent {
    public AuthStatus status;

    public LinkedDeviceEvent(AuthStatus status) {
        this.status = status;
    }
}
