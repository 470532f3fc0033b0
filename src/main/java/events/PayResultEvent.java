package events;

/**
 * Posted with the payment SDK's result code.
 */
public class PayResultEvent {
    public int code;

    public PayResultEvent(int code) {
        this.code = code;
    }
}
