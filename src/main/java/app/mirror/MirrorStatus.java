/*
 * Declares seven plain constants with no fields or methods.
 */
package app.mirror;

public enum MirrorStatus {
    Ok, Unknown, ClientNetworkDown, ServerClosed, ServerNetworkDown, NoPermission,UnsupportedOperation
}
