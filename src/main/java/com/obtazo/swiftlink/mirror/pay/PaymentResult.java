package com.obtazo.swiftlink.mirror.pay;

/**
 * Outcome of payment actions. FREQUENT and PendingOrder show the generic unknown toast.
 */
public enum PaymentResult {
    Successful,
    Unknown,
    NetError,
    //service not available
    ServiceNotAvailable,
    // billing not supported
    BillingNotSupport,
    NotLogin,
    NotSignAgreement,
    Canceled,

    NeedHandlerError,

    FREQUENT,
    PendingOrder,
}
