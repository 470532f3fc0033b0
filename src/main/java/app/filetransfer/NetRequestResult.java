/*
 * Pairs the transport outcome of a request with the server's parsed response.
 */
package app.filetransfer;

import com.obtazo.swiftlink.mirror.enums.GeneralProto;

public class NetRequestResult {

    public final NetErrorType netError;
    public GeneralProto.GeneralError generalError = GeneralProto.GeneralError.OK;
    public final ResponseResult serverResponse;

    /**
     * The OK initializer of generalError is always overwritten here. It comes from the response's
     * JSON code when a body was parsed, and is Unknown otherwise, for example after a non-200
     * status, an empty body or an exception.
     */
    public NetRequestResult(NetErrorType netError, ResponseResult serverResponse) {
        this.netError = netError;
        this.serverResponse = serverResponse;
        if (serverResponse != null) {
            generalError = GeneralProto.GeneralError.valueOf(serverResponse.code);
        } else {
            generalError = GeneralProto.GeneralError.Unknown;
        }
    }

    @Override
    public String toString() {
        return "NetRequestResult{" +
                "mNetErrorCode=" + netError +
                ", mGeneralErrorCode=" + generalError +
                ", mServerResponse=" + serverResponse +
                '}';
    }
}
