/*
 * One shared Gson instance handles every conversion and can be used from any thread; fromJson
 * returns null for empty input.
 */
package app.lib.json;

import com.google.gson.Gson;

public final class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
