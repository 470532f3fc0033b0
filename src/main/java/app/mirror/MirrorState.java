/*
 * Declares four plain constants with no fields or methods.
 */
package app.mirror;

public enum MirrorState {
    Connecting, Mirroring, Disconnected, Stopped
}
