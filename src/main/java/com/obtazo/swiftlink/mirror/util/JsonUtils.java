package com.obtazo.swiftlink.mirror.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class JsonUtils {
    /**
     * One shared instance. Gson is safe for concurrent use.
     */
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
    public static <T> T fromJson(String json, Class<T> dataClass) {
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            t = gson.fromJson(json, dataClass);
        }
        return t;
    }

    public static <T> String toJson(Object t) {
        return gson.toJson(t);
    }
}
