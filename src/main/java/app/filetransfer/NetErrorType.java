/*
 * Outcomes of a request, which NetRequestUtil assigns from the HTTP status and from exceptions.
 */
package app.filetransfer;

public enum NetErrorType {
    Ok,
    Unknown,
    ServerNetworkFailed,
    ClientNetworkFailed,
    ServerClosed,
    UnpairedDevice,
    AuthorizationError,
    NetworkTimeOut,
}
