package net;

import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.ResponseResult;

/** Network request result wrapper: error code + parsed API response */
public class NetResult {
    /**
     * Can be Ok while result is null, for example when a 200 response has an empty body.
     */
    public final NetRequestError error;
    public final ResponseResult result;

    public NetResult(NetRequestError error, ResponseResult result) {
        this.error = error;
        this.result = result;
    }
}
