/*
 * Thin wrappers around one shared Gson instance that turn objects into JSON and JSON back into
 * objects.
 */
package com.obtazo.swiftlink.mirror.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class JsonUtils {
    private static Gson gson = new Gson();

    /**
     * A null or empty list gives null, not "[]".
     */
    public static <T> String toJsonList(List<T> objectList){
        String json = null;
        if(objectList != null && !objectList.isEmpty()){
            json = gson.toJson(objectList);
        }
        return json;
    }
    /**
     * Null or empty input gives null without calling Gson; malformed JSON still throws from Gson.
     */
    public static <T> T fromJson(String json, Class<T> dataClass) {
        T result = null;
        if (!TextUtils.isEmpty(json)) {
            result = gson.fromJson(json, dataClass);
        }
        return result;
    }

    public static <T> String toJson(Object object) {
        return gson.toJson(object);
    }
}
