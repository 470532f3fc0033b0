package events;

/**
 * Answer of AccountManager.verifyTargetDevice for the function it was asked for.
 */
public class VerifyEvent {
    public AuthStatus status;
    public String message;
    public DeviceType deviceType;

    public VerifyEvent(AuthStatus status, String message, DeviceType deviceType) {
        this.status = status;
        this.message = message;
        this.deviceType = deviceType;
    }
}
