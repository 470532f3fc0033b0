/*
 * Immutable message made of an envelope string and a body string, where the body can be parsed on
 * demand into a JSON object.
 */
package app.letter;

import android.text.TextUtils;

import n1.LogUtil;

import org.json.JSONObject;

public final class Letter {

    public final String envelop;
    public final String body;

    public Letter(String envelop, String body) {
        this.envelop = envelop;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getEnvelop() {
        return envelop;
    }

    public JSONObject getBodyJson() {
        // Returns null for a null or empty body, and also when parsing fails, in which case the
        // error is logged first.
        if (TextUtils.isEmpty(body)) return null;
        JSONObject obj = null;
        try {
            obj = new JSONObject(body);
        } catch (Exception e) {
            LogUtil.d(e);
        }
        return obj;
    }

    @Override
    public String toString() {
        return String.format("<Letter envelop=%s body=%s>", envelop, body);
    }
}
