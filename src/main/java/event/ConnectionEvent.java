package event;

/** The phone's address on the LAN or hotspot changed; posted on the EventBus by the media dashboard. */
public class ConnectionEvent {
    public String ipAddress;

    public ConnectionEvent(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
