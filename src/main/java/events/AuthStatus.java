package events;

/**
 * Outcome carried by the account, purchase, verify and order events.
 */
public enum AuthStatus {
    Success,
    Failed,
    Cancel,
    Requesting,
    UnLogin,
    Authorization_Failed,
    Too_Much_Device
}
