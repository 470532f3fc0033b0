/*
 * Builds NanoHTTPD responses that carry JSON envelopes: the static create makes a body with only
 * code and msg, while an instance collects entries in result and build wraps them under code 0 and
 * msg "OK". Both always answer with HTTP status OK, so the outcome is carried in the code field.
 */
package http;

import java.util.LinkedHashMap;
import java.util.Map;

import app.network.JsonUtil;
import fi.iki.elonen.NanoHTTPD;

/**
 * Builds the receiver's JSON answers {"code":n,"msg":"...","result":{...}} that the senders'
 * ResponseResult reads.
 */
public class HttpResponseBuilder {
    /**
     * Filled by the caller before build; build serializes it at that moment, so entries added
     * later are not in a response already built.
     */
    public final Map<String, Object> result = new LinkedHashMap<>();

    public static NanoHTTPD.Response create(int code, String msg) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", JsonUtil.toJson(body));
    }

    public NanoHTTPD.Response build() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 0);
        body.put("msg", "OK");
        body.put("result", result);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", JsonUtil.toJson(body));
    }
}
