/*
 * Holds either a payment result or a message ID, depending on which constructor was used.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

public class EventPairDialog {

    final public PaymentResult result;
    final public int message;

    public EventPairDialog(PaymentResult result){
        // -1 means no message ID is set, so readers use the result instead.
        this.message = -1;
        this.result = result;
    }

    public EventPairDialog(int messageID){
        this.message = messageID;
        this.result = null;
    }
}
