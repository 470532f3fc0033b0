package events;

/**
 * Posted on EventBus when the request it answers ends.
 */
public class ResultEvent {
    public AuthStatus status;

    public ResultEvent(AuthStatus status) {
        this.status = status;
    }
}
