/*
 * Keeps one shared map of the latest value per key, which threads can post to at the same time.
 */
package app.lib.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest value posted under each key.
 */
public final class AppEventBus {

    public static final AppEventBus INSTANCE = new AppEventBus();

    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public void post(String key, Object value) {
        // ConcurrentHashMap rejects null values, so posting null removes the key instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
