/*
 * Wraps one shared Gson instance that converts between JSON text and objects or lists, plus an
 * org.json path that flattens an object into a string map. fromJsonList relies on the nested
 * ListType to tell Gson the element type, which a plain Class cannot carry for List<T>. The
 * readers return null for empty input instead of parsing it.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {
    /**
     * Shared by every conversion in this class.
     */
    private static Gson converter = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json))
            return null;

        return converter.fromJson(json, cls);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json))
            return null;

        return converter.fromJson(json, new ListType(cls));
    }

    /**
     * Values are read as strings: a nested JSONObject or JSONArray becomes its JSON text. Returns
     * null on empty input or a parse error.
     */
    public static Map<String, String> jsonToMap(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            } else {
                Map<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> nameItr = jsonObject.keys();
                String[] outString = new String[jsonObject.length()];
                int index = 0;
                while (nameItr.hasNext()) {
                    String name = nameItr.next();
                    outString[index] = name;
                    map.put(outString[index], jsonObject.getString(outString[index]));
                    index += 1;
                }
                return map;
            }
        } catch (JSONException e) {
            Log.e("json2Map : ", e.toString());
            return null;
        }
    }

    public static String toJson(Object obj) {
        return converter.toJson(obj);
    }

    /**
     * Returns null rather than [] for a null or empty list.
     */
    public static String listToJson(List<?> lst) {
        if (lst == null || lst.isEmpty())
            return null;

        return converter.toJson(lst);
    }

    /**
     * Describes List<elementType> to Gson at runtime. The owner type is null because List is a
     * top-level type, and the raw type is List itself.
     */
    static class ListType implements ParameterizedType {
        private Class<?> elementType;

        public ListType(Class<?> elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[] { elementType };
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return List.class;
        }
    }
}
