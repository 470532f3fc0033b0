/*
 * Holds, in final fields, a network-level error code and the server response, which callers check
 * together.
 */
package com.obtazo.swiftlink.mirror.http;

public class NetRequestResult {
    public final NetRequestError mNetErrorCode;
    public final ResponseResult mServerResponse;

    public NetRequestResult(NetRequestError netErrorCode, ResponseResult httpResponse) {

        mNetErrorCode = netErrorCode;
        mServerResponse = httpResponse;
    }
}
