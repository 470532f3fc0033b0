package state;

/**
 * Ordinals must match SocketError, because MirrorService converts by ordinal.
 */
public enum MirrorStatusInfo {
    Ok,
    Unknown,
    SelfNetworkDown,
    TargetClosed,
    TargetNetworkDown,
}
