package events;

/**
 * Posted on EventBus by AccountManager; message is the server's text when there is one.
 */
public class LoginEvent {
    public AuthStatus status;
    public String message;

    public LoginEvent(AuthStatus status) {
        this.status = status;
    }

    public LoginEvent(AuthStatus status, String message) {
        this.status = status;
        this.message = message;
    }
}
