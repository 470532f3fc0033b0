package state;

/**
 * Ordinals must match SocketStatus, because MirrorService converts by ordinal.
 */
public enum MirrorState {
    Idle,
    Prepared,
    Mirroring,
    Disconnected,
}
