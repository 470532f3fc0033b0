/*
 * Holds a server reply as its raw text, plus the code, message and result fields read from it when
 * it is a JSON object.
 */
package app.filetransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseResult {

    public int code = 0;
    public String message = "";
    public String result = "";
    public String rawResponse = "";

    /**
     * Used for saved downloads: the value is stored as both result and rawResponse.
     */
    public ResponseResult(int code, String message, String rawResponse) {
        this.code = code;
        this.message = message;
        this.result = rawResponse;
        this.rawResponse = rawResponse;
    }

    /**
     * Each field is read in its own try, so a missing or mistyped field keeps its default of code
     * 0 or an empty string while the others still load. Text that is not a JSON object keeps all
     * defaults. msg takes precedence over message. Example: {"code":5,"message":"busy"} gives code
     * 5, message busy and an empty result.
     */
    public ResponseResult(String rawResponse) {
        this.rawResponse = rawResponse;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(rawResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (jsonObject != null && jsonObject.has("code")) {
                code = jsonObject.getInt("code");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (jsonObject != null && jsonObject.has("msg")) {
                message = jsonObject.getString("msg");
            } else if (jsonObject != null && jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (jsonObject != null && jsonObject.has("result")) {
                result = jsonObject.getString("result");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ResponseResult{" +
                "mCode=" + code +
                ", mMsg='" + message + '\'' +
                ", mJsonResult='" + result + '\'' +
                ", mRawResponse='" + rawResponse + '\'' +
                '}';
    }
}
