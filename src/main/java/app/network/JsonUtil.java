/*
 * Converts between objects and JSON through one Gson instance built at class load; empty or null
 * text parses to null.
 */
package app.network;

import android.text.TextUtils;

import com.google.gson.Gson;

public abstract class JsonUtil {

    private static Gson gson;

    static {
        JsonUtil.gson = new Gson();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtil.gson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return JsonUtil.gson.toJson(object);
    }
}
