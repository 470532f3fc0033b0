package events;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

/**
 * Posted when a purchase restore starts (start true) and when it ends with its result.
 */
public class RestoreEvent {
    public boolean start;
    public PaymentResult result;

    public RestoreEvent(boolean start, PaymentResult result) {
        this.start = start;
        this.result = result;
    }
}
