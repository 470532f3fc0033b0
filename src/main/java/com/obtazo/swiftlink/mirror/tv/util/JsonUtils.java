/*
 * Serializes any object to JSON through one shared static Gson instance.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import com.google.gson.Gson;

public class JsonUtils {
    private static Gson gson = new Gson();

    public static <T> String toJson(Object obj) {
        return gson.toJson(obj);
    }

}
